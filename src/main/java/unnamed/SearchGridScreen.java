/*
 * Draws and drives a home screen on a full-screen canvas. The screen has a header, a ticker line
 * that cycles through items from ServerClient category 7, a grid or list of items from category 6,
 * and a search bar whose field rotates through entries from category 3. paint does the per-frame
 * work: for introFrames frames it shows a splash, then each frame it advances the ticker state
 * machine and the history rotation and redraws. handleKey routes keys by viewMode (0 search field,
 * 1 grid or list, 2 ticker), and UP and DOWN move focus between these regions. setVisible loads
 * the item data and sets the static ready flag that paint checks before reading ServerClient, and
 * onHide clears it again. The dialog callbacks confirm or dismiss the login and exit prompts.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

public final class SearchGridScreen extends CanvasScreen implements ActionListener, KeyHandler, CommandListener
{
    /**
     * Dialog ids from NoticeBar. onExit and onCancel compare the open dialog's id with these to
     * tell the login prompt from the exit prompt.
     */
    private static final int loginPromptId;
    /**
     * Id of the exit confirmation opened by onCommand(3). onLeftSoftKey shuts the application down
     * when this dialog is confirmed.
     */
    private static final int exitPromptId;
    /**
     * Height of TextRenderer.normalFont, cached when the class loads. It sizes the search bar, the
     * input field and the search button.
     */
    private static final int fontHeight;
    /**
     * Pixel width of the search label that paint draws at x 26. layout uses it to start the input
     * field just after that label.
     */
    private static final int searchLabelWidth;
    /**
     * Side length of the square search button, fontHeight + 4. This equals the input field height,
     * so the button lines up with the field.
     */
    private static final int searchButtonSize;
    /**
     * Prefs key under which layoutMode is stored. The constructor reads it and setLayoutMode
     * writes it back.
     */
    private static int layoutPrefKey;
    /**
     * Static, so every instance shares it. setLayoutMode sets it to 3, 2 or 1, and all the paging
     * arithmetic divides by it.
     */
    private static int columns;
    /**
     * Rows that setLayoutMode tries to fit. If a row at this count would be too short, fewer rows
     * are shown.
     */
    private static int rows;
    private final String searchTitle;
    private final String searchHint;
    private final String gridModeLabel;
    private final String listModeLabel;
    private final String blockModeLabel;
    private final String menuLabel;
    private final String exitLabel;
    /**
     * When true, paint keeps the typed or cleared query instead of copying the current history
     * entry into it. OK in the TextBox and the clear key set it, and FIRE in the search field
     * clears it.
     */
    private boolean searchPending;
    private GameContext app;
    /**
     * Height of the normal font. It serves as the text line height in the header, the ticker and
     * the list rows.
     */
    private int listLineHeight;
    /**
     * The search bar, placed directly above the 24-pixel soft key bar. layout recomputes all five
     * rects.
     */
    private Rect searchRect;
    private Rect inputRect;
    private Rect gridRect;
    private Rect tickerRect;
    private Rect headerRect;
    /**
     * Created fresh each time a numeric key is pressed in the search field. It is kept here so the
     * paste command can insert into it.
     */
    private TextBox searchBox;
    private Command okCommand;
    private Command cancelCommand;
    private Command pasteCommand;
    private CommandMenu mainMenu;
    private CommandMenu subMenu;
    /**
     * Splash frames still to draw. paint decrements it only while drawing the splash, and
     * handleKey ignores every key until it reaches 0.
     */
    private int introFrames;
    /**
     * Focus region: 0 is the search field, 1 is the item grid or list, and 2 is the ticker. The
     * screen starts in 1.
     */
    private int viewMode;
    private String query;
    /**
     * Index of the selected item in category 6. It is kept within 0 to count - 1 by the key
     * handlers.
     */
    private int cursor;
    /**
     * 10 is the 3x4 grid, 11 is 2 columns by 6 rows, and 12 is a single-column list of 12. Any
     * other value becomes 10 in setLayoutMode.
     */
    private int layoutMode;
    /**
     * Cycles 0 to 7, advancing once per normal frame.
     */
    private int animTick;
    private int cellHeight;
    /**
     * Index of the first visible row. The first visible item is firstRow * columns.
     */
    private int firstRow;
    private int cellWidth;
    private int rowHeight;
    /**
     * Rows that actually fit in gridRect. It can be fewer than rows when the icons are tall.
     */
    private int visibleRows;
    private Image placeholderImage;
    private String defaultLabel;
    /**
     * Pixels the ticker text moves sideways per frame while scrolling.
     */
    private int marqueeStep;
    /**
     * Pixels the ticker text moves upward per frame while sliding in or out.
     */
    private int slideSpeed;
    /**
     * Horizontal scroll offset of the ticker text. The text is drawn at textX - marqueeX.
     */
    private int marqueeX;
    /**
     * Vertical offset of the ticker text. Slide-out drives it below zero, and it is reset to a
     * positive value so the next item slides up from below.
     */
    private int marqueeY;
    /**
     * Counts frames that a short text stays shown in state 3 before sliding out, when there is
     * more than one item.
     */
    private int marqueeWait;
    /**
     * Shared pause counter for ticker states 2, 3 and 4.
     */
    private int marqueeTicks;
    private String marqueeText;
    /**
     * Gates the ticker state machine in paint. While it is false the text stays where it is, but
     * it is still drawn.
     */
    private boolean marqueeActive;
    private int marqueeWidth;
    private int tickerItemCount;
    private int tickerIndex;
    /**
     * Ticker state number. The meaning of each value is listed in paint.
     */
    private int marqueeState;
    /**
     * Counts normal frames while historyRotating is true. Every 50th count advances historyIndex.
     */
    private int historyTicks;
    private int historyIndex;
    /**
     * Number of history entries in category 3, refreshed every frame while ready.
     */
    private int historyCount;
    /**
     * Whether historyIndex advances automatically. It is paused while the search field has focus,
     * but only if there is more than one entry.
     */
    private boolean historyRotating;
    /**
     * Splash images from category 9, loaded by setVisible. paint sets the field to null when the
     * splash ends, and onHide does the same.
     */
    private Image[] titleImages;
    private String[] titleTexts;
    /**
     * Cached category 6 images, indexed like the items. paintGrid and paintList use them before
     * asking ServerClient.
     */
    private Image[] itemImages;
    /**
     * Static and true only between setVisible and onHide. paint reads ticker and history data only
     * while it is set.
     */
    private static boolean ready;
    /**
     * Skin index to restore on hide. It is -1 when setVisible left the skin alone.
     */
    private int savedSkin;
    /**
     * True until the first normal frame is painted. handleKey ignores every key while it is set,
     * so keys pressed during the splash are dropped.
     */
    private boolean firstPaint;
    
    /**
     * Builds the commands and menus, loads the placeholder icon, and restores the saved layout.
     * Because layout needs listLineHeight and placeholderImage, it must run last.
     */
    public SearchGridScreen(final GameCanvas gameCanvas, final GameContext app) {
        super(gameCanvas);
        this.searchTitle = UiStrings.getString(422);
        this.searchHint = UiStrings.getString(423);
        this.gridModeLabel = UiStrings.getString(424);
        this.listModeLabel = UiStrings.getString(425);
        this.blockModeLabel = UiStrings.getString(426);
        this.menuLabel = UiStrings.getString(30);
        this.exitLabel = UiStrings.getString(3);
        this.searchPending = false;
        this.inputRect = new Rect();
        this.searchBox = null;
        this.okCommand = new Command(UiStrings.getString(0), Command.OK, 1);
        this.cancelCommand = new Command(UiStrings.getString(1), Command.BACK, 2);
        this.pasteCommand = new Command(UiStrings.getString(35), Command.OK, 2);
        this.introFrames = 30;
        this.viewMode = 1;
        this.query = "";
        this.cursor = 0;
        this.layoutMode = 0;
        this.animTick = 0;
        this.cellHeight = 0;
        this.firstRow = 0;
        this.visibleRows = 0;
        this.marqueeStep = 2;
        this.slideSpeed = 2;
        this.marqueeX = 0;
        this.marqueeY = 0;
        this.marqueeWait = 0;
        this.marqueeTicks = 0;
        this.marqueeText = null;
        this.marqueeActive = true;
        this.marqueeWidth = 0;
        this.tickerItemCount = 0;
        this.tickerIndex = 0;
        this.marqueeState = 1;
        this.historyTicks = 0;
        this.historyIndex = 0;
        this.historyCount = 0;
        this.historyRotating = true;
        this.titleImages = null;
        this.titleTexts = null;
        this.itemImages = null;
        this.savedSkin = -1;
        this.firstPaint = true;
        new Alert("");
        this.app = app;
        // With at least five items the selection starts on index 4. Otherwise it stays on 0.
        if (4 <= ServerClient.getCount(6) - 1) {
            this.cursor = 4;
        }
        this.setFullScreen(true);
        // Each MenuItem carries an action code that is delivered to onCommand of its listener,
        // which is this screen or app. Code 47 opens subMenu with the layout choices.
        this.mainMenu = new CommandMenu(app.display);
        this.subMenu = new CommandMenu(app.display, 1);
        this.mainMenu.add(new MenuItem(UiStrings.getString(218), 0, this, 0));
        this.mainMenu.add(new MenuItem(UiStrings.getString(561), 82, app, 0));
        this.mainMenu.add(new MenuItem(this.gridModeLabel, 47, this, 1));
        this.mainMenu.add(new MenuItem(UiStrings.getString(260), -51, this, 0));
        this.mainMenu.add(new MenuItem(UiStrings.getString(574), 83, this, 0));
        this.mainMenu.add(new MenuItem(UiStrings.getString(148), 1, app, 0));
        this.mainMenu.add(new MenuItem(UiStrings.getString(160), 2, app, 0));
        this.listLineHeight = TextRenderer.normalFont.getHeight();
        try {
            // If loading fails, the stack trace is printed and both placeholderImage and
            // defaultLabel keep their default null.
            final Image image = Image.createImage("/mainpage32.png");
            // the first square frame of the icon strip serves as placeholder
            this.placeholderImage = Image.createImage(image, 0, 0, image.getHeight(), image.getHeight(), Sprite.TRANS_NONE);
            this.defaultLabel = UiStrings.getString(427);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // A stored value outside 10 to 12 (for example an unset key) is normalised to 10 in
        // setLayoutMode, which also writes it back.
        this.layoutMode = Prefs.getInt(SearchGridScreen.layoutPrefKey);
        this.layout();
    }
    
    /**
     * Splits the screen from top to bottom into a 24-pixel header, the ticker, the grid and the
     * search bar, with the 24-pixel soft key bar left free at the bottom. Example on a 240x320
     * screen with a 16-pixel font: the ticker is at y 24 and is 24 high, the bar is max(28, 26) =
     * 28 high at y 268, and the grid starts at y 54 with height 320 - 24 - 24 - 28 - 24 - 12 =
     * 208.
     */
    public final void layout() {
        this.headerRect = new Rect(0, 0, super.bounds.width, 24);
        this.tickerRect = new Rect(0, 24, super.bounds.width, this.listLineHeight + 8);
        // The bar is at least 26 pixels tall so it can hold the 22-pixel search image drawn in
        // paint.
        final int barHeight = (SearchGridScreen.fontHeight + 12 > 26) ? (SearchGridScreen.fontHeight + 12) : 26;
        this.searchRect = new Rect(0, super.bounds.height - 24 - barHeight, super.bounds.width, barHeight);
        // The field starts after the text label, which is drawn at x 26. Its width leaves room for
        // the square search button (searchButtonSize wide) on its right.
        this.inputRect = new Rect(26 + SearchGridScreen.searchLabelWidth + 2, this.searchRect.y + (barHeight - SearchGridScreen.fontHeight - 4) / 2, super.bounds.width - 22 - 4 - SearchGridScreen.searchLabelWidth - 2 - 4 - SearchGridScreen.searchButtonSize, SearchGridScreen.fontHeight + 4);
        // The width leaves 5 pixels on the right for the scroll bar drawn at bounds.width - 5. The
        // 3 + 3 gaps above and below are added back as the scroll bar's extent.
        this.gridRect = new Rect(3, this.tickerRect.y + this.tickerRect.height + 3 + 3, super.bounds.width - 5 - 6, super.bounds.height - this.headerRect.height - this.tickerRect.height - this.searchRect.height - 24 - 6 - 6);
        this.setLayoutMode(this.layoutMode);
    }
    
    /**
     * Sets the column and row counts for the mode, stores the mode, and then derives cell and row
     * sizes and a firstRow that keeps the cursor visible. It must run after gridRect exists,
     * because every size is taken from it.
     */
    private void setLayoutMode(final int layoutMode) {
        switch (layoutMode) {
            case 10: {
                this.layoutMode = 10;
                SearchGridScreen.columns = 3;
                SearchGridScreen.rows = 4;
                break;
            }
            case 11: {
                this.layoutMode = 11;
                SearchGridScreen.columns = 2;
                SearchGridScreen.rows = 6;
                break;
            }
            case 12: {
                this.layoutMode = 12;
                SearchGridScreen.columns = 1;
                SearchGridScreen.rows = 12;
                break;
            }
            default: {
                this.layoutMode = 10;
                SearchGridScreen.columns = 3;
                SearchGridScreen.rows = 4;
                break;
            }
        }
        Prefs.putInt(SearchGridScreen.layoutPrefKey, this.layoutMode);
        // The 6 pixels subtracted from the grid width are not given to any column.
        this.cellWidth = (this.gridRect.width - 6) / SearchGridScreen.columns;
        // Cells are as tall as the first item image plus 2, falling back to the placeholder height
        // and then to a text line plus 6.
        if (ServerClient.getImage(6, 0) != null) {
            this.cellHeight = ServerClient.getImage(6, 0).getHeight() + 2;
        }
        else if (this.placeholderImage != null) {
            this.cellHeight = this.placeholderImage.getHeight() + 2;
        }
        else {
            this.cellHeight = this.listLineHeight + 6;
        }
        final int minRowHeight = (this.cellHeight > this.listLineHeight + 6) ? this.cellHeight : (this.listLineHeight + 6);
        // If an even split into rows would be shorter than a cell, as many rows of minRowHeight as
        // fit are used and then stretched to fill the height. Example: height 208, 12 rows gives
        // 17 < 34, so 208 / 34 = 6 rows of 208 / 6 = 34 pixels. With 4 rows, 52 is at least 34, so
        // all 4 rows are kept.
        if ((this.rowHeight = this.gridRect.height / SearchGridScreen.rows) < minRowHeight) {
            this.rowHeight = minRowHeight;
            this.visibleRows = this.gridRect.height / this.rowHeight;
            this.rowHeight = this.gridRect.height / this.visibleRows;
        }
        else {
            this.visibleRows = SearchGridScreen.rows;
        }
        this.firstRow = 0;
        // Scrolls so the cursor's row is the last visible one when it would otherwise fall off the
        // page. Example: columns 1, visibleRows 6, cursor 7 gives firstRow 2, which puts the
        // cursor on page row 5.
        if (this.cursor / SearchGridScreen.columns >= this.visibleRows - 1) {
            this.firstRow = this.cursor / SearchGridScreen.columns - this.visibleRows + 1;
        }
    }
    
    /**
     * Once the intro has finished and the app is active, this draws the normal screen and advances
     * the animations. Otherwise it draws one splash frame and counts introFrames down. Every timer
     * here is counted in paint calls, so animation speed follows the repaint rate.
     */
    protected final void paint(final Graphics graphics) {
        if (this.introFrames <= 0 && this.app.active) {
            this.animTick = (this.animTick + 1) % 8;
            // While a notice dialog shows and is not scrolling, only the dialog and its soft key
            // labels are drawn. The rest of the screen keeps the previous frame's pixels.
            if (NoticeBar.isActive() && !this.app.dialogs.isScrolling()) {
                this.app.dialogs.paint(super.bounds.y + super.bounds.height - 24, graphics);
                this.app.drawSoftKeyBar(false, this.app.dialogs.getLeftLabel(), this.app.dialogs.getRightLabel(), graphics);
                return;
            }
            // With the main menu open, the screen body is redrawn only when CommandMenu asks for a
            // repaint. Otherwise only the menu and the soft keys are painted over the last frame.
            if (CommandMenu.isRepaintPending() || !this.mainMenu.isOpen()) {
                if (this.firstPaint) {
                    this.firstPaint = false;
                    // Only on the first real frame: if no account is logged in, the login prompt is
                    // shown. Confirming it opens the login screen.
                    if (!AccountStore.isLoggedIn()) {
                        this.app.showDialog(UiStrings.getString(565), UiStrings.getString(562), UiStrings.getString(2), SearchGridScreen.loginPromptId, this);
                    }
                }
                graphics.setColor(this.app.theme.background);
                graphics.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
                this.app.drawTitleBackground(0, 0, graphics);
                // Copies a 16x16 region, starting at x 144 of the strip, as the header icon. (24 -
                // 16) / 2 - 1 = 3 puts it 3 pixels from the top.
                GraphicsUtil.drawRegion(ImageLoader.load("/im16.png"), this.headerRect.x + 2, this.headerRect.y + (24 - 16) / 2 - 1, 144, 0, 16, 16, Graphics.TOP | Graphics.LEFT, graphics);
                graphics.setColor(this.app.theme.text);
                graphics.setFont(TextRenderer.normalFont);
                TextRenderer.drawString(this.searchTitle, this.headerRect.x + 16 + 4, this.headerRect.y + (24 - this.listLineHeight) / 2, Graphics.TOP | Graphics.LEFT, graphics);
                final boolean inputFocused = this.viewMode == 0;
                String visibleQuery = "";
                int visibleWidth = 0;
                // Unless text was just entered through the TextBox or cleared (searchPending), the
                // field is overwritten every frame with the history entry at historyIndex.
                if (!this.searchPending) {
                    this.query = ServerClient.getSubtitle(3, this.historyIndex);
                }
                // keep only as many characters as fit into the input field
                final char[] charArray = this.query.toCharArray();
                int charWidth;
                // Builds the visible prefix one character at a time and stops at the first
                // character that would pass the width limit, so a long query shows only its start.
                for (int k = 0; k < charArray.length && (charWidth = TextRenderer.normalFont.charWidth(charArray[k])) + visibleWidth < this.inputRect.width - 8 - SearchGridScreen.searchButtonSize; k++) {
                    visibleWidth += charWidth;
                    visibleQuery = visibleQuery + charArray[k];
                }
                UiPainter.drawGradientBox(this.searchRect, this.app.theme.searchBarTop, this.app.theme.searchBarBottom, 1, false, graphics);
                graphics.setColor(this.app.theme.searchBarLine);
                graphics.drawLine(this.searchRect.x, this.searchRect.y, this.searchRect.width + this.searchRect.x, this.searchRect.y);
                graphics.drawImage(ImageLoader.load("/soso.png"), 2, this.searchRect.y + (this.searchRect.height - 22) / 2, Graphics.TOP | Graphics.LEFT);
                graphics.setFont(TextRenderer.normalFont);
                graphics.setColor(this.app.theme.searchLabel);
                TextRenderer.drawString("\u641c\u7d22:", 26, (this.searchRect.height - SearchGridScreen.fontHeight) / 2 + this.searchRect.y, Graphics.TOP | Graphics.LEFT, graphics);
                String fieldText;
                // A focused field shows its text even when empty. An unfocused empty field shows
                // the hint instead.
                if (inputFocused) {
                    fieldText = visibleQuery;
                }
                else if (visibleQuery != null && visibleQuery.length() > 0) {
                    fieldText = visibleQuery;
                }
                else {
                    fieldText = this.searchHint;
                }
                this.app.drawTextField(fieldText, TextRenderer.normalFont, this.inputRect.x, this.inputRect.y, this.inputRect.width + 1, this.inputRect.height, inputFocused, graphics);
                // search button with arrow to the right of the input field
                final int buttonX = this.inputRect.x + this.inputRect.width;
                final int buttonY = this.inputRect.y;
                final int buttonWidth = SearchGridScreen.searchButtonSize;
                final int buttonHeight = SearchGridScreen.searchButtonSize;
                graphics.setColor(this.app.theme.buttonTop);
                graphics.drawLine(buttonX, buttonY, buttonX + buttonWidth - 2, buttonY);
                UiPainter.fillGradientRect(buttonX, buttonY + 1, buttonWidth, buttonHeight - 2, this.app.theme.buttonTop, this.app.theme.buttonBottom, 1, false, graphics);
                graphics.setColor(this.app.theme.buttonBottom);
                graphics.drawLine(buttonX, buttonY + buttonHeight - 1, buttonX + buttonWidth - 2, buttonY + buttonHeight - 1);
                graphics.setColor(this.app.theme.buttonArrow);
                graphics.fillRect(buttonX + buttonWidth / 2 - 4, buttonY + buttonHeight / 2 - 2, 4, 5);
                graphics.drawLine(buttonX + buttonWidth / 2, buttonY + buttonHeight / 2 - 4, buttonX + buttonWidth / 2, buttonY + buttonHeight / 2 + 4);
                graphics.drawLine(buttonX + buttonWidth / 2 + 1, buttonY + buttonHeight / 2 - 3, buttonX + buttonWidth / 2 + 1, buttonY + buttonHeight / 2 + 3);
                graphics.drawLine(buttonX + buttonWidth / 2 + 2, buttonY + buttonHeight / 2 - 2, buttonX + buttonWidth / 2 + 2, buttonY + buttonHeight / 2 + 2);
                graphics.drawLine(buttonX + buttonWidth / 2 + 3, buttonY + buttonHeight / 2 - 1, buttonX + buttonWidth / 2 + 3, buttonY + buttonHeight / 2 + 1);
                graphics.drawLine(buttonX + buttonWidth / 2 + 4, buttonY + buttonHeight / 2, buttonX + buttonWidth / 2 + 4, buttonY + buttonHeight / 2);
                if (inputFocused) {
                    // The focus frame spans both the field and the button.
                    this.app.drawFrame(this.inputRect.x - 1, this.inputRect.y - 1, this.inputRect.width + SearchGridScreen.searchButtonSize, this.inputRect.height, graphics);
                }
                final boolean tickerFocused = this.viewMode == 2;
                if (SearchGridScreen.ready) {
                    // Count, text and width are re-read every frame, so data replaced by
                    // ServerClient shows up without a reload.
                    this.tickerItemCount = ServerClient.getCount(7);
                    this.marqueeText = ServerClient.getTitle(7, this.tickerIndex);
                    this.marqueeWidth = TextRenderer.normalFont.stringWidth(this.marqueeText);
                    if (this.marqueeActive) {
                        // The ticker stops when there are no items, or a single item whose text
                        // fits. After that it is only switched back on by setVisible or by leaving the
                        // ticker with the down key.
                        if (this.tickerItemCount <= 1 && (this.tickerItemCount != 1 || this.marqueeWidth <= this.tickerRect.width - 9 - 10)) {
                            this.marqueeActive = false;
                        }
                        else {
                            if (!this.marqueeActive) {
                                this.marqueeActive = true;
                            }
                            // ticker states: 1 slide in, 2 pause, 3 scroll sideways, 4 wait, 5 slide out, 6 hold while focused
                            switch (this.marqueeState) {
                                // Slide in: marqueeY falls by slideSpeed each frame and is clamped
                                // to 0. Example: starting from 20 with speed 2, the text settles
                                // after 11 frames. At start marqueeY is 0, so the first item
                                // appears at once.
                                case 1: {
                                    this.marqueeX = 0;
                                    this.marqueeY -= this.slideSpeed;
                                    if (this.marqueeY < 0) {
                                        this.marqueeY = 0;
                                        this.marqueeState = 2;
                                    }
                                    break;
                                }
                                // Pause: text that fits moves straight to state 3. Longer text
                                // waits 10 frames first, or parks in state 6 if the ticker has
                                // focus.
                                case 2: {
                                    if (this.marqueeWidth < this.tickerRect.width - 9 - 10) {
                                        this.marqueeState = 3;
                                        break;
                                    }
                                    ++this.marqueeTicks;
                                    if (this.marqueeTicks > 10) {
                                        if (this.viewMode == 2) {
                                            this.marqueeX = 0;
                                            this.marqueeState = 6;
                                            break;
                                        }
                                        this.marqueeTicks = 0;
                                        this.marqueeState = 3;
                                    }
                                    break;
                                }
                                // Scroll: long text advances by marqueeStep until its end is
                                // visible. Example: a 300-pixel text in a 221-pixel area scrolls
                                // while marqueeX + 221 <= 300, which stops at 80 after 40 frames.
                                // It then pauses 10 frames and returns to offset 0 in state 4.
                                case 3: {
                                    if (this.marqueeWidth > this.tickerRect.width - 9 - 10) {
                                        if (this.marqueeX + this.tickerRect.width - 9 - 10 > this.marqueeWidth) {
                                            ++this.marqueeTicks;
                                            if (this.marqueeTicks > 10) {
                                                this.marqueeTicks = 0;
                                                if (this.viewMode == 2) {
                                                    this.marqueeX = 0;
                                                    this.marqueeState = 6;
                                                    break;
                                                }
                                                this.marqueeX = 0;
                                                this.marqueeState = 4;
                                            }
                                            break;
                                        }
                                        this.marqueeX += this.marqueeStep;
                                        break;
                                    }
                                    // Text that fits stays centred for 50 frames before sliding
                                    // out, and only when there is another item to show.
                                    if (this.tickerItemCount > 1) {
                                        if (this.viewMode == 2) {
                                            this.marqueeX = 0;
                                            this.marqueeState = 6;
                                            break;
                                        }
                                        ++this.marqueeWait;
                                        if (this.marqueeWait > 50) {
                                            this.marqueeWait = 0;
                                            this.marqueeState = 5;
                                        }
                                    }
                                    break;
                                }
                                // Hold at offset 0 for 50 frames and then slide out. With a single
                                // item the counter just restarts, so the text stays in this state
                                // until the ticker gains focus.
                                case 4: {
                                    ++this.marqueeTicks;
                                    if (this.viewMode == 2) {
                                        this.marqueeX = 0;
                                        this.marqueeState = 6;
                                        break;
                                    }
                                    if (this.marqueeTicks > 50) {
                                        this.marqueeTicks = 0;
                                        if (this.tickerItemCount > 1) {
                                            this.marqueeState = 5;
                                        }
                                    }
                                    break;
                                }
                                case 5: {
                                    this.marqueeY -= this.slideSpeed;
                                    final int textTop = (this.tickerRect.height - this.listLineHeight) / 2;
                                    if (this.marqueeY < -(textTop + this.listLineHeight)) {
                                        this.marqueeY = textTop + this.listLineHeight;
                                        this.nextItem();
                                        this.app.networkLink.addView(ServerClient.getId(7, this.tickerIndex));
                                        this.app.networkLink.send();
                                        this.marqueeState = 1;
                                    }
                                    break;
                                }
                                // Parked at offset 0 while the ticker has focus. Once focus
                                // leaves, scrolling resumes in state 3.
                                case 6: {
                                    if (this.viewMode != 2) {
                                        this.marqueeState = 3;
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                    }
                }
                graphics.setColor(this.app.theme.tickerBackground);
                graphics.fillRect(this.tickerRect.x, this.tickerRect.y, this.tickerRect.width, this.tickerRect.height);
                final int iconX = this.tickerRect.x + 3;
                // Two middle lines plus three diagonals above and three below draw a 10x10
                // right-pointing marker to the left of the text.
                final int iconY = this.tickerRect.y + (this.tickerRect.height - 10) / 2;
                graphics.setColor(12967264);
                graphics.drawLine(iconX, iconY + 4, iconX + 10 - 1, iconY + 4);
                graphics.drawLine(iconX, iconY + 5, iconX + 10 - 1, iconY + 5);
                graphics.drawLine(iconX + 3, iconY, iconX + 3 + 4, iconY + 4);
                graphics.drawLine(iconX + 4, iconY, iconX + 4 + 4, iconY + 4);
                graphics.drawLine(iconX + 5, iconY, iconX + 5 + 4, iconY + 4);
                graphics.drawLine(iconX + 3, iconY + 10 - 1, iconX + 3 + 4, iconY + 5);
                graphics.drawLine(iconX + 4, iconY + 10 - 1, iconX + 4 + 4, iconY + 5);
                graphics.drawLine(iconX + 5, iconY + 10 - 1, iconX + 5 + 4, iconY + 5);
                // The text area starts 16 pixels in (a 3-pixel margin, the 10-pixel marker and a
                // 3-pixel gap) and leaves 3 pixels on the right, so it is 19 pixels narrower than
                // the ticker.
                final int textX = this.tickerRect.x + 6 + 10;
                final int textWidth = this.tickerRect.width - 9 - 10;
                graphics.setClip(textX, this.tickerRect.y, textWidth, this.tickerRect.height);
                graphics.setFont(TextRenderer.normalFont);
                // When focused, the text ignores marqueeY and is drawn highlighted and underlined.
                // Long text fills the whole area at its scroll offset. Short text is centred, with
                // the highlight 2 pixels wider on each side.
                if (tickerFocused) {
                    if (this.marqueeWidth > textWidth) {
                        UiPainter.drawBorder(textX, this.tickerRect.y + 1, textWidth, this.tickerRect.height - 2, this.app.theme.tickerSelectedBackground, this.app.theme.tickerSelectedBackground, graphics);
                        graphics.setColor(this.app.theme.tickerSelectedText);
                        TextRenderer.drawString(this.marqueeText, textX - this.marqueeX, this.tickerRect.y + (this.tickerRect.height - SearchGridScreen.fontHeight) / 2, Graphics.TOP | Graphics.LEFT, graphics);
                        graphics.drawLine(textX, this.tickerRect.y + (this.tickerRect.height + SearchGridScreen.fontHeight) / 2, textX + textWidth, this.tickerRect.y + (this.tickerRect.height + SearchGridScreen.fontHeight) / 2);
                    }
                    else {
                        UiPainter.drawBorder(textX + (textWidth - this.marqueeWidth) / 2 - 2, this.tickerRect.y + 1, this.marqueeWidth + 4, this.tickerRect.height - 2, this.app.theme.tickerSelectedBackground, this.app.theme.tickerSelectedBackground, graphics);
                        graphics.setColor(this.app.theme.tickerSelectedText);
                        TextRenderer.drawString(this.marqueeText, textX + (textWidth - this.marqueeWidth) / 2, this.tickerRect.y + (this.tickerRect.height - SearchGridScreen.fontHeight) / 2, Graphics.TOP | Graphics.LEFT, graphics);
                        graphics.drawLine(textX + (textWidth - this.marqueeWidth) / 2, this.tickerRect.y + (this.tickerRect.height + SearchGridScreen.fontHeight) / 2, textX + (textWidth + this.marqueeWidth) / 2, this.tickerRect.y + (this.tickerRect.height + SearchGridScreen.fontHeight) / 2);
                    }
                }
                else {
                    graphics.setColor(this.app.theme.tickerText);
                    if (this.marqueeWidth > textWidth) {
                        TextRenderer.drawString(this.marqueeText, textX - this.marqueeX, this.tickerRect.y + (this.tickerRect.height - this.listLineHeight) / 2 + this.marqueeY, Graphics.TOP | Graphics.LEFT, graphics);
                    }
                    else {
                        TextRenderer.drawString(this.marqueeText, textX + (textWidth - this.marqueeWidth) / 2, this.tickerRect.y + (this.tickerRect.height - this.listLineHeight) / 2 + this.marqueeY, Graphics.TOP | Graphics.LEFT, graphics);
                    }
                }
                // The clip has to be reset to the full screen, or the grid would be clipped to the
                // ticker text area.
                graphics.setClip(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
                // Only mode 10 is drawn as a grid. Modes 11 and 12 both go through paintList.
                if (this.layoutMode == 10) {
                    this.paintGrid(graphics);
                }
                else {
                    this.paintList(graphics);
                }
                CommandMenu.repaintDone();
                if (this.mainMenu.isOpen()) {
                    // Shades everything above the soft key bar, so the menu painted next stands
                    // out.
                    UiPainter.drawShadowBand(graphics, 0, 0, super.bounds.width, super.bounds.height - 24);
                }
            }
            if (this.mainMenu.isOpen()) {
                // The menu is anchored so its bottom edge meets the soft key bar.
                this.mainMenu.paint(0, super.bounds.height - 24 - this.mainMenu.getHeight(), graphics);
                this.app.drawSoftKeyBar(false, UiStrings.getString(218), UiStrings.getString(238), graphics);
            }
            else {
                this.app.drawSoftKeyBar(false, this.menuLabel, this.exitLabel, graphics);
            }
            if (SearchGridScreen.ready) {
                this.historyCount = ServerClient.getCount(3);
                if (this.historyRotating) {
                    ++this.historyTicks;
                    if (this.historyTicks > Integer.MAX_VALUE) {
                        this.historyTicks = 0;
                    }
                    // Rotates the search field to the next history entry every 50 frames. The
                    // field shows it from the next frame, unless searchPending is set.
                    if (this.historyTicks % 50 == 0) {
                        this.nextHistory();
                    }
                }
            }
            return;
        }
        // splash: downloaded title image if present, otherwise the bundled logo
        if (this.titleImages != null && this.titleImages.length != 0 && this.titleImages[0] != null) {
            graphics.setColor(16777215);
            graphics.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
            final int centerX = super.bounds.width / 2;
            int imageTop;
            final Font font = TextRenderer.normalFont;
            if (this.titleTexts != null && this.titleTexts.length > 0 && this.titleTexts[0] != null && this.titleTexts[0].length() > 0) {
                graphics.setFont(font);
                final int height = this.titleImages[0].getHeight();
                if ((imageTop = (super.bounds.height - height - 3 - font.getHeight()) / 2) < 0) {
                    imageTop = 0;
                }
                final int textTop = super.bounds.y + imageTop + height + 3;
                graphics.setColor(0);
                graphics.drawString(this.titleTexts[0], super.bounds.width / 2, textTop, Graphics.TOP | Graphics.HCENTER);
            }
            else {
                imageTop = (super.bounds.height - this.titleImages[0].getHeight()) / 2;
            }
            graphics.drawImage(this.titleImages[0], centerX, imageTop, Graphics.TOP | Graphics.HCENTER);
            // After the last splash frame the images are dropped, so the next paint takes the
            // normal path. The countdown only ends while the app is active.
            if (--this.introFrames <= 0 && this.app.active) {
                this.titleImages = null;
            }
        }
        else {
            // Fallback splash used when no title image was loaded. The bundled logo is released
            // once the intro ends.
            graphics.setColor(672102);
            graphics.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
            graphics.drawImage(ImageLoader.load("/logo.png"), super.bounds.width / 2, super.bounds.height / 2, Graphics.HCENTER | Graphics.VCENTER);
            if (--this.introFrames <= 0 && this.app.active) {
                ImageLoader.release("/logo.png");
            }
        }
    }
    
    /**
     * Advances the ticker with wraparound, for example from 4 of 5 to 0. The item count must not
     * be 0, or the modulo would throw. Both callers reach it only when there are items.
     */
    private void nextItem() {
        final int tickerCount = ServerClient.getCount(7);
        this.tickerIndex = (this.tickerIndex + 1) % tickerCount;
    }
    
    /**
     * Keys pass through a fixed order of consumers: the splash and first frame block all keys,
     * then the submenu, the main menu and a notice dialog each take keys while open, then the soft
     * keys, and only then the focused region.
     */
    public final void handleKey(final int keyCode) {
        if (!this.app.active || this.firstPaint) {
            return;
        }
        if (this.introFrames > 0) {
            return;
        }
        if (this.subMenu.isOpen()) {
            this.subMenu.handleKey(keyCode);
            return;
        }
        if (this.mainMenu.isOpen()) {
            this.mainMenu.handleKey(keyCode);
            return;
        }
        if (NoticeBar.isActive()) {
            this.app.dialogs.handleKey(keyCode);
            return;
        }
        // The left soft key opens the main menu. The right soft key asks whether to exit.
        if (keyCode == Platform.leftSoftKey()) {
            this.mainMenu.setOpen(true);
            return;
        }
        if (keyCode == Platform.rightSoftKey()) {
            this.onCommand(3);
            return;
        }
        final int gameAction = super.display.getGameAction(keyCode);
        switch (this.viewMode) {
            case 0: {
                // UP returns focus to the grid and lets history rotate again.
                if (gameAction == Canvas.UP) {
                    this.viewMode = 1;
                    this.resumeHistory();
                    return;
                }
                // Clearing sets searchPending, so the empty field is not refilled from history on
                // the next frame.
                if (keyCode == Platform.clearKey()) {
                    this.searchPending = true;
                    this.query = "";
                    return;
                }
                // Any numeric key opens a system TextBox prefilled with the query and limited to
                // 30 characters. commandAction receives the result and returns to this canvas.
                if (GameCanvas.isNumericKey(keyCode)) {
                    (this.searchBox = new TextBox("SOSO", this.query, 30, TextField.ANY)).addCommand(this.okCommand);
                    if (Capability.isEnabled()) {
                        this.searchBox.addCommand(this.pasteCommand);
                    }
                    this.searchBox.addCommand(this.cancelCommand);
                    this.searchBox.setCommandListener(this);
                    super.display.getDisplay().setCurrent(this.searchBox);
                    return;
                }
                // Opens the search URL with the query encoded as the key parameter. It uses "&"
                // when the URL already has a query string and "?" otherwise. Clearing
                // searchPending lets history take over the field again afterwards.
                if (gameAction == Canvas.FIRE) {
                    this.searchPending = false;
                    if (ServerClient.getSearchUrl((byte)0).indexOf('?') == -1) {
                        this.app.openInBrowser(ServerClient.getSearchUrl((byte)0) + "?key=" + UrlEncoder.encode(this.query));
                        return;
                    }
                    this.app.openInBrowser(ServerClient.getSearchUrl((byte)0) + "&key=" + UrlEncoder.encode(this.query));
                    return;
                }
                // LEFT and RIGHT step through the history by hand, wrapping at both ends.
                // Automatic rotation is paused while this field has focus if there is more than
                // one entry.
                if (gameAction == Canvas.LEFT) {
                    if (this.historyCount > 0) {
                        --this.historyIndex;
                        if (this.historyIndex < 0) {
                            this.historyIndex = this.historyCount - 1;
                        }
                    }
                    return;
                }
                if (gameAction == Canvas.RIGHT) {
                    this.nextHistory();
                }
                break;
            }
            case 1: {
                if (this.layoutMode == 10) {
                    // Values for the current page: the index of its first item, the cursor's row
                    // on the page, and how many items it holds (the last page can be partial).
                    final int itemTotal = ServerClient.getCount(6);
                    final int pageStart = this.firstRow * SearchGridScreen.columns;
                    final int rowOnPage = this.cursor / SearchGridScreen.columns - this.firstRow;
                    final int pageItems = Math.min(SearchGridScreen.columns * this.visibleRows, itemTotal - pageStart);
                    if (GameCanvas.isNumericKey(keyCode)) {
                        // keys 1-9, * , 0 and # pick a cell on the current page
                        int slot = -1;
                        // Maps the keypad onto the 3x4 page the way the keys are laid out: 1 to 9
                        // give slots 0 to 8, * gives 9, 0 gives 10 and # gives 11. Example: key 5
                        // with pageStart 6 selects item 10 and opens it at once. A slot with no
                        // item on the page is ignored.
                        switch (keyCode) {
                            case Canvas.KEY_POUND: {
                                slot = 11;
                                break;
                            }
                            case Canvas.KEY_STAR: {
                                slot = 9;
                                break;
                            }
                            case Canvas.KEY_NUM0: {
                                slot = 10;
                                break;
                            }
                            case Canvas.KEY_NUM1:
                            case Canvas.KEY_NUM2:
                            case Canvas.KEY_NUM3:
                            case Canvas.KEY_NUM4:
                            case Canvas.KEY_NUM5:
                            case Canvas.KEY_NUM6:
                            case Canvas.KEY_NUM7:
                            case Canvas.KEY_NUM8:
                            case Canvas.KEY_NUM9: {
                                slot = Math.abs(keyCode - Canvas.KEY_NUM1);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        if (slot > -1 && slot < pageItems) {
                            this.cursor = slot + pageStart;
                            this.onCommand(0);
                        }
                    }
                    else if (gameAction == Canvas.UP) {
                        // In the top row, UP moves focus to the ticker and freezes its animation.
                        // Otherwise the cursor moves up one row of 3, which is the grid's column
                        // count, and the page scrolls when the cursor leaves the first visible
                        // row.
                        if (this.cursor - 3 < 0) {
                            this.viewMode = 2;
                            this.marqueeActive = false;
                        }
                        else {
                            this.cursor -= 3;
                            if (rowOnPage == 0) {
                                --this.firstRow;
                            }
                        }
                    }
                    else if (gameAction == Canvas.DOWN) {
                        // The last row is rows rounded up minus 1. From that row, DOWN moves focus
                        // to the search field. Example: 10 items in 3 columns give rows 0 to 3, so
                        // cursor 9 leaves for the field. From 7 or 8 the cursor moves to item 9,
                        // the last one.
                        final int fullRows = itemTotal / SearchGridScreen.columns;
                        final int partialRow = (itemTotal % SearchGridScreen.columns == 0) ? 0 : 1;
                        if (rowOnPage + this.firstRow >= fullRows + partialRow - 1) {
                            this.viewMode = 0;
                            this.pauseHistory();
                        }
                        else {
                            this.resumeHistory();
                            if (rowOnPage == this.visibleRows - 1) {
                                ++this.firstRow;
                            }
                            this.cursor = ((this.cursor + SearchGridScreen.columns > itemTotal - 1) ? (itemTotal - 1) : (this.cursor + SearchGridScreen.columns));
                        }
                    }
                    else if (gameAction == Canvas.LEFT) {
                        // LEFT and RIGHT wrap across row ends, and scroll one row when the cursor
                        // leaves the page.
                        if (this.cursor > 0) {
                            --this.cursor;
                            if (this.cursor < pageStart) {
                                --this.firstRow;
                            }
                        }
                    }
                    else if (gameAction == Canvas.RIGHT) {
                        if (this.cursor < itemTotal - 1) {
                            ++this.cursor;
                            if (this.cursor > pageStart + pageItems - 1) {
                                ++this.firstRow;
                            }
                        }
                    }
                    else if (gameAction == Canvas.FIRE) {
                        this.onCommand(0);
                    }
                    return;
                }
                // Modes 11 and 12 share the list key handling.
                if (this.layoutMode == 12) {
                    this.handleListKey(keyCode);
                    return;
                }
                this.handleListKey(keyCode);
                return;
            }
            case 2: {
                // DOWN returns focus to the grid and restarts the ticker animation.
                if (gameAction == Canvas.DOWN) {
                    this.viewMode = 1;
                    this.marqueeActive = true;
                    return;
                }
                if (gameAction == Canvas.LEFT && ServerClient.getCount(7) > 0) {
                    final int tickerCount = ServerClient.getCount(7);
                    // Steps back with wraparound. Adding tickerCount keeps the value non-negative,
                    // so index 0 of 5 gives 4. The new item is logged as viewed, and the marquee
                    // restarts at offset 0 without the slide-in.
                    this.tickerIndex = (this.tickerIndex + tickerCount - 1) % tickerCount;
                    this.app.networkLink.addView(ServerClient.getId(7, this.tickerIndex));
                    this.app.networkLink.send();
                    this.resetMarquee();
                    return;
                }
                if (gameAction == Canvas.RIGHT && ServerClient.getCount(7) > 0) {
                    this.nextItem();
                    this.app.networkLink.addView(ServerClient.getId(7, this.tickerIndex));
                    this.app.networkLink.send();
                    this.resetMarquee();
                    return;
                }
                // Opens the ticker item and logs a click for it.
                if (gameAction == Canvas.FIRE) {
                    ServerClient.openItem(7, this.tickerIndex);
                    this.app.networkLink.addClick(ServerClient.getId(7, this.tickerIndex));
                    this.app.networkLink.send();
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Key handling for the list layouts, using the current column count and no numeric shortcuts.
     * UP, LEFT and RIGHT mirror the grid.
     */
    private void handleListKey(final int keyCode) {
        final int gameAction = super.display.getGameAction(keyCode);
        final int itemTotal = ServerClient.getCount(6);
        final int pageStart = SearchGridScreen.columns * this.firstRow;
        final int rowOnPage = this.cursor / SearchGridScreen.columns - this.firstRow;
        switch (gameAction) {
            case Canvas.UP: {
                if (this.cursor - SearchGridScreen.columns >= 0) {
                    this.cursor -= SearchGridScreen.columns;
                    if (rowOnPage != 0) {
                        return;
                    }
                    --this.firstRow;
                    return;
                }
                this.viewMode = 2;
                this.marqueeActive = false;
                return;
            }
            case Canvas.LEFT: {
                if (this.cursor > 0) {
                    --this.cursor;
                    if (this.cursor < pageStart) {
                        --this.firstRow;
                        return;
                    }
                }
                break;
            }
            case Canvas.RIGHT: {
                if (this.cursor < itemTotal - 1) {
                    ++this.cursor;
                    // The page end is taken from its full capacity, visibleRows * columns, not
                    // from the number of items shown.
                    if (this.cursor > pageStart + this.visibleRows * SearchGridScreen.columns - 1) {
                        ++this.firstRow;
                        return;
                    }
                }
                break;
            }
            case Canvas.DOWN: {
                // DOWN moves focus to the search field whenever no item lies a full row below.
                // Example: 2 columns and 5 items, so from cursor 3 (3 + 2 >= 5) focus leaves even
                // though item 4 is on the next row.
                if (this.cursor + SearchGridScreen.columns >= itemTotal) {
                    this.viewMode = 0;
                    this.pauseHistory();
                    return;
                }
                if (rowOnPage == this.visibleRows - 1) {
                    ++this.firstRow;
                }
                this.cursor = ((this.cursor + SearchGridScreen.columns > itemTotal - 1) ? (itemTotal - 1) : (this.cursor + SearchGridScreen.columns));
                return;
            }
            case Canvas.FIRE: {
                this.onCommand(0);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Draws one page of the 3-column grid, centred inside gridRect. Only the selected cell shows
     * its label.
     */
    private void paintGrid(final Graphics graphics) {
        final int pageStart = SearchGridScreen.columns * this.firstRow;
        final int pageItems = Math.min(SearchGridScreen.columns * this.visibleRows, ServerClient.getCount(6) - pageStart);
        // Spreads the leftover width and height evenly on both sides, so the page sits in the
        // middle of gridRect.
        final int offsetX = (this.gridRect.width - this.cellWidth * SearchGridScreen.columns) / 2;
        final int offsetY = (this.gridRect.height - this.rowHeight * this.visibleRows) / 2;
        graphics.setFont(TextRenderer.normalFont);
        final boolean builtinIcons = ServerClient.usesBuiltinIcons(6);
        for (int i = 0; i < pageItems; ++i) {
            final int index = i + pageStart;
            Image image;
            // The image comes from the cache filled by setVisible first, then from ServerClient,
            // and finally the placeholder is used.
            if (this.itemImages != null && this.itemImages.length > index && this.itemImages[index] != null) {
                image = this.itemImages[index];
            }
            else {
                image = ServerClient.getImage(6, index);
            }
            String label = ServerClient.getTitle(6, index);
            if (image == null) {
                image = this.placeholderImage;
            }
            if (label == null) {
                label = this.defaultLabel;
            }
            // When the label contains the character tested here and the app is online,
            // AccountStore.mailStatus is appended in brackets.
            if (label.indexOf("\u90ae") != -1 && this.app.online) {
                label = label + "[" + AccountStore.mailStatus + "]";
            }
            // Positions use a fixed 3, which matches columns in grid mode. Example: slot 4 sits in
            // column 1, row 1.
            final int cellX = this.gridRect.x + i % 3 * this.cellWidth + offsetX;
            final int cellY = this.gridRect.y + i / 3 * this.rowHeight + offsetY;
            if (i + pageStart == this.cursor && this.viewMode == 1) {
                // The selection border reaches 3 pixels above and below the cell, into the grid
                // margins.
                this.app.draw3DBorder(cellX, cellY - 3, this.cellWidth, this.rowHeight + 6, graphics);
                graphics.setColor(this.app.theme.selectedText);
            }
            else {
                graphics.setColor(this.app.theme.text);
            }
            if (i + pageStart == this.cursor && this.viewMode == 1) {
                // the selected cell lifts its icon to make room for the label
                if (builtinIcons) {
                    // Built-in icons are 32x32 frames of the strip. Item index i uses frame i + 1,
                    // at x (i + 1) * 32, because frame 0 is the placeholder. Example: index 2
                    // reads from x 96.
                    GraphicsUtil.drawRegion(ImageLoader.load("/mainpage32.png"), cellX + this.cellWidth / 2, cellY + this.rowHeight / 2 - 9, index + 1 << 5, 0, 32, 32, Graphics.HCENTER | Graphics.VCENTER, graphics);
                }
                else if (image != null) {
                    graphics.drawImage(image, cellX + this.cellWidth / 2, cellY + this.rowHeight / 2 - 9, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (label != null) {
                    TextRenderer.drawString(label, cellX + this.cellWidth / 2, cellY + this.rowHeight - 4, Graphics.BASELINE | Graphics.HCENTER, graphics);
                }
            }
            else if (builtinIcons) {
                GraphicsUtil.drawRegion(ImageLoader.load("/mainpage32.png"), cellX + this.cellWidth / 2, cellY + this.rowHeight / 2, index + 1 << 5, 0, 32, 32, Graphics.HCENTER | Graphics.VCENTER, graphics);
            }
            else if (image != null) {
                graphics.drawImage(image, cellX + this.cellWidth / 2, cellY + this.rowHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        final int itemTotal = ServerClient.getCount(6);
        // The track's total is the number of rows rounded up, and one page is visibleRows.
        this.app.drawArrowScrollBar(this.cursor / SearchGridScreen.columns, itemTotal / SearchGridScreen.columns + ((itemTotal % SearchGridScreen.columns == 0) ? 0 : 1), this.visibleRows, super.bounds.x + super.bounds.width - 5, this.gridRect.y - 3 - 3, this.gridRect.height + 6 + 6, graphics);
    }
    
    /**
     * Draws the list layouts row by row, each cell with its icon at the left and its label after
     * it. The loop stops after visibleRows * columns cells or at the last item.
     */
    private void paintList(final Graphics graphics) {
        graphics.setFont(TextRenderer.normalFont);
        final boolean builtinIcons = ServerClient.usesBuiltinIcons(6);
        int index;
        for (int i = 0; i < this.visibleRows * SearchGridScreen.columns && (index = i + this.firstRow) < ServerClient.getCount(6); ++i) {
            Image image;
            if (this.itemImages != null && this.itemImages.length > index && this.itemImages[index] != null) {
                image = this.itemImages[index];
            }
            else {
                image = ServerClient.getImage(6, index);
            }
            String label = ServerClient.getTitle(6, index);
            if (image == null) {
                image = this.placeholderImage;
            }
            if (label == null) {
                label = this.defaultLabel;
            }
            if (label.indexOf("\u90ae") != -1 && this.app.online) {
                label = label + "[" + AccountStore.mailStatus + "]";
            }
            // Cells are laid out in row-major order: cell i lies in column i % columns and row i /
            // columns.
            final int cellX = this.gridRect.x + this.cellWidth * (i % SearchGridScreen.columns);
            final int cellY = this.gridRect.y + this.rowHeight * (i / SearchGridScreen.columns);
            if (i + this.firstRow == this.cursor && this.viewMode == 1) {
                this.app.draw3DBorder(cellX, cellY, this.cellWidth, this.rowHeight, graphics);
                graphics.setColor(this.app.theme.selectedText);
            }
            else {
                graphics.setColor(this.app.theme.text);
            }
            if (builtinIcons) {
                // The vertical centring uses the height of image, which here is the placeholder or
                // a downloaded image, not the 32-pixel frame that is drawn.
                GraphicsUtil.drawRegion(ImageLoader.load("/mainpage32.png"), cellX + 2, cellY + (this.rowHeight - image.getHeight()) / 2, index + 1 << 5, 0, 32, 32, Graphics.TOP | Graphics.LEFT, graphics);
            }
            else if (image != null) {
                graphics.drawImage(image, cellX + 2, (this.rowHeight - image.getHeight()) / 2 + cellY, Graphics.TOP | Graphics.LEFT);
            }
            if (label != null) {
                // The label starts 2 pixels after the icon width. image cannot be null at this
                // point unless the placeholder failed to load.
                TextRenderer.drawString(label, cellX + 2 + image.getWidth() + 2, cellY + (this.rowHeight - this.listLineHeight) / 2, Graphics.TOP | Graphics.LEFT, graphics);
            }
        }
        // (count + columns - 1) / columns is the row count rounded up, for example 7 items in 2
        // columns give 4 rows.
        this.app.drawArrowScrollBar(this.cursor / SearchGridScreen.columns, (ServerClient.getCount(6) + SearchGridScreen.columns - 1) / SearchGridScreen.columns, this.visibleRows, super.bounds.x + super.bounds.width - 5, this.gridRect.y - 3 - 3, this.gridRect.height + 6 + 6, graphics);
    }
    
    /**
     * Restarts the ticker in the scroll state at offset 0. A manually chosen item is shown at once
     * instead of sliding in.
     */
    private void resetMarquee() {
        this.marqueeX = 0;
        this.marqueeY = 0;
        this.marqueeTicks = 0;
        this.marqueeState = 3;
    }
    
    /**
     * OK keeps the typed text and sets searchPending, so paint stops replacing it with
     * history. Cancel returns without changing the query.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        // Return to this canvas after reading the text, so the next paint shows the new query.
        if (command.equals(this.okCommand)) {
            this.searchPending = true;
            this.query = ((TextBox)displayable).getString();
            super.display.getDisplay().setCurrent(super.display);
            return;
        }
        if (command.equals(this.cancelCommand)) {
            super.display.getDisplay().setCurrent(super.display);
            return;
        }
        // If Capability.paste returns -1, an error alert is shown and the TextBox stays open.
        if (command.equals(this.pasteCommand) && Capability.paste(this.searchBox) == -1) {
            super.display.showAlert(new Alert("\u9519\u8bef", "\u8d85\u8fc7\u8f93\u5165\u6846\u6700\u5927\u5141\u8bb8\u957f\u5ea6\uff0c\u7c98\u8d34\u5931\u8d25\uff01", null, AlertType.ERROR));
        }
    }
    
    /**
     * Runs the action codes sent by menu items, soft keys and the grid. Codes that this method
     * does not handle fall through and do nothing.
     */
    public final void onCommand(final int action) {
        switch (action) {
            case -51: {
                this.app.openMain();
                return;
            }
            // Opens whatever has focus: the selected item (logging a click), a search for the
            // query, or the current ticker item. This matches what FIRE does in each region.
            case 0: {
                if (this.viewMode == 1) {
                    ServerClient.openItem(6, this.cursor);
                    this.app.networkLink.addItemClick(ServerClient.getId(6, this.cursor));
                    this.app.networkLink.send();
                    return;
                }
                if (this.viewMode == 0) {
                    if (ServerClient.getSearchUrl((byte)0).indexOf('?') == -1) {
                        this.app.openInBrowser(ServerClient.getSearchUrl((byte)0) + "?key=" + UrlEncoder.encode(this.query));
                        return;
                    }
                    this.app.openInBrowser(ServerClient.getSearchUrl((byte)0) + "&key=" + UrlEncoder.encode(this.query));
                    return;
                }
                if (this.viewMode == 2) {
                    ServerClient.openItem(7, this.tickerIndex);
                    this.app.networkLink.addClick(ServerClient.getId(7, this.tickerIndex));
                    this.app.networkLink.send();
                    return;
                }
                break;
            }
            // Opens the exit confirmation. onLeftSoftKey and onRightSoftKey act on the answer.
            case 3: {
                this.app.showDialog(UiStrings.getString(610), UiStrings.getString(0), UiStrings.getString(2), SearchGridScreen.exitPromptId, this);
                return;
            }
            // Fills the submenu with the two layout choices and attaches it to the main menu entry
            // that carries this code.
            case 47: {
                this.subMenu.clear();
                if (action == 47) {
                    this.subMenu.add(new MenuItem(this.listModeLabel, 48, this, 0));
                    this.subMenu.add(new MenuItem(this.blockModeLabel, 49, this, 0));
                }
                this.subMenu.setOpen(true);
                this.mainMenu.attach(this.subMenu, action);
                return;
            }
            // 48 selects the grid and 49 the single-column list. 50 selects the two-column layout,
            // which the submenu does not offer.
            case 48: {
                this.setLayoutMode(10);
                return;
            }
            case 49: {
                this.setLayoutMode(12);
                return;
            }
            case 50: {
                this.setLayoutMode(11);
                return;
            }
            case 83: {
                Launcher.open(this.app);
                break;
            }
            case 1005: {
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Does nothing with one entry or none, so rotating keeps its previous value.
     */
    private void resumeHistory() {
        if (this.historyCount > 1) {
            this.historyRotating = true;
        }
    }
    
    private void pauseHistory() {
        if (this.historyCount > 1) {
            this.historyRotating = false;
        }
    }
    
    /**
     * Wraps from the last entry to 0. Example: count 3 and index 2 give 0. With no entries the
     * index stays unchanged.
     */
    private void nextHistory() {
        if (this.historyCount > 0) {
            ++this.historyIndex;
            if (this.historyIndex > this.historyCount - 1) {
                this.historyIndex = 0;
            }
        }
    }
    
    /**
     * Clearing ready stops paint from reading item data while hidden. The image arrays are
     * released, and the skin replaced in setVisible is restored.
     */
    protected final void onHide() {
        SearchGridScreen.ready = false;
        this.marqueeActive = false;
        this.pauseHistory();
        this.itemImages = null;
        this.titleImages = null;
        // savedSkin is -1 when setVisible did not change the skin.
        if (this.savedSkin != 0 && this.savedSkin >= 0) {
            this.app.applyTheme(this.savedSkin);
            this.savedSkin = -1;
        }
    }
    
    /**
     * Runs on every show: loads the splash titles while the intro is pending, caches item images,
     * restarts the ticker and forces skin 0.
     */
    protected final void setVisible(final boolean fromBack) {
        super.setVisible(fromBack);
        SearchGridScreen.ready = true;
        // Title data is fetched only while the splash is still pending. Later shows skip this
        // block.
        if (this.introFrames > 0) {
            final int titleCount = ServerClient.getCount(9);
            this.titleImages = new Image[titleCount];
            final long[] titleIds = new long[titleCount];
            this.titleTexts = new String[titleCount];
            for (int i = 0; i < titleCount; ++i) {
                this.titleImages[i] = ServerClient.getImage(9, i);
                titleIds[i] = ServerClient.getId(9, i);
                this.titleTexts[i] = ServerClient.getTitle(9, i);
            }
            // Without a first title image the arrays are dropped, so paint shows the bundled logo
            // instead. Only the first title is logged as viewed.
            if (this.titleImages == null || this.titleImages.length == 0 || this.titleImages[0] == null) {
                this.titleImages = null;
                this.titleTexts = null;
            }
            else if (titleIds.length > 0) {
                this.app.networkLink.addView(titleIds[0]);
                this.app.networkLink.send();
            }
        }
        // Caches every item image now when the items do not use the built-in icon strip. paint
        // checks this cache before asking ServerClient.
        if (!ServerClient.usesBuiltinIcons(6)) {
            final int itemTotal = ServerClient.getCount(6);
            this.itemImages = new Image[itemTotal];
            for (int j = 0; j < itemTotal; ++j) {
                this.itemImages[j] = ServerClient.getImage(6, j);
            }
        }
        // The ticker resumes unless it has focus, and history rotates again unless the search
        // field has focus.
        if (this.viewMode != 2) {
            this.marqueeActive = true;
        }
        if (this.viewMode != 0) {
            this.resumeHistory();
        }
        this.historyTicks = 0;
        this.marqueeState = 1;
        // Remembers a non-zero skin and switches to skin 0 while this screen shows. onHide puts
        // the remembered skin back.
        if (this.app.getSkinIndex() != 0) {
            this.savedSkin = this.app.getSkinIndex();
            this.app.applyTheme(0);
        }
        // A first show, not a return from another screen, counts a home view and logs the current
        // ticker item.
        if (!fromBack) {
            ++this.app.networkLink.homeViews;
            this.app.networkLink.addView(ServerClient.getId(7, this.tickerIndex));
            this.app.networkLink.send();
        }
    }
    
    /**
     * Confirming a dialog with FIRE acts the same as the left soft key.
     */
    public final void onFire(final Object o) {
        this.onLeftSoftKey(o);
    }
    
    /**
     * Acts on the confirmed dialog: the login prompt opens the login screen, and the exit prompt
     * shuts the app down and ends the MIDlet. The dialog is reset before each action.
     */
    public final void onLeftSoftKey(final Object o) {
        if (this.app.dialogs.getDialogId() == SearchGridScreen.loginPromptId) {
            this.app.dialogs.reset();
            LoginScreen.show(this.app, null, null);
            return;
        }
        if (this.app.dialogs.getDialogId() == SearchGridScreen.exitPromptId) {
            this.app.dialogs.reset();
            // The skin forced while this screen shows is put back first, so it is the one kept.
            this.onHide();
            this.app.shutdown();
            super.display.getMidlet().notifyDestroyed();
        }
    }
    
    /**
     * Declining either prompt only closes it and leaves the screen as it was.
     */
    public final void onRightSoftKey(final Object o) {
        if (this.app.dialogs.getDialogId() == SearchGridScreen.loginPromptId) {
            this.app.dialogs.reset();
            return;
        }
        if (this.app.dialogs.getDialogId() == SearchGridScreen.exitPromptId) {
            this.app.dialogs.reset();
        }
    }
    
    static {
        // Static order matters: searchButtonSize is derived from fontHeight, so fontHeight must be set
        // first. TextRenderer.normalFont must exist before this class is loaded.
        loginPromptId = NoticeBar.nextId();
        exitPromptId = NoticeBar.nextId();
        fontHeight = TextRenderer.normalFont.getHeight();
        searchLabelWidth = TextRenderer.normalFont.stringWidth("\u641c\u7d22:");
        searchButtonSize = SearchGridScreen.fontHeight + 4;
        // Static defaults of a 3x4 grid. The constructor replaces them through setLayoutMode.
        SearchGridScreen.layoutPrefKey = Config.layoutKey;
        SearchGridScreen.columns = 3;
        SearchGridScreen.rows = 4;
        SearchGridScreen.ready = false;
    }
}
