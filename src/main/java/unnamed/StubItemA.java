package unnamed;

/**
 * A u element (type 226): underlined text.
 */
public final class StubItemA extends TreeNode {
}
