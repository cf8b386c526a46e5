package unnamed;

import java.util.Vector;

/**
 * A node with a parent link, child vector, listener and type. The type is the WML element code
 * (200 wml, 201 card, ...) and starts at 1; it never goes negative.
 */
public class TreeNode {

	private TreeNode parent= null;

	Vector children;

	private NodeListener listener= null;

	private int type= 1;

	public boolean selected= false;

	public TreeNode() {
		super();
		this.children= new Vector();
	}

	public final void setListener(final NodeListener listener) {
		// A null listener is rejected; the field is null only until the first call.
		if (listener == null) {
			throw new NullPointerException();
		}
		this.listener= listener;
	}

	public final NodeListener getListener() {
		return this.listener;
	}

	public final TreeNode getParent() {
		return this.parent;
	}

	public final void addChild(final TreeNode node) {
		// The parent link is overwritten but the node is not removed from an earlier parent's
		// vector.
		node.parent= this;
		this.children.addElement(node);
	}

	public final TreeNode getChild(final int index) {
		// An index out of range returns null instead of throwing.
		if (index < 0 || index >= this.children.size()) {
			return null;
		}
		return (TreeNode)this.children.elementAt(index);
	}

	public final void setType(final int type) {
		if (type < 0) {
			throw new IllegalArgumentException();
		}
		this.type= type;
	}

	public final int getType() {
		return this.type;
	}
}
