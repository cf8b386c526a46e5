package unnamed;

import java.util.Vector;

/**
 * Tree node with a text, an items vector and a ShortPair created with it.
 */
public class ListNode extends TreeNode {

	public String text;

	public Vector items;

	public ShortPair config;

	public ListNode() {
		super();
		this.config= new ShortPair();
	}
}
