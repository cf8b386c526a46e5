package unnamed;

/**
 * An mttmore element (type 301): a switch that shows (checked) or hides its children.
 * previousChecked is the state before the last change.
 */
public final class CheckNode extends TreeNode {
	public boolean checked = false;

	public boolean previousChecked = false;
}
