package unnamed;

/**
 * A br or mttbr element (type 220): a line break.
 */
public final class LineBreakNode extends TreeNode {
}
