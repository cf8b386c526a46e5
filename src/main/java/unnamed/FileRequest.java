package unnamed;

/**
 * An a element (type 202): a link to href.
 */
public final class FileRequest extends TreeNode {
	public String href = null;
}
