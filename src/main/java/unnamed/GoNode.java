package unnamed;

/**
 * A go element (type 205): the target href, the method ("get" when the attribute is absent,
 * as in WML), whether a Referer is sent, and its postfield children.
 */
public final class GoNode extends TreeNode {
	public String href = null;

	public String method = "get";

	public boolean sendReferer = false;
}
