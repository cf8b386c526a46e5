package unnamed;

/**
 * Tree node whose id starts at -1 and count at 0.
 */
public final class TextValueItem extends TreeNode {
	public String label = null;

	public String value = null;

	public int id = -1;

	public int count = 0;

}
