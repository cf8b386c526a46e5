package unnamed;

/**
 * Tree node (a select) whose selectedIndex starts at -1 and count at 0.
 */
public final class TextValueItem extends TreeNode {
	public String name = null;

	public String value = null;

	public int selectedIndex = -1;

	public int count = 0;

}
