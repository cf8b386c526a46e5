package unnamed;

/**
 * A small element (type 222): text in the small font.
 */
public final class SeparatorNode extends TreeNode {
}
