package unnamed;

/**
 * A setvar element (type 228); its name and value are not kept.
 */
public final class SetVarNode extends TreeNode {
}
