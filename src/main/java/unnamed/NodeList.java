package unnamed;

import java.util.Vector;

/**
 * A list of tree nodes in document order (the parser's images, form fields, event nodes and
 * timers of one deck).
 */
public final class NodeList {
	public Vector items = new Vector();

	public final void add(TreeNode node) {
		items.addElement(node);
	}

	public final TreeNode get(int index) {
		return (TreeNode) items.elementAt(index);
	}
}
