package unnamed;

/**
 * A u element (type 226): underlined text.
 */
public final class UnderlineNode extends TreeNode {
}
