package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The WML browser's layout and drawing engine for one screen area. It lays out the first card of
 * a WmlDocument as lines of runs (wrapped text with bold/italic/underline/big/small, images, input
 * and select boxes, mttmore switches), draws them with links underlined in the link colour, the
 * focused item highlighted and a scroll bar, draws the option list of a select as an overlay, and
 * moves the focus and the scroll position. It keeps the document's focused node, focusIndex,
 * checkBoxes and the nodes' selected flags, and applies the scroll position, focus index and
 * mttmore states saved in the history (savedScroll, savedFocus, savedChecks) at the next layout.
 */
public final class Viewport {
	private static final byte TEXT = 0;
	private static final byte IMAGE = 1;
	private static final byte INPUT = 2;
	private static final byte SELECT = 3;
	private static final byte SWITCH = 4;
	private static final int BAR = 4;
	private static final int MARGIN = 2;

	/** One piece of a laid-out line. */
	private static final class Run {
		int x, y, w, h;
		byte kind;
		String text;
		Font font;
		boolean underline;
		/** The image, input, select or mttmore node drawn (not set for text). */
		TreeNode node;
		/** The focusable item the run belongs to, or null. */
		TreeNode link;
	}

	/** Focus index to restore at the next layout, or -1. */
	public int savedFocus = -1;
	/** mttmore states (Integer 1/0 in document order) to restore at the next layout, or null. */
	public Vector savedChecks = null;
	/** Scroll position to restore at the next layout, or null. */
	public ShortPair savedScroll = null;

	private int x, y, width, height;
	private int fontSize = Font.SIZE_MEDIUM;
	private int textColor = 0x000000;
	private int backgroundColor = 0xFFFFFF;
	private int linkColor = 0x0000CC;
	private int focusColor = 0x3366CC;
	private int barColor = 0xDDDDDD;
	private int thumbColor = 0x666666;
	private int layoutMode = 0;
	private int layoutWidth = 0;
	private boolean showImages = true;
	private boolean scrollBarLeft = false;
	private boolean showBar = true;
	private boolean cursorVisible = false;

	private WmlDocument laidOut = null;
	private boolean stale = true;
	private int laidImages = 0;
	private Vector runs = new Vector();
	/** Focusable nodes in document order, with the top and bottom of their runs. */
	private Vector items = new Vector();
	private int[] tops = new int[0];
	private int[] bottoms = new int[0];
	private int contentW = 0;
	private int contentH = 0;
	private int scrollX = 0;
	private int scrollY = 0;

	private int pageW;
	private int penX;
	private int penY;
	private int lineH;
	private int lineStart;

	public Viewport(short x, short y, short width, short height) {
		setBounds(x, y, width, height);
	}

	public final void setBounds(short x, short y, short width, short height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		stale = true;
	}

	public final int getFontSize() {
		return fontSize;
	}

	public final void setFontSize(int size) {
		if (size != fontSize) {
			fontSize = size;
			stale = true;
		}
	}

	public final int getTextColor() {
		return textColor;
	}

	public final void setTextColor(int c) {
		textColor = c;
	}

	public final int getBackgroundColor() {
		return backgroundColor;
	}

	public final void setBackgroundColor(int c) {
		backgroundColor = c;
	}

	public final void setLinkColors(int link, int focus) {
		linkColor = link;
		focusColor = focus;
	}

	public final void setScrollBarColors(int bar, int thumb) {
		barColor = bar;
		thumbColor = thumb;
	}

	public final int getLayoutMode() {
		return layoutMode;
	}

	/** Mode 1 wraps lines at width pixels (wider pages scroll sideways), mode 0 at the screen width. */
	public final void setLayout(int mode, int width) {
		layoutMode = mode;
		layoutWidth = width;
		stale = true;
	}

	public final boolean isShowImages() {
		return showImages;
	}

	public final void setShowImages(boolean b) {
		showImages = b;
		stale = true;
	}

	public final boolean isScrollBarLeft() {
		return scrollBarLeft;
	}

	/** Puts the scroll bar on the left (true) or the right. */
	public final void setScrollBarLeft(boolean b) {
		scrollBarLeft = b;
		stale = true;
	}

	/** Shows (true) or hides the scroll bar; returns the previous setting. */
	public final boolean setScrollBarShown(boolean b) {
		boolean old = showBar;
		showBar = b;
		return old;
	}

	public final boolean isCursorVisible() {
		return cursorVisible;
	}

	/** The caret of an input being typed into is drawn only while this is on (it blinks). */
	public final void setCursorVisible(boolean b) {
		cursorVisible = b;
	}

	public final boolean isScrollable() {
		return laidOut != null && (contentH > viewH() || contentW > viewW());
	}

	public final ShortPair getScrollPos() {
		return new ShortPair((short) scrollX, (short) scrollY);
	}

	public final void scrollTo(short sx, short sy) {
		scrollX = sx;
		scrollY = sy;
		clampScroll();
	}

	// ---------------------------------------------------------------- layout

	private int viewW() {
		return width - BAR - 2 * MARGIN;
	}

	private int viewH() {
		return height - 2 * MARGIN;
	}

	private Font font(int style) {
		int s = Font.STYLE_PLAIN;
		if ((style & 1) != 0) {
			s |= Font.STYLE_BOLD;
		}
		if ((style & 2) != 0) {
			s |= Font.STYLE_ITALIC;
		}
		int size = (style & 8) != 0 ? Font.SIZE_LARGE : (style & 16) != 0 ? Font.SIZE_SMALL : fontSize;
		return Font.getFont(Font.FACE_SYSTEM, s, size);
	}

	private void layout(WmlDocument doc) {
		if (doc != laidOut) {
			doc.checkBoxes.removeAllElements();
			collectChecks(doc.root(), doc.checkBoxes);
		}
		if (savedChecks != null) {
			for (int i = 0; i < savedChecks.size() && i < doc.checkBoxes.size(); ++i) {
				((CheckNode) doc.checkBoxes.elementAt(i)).checked = ((Integer) savedChecks.elementAt(i)).intValue() == 1;
			}
			savedChecks = null;
		}
		runs.removeAllElements();
		pageW = layoutMode == 1 && layoutWidth > 0 ? layoutWidth : viewW();
		if (pageW < 16) {
			pageW = 16;
		}
		penX = penY = lineH = lineStart = 0;
		TreeNode root = doc.root();
		if (root != null) {
			TreeNode card = root;
			for (int i = 0; i < root.children.size(); ++i) {
				if (root.getChild(i).getType() == 201) {
					card = root.getChild(i);
					break;
				}
			}
			layoutNode(card, 0, null);
		}
		newLine();
		contentH = penY;
		contentW = 0;
		items.removeAllElements();
		tops = new int[runs.size()];
		bottoms = new int[runs.size()];
		for (int i = 0; i < runs.size(); ++i) {
			Run r = (Run) runs.elementAt(i);
			contentW = Math.max(contentW, r.x + r.w);
			if (r.link != null) {
				int k = items.indexOf(r.link);
				if (k < 0) {
					k = items.size();
					items.addElement(r.link);
					tops[k] = r.y;
					bottoms[k] = r.y + r.h;
				} else {
					tops[k] = Math.min(tops[k], r.y);
					bottoms[k] = Math.max(bottoms[k], r.y + r.h);
				}
			}
		}
		for (int i = 0; i < doc.checkBoxes.size(); ++i) {
			CheckNode c = (CheckNode) doc.checkBoxes.elementAt(i);
			c.previousChecked = c.checked;
		}
		laidImages = loadedImages(doc);
		TreeNode keep = doc == laidOut ? doc.focused : null;
		laidOut = doc;
		stale = false;
		if (savedScroll != null) {
			scrollX = savedScroll.x;
			scrollY = savedScroll.y;
			savedScroll = null;
		}
		clampScroll();
		int focus = savedFocus >= 0 && savedFocus < items.size() ? savedFocus : items.indexOf(keep);
		savedFocus = -1;
		setFocus(focus >= 0 ? focus : firstVisible());
	}

	private static void collectChecks(TreeNode n, Vector out) {
		if (n == null) {
			return;
		}
		if (n.getType() == 301) {
			out.addElement(n);
		}
		for (int i = 0; i < n.children.size(); ++i) {
			collectChecks(n.getChild(i), out);
		}
	}

	private int loadedImages(WmlDocument doc) {
		int n = 0;
		if (doc.images != null) {
			for (int i = 0; i < doc.images.items.size(); ++i) {
				if (((ImageItem) doc.images.get(i)).image != null) {
					++n;
				}
			}
		}
		return n;
	}

	private boolean needsLayout(WmlDocument doc) {
		if (stale || doc != laidOut || loadedImages(doc) != laidImages) {
			return true;
		}
		for (int i = 0; i < doc.checkBoxes.size(); ++i) {
			CheckNode c = (CheckNode) doc.checkBoxes.elementAt(i);
			if (c.checked != c.previousChecked) {
				return true;
			}
		}
		return false;
	}

	/** style bits: 1 bold, 2 italic, 4 underline, 8 big, 16 small. */
	private void layoutNode(TreeNode n, int style, TreeNode link) {
		switch (n.getType()) {
		case 218:
			addText(((ListNode) n).text, style, link);
			break;
		case 220:
			newLine();
			return;
		case 212:
			if (penX > 0) {
				newLine();
			}
			layoutChildren(n, style, link);
			if (penX > 0) {
				newLine();
			}
			return;
		case 202:
		case 203:
			link = link == null ? n : link;
			break;
		case 205:
			// a go outside an anchor (e.g. in a do) is a link showing its address
			if (link == null) {
				addText(((GoNode) n).href, style, n);
			}
			return;
		case 206:
			addImage((ImageItem) n, style, link);
			return;
		case 207:
			addBox(INPUT, n);
			return;
		case 216:
			addBox(SELECT, n);
			return;
		case 301:
			addBox(SWITCH, n);
			if (!((CheckNode) n).checked) {
				return;
			}
			break;
		case 303:
		case 304:
		case 305:
		case 306:
		case 307:
		case 308:
		case 309:
			link = link == null ? n : link;
			addText(((ListNode) n).text, style, link);
			break;
		case 221:
		case 223:
			style |= 1;
			break;
		case 225:
		case 227:
			style |= 2;
			break;
		case 226:
			style |= 4;
			break;
		case 224:
			style = style & ~16 | 8;
			break;
		case 222:
			style = style & ~8 | 16;
			break;
		case 208:
		case 210:
		case 211:
		case 213:
		case 214:
		case 215:
		case 217:
		case 228:
			return;
		default:
			break;
		}
		layoutChildren(n, style, link);
	}

	private void layoutChildren(TreeNode n, int style, TreeNode link) {
		for (int i = 0; i < n.children.size(); ++i) {
			layoutNode(n.getChild(i), style, link);
		}
	}

	/** Two different links side by side on a line are kept a space apart. */
	private void separate(TreeNode link) {
		if (link != null && runs.size() > lineStart) {
			TreeNode prev = ((Run) runs.lastElement()).link;
			if (prev != null && prev != link) {
				penX += font(0).charWidth(' ');
			}
		}
	}

	private Run addRun(byte kind, int w, int h, TreeNode node, TreeNode link) {
		Run r = new Run();
		r.kind = kind;
		r.x = penX;
		r.w = w;
		r.h = h;
		r.node = node;
		r.link = link;
		runs.addElement(r);
		penX += w;
		lineH = Math.max(lineH, h);
		return r;
	}

	/** Ends the line: its runs are aligned to its bottom. An empty line is one text line high. */
	private void newLine() {
		if (lineH == 0) {
			lineH = font(0).getHeight();
		}
		for (int i = lineStart; i < runs.size(); ++i) {
			Run r = (Run) runs.elementAt(i);
			r.y = penY + lineH - r.h;
		}
		penY += lineH;
		penX = 0;
		lineH = 0;
		lineStart = runs.size();
	}

	private static boolean isWordChar(char c) {
		return c > ' ' && c < 128;
	}

	private void addText(String s, int style, TreeNode link) {
		if (s == null) {
			return;
		}
		Font f = font(style);
		int n = s.length();
		int i = 0;
		separate(link);
		while (i < n) {
			if (penX == 0) {
				while (i < n && s.charAt(i) == ' ') {
					++i;
				}
				if (i >= n) {
					break;
				}
			}
			int avail = pageW - penX;
			int fit = 0;
			int w = 0;
			while (i + fit < n) {
				int cw = f.charWidth(s.charAt(i + fit));
				if (w + cw > avail) {
					break;
				}
				w += cw;
				++fit;
			}
			int count = fit;
			if (i + fit < n) {
				int sp = -1;
				for (int k = i + fit; k > i; --k) {
					if (s.charAt(k) == ' ') {
						sp = k;
						break;
					}
				}
				if (sp > i) {
					count = sp - i;
				} else if (penX > 0 && (fit == 0 || isWordChar(s.charAt(i + fit)) && isWordChar(s.charAt(i + fit - 1)))) {
					// the word goes to the next line
					newLine();
					continue;
				} else {
					count = Math.max(fit, 1);
				}
			}
			Run r = addRun(TEXT, f.substringWidth(s, i, count), f.getHeight(), null, link);
			r.text = s.substring(i, i + count);
			r.font = f;
			r.underline = link != null || (style & 4) != 0;
			i += count;
			if (i < n) {
				newLine();
			}
		}
	}

	private void addImage(ImageItem img, int style, TreeNode link) {
		if (showImages && img.image != null) {
			separate(link);
			int w = img.image.getWidth();
			if (penX > 0 && penX + w > pageW) {
				newLine();
			}
			addRun(IMAGE, w, img.image.getHeight(), img, link);
		} else if (img.alt != null && img.alt.trim().length() > 0) {
			addText(img.alt, style, link);
		}
	}

	private void addBox(byte kind, TreeNode n) {
		Font f = font(0);
		int h = f.getHeight() + 4;
		int w = h;
		if (kind == INPUT) {
			long size = ((InputNode) n).size;
			w = f.charWidth('0') * (size > 0 && size < 100 ? (int) size : 10) + 6;
		} else if (kind == SELECT) {
			TextValueItem sel = (TextValueItem) n;
			if (sel.getChild(sel.selectedIndex) == null || sel.getChild(sel.selectedIndex).getType() != 211) {
				sel.selectedIndex = defaultOption(sel);
			}
			int tw = 0;
			for (int i = 0; i < sel.children.size(); ++i) {
				if (sel.getChild(i).getType() == 211) {
					tw = Math.max(tw, f.stringWidth(text(sel.getChild(i))));
				}
			}
			w = tw + h + 6;
		}
		w = Math.min(w, pageW);
		separate(n);
		if (penX > 0 && penX + w > pageW) {
			newLine();
		}
		Run r = addRun(kind, w, h, n, n);
		r.font = f;
		penX += 2;
	}

	/** The option whose value is the select's value, else the first option, else -1. */
	private static int defaultOption(TextValueItem sel) {
		int first = -1;
		for (int i = 0; i < sel.children.size(); ++i) {
			TreeNode c = sel.getChild(i);
			if (c.getType() == 211) {
				if (sel.value != null && sel.value.equals(((OptionNode) c).value)) {
					return i;
				}
				if (first < 0) {
					first = i;
				}
			}
		}
		return first;
	}

	/** The text of a node's text descendants. */
	private static String text(TreeNode n) {
		StringBuffer sb = new StringBuffer();
		appendText(n, sb);
		return sb.toString().trim();
	}

	private static void appendText(TreeNode n, StringBuffer sb) {
		if (n.getType() == 218 && ((ListNode) n).text != null) {
			sb.append(((ListNode) n).text);
		}
		for (int i = 0; i < n.children.size(); ++i) {
			appendText(n.getChild(i), sb);
		}
	}

	// ---------------------------------------------------------------- drawing

	/** Lays the document out again when dirty or when it, the settings, its images or mttmore states changed, then draws it. */
	public final void paint(Graphics g, WmlDocument doc, boolean dirty) {
		if (dirty || needsLayout(doc)) {
			layout(doc);
		}
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, width, height);
		g.setColor(backgroundColor);
		g.fillRect(x, y, width, height);
		int ox = left() - scrollX;
		int oy = y + MARGIN - scrollY;
		for (int i = 0; i < runs.size(); ++i) {
			Run r = (Run) runs.elementAt(i);
			if (r.y + r.h > scrollY && r.y < scrollY + viewH()) {
				drawRun(g, r, ox + r.x, oy + r.y, r.link != null && r.link == doc.focused);
			}
		}
		if (showBar && contentH > viewH()) {
			int bx = scrollBarLeft ? x : x + width - BAR;
			g.setColor(barColor);
			g.fillRect(bx, y, BAR, height);
			int th = Math.max(6, height * viewH() / contentH);
			g.setColor(thumbColor);
			g.fillRect(bx, y + (height - th) * scrollY / (contentH - viewH()), BAR, th);
		}
		g.setClip(cx, cy, cw, ch);
	}

	private int left() {
		return x + MARGIN + (scrollBarLeft ? BAR : 0);
	}

	private void drawRun(Graphics g, Run r, int rx, int ry, boolean focus) {
		switch (r.kind) {
		case TEXT:
			g.setFont(r.font);
			if (focus) {
				g.setColor(focusColor);
				g.fillRect(rx, ry, r.w, r.h);
				g.setColor(backgroundColor);
			} else {
				g.setColor(r.link != null ? linkColor : textColor);
			}
			g.drawString(r.text, rx, ry, Graphics.TOP | Graphics.LEFT);
			if (r.underline) {
				g.drawLine(rx, ry + r.h - 1, rx + r.w - 1, ry + r.h - 1);
			}
			return;
		case IMAGE:
			Image im = ((ImageItem) r.node).image;
			if (im != null) {
				g.drawImage(im, rx, ry, Graphics.TOP | Graphics.LEFT);
			}
			if (focus) {
				g.setColor(focusColor);
				g.drawRect(rx, ry, r.w - 1, r.h - 1);
			}
			return;
		default:
			break;
		}
		g.setColor(focus ? focusColor : textColor);
		g.drawRect(rx, ry, r.w - 1, r.h - 1);
		if (focus) {
			g.drawRect(rx + 1, ry + 1, r.w - 3, r.h - 3);
		}
		g.setColor(textColor);
		if (r.kind == SWITCH) {
			int m = r.h / 2;
			g.drawLine(rx + 3, ry + m, rx + r.w - 4, ry + m);
			if (!((CheckNode) r.node).checked) {
				g.drawLine(rx + m, ry + 3, rx + m, ry + r.h - 4);
			}
			return;
		}
		int inner = r.w - 6;
		String s;
		if (r.kind == SELECT) {
			int a = r.h / 2 - 2;
			g.fillTriangle(rx + r.w - 3 - 2 * a, ry + r.h / 2 - a / 2, rx + r.w - 3, ry + r.h / 2 - a / 2, rx + r.w - 3 - a, ry + r.h / 2 + a / 2 + 1);
			inner -= 2 * a + 2;
			TreeNode opt = r.node.getChild(((TextValueItem) r.node).selectedIndex);
			s = opt != null ? text(opt) : "";
		} else {
			s = inputText((InputNode) r.node);
		}
		int tw = r.font.stringWidth(s);
		int tx = rx + 3;
		if (tw > inner && r.kind == INPUT) {
			tx += inner - tw;
		}
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(rx + 2, ry + 2, inner + 2, r.h - 4);
		g.setFont(r.font);
		g.drawString(s, tx, ry + 2, Graphics.TOP | Graphics.LEFT);
		if (r.kind == INPUT && ((InputNode) r.node).editing && cursorVisible) {
			g.drawLine(tx + tw, ry + 2, tx + tw, ry + r.h - 3);
		}
		g.setClip(cx, cy, cw, ch);
	}

	/** The value shown in an input: its value, else its default; a password shows '*'s. */
	private static String inputText(InputNode in) {
		String s = in.value != null && in.value.length() > 0 ? in.value : in.defaultValue != null ? in.defaultValue : "";
		if (in.type != null && in.type.toLowerCase().equals("password")) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < s.length(); ++i) {
				sb.append('*');
			}
			s = sb.toString();
		}
		return s;
	}

	/** Draws the option list of the focused select over the page, the chosen option highlighted. */
	public final void paintOverlay(Graphics g, WmlDocument doc, int textH) {
		if (doc.focused == null || doc.focused.getType() != 216) {
			return;
		}
		Run r = null;
		for (int i = 0; i < runs.size() && r == null; ++i) {
			if (((Run) runs.elementAt(i)).node == doc.focused) {
				r = (Run) runs.elementAt(i);
			}
		}
		TextValueItem sel = (TextValueItem) doc.focused;
		Vector opts = new Vector();
		int cur = 0;
		int w = 0;
		Font f = font(0);
		for (int i = 0; i < sel.children.size(); ++i) {
			if (sel.getChild(i).getType() == 211) {
				if (i == sel.selectedIndex) {
					cur = opts.size();
				}
				String s = text(sel.getChild(i));
				opts.addElement(s);
				w = Math.max(w, f.stringWidth(s));
			}
		}
		if (r == null || opts.size() == 0) {
			return;
		}
		int rowH = Math.max(f.getHeight() + 2, textH);
		int rows = Math.min(opts.size(), Math.max(1, (height - 4) / rowH));
		w = Math.min(width - 2, w + 8);
		int h = rows * rowH + 4;
		int bx = Math.max(x + 1, Math.min(left() - scrollX + r.x, x + width - w - 1));
		int by = y + MARGIN - scrollY + r.y + r.h;
		if (by + h > y + height) {
			by = by - r.h - h;
			if (by < y) {
				by = y + (height - h) / 2;
			}
		}
		int first = Math.max(0, Math.min(cur - rows / 2, opts.size() - rows));
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, width, height);
		g.setColor(backgroundColor);
		g.fillRect(bx, by, w, h);
		g.setColor(textColor);
		g.drawRect(bx, by, w - 1, h - 1);
		g.setFont(f);
		for (int i = 0; i < rows; ++i) {
			int ty = by + 2 + i * rowH;
			if (first + i == cur) {
				g.setColor(focusColor);
				g.fillRect(bx + 2, ty, w - 4, rowH);
				g.setColor(backgroundColor);
			} else {
				g.setColor(textColor);
			}
			g.drawString((String) opts.elementAt(first + i), bx + 4, ty + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(cx, cy, cw, ch);
	}

	// ---------------------------------------------------------------- focus and scrolling

	private void clampScroll() {
		if (laidOut == null) {
			return;
		}
		scrollY = Math.max(0, Math.min(scrollY, contentH - viewH()));
		scrollX = Math.max(0, Math.min(scrollX, contentW - viewW()));
	}

	private void setFocus(int k) {
		if (laidOut == null) {
			return;
		}
		if (laidOut.focused != null) {
			laidOut.focused.selected = false;
		}
		laidOut.focusIndex = k >= 0 && k < items.size() ? k : -1;
		laidOut.focused = laidOut.focusIndex >= 0 ? (TreeNode) items.elementAt(k) : null;
		if (laidOut.focused != null) {
			laidOut.focused.selected = true;
		}
	}

	private boolean isVisible(int k) {
		return k >= 0 && k < items.size() && bottoms[k] > scrollY && tops[k] < scrollY + viewH();
	}

	private int firstVisible() {
		for (int k = 0; k < items.size(); ++k) {
			if (isVisible(k)) {
				return k;
			}
		}
		return -1;
	}

	private int lastVisible() {
		for (int k = items.size() - 1; k >= 0; --k) {
			if (isVisible(k)) {
				return k;
			}
		}
		return -1;
	}

	/** Focuses item k and scrolls so much of it is in view. */
	private boolean focusAndReveal(int k) {
		if (k < 0 || k >= items.size()) {
			return false;
		}
		setFocus(k);
		if (bottoms[k] > scrollY + viewH()) {
			scrollY = Math.min(tops[k], bottoms[k] - viewH());
		}
		if (tops[k] < scrollY) {
			scrollY = tops[k];
		}
		clampScroll();
		return true;
	}

	/** Scrolls by dy; a focused item that leaves the view loses the focus. */
	private boolean scrollBy(int dy) {
		int old = scrollY;
		scrollY += dy;
		clampScroll();
		if (laidOut != null && !isVisible(laidOut.focusIndex)) {
			setFocus(-1);
		}
		return scrollY != old;
	}

	private int step() {
		return Math.max(font(0).getHeight(), viewH() / 3);
	}

	/** Down: the next item if it starts in view, else scroll down. */
	public final boolean moveDown() {
		if (laidOut == null) {
			return false;
		}
		int cur = laidOut.focusIndex;
		int next = isVisible(cur) ? cur + 1 : firstVisible();
		if (next >= 0 && next < items.size() && tops[next] < scrollY + viewH()) {
			return focusAndReveal(next);
		}
		return scrollBy(step());
	}

	/** Up: the previous item if it ends in view, else scroll up. */
	public final boolean moveUp() {
		if (laidOut == null) {
			return false;
		}
		int cur = laidOut.focusIndex;
		int prev = isVisible(cur) ? cur - 1 : lastVisible();
		if (prev >= 0 && bottoms[prev] > scrollY) {
			return focusAndReveal(prev);
		}
		return scrollBy(-step());
	}

	/** Left: scrolls a wide page sideways, else the previous item. */
	public final boolean moveLeft() {
		if (laidOut != null && contentW > viewW() && scrollX > 0) {
			scrollX -= viewW() / 2;
			clampScroll();
			return true;
		}
		return previousLink();
	}

	/** Right: scrolls a wide page sideways, else the next item. */
	public final boolean moveRight() {
		if (laidOut != null && contentW > viewW() && scrollX < contentW - viewW()) {
			scrollX += viewW() / 2;
			clampScroll();
			return true;
		}
		return nextLink();
	}

	public final boolean pageDown() {
		return laidOut != null && scrollBy(viewH() - font(0).getHeight()) && refocus();
	}

	public final boolean pageUp() {
		return laidOut != null && scrollBy(font(0).getHeight() - viewH()) && refocus();
	}

	private boolean refocus() {
		if (laidOut.focusIndex < 0) {
			setFocus(firstVisible());
		}
		return true;
	}

	public final boolean nextLink() {
		if (laidOut == null) {
			return false;
		}
		int cur = laidOut.focusIndex;
		return focusAndReveal(cur >= 0 ? cur + 1 : Math.max(0, firstVisible()));
	}

	public final boolean previousLink() {
		if (laidOut == null) {
			return false;
		}
		int cur = laidOut.focusIndex;
		return focusAndReveal(cur >= 0 ? cur - 1 : lastVisible());
	}

	/** In the option list of the focused select: chooses the next option. */
	public final boolean selectNext() {
		TextValueItem sel = focusedSelect();
		if (sel != null) {
			for (int i = sel.selectedIndex + 1; i < sel.children.size(); ++i) {
				if (sel.getChild(i).getType() == 211) {
					sel.selectedIndex = i;
					return true;
				}
			}
		}
		return false;
	}

	/** In the option list of the focused select: chooses the previous option. */
	public final boolean selectPrevious() {
		TextValueItem sel = focusedSelect();
		if (sel != null) {
			for (int i = sel.selectedIndex - 1; i >= 0; --i) {
				if (sel.getChild(i).getType() == 211) {
					sel.selectedIndex = i;
					return true;
				}
			}
		}
		return false;
	}

	private TextValueItem focusedSelect() {
		if (laidOut == null || laidOut.focused == null || laidOut.focused.getType() != 216) {
			return null;
		}
		return (TextValueItem) laidOut.focused;
	}
}
