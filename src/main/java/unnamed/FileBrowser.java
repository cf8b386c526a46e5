/*
 * Lists files and folders from FileStore under a path kept in a static field, so a new browser
 * reopens the last folder browsed. startOpen and startSave set the mode and start a thread whose
 * run loads the listing and then shows the screen. If the saved path can't be listed, run falls
 * back to the root. Keys move the selection, scroll the list and enter folders. The final action
 * hands the chosen file or folder to a TransferTask, or shows a menu for images whose commands
 * return through onCommand. resetEntries then clears the list and filters and goes back. paint
 * draws the visible rows with icons and scrolls a long selected name.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FileBrowser extends CanvasScreen implements KeyHandler, Runnable {
    /**
     * "" is the root; any other path ends with '/', since enterDirectory appends folder names
     * ending in '/' and cuts back to just after a slash.
     */
    private static String currentPath = "";

    // resources
    private GameContext owner;
    private Font font = TextRenderer.normalFont;
    private int fontHeight = font.getHeight();
    /**
     * Each row is the font height plus 4 px of padding.
     */
    private int rowHeight = font.getHeight() + 4;

    // list state
    private int selectedIndex = 0;
    /**
     * Index of the first visible row; the key handlers keep selectedIndex between scrollOffset and
     * scrollOffset + visibleRows - 1.
     */
    private int scrollOffset = 0;
    private int visibleRows = 0;
    /**
     * -1 until a start method runs, then 0 for save or 1 for open.
     */
    private int mode = -1;
    private Rect listArea;
    private Vector entries;

    // marquee setup
    private int marqueeOffset = 0;
    /**
     * Passed to every transfer and import; both start methods set it to 3.
     */
    private int filterType = 3;

    /**
     * The file to be saved, given by startSave; the browser only picks the folder it goes into.
     */
    private String targetPath = "";
    private FileSelectionListener listener;
    private CommandMenu menu;
    private String title;
    /**
     * Lowercase extensions including the dot, such as ".jpg", because loadEntries compares against
     * the lowercased name from its last dot onward.
     */
    private Vector extensionFilters;
    private boolean forced = false;
    /**
     * One mark per entry, reallocated by loadEntries, so marks are lost whenever the list reloads.
     */
    private boolean[] selected;

    public FileBrowser(GameContext parent) {
        super(parent.display);
        this.owner = parent;
        // Leaves 24 px at the top for the title, 24 px at the bottom for the soft key bar and 6 px
        // on the right for the scroll bar. E.g. 240x320 bounds give a 234x272 list at y 24; with a
        // 16 px font rowHeight is 20 and visibleRows is 13.
        this.listArea = new Rect(bounds.x, bounds.y + 24, bounds.width - 5 - 1, bounds.height - 24 - 24);
        this.visibleRows = this.listArea.height / this.rowHeight;
        this.entries = new Vector();
        this.extensionFilters = new Vector();
        this.menu = new CommandMenu(parent.display);
        setFullScreen(true);
    }

    /**
     * resetEntries clears the filters after each use, so add them before every start.
     */
    public final void addFilter(String extension) {
        this.extensionFilters.addElement(extension);
    }

    public static String getCurrentPath() {
        return currentPath;
    }

    /**
     * Sets mode 1. Listing and showing happen in run on a new thread, so the screen appears only
     * after the folder has been read.
     */
    public final void startOpen(FileSelectionListener listener, int mode, String title) {
        this.mode = 1;
        this.listener = listener;
        this.title = title;
        this.filterType = 3;
        this.forced = true;
        (new Thread(this)).start();
    }

    /**
     * forced is stored as given, unlike startOpen, which sets it to true.
     */
    public final void startSave(FileSelectionListener listener, String path, boolean forced, String title) {
        this.mode = 0;
        this.listener = listener;
        this.title = title;
        this.filterType = 3;
        this.targetPath = path;
        this.forced = forced;
        (new Thread(this)).start();
    }

    /**
     * Runs after every final action and after cancel, so the next caller starts with an empty list
     * and no filters; goBack leaves the browser.
     */
    private void resetEntries() {
        this.entries.removeAllElements();
        this.extensionFilters.removeAllElements();
        this.display.goBack();
    }

    /**
     * The task runs on its own thread so the key handler returns at once; it reads the browser's
     * state back through the static accessors at the bottom.
     */
    private void startTransfer(String file, String dir, int type) {
        (new Thread(new TransferTask(this, file, dir, type))).start();
    }

    public final void handleKey(int keyCode) {
        int gameAction;
        // An open menu takes every key before the list sees it.
        if (this.menu.isVisible()) {
            this.menu.handleKey(keyCode);
            return;
        }
        // An empty list (a phone with no root) has no entry to act on: only cancel is taken.
        if (this.entries.isEmpty() && keyCode != Platform.rightSoftKey()) {
            return;
        }

        if (keyCode == Platform.leftSoftKey()) {
            // The empty-list check above means at least one entry exists here.
            String fileName = (String) this.entries.elementAt(this.selectedIndex);

            // At the root in save mode this test fails and control falls to the else branch, where
            // mode 0 matches neither inner branch, so nothing happens; paint shows no left label
            // there.
            if (this.mode == 0 && !currentPath.equals("")) {
                // save mode - select folder
                this.startTransfer(this.targetPath, currentPath, 3);
                this.resetEntries();
            } else {
                // A name ending in '/' or equal to ".." is a folder; any other name is a file.
                if (this.mode == 1) {
                    // open mode - select file
                    if (!fileName.endsWith("/") && !fileName.equals("..")) {
                        // Images get a two-item menu instead of an immediate transfer.
                        // onCommand receives its ids 1030 and 1031.
                        if (isImageFile(fileName)) {
                            // show image menu
                            this.menu.clear();
                            this.menu.addItem(new MenuItem(UiStrings.getString(629), 1030, this, 0));
                            this.menu.addItem(new MenuItem(UiStrings.getString(637), 1031, this, 0));
                            // Places the menu's bottom edge just above the 24 px soft key bar.
                            this.menu.setPosition(0, this.getArea().height - 24 - this.menu.getHeight());
                            this.menu.setVisible(true);
                        } else {
                            this.startTransfer(fileName, currentPath, this.filterType);
                            this.resetEntries();
                        }
                    } else {
                        // enter folder
                        this.enterDirectory(fileName, true);
                    }
                } else if (this.mode == 2) {
                    // multi-select mode - import the checked files
                    for (int i = 0; i < this.entries.size(); i++) {
                        if (this.selected[i]) {
                            String name = (String) this.entries.elementAt(i);
                            int result;
                            if (this.filterType == 1) {
                                result = FileStore.importRawFile(name, currentPath, this.filterType);
                            } else {
                                result = FileStore.importFile(name, currentPath, this.filterType);
                            }
                            this.listener.onFileImported(result, this.mode);
                        }
                    }
                    this.resetEntries();
                }
            }
        } else if (keyCode == Platform.rightSoftKey()) {
            // The list is reset before the listener learns of the cancel.
            this.resetEntries();
            this.listener.onCancel();
        } else if (keyCode == Platform.backKey()) {
            // parent directory
            this.enterDirectory("..", true);
        } else if (keyCode == Canvas.KEY_NUM1) {
            // numpad 1 - page up
            this.marqueeOffset = 0;
            // Page up moves back one screen, stopping at 0; e.g. selection 15 with 13 rows goes to
            // 2, and the view scrolls up only if 2 is above it.
            this.selectedIndex = Math.max(0, this.selectedIndex - this.visibleRows);
            if (this.selectedIndex < this.scrollOffset) {
                this.scrollOffset = this.selectedIndex;
            }
        } else if (keyCode == Canvas.KEY_NUM4) {
            // numpad 4 - page down
            this.marqueeOffset = 0;
            // Page down clamps to the last entry and puts the selection on the bottom row; e.g. 30
            // entries, 13 rows, selection 5 goes to 18 with scrollOffset 6.
            this.selectedIndex = Math.min(this.selectedIndex + this.visibleRows, this.entries.size() - 1);
            this.scrollOffset = Math.max(this.selectedIndex - this.visibleRows + 1, 0);
        } else if (keyCode == Canvas.KEY_NUM3) {
            // numpad 3 - home
            this.marqueeOffset = 0;
            this.selectedIndex = 0;
            this.scrollOffset = 0;
        } else if (keyCode == Canvas.KEY_NUM6) {
            // numpad 6 - end
            this.marqueeOffset = 0;
            // End puts the last full page in view; 30 entries with 13 rows give selection 29 and
            // scrollOffset 17.
            this.selectedIndex = this.entries.size() - 1;
            this.scrollOffset = Math.max(this.entries.size() - this.visibleRows, 0);
        } else {
            switch (gameAction = this.display.getGameAction(keyCode)) {
                case Canvas.UP:
                    this.marqueeOffset = 0;
                    // Each move resets marqueeOffset so the newly selected name starts from its
                    // first character.
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                        if (this.scrollOffset > this.selectedIndex) {
                            this.scrollOffset = this.selectedIndex;
                        }
                    }
                    break;

                case Canvas.DOWN:
                    this.marqueeOffset = 0;
                    if (this.selectedIndex < this.entries.size() - 1) {
                        ++this.selectedIndex;
                        // Scrolls by one only when the selection passes the last visible row.
                        if (this.scrollOffset + this.visibleRows - 1 < this.selectedIndex) {
                            ++this.scrollOffset;
                        }
                    }
                    break;

                case Canvas.FIRE:
                    // Unlike the left soft key, fire in open mode transfers an image straight away
                    // without the image menu.
                    String fileName = (String) this.entries.elementAt(this.selectedIndex);
                    if (fileName.endsWith("/") || fileName.equals("..")) {
                        // enter the directory
                        this.enterDirectory(fileName, true);
                    } else if (this.mode == 1) {
                        // open file
                        this.startTransfer(fileName, currentPath, this.filterType);
                        this.resetEntries();
                    } else if (this.mode == 2) {
                        if (fileName.endsWith("/") || fileName.equals("..")) {
                            // enter the directory
                            this.enterDirectory(fileName, true);
                        } else {
                            this.selected[this.selectedIndex] = !this.selected[this.selectedIndex];
                        }
                    }
                    break;

                case Canvas.LEFT:
                    break;
                case Canvas.RIGHT:
                    break;
            }
        }
    }

    public final void paint(Graphics g)
    {
        // fill whole screen base on theme
        g.setColor(this.owner.theme.background);
        g.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);

        // soft key labels depend on the mode
        String leftLabel = "";
        String rightLabel = "";
        // For an image the left label is string 30, which opens the menu; for other files it is
        // 637, the same label as the menu item that transfers directly.
        if (this.mode == 1 && this.entries.size() > 0) {
            String item = (String)this.entries.elementAt(this.selectedIndex);
            boolean image = isImageFile(item);
            if (image) {
                leftLabel = UiStrings.getString(30);
            } else {
                leftLabel = UiStrings.getString(637);
            }
            rightLabel = UiStrings.getString(2);
        } else if(this.mode == 0) {
            // In save mode the left label shows only below the root, matching the left key's rule
            // in handleKey.
            if(currentPath != "") {
                leftLabel = UiStrings.getString(107);
            } else {
                leftLabel = "";
            }
            rightLabel = UiStrings.getString(2);
        }

        // Title and list are repainted when no menu is open, or when CommandMenu reports a pending
        // repaint; otherwise the menu is drawn over the earlier frame.
        if (CommandMenu.isRepaintPending() || !this.menu.isVisible()) {
            // draw title bar
            this.owner.drawTitle(this.title, 0, g);

            if (this.entries.size() != 0) {
                // clip to the list area
                int clipx = g.getClipX();
                int clipy = g.getClipY();
                int clipw = g.getClipWidth();
                int cliph = g.getClipHeight();
                // Clips to the list width less 3 px so long names stop short of the scroll bar;
                // the saved clip is restored after the rows.
                g.setClip(this.listArea.x, bounds.y, this.listArea.width - 3, super.bounds.height);
                g.setFont(this.font);

                // advance the marquee every fifth frame
                if (this.display.getTickCount() % 5 == 0) {
                    // The offset grows by one character every fifth display tick, whether or not
                    // the selected name is long enough to use it.
                    this.marqueeOffset++;
                }

                // scroll one line at a time
                for (int i = this.scrollOffset; i < this.entries.size() && i <= this.scrollOffset + this.visibleRows - 1; i++) {
                    // highlight selected bg
                    if (i == this.selectedIndex) {
                        // Rows start at listArea.y + (i - scrollOffset) * rowHeight; the loop
                        // draws at most visibleRows rows from scrollOffset.
                        this.owner.draw3DBorder(this.listArea.x, this.listArea.y + (i - this.scrollOffset) * this.rowHeight + 1, this.listArea.width - 1,
                                this.rowHeight, g);
                        g.setColor(this.owner.theme.selectedText);
                    }
                    else {
                        g.setColor(this.owner.theme.text);
                    }

                    // draw icon for folder or file and filter extension
                    String item = (String) this.entries.elementAt(i);
                    boolean folder = item.endsWith("/") || item.equals("..");
                    boolean image = isImageFile(item);
                    if (folder) {
                        // Icon frames are 5 for folders, 3 for images and 2 for other files;
                        // (rowHeight - 16) / 2 centers the 16 px icon, e.g. 2 px in a 20 px row.
                        drawIcon(5, this.listArea.x + 3, this.listArea.y + (i - this.scrollOffset) * this.rowHeight + (this.rowHeight - 16) / 2, Graphics.TOP | Graphics.LEFT, g);
                    } 
                    else if(image) {
                        drawIcon(3, this.listArea.x + 3, this.listArea.y + (i - this.scrollOffset) * this.rowHeight + (this.rowHeight - 16) / 2, Graphics.TOP | Graphics.LEFT, g);
                    } 
                    else {
                        drawIcon(2, this.listArea.x + 3, this.listArea.y + (i - this.scrollOffset) * this.rowHeight + (this.rowHeight - 16) / 2, Graphics.TOP | Graphics.LEFT, g);
                    }

                    // set ".." to "(back to) up folder"
                    if (item.equals("..")) {
                        // Only the drawn text changes; the entry itself stays "..", so folder
                        // checks still match it.
                        item = UiStrings.getString(628);
                    }

                    // long file name scrolling if selected, normal if not
                    if (i == this.selectedIndex) {
                        // if necessary, scroll long file name
                        if (this.font.stringWidth(item) >= this.listArea.width - 3) {
                            // A selected name at least as wide as the list loses its first
                            // marqueeOffset characters; the text starts after the 3 px margin, 16
                            // px icon and 3 px gap.
                            item = item.substring(this.marqueeOffset, item.length());
                            TextRenderer.drawString(item, this.listArea.x + 3 + 16 + 3, this.listArea.y + (i - this.scrollOffset) * this.rowHeight + (this.rowHeight - this.fontHeight) / 2, Graphics.TOP | Graphics.LEFT, g);
                            // reset after full string scrolls to the end
                            if (this.font.stringWidth(item) < this.listArea.width - 6 - 16) {
                                // Once the rest fits within the width less 6 px and the icon, the
                                // offset returns to 0 and the scroll starts over.
                                this.marqueeOffset = 0;
                            }
                        } else {
                            // else not scrolling the long file name
                            TextRenderer
                                    .drawString(item, this.listArea.x + 3 + 16 + 3, this.listArea.y + (i - this.scrollOffset) * this.rowHeight
                                            + (this.rowHeight - this.fontHeight) / 2, Graphics.TOP | Graphics.LEFT, g);
                        }
                    } else {
                        // not selected, no scroll
                        g.setColor(this.owner.theme.text);
                        // The text color is set again because the selected row changes it.
                        TextRenderer.drawString(item, this.listArea.x + 3 + 16 + 3, this.listArea.y + (i - this.scrollOffset) * this.rowHeight + (this.rowHeight - this.fontHeight) / 2, Graphics.TOP | Graphics.LEFT,
                                g);
                    }
                }

                // remove clip and draw scroll track
                g.setClip(clipx, clipy, clipw, cliph);
                // The scroll bar sits in the 5 px at the right edge, outside the list clip.
                this.owner.drawArrowScrollBar(this.selectedIndex, this.entries.size(), bounds.width - 5, this.listArea.y, this.listArea.height, g);
            }

            // overlay menu
            if (this.menu.isVisible()) {
                // Dims everything above the soft key bar while the menu is open.
                UiPainter.drawShadowBand(g, 0, 0, bounds.width, bounds.height - 24);
            }
        }

        if (this.menu.isVisible()) {
            this.menu.paint(g);
        }
        // The soft key bar is drawn last, above any menu or list.
        this.owner.drawSoftKeyBar(false, leftLabel, rightLabel, g);
    }

    /**
     * Returns false when FileStore.list gives null, leaving the list and marks as they were;
     * callers use this to keep or restore the old path.
     */
    private boolean loadEntries() {
        Enumeration files = FileStore.list(currentPath, true);
        if (files == null) {
            return false;
        }

        // The vector is also handed to the tasks through getEntries, so it is rebuilt under its
        // lock.
        synchronized(this.entries) {
            this.entries.removeAllElements();
            // you dont see .. if you look in the root dir
            if (!currentPath.equals("")) {
                this.entries.addElement("..");
            }
            while (files.hasMoreElements()) {
                String file = (String) files.nextElement();
                boolean show = false;
                // A name whose first '/' is its last character is a folder and is shown whatever
                // the filters; filters apply only to files.
                if (file.indexOf('/') == file.length() - 1)
                    show = true;
                else {
                    // no filters means every file is shown
                    if (this.extensionFilters.isEmpty())
                        show = true;
                    else {
                        int lastDot = file.lastIndexOf('.');
                        // E.g. "Photo.JPG" yields ".jpg" and is shown if ".jpg" was added; with
                        // any filter set, a file without a dot is hidden.
                        if (lastDot >= 0 && this.extensionFilters.indexOf(file.toLowerCase().substring(lastDot)) >= 0) {
                            show = true;
                        }
                    }
                }
                if (show)
                    this.entries.addElement(file);
            }
        }

        // The marks array is rebuilt to the new list's length.
        this.selected = new boolean[this.entries.size()];
        return true;
    }

    private boolean enterDirectory(String dir, boolean asset) {
        // A file name is refused and nothing changes.
        if (!dir.endsWith("/") && !dir.equals("..")) {
            return false;
        }
        String old = currentPath;
        if (dir.equals("..")) {
            if (currentPath.length() > 0) {
                // subtract one path level from end
                int slashPos;
                // The search starts before the trailing '/'; "a/b/" cuts back to "a/", and "a/"
                // has no earlier slash, so it goes to the root. At the root ".." leaves the path
                // as it is.
                if ((slashPos = currentPath.lastIndexOf('/', currentPath.length() - 2)) != -1) {
                    currentPath = currentPath.substring(0, slashPos + 1);
                } else {
                    currentPath = "";
                }
            }
        } else {
            // add one path level to end
            currentPath = currentPath + dir;
        }
        scrollOffset = 0;
        if (this.loadEntries()) {
            selectedIndex = 0;
            marqueeOffset = 0;
            // Below the root the selection starts on the first real entry rather than "..", when
            // one exists.
            if (this.entries.size() > 1 && !currentPath.equals(""))
                selectedIndex = 1;
            return true;
        } else {
            // restore the previous path on failure
            currentPath = old;
            return false;
        }
    }

    /**
     * Matches .jpg, .gif and .bmp in any case; other image extensions count as plain files.
     */
    public static boolean isImageFile(String name) {
        name = name.toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".gif") || name.endsWith(".bmp");
    }

    private static void drawIcon(int frame, int x, int y, int anchor, Graphics g) {
        // Icons sit side by side in a 16 px strip. frame << 4 is the x offset, so frame 5 starts at x
        // 80.
        GraphicsUtil.drawRegion(ImageLoader.load("/filetype.png"), x, y, frame << 4, 0, 16, 16, Graphics.TOP | Graphics.LEFT, g);
    }

    public final void onCommand(int action) {
        // Id 1030 runs OpenMessageTask on its own thread and leaves the browser open; the task
        // reads the selection through the accessors.
        if (action == 1030) {
            new Thread(new OpenMessageTask(this)).start();
        } else if (action == 1031) {
            // Id 1031 transfers the selected image the same way as a plain file.
            String fileName = (String) this.entries.elementAt(this.selectedIndex);
            this.startTransfer(fileName, currentPath, this.filterType);
            this.resetEntries();
        }
    }

    public final void run() {
        // If the saved path can't be listed, the browser falls back to the root. If that also
        // fails the list stays empty, so handleKey takes only cancel.
        if (!this.loadEntries()) {
            currentPath = "";
            this.loadEntries();
        }
        this.scrollOffset = 0;
        this.selectedIndex = 0;
        // The screen is shown from this worker thread, after the listing is loaded.
        this.display.setScreen(this, true);
    }

    // accessors for the tasks the browser starts (TransferTask, OpenMessageTask)
    static FileSelectionListener getListener(FileBrowser browser) {
        // getEntries returns the browser's own vector, which loadEntries rebuilds under its lock.
        return browser.listener;
    }

    static int getMode(FileBrowser browser) {
        return browser.mode;
    }

    static Vector getEntries(FileBrowser browser) {
        return browser.entries;
    }

    static int getSelectedIndex(FileBrowser browser) {
        return browser.selectedIndex;
    }

    static GameContext getOwner(FileBrowser browser) {
        return browser.owner;
    }
}
