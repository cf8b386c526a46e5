package unnamed;

/**
 * Reply 111 (search by condition, online users only); same fields as IdsMessage.
 */
public final class ListUpdateMessage extends IdsMessage {
}
