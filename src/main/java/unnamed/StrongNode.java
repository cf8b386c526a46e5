package unnamed;

/**
 * A strong element (type 223): bold text.
 */
public final class StrongNode extends TreeNode {
}
