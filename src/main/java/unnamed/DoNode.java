package unnamed;

/**
 * A do element (type 204): its attributes are not kept.
 */
public final class DoNode extends TreeNode {
}
