package unnamed;

/**
 * Reply 120 (search by condition); same fields as IdsMessage.
 */
public final class ListReplyMessage extends IdsMessage {
}
