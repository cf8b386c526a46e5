/*
 * Pairs a timestamp with a byte buffer that starts as two zero bytes.
 */
package unnamed;

public final class TimedBlock extends Packet
{
    public byte buffer[];
    public long timestamp;
    public TimedBlock()
    {
        buffer = new byte[2];
    }
}
