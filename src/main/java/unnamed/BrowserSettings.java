package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Display settings of the WML browser. fontSize is a Font.SIZE_ constant; colours are 0xRRGGBB;
 * layoutMode 0 wraps lines to the screen width, 1 to layoutWidth pixels (scrolled sideways with
 * left/right); scrollBarLeft puts the scroll bar on the left; completeEarly marks the page complete (and
 * lays it out again) after every image that arrives instead of only after the last.
 */
public final class BrowserSettings {
	public int fontSize = Font.SIZE_MEDIUM;

	public int textColor = 0x000000;

	public int backgroundColor = 0xFFFFFF;

	public int linkColor = 0x0000CC;

	public int focusColor = 0x3366CC;

	public int scrollBarColor = 0xDDDDDD;

	public int scrollThumbColor = 0x666666;

	public int layoutMode = 0;

	public int layoutWidth = 0;

	public boolean showImages = true;

	public boolean scrollBarLeft = false;

	public boolean completeEarly = false;
}
