/*
 * Draws icons by cutting cells out of sprite sheets loaded through ImageLoader, mostly 16-pixel
 * squares picked by a code, face or status. drawHeadIcon and drawDefaultFace also build greyed
 * copies of their sheets once, via GraphicsUtil.makeGrey on the raw resource bytes, and cache them
 * in static fields. drawHeadIcon passes negative faces to drawTabIcon, and drawTabIcon passes some
 * codes to drawSysIcon.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconDrawer {
	
	/**
	 * Only static methods; no instances.
	 */
	private IconDrawer() {
		super();
	}
	
  public static void drawSysIcon(int code, int x, int y, int anchor, Graphics g) {
    // Codes 10, 20, 30 and 40 pick cells 0, 3, 2 and 1, and any other code cell 4; e.g. code 30
    // reads source x 32.
    int cell = 4;
    switch (code) {
      case 10:
        cell = 0;
        break;
      case 20:
        cell = 3;
        break;
      case 30:
        cell = 2;
        break;
      case 40:
        cell = 1;
        break;
    }
    GraphicsUtil.drawRegion(ImageLoader.load("/SysIcon.png"), x, y, cell * 16, 0, 16, 16, anchor, g);
  }
  
  /**
   * Greyed copy of HeadOnLine.png; it stays null after a failed load, so the next call tries
   * again.
   */
  private static Image headOnLineImage;
  
  /**
   * Greyed copy of defaultface.png, loaded the same way as headOnLineImage.
   */
  private static Image defaultFaceImage;
  
  public static void drawDefaultFace(int status, byte gender, int x, int y, int anchor, Graphics g) {
  	
  	// Gender values above 1 fall back to cell 0.
  	if (gender > 1) {
  		gender = 0;
  	}
  	if (defaultFaceImage == null) {
  		try {
  			byte[] temp = GraphicsUtil.readStream(g.getClass().getResourceAsStream("/defaultface.png"));
  			GraphicsUtil.makeGrey(temp);
  			defaultFaceImage = Image.createImage(temp, 0, temp.length);
  		} catch (Exception e) {
  			return;
  		}
  	}
  	// The face is always drawn at a fixed position; x, y and anchor are not used.
  	if (status == 20) {
      // Status 20 draws the cached grey copy and other statuses the plain sheet; gender 1 reads
      // source x 40.
      GraphicsUtil.drawRegion(IconDrawer.defaultFaceImage, 5, 4, gender * 40, 0, 40, 40, Graphics.TOP | Graphics.LEFT, g);
    } else {
      GraphicsUtil.drawRegion(ImageLoader.load("/defaultface.png"), 5, 4, gender * 40, 0, 40, 40, Graphics.TOP | Graphics.LEFT, g);
    }
  }
  
  public static void drawHeadIcon(int face, int status, boolean FriendOnline, int x, int y, int anchor, Graphics g) {
    if (face >= 0) {
      // Cells above 104 (faces from 315 up, since 315 / 3 = 105) fall back to cell 0.
      int lastCell = 104;
      // Three consecutive face values share one 16px cell. For example, face 7 gives cell 2 and
      // source x 32.
      int cell = face / 3;
      if (cell > lastCell) {
        cell = 0;
      }
      // The cached image loads before the switch, even for statuses that do not use it. If it
      // fails, the method returns before drawing anything, including the online overlay.
      if (headOnLineImage == null) {
        try {
          byte[] temp = GraphicsUtil.readStream(g.getClass().getResourceAsStream("/HeadOnLine.png"));
          GraphicsUtil.makeGrey(temp);
          headOnLineImage = Image.createImage(temp, 0, temp.length);
        } catch (Throwable e) {
          return;
        }
      }
      Image img;
      // Statuses 10 and 30 use the plain sheet, 30 adding the SysIcon cell at x 80 on top; status
      // 0 ignores the face and draws im16 cell 11; every other status uses the grey copy.
      switch (status) {
        case 10:
          img = ImageLoader.load("/HeadOnLine.png");
          GraphicsUtil.drawRegion(img, x, y, cell << 4, 0, 16, 16, anchor, g);
          break;
        case 20:
        case 40:
          GraphicsUtil.drawRegion(headOnLineImage, x, y, cell << 4, 0, 16, 16, anchor, g);
          break;
        case 30:
          img = ImageLoader.load("/HeadOnLine.png");
          GraphicsUtil.drawRegion(img, x, y, cell << 4, 0, 16, 16, anchor, g);
          img = ImageLoader.load("/SysIcon.png");
          GraphicsUtil.drawRegion(img, x, y, 80, 0, 16, 16, anchor, g);
          break;
        case 0:
          img = ImageLoader.load("/im16.png");
          // im16 cells are squares as wide as the sheet is high.
          int coord = img.getHeight();
          GraphicsUtil.drawRegion(img, x, y, coord * 11, 0, coord, coord, anchor, g);
          break;
        default:
          GraphicsUtil.drawRegion(headOnLineImage, x, y, cell << 4, 0, 16, 16, anchor, g);
          break;
      }
    }
    else {
      // A negative face is passed through as the tab code.
      drawTabIcon(face, x, y, anchor, g);
    }
    // The online marker is drawn only for status 10 (SysIcon x 96) and 30 (SysIcon x 144).
    if (FriendOnline) {
      Image img;
      if (status == 10) {
        img = ImageLoader.load("/SysIcon.png");
        GraphicsUtil.drawRegion(img, x, y, 96, 0, 16, 16, anchor, g);
      } else if (status == 30) {
        img = ImageLoader.load("/SysIcon.png");
        GraphicsUtil.drawRegion(img, x, y, 144, 0, 16, 16, anchor, g);
      }
    }
  }
  
  public static void drawTabIcon(int code, int x, int y, int anchor, Graphics g) {
    Image tabImg;
    int tabX = 0, tabY = 0, tabW = 16, tabH = 16;
    // Code -1 and any code not listed draw nothing. Codes -3, -5, -6, -7 and -8 size their cell
    // from the sheet height, while -100, -101 and -102 use fixed 16-pixel cells at x 32, 16 and 0.
    if (code != -1 ) {
      if (code == -4) {
        // Code 10 gives sysicon cell 0.
        drawSysIcon(10, x, y, anchor, g);
      }
      else if (code == -3) {
        tabImg = ImageLoader.load("/tabico.png");
        // With a 16-pixel-high sheet this reads x 16, the second cell; code -5 shifts by 3 and
        // reads x 128.
        tabX = tabW = tabH = tabImg.getHeight();
        GraphicsUtil.drawRegion(tabImg, x, y, tabX, tabY, tabW, tabH, anchor, g);
      }
      else if (code == -5) {
        tabImg = ImageLoader.load("/tabico.png");
        tabX = tabW = tabH = tabImg.getHeight();
        GraphicsUtil.drawRegion(tabImg, x, y, tabX << 3, tabY, tabW, tabH, anchor, g);
      }
      else if (code == -6) {
        tabImg = ImageLoader.load("/im16.png");
        tabX = tabW = tabH = tabImg.getHeight();
        GraphicsUtil.drawRegion(tabImg, x, y, tabX * 10, tabY, tabW, tabH, anchor, g);
      }
      else if (code == -2) {
        // Code 4 is unmapped in drawSysIcon, so it draws the default cell 4 at x 64.
        drawSysIcon(4, x, y, anchor, g);
      }
      else if (code == -100) {
        tabImg = ImageLoader.load("/im16.png");
        if (null != tabImg) {
          tabX = 32;
          GraphicsUtil.drawRegion(tabImg, x, y, tabX, tabY, tabW, tabH, anchor, g);
        }
      } else if (code == -102) {
        tabImg = ImageLoader.load("/im16.png");
        if (null != tabImg) {
          tabX = 0;
          GraphicsUtil.drawRegion(tabImg, x, y, tabX, tabY, tabW, tabH, anchor, g);
        }
      } else if (code == -101) {
        tabImg = ImageLoader.load("/im16.png");
        if (null != tabImg) {
          tabX = 16;
          GraphicsUtil.drawRegion(tabImg, x, y, tabX, tabY, tabW, tabH, anchor, g);
        }
      } 
      else if (code == -8) { 
        tabImg = ImageLoader.load("/im16.png");
        tabX = tabW = tabH = tabImg.getHeight();
        GraphicsUtil.drawRegion(tabImg, x, y, tabX * 15, tabY, tabW, tabH, anchor, g);
      }
      
      else if (code == -7) { 
        tabImg = ImageLoader.load("/im16.png");
        tabX = tabW = tabH = tabImg.getHeight();
        GraphicsUtil.drawRegion(tabImg, x, y, tabX * 14, tabY, tabW, tabH, anchor, g);
      }
      
    }
  }
  
  public static void drawFileIcon(int type, int status, int x, int y, Graphics g) {

    Image icons = ImageLoader.load("/filetype.png");
    Image stateIcons = ImageLoader.load("/filestate.png");
    if (stateIcons == null || icons == null) {
      return;
    }
    int drawType = 0;
    int drawState = 0;
    if (type == 5 || status == 5) {
      drawType = 64;
      GraphicsUtil.drawRegion(icons, x, y, drawType, 0, 16, 16, Graphics.TOP | Graphics.LEFT, g);
      return;
    } 
    if (type == 2) {
      drawType = 0;
    } else if (type == 1) {
      drawType = 16;
    } else if (type == 3) {
      drawType = 48;
    } else if (type == 0) {
      drawType = 32;
    } else {
      return;
    }
    GraphicsUtil.drawRegion(icons, x, y, drawType, 0, 16, 16, Graphics.TOP | Graphics.LEFT, g);
    if (type == 3 || type == 1 || type == 0) {
      if (status == 4) {
        drawState = 32;
        GraphicsUtil.drawRegion(stateIcons, x, y, drawState, 0, 16, 16, Graphics.TOP | Graphics.LEFT, g);
      } else if (status == 1) {
        drawState = 0;
        GraphicsUtil.drawRegion(stateIcons, x, y, drawState, 0, 16, 16, Graphics.TOP | Graphics.LEFT, g);
      } else if (status == 2) {
        drawState = 16;
        GraphicsUtil.drawRegion(stateIcons, x, y, drawState, 0, 16, 16, Graphics.TOP | Graphics.LEFT, g);
      }
    }
  }
}
