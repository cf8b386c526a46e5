package unnamed;

/**
 * A big element (type 224): large text.
 */
public final class BigNode extends TreeNode {
}
