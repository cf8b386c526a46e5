package unnamed;

/**
 * Declares no members of its own; all of its behaviour comes from Packet.
 */
public final class NoticeScreen extends Packet {
}
