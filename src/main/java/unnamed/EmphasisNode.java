package unnamed;

/**
 * An em element (type 227): italic text.
 */
public final class EmphasisNode extends TreeNode {
}
