package unnamed;

/**
 * Tree node holding a single string, null until set.
 */
public final class TextItem extends TreeNode {
	public String text = null;
}
