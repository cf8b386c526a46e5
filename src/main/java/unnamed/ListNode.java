package unnamed;

import java.util.Vector;

/**
 * Tree node with a label, an items vector and a ShortPair created with it.
 */
public class ListNode extends TreeNode {

	public String label;

	public Vector items;

	public ShortPair config;

	public ListNode() {
		super();
		this.config= new ShortPair();
	}
}
