package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Tree node with label, icons and size that starts disabled.
 */
public final class ImageItem extends TreeNode {
	public String label = null;

	public String subtitle = null;

	public Image icon = null;

	public Image selectedIcon = null;

	public int index;

	public int width;

	public int height;

	public boolean enabled = false;

}
