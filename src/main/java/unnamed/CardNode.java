package unnamed;

/**
 * An anchor or access element (type 203): a link whose target is the go (with postfields),
 * prev or refresh element inside it.
 */
public final class CardNode extends TreeNode {
}
