package unnamed;

/**
 * A p element (type 212): its content starts on a new line.
 */
public final class ParagraphNode extends TreeNode {
}
