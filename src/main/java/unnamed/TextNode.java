package unnamed;

/**
 * A timer element (type 217): value is its delay in tenths of a second, null until it is set.
 */
public final class TextNode extends TreeNode {

	public String value;
}
