/*
 * Adds a byte array payload, null until a caller assigns one.
 */
package unnamed;

public class DataBlock extends PacketHeader
{
    public byte data[] = null;
}
