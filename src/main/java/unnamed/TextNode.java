package unnamed;

/**
 * Tree node with one string value, which is null until it is assigned.
 */
public final class TextNode extends TreeNode {

	public String value;
}
