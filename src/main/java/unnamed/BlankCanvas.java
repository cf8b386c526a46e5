/*
 * A canvas whose constructor and paint method both do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class BlankCanvas extends Canvas
{
	BlankCanvas(CameraCapture parent)
	{
	}

	public final void paint(Graphics g)
	{
	}
}
