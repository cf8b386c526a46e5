package unnamed;

/**
 * A postfield element (type 213) inside a go: a name and a value ("$name" or "$(name)" is
 * the value of the input or select of that name).
 */
public final class PostFieldNode extends TreeNode {
	public String name = null;

	public String value = null;
}
