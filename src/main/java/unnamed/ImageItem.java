package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Tree node (an img) with source, alt text, images and size that starts not failed.
 */
public final class ImageItem extends TreeNode {
	public String src = null;

	public String alt = null;

	public Image image = null;

	public Image thumbnail = null;

	public int requestId;

	public int width;

	public int height;

	public boolean failed = false;

}
