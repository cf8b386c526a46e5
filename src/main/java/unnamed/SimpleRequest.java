package unnamed;

/**
 * An i element (type 225): italic text.
 */
public final class SimpleRequest extends TreeNode {
}
