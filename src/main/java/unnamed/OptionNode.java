package unnamed;

/**
 * An option element (type 211) of a select: its value; its text is in its children.
 */
public final class OptionNode extends TreeNode {
	public String value = null;
}
