package unnamed;

/**
 * A prev element (type 214): inside an anchor it goes back in the history.
 */
public final class PrevNode extends TreeNode {
}
