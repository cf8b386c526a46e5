package unnamed;

/**
 * A b element (type 221): bold text.
 */
public final class BoldNode extends TreeNode {
}
