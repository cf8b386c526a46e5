/*
 * Full-screen splash canvas that paints a solid background, the centred logo with a caption under
 * it, and a themed bottom bar holding a label. Key handling defers to the base screen first, then
 * treats the left soft key as a request to restart. restart steps the display back, resets the
 * game heartbeat, stops notice scrolling when it is running, and closes every command menu. The
 * screen reports itself as not transparent, so it paints its whole area.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LogoScreen extends CanvasScreen {

	/**
	 * 上级框架管理器
	 */
	private GameContext	game;

	private String			caption		= UiStrings.getString( 653 );

	public LogoScreen( GameContext game ) {
		super( game.display );
		this.game = game;
	}

	protected final void handleKey( int keycode ) {
		// The base handler runs before the soft-key check, so generic key handling still applies
		// to every key.
		super.handleKey( keycode );
		// The left soft key resets the display and hides any open menu or busy dialog.
		if ( keycode == Platform.leftSoftKey() ) {
			restart();
		}
	}

	public final void restart() {

		game.display.goBack();
		game.resetHeartbeat();
		// The null check guards game.dialogs; scrolling is switched off only while the notice bar
		// is active.
		if ( game.dialogs != null && NoticeBar.isActive() ) {
			game.dialogs.setScrolling( false );
		}
		CommandMenu.closeAll();

	}

	public final boolean isTransparent() {
		return false;
	}

	protected final void paint( Graphics g ) {
		g.setFont( TextRenderer.boldFont );
		g.setColor( 0xa4166 );
		g.fillRect( bounds.x, bounds.y, bounds.width, bounds.height );
		// The logo is anchored by its centre at the middle of the bounds, so its top-left moves
		// with the image size.
		g.drawImage( ImageLoader.load( "/logo.png" ), bounds.width / 2, bounds.height / 2,
				Graphics.VCENTER | Graphics.HCENTER );
		g.setColor( 0xffffff );
		// x centres the caption with a LEFT anchor (width 240, text 100 gives 70), and y starts it
		// at half the logo height below the centre, just under the image.
		g.drawString( caption, bounds.width / 2 - g.getFont().stringWidth( caption )
				/ 2, bounds.height / 2 + ImageLoader.load( "/logo.png" ).getHeight() / 2,
				Graphics.TOP | Graphics.LEFT );
		
		g.setFont( TextRenderer.normalFont );
		String label = UiStrings.getString( 652 ); 
		// 底部标题栏
        // The bar is placed from the full screen rect, not from this screen's bounds.
        Rect area = display.getBounds();

        g.setFont(TextRenderer.normalFont);
        final int bottomBarHeight = 24;
        int barTop = area.height - bottomBarHeight;
        // labelY centres the font inside the 24-pixel bar; a font height of 16 gives (24 - 16) / 2
        // = 4, so the text top sits at barTop + 4.
        int labelY = (bottomBarHeight - TextRenderer.normalFont.getHeight()) / 2;

        g.setColor(this.game.theme.lineColor);
        // Two 1-pixel lines sit at barTop and barTop + 1, and the gradient fills the other 22
        // pixels; with a screen height of 320, barTop is 296 and the gradient starts at 298.
        g.drawLine(0, barTop, area.width, barTop);
        g.setColor(this.game.theme.shadowColor);
        g.drawLine(0, barTop + 1, area.width, barTop + 1);

        UiPainter.fillGradientRect(0, barTop + 2, area.width, bottomBarHeight - 2,
                this.game.theme.barTopColor, this.game.theme.barBottomColor, 1, false, g);

        g.setColor(this.game.theme.textColor);
        TextRenderer.drawText(label, 2, barTop + labelY, Graphics.TOP | Graphics.LEFT, g);
	
	}
}
