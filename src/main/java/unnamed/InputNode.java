package unnamed;

/**
 * An input element (type 207): a text field with its name, value, default value, type
 * ("password" masks it), format, size and maxlength; editing is set while digits are typed in place.
 */
public final class InputNode extends TreeNode {
	public String name = null;

	public String value = null;

	public String defaultValue = null;

	public String type = null;

	public String format = null;

	public long size = 0L;

	public long maxLength = 0L;

	public boolean editing = false;
}
