/*
 * Static drawing helpers for bordered boxes, a translucent shadow band, gradient fills and a tab
 * header. The gradient helpers share one static Rect, clipState, to save the caller's clip, clip
 * to their own area and restore the clip afterwards. Both color mixers combine the ARGB channels
 * one by one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 画家类。
 */
public final class UiPainter
{
	/////////////////////////////////////////////////////////////////////////
	// static

	// 绘制边框。
	public static void drawFrame(final int x, final int y, final int w, final int h, final int borderColor, final int fillColor, final Graphics g)
	{
		g.setColor(fillColor);
		// The fill is inset by 2, leaving a one-pixel ring between it and the border.
		g.fillRect(x + 2, y + 2, w -4, h - 4); 
		g.setColor(borderColor);
		// Each edge stops one pixel short of the corners, so the corner pixels stay undrawn and
		// the box looks rounded.
		g.drawLine(x + 1, y    , x + w - 2, y    );
		g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
		g.drawLine(x    , y + 1, x    , y + h - 2);
		g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
	}
	
	// 绘制边框。
	public static void drawBorder(final int x, final int y, final int w, final int h, final int borderColor, final int fillColor, final Graphics g)
	{
		g.setColor(fillColor);
		// Unlike in drawFrame, the fill is inset by 1 and meets the border.
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(borderColor);
		g.drawLine(x + 1, y    , x + w - 2, y    );
		g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
		g.drawLine(x    , y + 1, x    , y + h - 2);
		g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
	}

	// 绘制阴影背景。
	private static int[] shadowBuffer = null;
	
	public static void drawShadowBand(final Graphics g, int x, int y, final int w, final int h)
	{
		// On platform kind 2, the Graphics translation is added to x and y before drawRGB.
		if (Platform.platformKind() == 2)
		{
			x += g.getTranslateX();
			y += g.getTranslateY();
		}
		
		// The buffer is built once and reused: 6400 copies of one translucent black pixel, drawn
		// with alpha processing.
		if (shadowBuffer == null)
		{
			shadowBuffer = new int[6400];
			for (int i = 0; i < shadowBuffer.length; ++i)
				shadowBuffer[i] = 0xaf000000;
		}

		if (w * h < shadowBuffer.length)
			g.drawRGB(shadowBuffer, 0, w, x, y, w, h, true);
		else
		{
			// 绘制整数部分。
			final int m = shadowBuffer.length / w;
			final int n = h /m;
			
			for (int i = 0; i < n; ++i)
				g.drawRGB(shadowBuffer, 0, w, x, y+i*m, w, m, true);
			
			// 绘制剩余部分。
			final int rest = h - n*m;
			if (rest > 0)
				g.drawRGB(shadowBuffer, 0, w, x, y+n*m, w, rest, true);
		}
	}

	// 绘制渐变色填充框。
	private static final Rect clipState = new Rect();

	public static void drawGradientBox(final Rect r, final int beginColor, final int endColor, final int pixelStep, final boolean isHorizontal, final Graphics g)
	{
		fillGradientRect(r.x, r.y, r.width, r.height, beginColor, endColor, pixelStep, isHorizontal, g);
	}

	/**
	 * A vertical gradient fills the inside of a one-pixel border whose corners are left undrawn.
	 */
	public static void drawBevelBox(final int x, final int y, final int w, final int h, final int beginColor, final int endColor, final int borderColor, final Graphics g)
	{
		// 填充渐变色。
		fillGradientRect(x + 1, y + 1, w - 2, h - 2, beginColor, endColor, 1, false, g);
		
		// 绘制边框。
		g.setColor(borderColor);
		g.drawLine(x + 1, y    , x + w - 2, y    ); // 顶边。
		g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1); // 底边。
		g.drawLine(x    , y + 1, x    , y + h - 2); // 左边。
		g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2); // 右边。

	}

	public static void fillGradientRect(final int x, final int y, final int width, final int height, final int beginColor, final int endColor, final int pixelStep, final boolean isHorizontal, final Graphics g)
	{
		clipState.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		// Clipping keeps the last band inside the box; e.g. width 10 with step 3 paints bands at
		// 0, 3, 6 and 9, the last cut to one pixel.
		g.setClip(x, y, width, height);
		
		int delta;
		
		if (isHorizontal)
		{
			for (delta = 0; delta < width; delta += pixelStep)
			{
				g.setColor(interpolateColor(beginColor, endColor, delta, width));
				g.fillRect(x + delta, y, pixelStep, height);
			}
		}
		else
		{
			for (delta = 0; delta < height; delta += pixelStep)
			{
				g.setColor(interpolateColor(beginColor, endColor, delta, height));
				g.fillRect(x, y + delta, width, pixelStep);
			}
		}

		GraphicsUtil.restoreClip(clipState, g);
	}
	
	/**
	 * Each channel is a linear mix weighted by distance from each end; e.g. red 0 to 200 with max
	 * 4 and delta 1 gives (0*3 + 200*1) / 4 = 50. Alpha uses >>> so the top byte stays unsigned.
	 */
	private static final int interpolateColor(final int beginColor, final int endColor, final int deltaValue, final int max)
	{
		// 计算各通道。
		final int alpha = ((beginColor >>> 24) * (max - deltaValue) + (endColor >>> 24) * deltaValue) / max;
		final int red = (((beginColor>>16) & 0xff) * (max - deltaValue) + ((endColor>>16) & 0xff) * deltaValue) / max;
		final int green = (((beginColor>>8 ) & 0xff) * (max - deltaValue) + ((endColor>>8 ) & 0xff) * deltaValue) / max;
		final int blue = ((beginColor & 0xff) * (max - deltaValue) + (endColor & 0xff) * deltaValue) / max;
		
		// 合成为单个int，并返回结果。
		return (blue & 0xff) | (green & 0xff) << 8 |  (red & 0xff) << 16 | (alpha & 0xff) << 24;
	}

	// 绘制标签。
	public static void drawTabHeader(final int x, final int y, final int w, final int h, final int beginColor, final int endColor, final int labelHeight, final Graphics g)
	{
		clipState.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		
		// Drawn at a fixed top of 3 in a 24 by 22 area starting at x.
		g.setClip(x, 3, 24, 22);
		
		final int bgH = 22;
		g.setColor(interpolateColor(beginColor, endColor, 0, bgH));
		// The first four rows are shortened to round the top corners: rows 3 and 4 start at x+4
		// and x+2, and rows 5 and 6 start at x+1.
		g.drawLine(x + 4, 3, x + 24 - 5, 3);
		g.setColor(interpolateColor(beginColor, endColor, 1, bgH));
		g.drawLine(x + 2, 4, x + 24 - 3, 4);
		g.setColor(interpolateColor(beginColor, endColor, 2, bgH));
		g.drawLine(x + 1, 5, x + 24 - 2, 5);
		g.setColor(interpolateColor(beginColor, endColor, 3, bgH));
		g.drawLine(x + 1, 6, x + 24 - 2, 6);
		
		int delta;
		// Rows 7 to 24 are full width and continue the gradient from step 4 to 21 of 22.
		for (delta = 4; delta < bgH; ++delta)
		{
			g.setColor(interpolateColor(beginColor, endColor, delta, bgH));
			g.fillRect(x, delta + 3, 24, 1);
		}
		
		GraphicsUtil.restoreClip(clipState, g);
	}
	
	//////////////////////////////////////////////////////////////////////////
	// 将两个色彩值按照百分比混合。
	public static int blendColor(final int beginColor, final int endColor, final int percentage)
	{
		// A percentage of 0 gives beginColor and 100 gives endColor; e.g. 25 between 0 and 200
		// gives 50.
		int alpha, red, green, blue;
		
		// 计算各通道。
		alpha = ((endColor >>> 24) * percentage
			+ (beginColor >>> 24) * (100 - percentage)) / 100;
		red = (((endColor>>16   ) & 0xff) * percentage
			+ ((beginColor>>16) & 0xff) * (100 - percentage)) / 100;
		green = (((endColor>>8    ) & 0xff) * percentage
			+ ((beginColor>>8 ) & 0xff) * (100 - percentage)) / 100;
		blue = ((endColor         & 0xff) * percentage
			+ (beginColor      & 0xff) * (100 - percentage)) / 100;
		
		// 合成为单个int，并返回结果。
		return (blue & 0xff) | (green & 0xff) << 8 | (red & 0xff) << 16 | (alpha & 0xff) << 24;
	}
}
