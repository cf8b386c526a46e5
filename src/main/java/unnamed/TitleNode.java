/*
 * A tree node carrying a title string, which stays null until set.
 */
package unnamed;

public final class TitleNode extends TreeNode {

	public String title;
}
