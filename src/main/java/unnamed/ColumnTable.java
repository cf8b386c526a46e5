/*
 * Holds a total size and several parallel per-column arrays as public fields, with no behavior of
 * its own.
 */
package unnamed;

public final class ColumnTable extends Packet
{
    public long totalSize;
    public long[] offsets;
    public short[] times;
    public byte keyBytes[];
    public byte dataBytes[];
    public short widths[];
    public String names[];
    public long flags[];
}
