package unnamed;

/**
 * An element the parser does not know (type 0); only its children are shown.
 */
public final class GenericNode extends TreeNode {
}
