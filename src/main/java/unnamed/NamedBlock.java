/*
 * Extends the byte payload holder with a title and a last-modified value.
 */
package unnamed;

public final class NamedBlock extends DataBlock
{
    public String title;
    public long lastModified;
}
