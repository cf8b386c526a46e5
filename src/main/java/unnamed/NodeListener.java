package unnamed;

/**
 * A listener a TreeNode can carry; it declares nothing.
 */
public interface NodeListener {
}
