package unnamed;

/**
 * Declares no members of its own; all of its behaviour comes from Packet.
 */
public final class ProfileScreen2 extends Packet {
}
