package unnamed;

/**
 * Tree node holding a single string (an onevent's type), null until set.
 */
public final class TextItem extends TreeNode {
	public String eventType = null;
}
