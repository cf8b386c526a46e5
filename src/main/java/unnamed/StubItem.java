package unnamed;

/**
 * Tree node with no fields of its own.
 */
public final class StubItem extends TreeNode {
}
