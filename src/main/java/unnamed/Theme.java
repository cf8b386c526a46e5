/*
 * Holds the UI colours as public int fields and fills them from one of three fixed palettes. Each
 * palette is a row of 17 RGB values. The index constants below name the column that each colour
 * role reads, and select copies that column into all fields of the role, so those fields share a
 * value after each call. The constructor selects skin 0, so the fields hold palette colours from
 * the start rather than zero. Changing skin means calling select again, which overwrites the
 * fields in place on the same object.
 */
package unnamed;

/**
 * The colour set of the UI, one public field per colour the screens read. Fields that serve the
 * same role (screens name the same colour differently) hold the same value. select(skin) fills
 * every field from the palette of skin 0 (blue), 1 (green) or 2 (orange).
 */
public final class Theme {
	// window and list background
	public int avatarFillColor, background, backgroundColor, bgColor, borderLight, buttonFill,
			buttonTop, buttonTopColor, checkBoxUnchecked, emojiBackground, fieldFill, frameLight,
			gradientStart, gradientTop, headerGradientTop, listBackground, menuBackground,
			pageBackgroundColor, scrollThumbGrip, searchBarTop, separatorBottom, tabHighlightTop, tabTop,
			toolbarTop;
	// text on light fills
	public int barTextColor, buttonText, buttonTextColor, fieldFocusText, fieldText, itemColor,
			labelColor, listText, menuText, pageTextColor, searchLabel, selectedColor, statusBarText, text,
			textColor, tickerText, tipText, toolbarLabelColor, toolbarText, toolbarTextColor;
	// light tinted panels
	public int barBackgroundColor, barColor, borderFill, focusPanelColor, headerColor, inputAreaColor,
			panelColor, scrollTrack, statusBackground, statusBarBackground, tickerBackground, toolbarColor;
	// darker tint: gradient ends, shades
	public int bevelDark, borderDark, bottomBarHighlight, buttonBottom, buttonBottomColor,
			buttonShade, frameDark, gradientBottom, gradientEnd, headerBottomColor, headerGradientBottom,
			panelShade, searchBarBottom, shadowColor, tabBottom, tabHighlightBottom, toolbarBottom;
	// lines and borders
	public int avatarBorderColor, barLineColor, borderColor, buttonBorder, buttonBorderColor,
			checkBoxBorder, dividerColor, fieldBorder, focusPanelShade, frameFill, frameLine,
			headerDividerColor, scrollBar, searchBarLine, separatorTop, toolbarBorder;
	// dark primary: edges, arrows, marks
	public int arrowColor, bottomBarEdge, buttonArrow, checkBoxChecked, lineColor, menuBorder,
			scrollArrow, scrollThumbEdge, titleBarLine, titleColor;
	// title and bottom bar gradient, top
	public int barTopColor, bottomBarTop, titleBarTop;
	// title and bottom bar gradient, bottom
	public int barBottomColor, bottomBarBottom, titleBarBottom;
	// text on the bars
	public int bottomBarText, titleText;
	// selection fill
	public int bevelLight, buttonFocusColor, fieldFocusBorder, highlightColor, listSelection,
			menuSelection, tickerSelectedBackground, toolbarCursorTop, toolbarSelection;
	// text on the selection
	public int buttonFocusTextColor, highlightTextColor, menuSelectedText, selectedText,
			selectedTextColor, tickerSelectedText, toolbarSelectedText;
	// hints and disabled text
	public int hintColor, hintText, menuDisabledText, noteColor;
	// shadows
	public int frameShadow, menuShadow;
	// focused input fill
	public int fieldFocusFill, tipFill, toolbarCursorBottom;
	// online names
	public int onlineColor;
	// offline names
	public int offlineColor;
	// accent (strangers, marks)
	public int accent, accentColor, strangerNameColor;

	/** Palette entries, in this order, for each skin. */
	private static final int[][] PALETTES = {
		{
			0xFFFFFF, 0x000000, 0xE6EEF8, 0xC4D6EE, 0x7A96C2, 0x1C4A8C, 0x5A8ED6, 0x1C4A8C, 0xFFFFFF,
			0x3A6FC0, 0xFFFFFF, 0x808080, 0x404040, 0xFFF8D0, 0x006600, 0x808080, 0xE05000 },
		{
			0xFFFFFF, 0x000000, 0xE8F5E4, 0xC6E4BE, 0x78AE6C, 0x2E6B22, 0x6CB85C, 0x2E6B22, 0xFFFFFF,
			0x4A9A3A, 0xFFFFFF, 0x808080, 0x404040, 0xFFF8D0, 0x006600, 0x808080, 0xD04000 },
		{
			0xFFFFFF, 0x000000, 0xFDF0E2, 0xF6D4B0, 0xD09A64, 0x8C4A12, 0xF0A050, 0xB85E14, 0xFFFFFF,
			0xD87A26, 0xFFFFFF, 0x808080, 0x404040, 0xFFF8D0, 0x006600, 0x808080, 0x2060C0 },
	};

	/**
	 * Column indexes into each PALETTES row, 0 to 16, matching the order of the entries in every
	 * row. A new role needs a new column in all three rows, or indexing the shorter row throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int BG = 0;
	private static final int TEXT = 1;
	private static final int PANEL = 2;
	private static final int PANEL2 = 3;
	private static final int BORDER = 4;
	private static final int DARK = 5;
	/**
	 * BAR_TOP and BAR_BOTTOM are separate columns because the title and bottom bars are given two
	 * ends of a gradient rather than one fill.
	 */
	private static final int BAR_TOP = 6;
	private static final int BAR_BOTTOM = 7;
	private static final int BAR_TEXT = 8;
	private static final int SEL = 9;
	private static final int SEL_TEXT = 10;
	private static final int HINT = 11;
	private static final int SHADOW = 12;
	/**
	 * FOCUS feeds the focused input fill, the tip fill and the lower end of the toolbar cursor,
	 * while SEL feeds its upper end.
	 */
	private static final int FOCUS = 13;
	private static final int ONLINE = 14;
	private static final int OFFLINE = 15;
	private static final int ACCENT = 16;

	/**
	 * Selecting skin 0 here means a Theme never holds the all-zero defaults of its int fields.
	 */
	public Theme() {
		select(0);
	}

	/** Fills every colour from skin 0, 1 or 2 (other values are taken mod 3). */
	public final void select(int skin) {
		// The double modulo maps any int, negatives included, onto 0..2. For example, skin -1
		// gives -1 % 3 = -1, then +3 gives 2, and 2 % 3 = 2, so skin 2. Skin 4 gives 1. A plain
		// skin % 3 would leave -1 and index out of bounds.
		int[] p = PALETTES[((skin % 3) + 3) % 3];
		// Assignments are grouped by column in the same order as the field groups declared above.
		// A field left out of select keeps whatever the previous skin, or the default 0, gave it.
		avatarFillColor = p[BG];
		background = p[BG];
		backgroundColor = p[BG];
		bgColor = p[BG];
		borderLight = p[BG];
		buttonFill = p[BG];
		buttonTop = p[BG];
		buttonTopColor = p[BG];
		checkBoxUnchecked = p[BG];
		emojiBackground = p[BG];
		fieldFill = p[BG];
		frameLight = p[BG];
		gradientStart = p[BG];
		gradientTop = p[BG];
		headerGradientTop = p[BG];
		listBackground = p[BG];
		menuBackground = p[BG];
		pageBackgroundColor = p[BG];
		scrollThumbGrip = p[BG];
		searchBarTop = p[BG];
		separatorBottom = p[BG];
		tabHighlightTop = p[BG];
		tabTop = p[BG];
		toolbarTop = p[BG];
		// Every text-on-light-fill field takes the TEXT column, so all of them change together
		// when the skin changes.
		barTextColor = p[TEXT];
		buttonText = p[TEXT];
		buttonTextColor = p[TEXT];
		fieldFocusText = p[TEXT];
		fieldText = p[TEXT];
		itemColor = p[TEXT];
		labelColor = p[TEXT];
		listText = p[TEXT];
		menuText = p[TEXT];
		pageTextColor = p[TEXT];
		searchLabel = p[TEXT];
		selectedColor = p[TEXT];
		statusBarText = p[TEXT];
		text = p[TEXT];
		textColor = p[TEXT];
		tickerText = p[TEXT];
		tipText = p[TEXT];
		toolbarLabelColor = p[TEXT];
		toolbarText = p[TEXT];
		toolbarTextColor = p[TEXT];
		barBackgroundColor = p[PANEL];
		barColor = p[PANEL];
		borderFill = p[PANEL];
		focusPanelColor = p[PANEL];
		headerColor = p[PANEL];
		inputAreaColor = p[PANEL];
		panelColor = p[PANEL];
		scrollTrack = p[PANEL];
		statusBackground = p[PANEL];
		statusBarBackground = p[PANEL];
		tickerBackground = p[PANEL];
		toolbarColor = p[PANEL];
		// PANEL2 is the darker tint used for gradient ends and shades, paired with PANEL or BG as
		// the lighter end.
		bevelDark = p[PANEL2];
		borderDark = p[PANEL2];
		bottomBarHighlight = p[PANEL2];
		buttonBottom = p[PANEL2];
		buttonBottomColor = p[PANEL2];
		buttonShade = p[PANEL2];
		frameDark = p[PANEL2];
		gradientBottom = p[PANEL2];
		gradientEnd = p[PANEL2];
		headerBottomColor = p[PANEL2];
		headerGradientBottom = p[PANEL2];
		panelShade = p[PANEL2];
		searchBarBottom = p[PANEL2];
		shadowColor = p[PANEL2];
		tabBottom = p[PANEL2];
		tabHighlightBottom = p[PANEL2];
		toolbarBottom = p[PANEL2];
		avatarBorderColor = p[BORDER];
		barLineColor = p[BORDER];
		borderColor = p[BORDER];
		buttonBorder = p[BORDER];
		buttonBorderColor = p[BORDER];
		checkBoxBorder = p[BORDER];
		dividerColor = p[BORDER];
		fieldBorder = p[BORDER];
		focusPanelShade = p[BORDER];
		frameFill = p[BORDER];
		frameLine = p[BORDER];
		headerDividerColor = p[BORDER];
		scrollBar = p[BORDER];
		searchBarLine = p[BORDER];
		separatorTop = p[BORDER];
		toolbarBorder = p[BORDER];
		// DARK also supplies titleColor and checkBoxChecked, so titles and ticks follow the
		// strongest colour of the skin.
		arrowColor = p[DARK];
		bottomBarEdge = p[DARK];
		buttonArrow = p[DARK];
		checkBoxChecked = p[DARK];
		lineColor = p[DARK];
		menuBorder = p[DARK];
		scrollArrow = p[DARK];
		scrollThumbEdge = p[DARK];
		titleBarLine = p[DARK];
		titleColor = p[DARK];
		barTopColor = p[BAR_TOP];
		bottomBarTop = p[BAR_TOP];
		titleBarTop = p[BAR_TOP];
		barBottomColor = p[BAR_BOTTOM];
		bottomBarBottom = p[BAR_BOTTOM];
		titleBarBottom = p[BAR_BOTTOM];
		bottomBarText = p[BAR_TEXT];
		titleText = p[BAR_TEXT];
		// Selection fills come from SEL, and the text drawn on them from SEL_TEXT just below.
		// Changing one column without checking the other can leave selected text hard to read.
		bevelLight = p[SEL];
		buttonFocusColor = p[SEL];
		fieldFocusBorder = p[SEL];
		highlightColor = p[SEL];
		listSelection = p[SEL];
		menuSelection = p[SEL];
		tickerSelectedBackground = p[SEL];
		toolbarCursorTop = p[SEL];
		toolbarSelection = p[SEL];
		buttonFocusTextColor = p[SEL_TEXT];
		highlightTextColor = p[SEL_TEXT];
		menuSelectedText = p[SEL_TEXT];
		selectedText = p[SEL_TEXT];
		selectedTextColor = p[SEL_TEXT];
		tickerSelectedText = p[SEL_TEXT];
		toolbarSelectedText = p[SEL_TEXT];
		hintColor = p[HINT];
		hintText = p[HINT];
		menuDisabledText = p[HINT];
		noteColor = p[HINT];
		// Only frames and menus take the SHADOW column. shadowColor was set from PANEL2 above.
		frameShadow = p[SHADOW];
		menuShadow = p[SHADOW];
		fieldFocusFill = p[FOCUS];
		tipFill = p[FOCUS];
		toolbarCursorBottom = p[FOCUS];
		// Online and offline names each have a column of their own, so they never follow the text
		// colour.
		onlineColor = p[ONLINE];
		offlineColor = p[OFFLINE];
		// ACCENT is the one column whose value differs in hue from the rest of its row, and it
		// marks strangers' names as well.
		accent = p[ACCENT];
		accentColor = p[ACCENT];
		strangerNameColor = p[ACCENT];
	}
}
