package unnamed;

/**
 * Declares no members of its own; all of its behaviour comes from BaseScreen.
 */
public final class NoticeScreen extends Packet {
}
