package unnamed;

import java.util.Vector;

/**
 * A run of text (type 218): the text between tags, or an mtttext element's text; also the base of
 * the mtt* nodes that carry a text. Nothing reads items or config.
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
