package unnamed;

/**
 * A refresh element (type 215): inside an anchor it reloads the page.
 */
public final class RefreshNode extends TreeNode {
}
