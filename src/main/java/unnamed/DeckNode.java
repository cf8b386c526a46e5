package unnamed;

/**
 * The wml element (type 200), root of a parsed deck.
 */
public final class DeckNode extends TreeNode {
}
