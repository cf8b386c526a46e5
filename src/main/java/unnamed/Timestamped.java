package unnamed;

/**
 * Marker base of the timestamped binary headers (PacketHeader); it declares nothing.
 */
public abstract class Timestamped {
}
