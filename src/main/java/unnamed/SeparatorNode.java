package unnamed;

/**
 * Adds no fields or methods of its own to TreeNode.
 */
public final class SeparatorNode extends TreeNode {
}
