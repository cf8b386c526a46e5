/*
 * Shows a full-screen list of on/off options as checkboxes, lets the user move between them and
 * toggle them, and then keeps or discards the edits. Edits go into a working array, flags, which
 * is copied from the model's option array; the model's array itself is held as backup. The right
 * soft key copies backup over flags and goes back. The left soft key writes flags into backup and
 * stores option values through AccountStore; in extended mode it also packs the flags into a bit
 * mask and saves it. Extended mode lists only options 6 to 8, otherwise options 4 to 8 are listed.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SettingsScreen extends CanvasScreen implements ActionListener, KeyHandler, CommandListener {

    private String[] labels;
    /**
     * Working values edited by the user; they start as nine defaults that the model's values
     * overwrite, so a model array longer than nine makes the constructor's arraycopy throw.
     */
    private boolean[] flags;
    /**
     * Holds the model's own array rather than a copy, so writing into it on confirm updates the
     * model directly.
     */
    private boolean[] backup;
    /**
     * Index of the highlighted visible row, from 0 to itemCount - 1; row r maps to flags[r + 6] in
     * extended mode and flags[r + 4] otherwise.
     */
    private int cursor;
    private int itemCount;
    private boolean extended;
    private final Font font;
    private final int fontHeight;
    private int rowHeight;
    private GameContext controller;

    public SettingsScreen(GameCanvas canvas, GameContext app,
            SaveSlotScreen model, boolean extended) {
        super(canvas);
        this.cursor = 0;
        this.itemCount = 5;
        this.extended = false;
        this.font = TextRenderer.normalFont;
        this.fontHeight = this.font.getHeight();
        this.flags = new boolean[]{true,false,false,false,true,false,false,false,false};
        this.setFullScreen(true);
        this.controller = app;
        this.backup = model.optionFlags;
        // The copy length comes from the model, so with a shorter model array the remaining
        // defaults stay in place.
        System.arraycopy(model.optionFlags, 0, this.flags, 0, model.optionFlags.length);
        this.labels = SaveSlotScreen.menuLabels;
        this.extended = extended;
        this.rowHeight = TextRenderer.normalFont.getHeight() + 6;
        // Matches the rows paint draws: 9 - 6 = 3 when extended, 9 - 4 = 5 otherwise.
        this.itemCount = extended ? 3 : 5;
    }

    protected final void paint(Graphics g) {
        int frameHeight;
        int panelWidth;
        g.setColor(this.controller.theme.background);
        g.fillRect(0, 0, this.bounds.width, this.bounds.height);
        this.controller.drawTitle(UiStrings.getString(573), GameContext.ALIGN_LEFT, g);
        // Rows start 36 pixels below the top of the bounds, under the title.
        int startY = this.bounds.y + 24 + 12;
        g.setFont(TextRenderer.normalFont);
        int startIdx = this.extended ? 6 : 4;
        for (int i = startIdx; i < this.flags.length; ++i) {
            if (this.cursor == i - startIdx) {
                int itemY = this.rowHeight * (i - startIdx);
                // Only the highlighted row gets a frame, 26 pixels wider than its label so it also
                // covers the checkbox and margins.
                panelWidth = this.font.stringWidth(i == 2 ? UiStrings.getString(594) : this.labels[i]) + 26;
                frameHeight = this.rowHeight;
                this.controller.drawFrame(10, startY + itemY, panelWidth, frameHeight, g);
            }
            // These options are shown with their stored value inverted
            boolean checked = i == 2 || i == 5 || i == 6 || i == 7 || i == 8 ? !this.flags[i] : this.flags[i];
            // Centres the 12-pixel box in its row; with a 14-pixel font, rowHeight is 20 and the
            // box sits 4 pixels below the row top.
            this.controller.drawCheckBox(checked, 14, startY + this.rowHeight * (i - startIdx) + (this.rowHeight - 12) / 2, g);
            g.setColor(this.controller.theme.textColor);
            TextRenderer.drawText(i == 2 ? UiStrings.getString(594) : this.labels[i], 30, startY + this.rowHeight * (i - startIdx) + (this.rowHeight - this.fontHeight) / 2, Graphics.TOP | Graphics.LEFT, g);
        }
        this.controller.drawSoftKeyBar(false, UiStrings.getString(107), UiStrings.getString(2), g);
    }

    protected final void handleKey(int keyCode) {
        int action = this.display.getGameAction(keyCode);
        // Key 5 goes to the controller first, and it is consumed only when the controller reports
        // that it opened something.
        if (keyCode == Canvas.KEY_NUM5 && this.controller.openCurrentTarget()) {
            return;
        }
        if (action == Canvas.UP) {
            // Adds itemCount before the modulo so that moving up from row 0 wraps to the last row,
            // e.g. (0 - 1 + 5) % 5 = 4.
            this.cursor = (this.cursor - 1 + this.itemCount) % this.itemCount;
        } else if (action == Canvas.DOWN) {
            this.cursor = (this.cursor + 1) % this.itemCount;
        } else if (action == Canvas.FIRE) {
            switch (this.cursor) {
                case 0: 
                case 1: 
                case 2: {
                    // Flips the flag behind the highlighted row, e.g. cursor 2 in normal mode
                    // toggles flags[6].
                    this.flags[this.cursor + (this.extended ? 6 : 4)] = !this.flags[this.cursor + (this.extended ? 6 : 4)];
                    break;
                }
                case 3: 
                case 4: {
                    this.flags[this.cursor + (this.extended ? 6 : 4)] = !this.flags[this.cursor + (this.extended ? 6 : 4)];
                    break;
                }
                case 5: 
                case 6: {
                    this.flags[this.cursor + (this.extended ? 6 : 0)] = !this.flags[this.cursor + (this.extended ? 6 : 0)];
                }
            }
        } else if (keyCode == Platform.rightSoftKey()) {
            // The right soft key discards the edits and the left soft key keeps them.
            this.onCommand(8);
        } else if (keyCode == Platform.leftSoftKey()) {
            this.onCommand(1026);
        }
    }

    /**
     * Commands are ignored here; the soft keys are read as raw key codes in handleKey.
     */
    public final void commandAction(Command cmd, Displayable disp) {
    }

    // Packs the option flags into a bit mask; flag 3 is stored inverted
    public static short encodeFlags(boolean[] flags) {
        // Reads indexes 0 to 8, so the array needs nine entries; with the default flags
        // {true,false,false,false,true,false,false,false,false} the result is 4 | 1 | 0x10 = 0x15.
        short result = 0;
        if (flags[0]) {
            result = (short)(result | 4);
        }
        if (flags[1]) {
            result = (short)(result | 2);
        }
        if (flags[2]) {
            result = (short)(result | 8);
        }
        if (!flags[3]) {
            result = (short)(result | 1);
        }
        if (flags[4]) {
            result = (short)(result | 0x10);
        }
        if (flags[5]) {
            result = (short)(result | 0x20);
        }
        if (flags[6]) {
            result = (short)(result | 0x40);
        }
        if (flags[7]) {
            result = (short)(result | 0x80);
        }
        if (flags[8]) {
            result = (short)(result | 0x100);
        }
        return result;
    }

    public final void onCommand(int action) {
        switch (action) {
            case 8: {
                // Restores the working values from the model's array, which drops the edits.
                System.arraycopy(this.backup, 0, this.flags, 0, this.backup.length);
                this.controller.display.goBack();
                break;
            }
            case 1026: {
                // Because backup is the model's array, this copy commits the edits to the model.
                System.arraycopy(this.flags, 0, this.backup, 0, this.backup.length);
                this.controller.display.goBack();
                if (this.extended) {
                    // Builds the same mask that encodeFlags would return for these values.
                    short mask = 0;
                    if (this.backup[0]) {
                        mask = (short)(mask | 4);
                    }
                    if (this.backup[1]) {
                        mask = (short)(mask | 2);
                    }
                    if (this.backup[2]) {
                        mask = (short)(mask | 8);
                    }
                    if (!this.backup[3]) {
                        mask = (short)(mask | 1);
                    }
                    if (this.backup[4]) {
                        mask = (short)(mask | 0x10);
                    }
                    if (this.backup[5]) {
                        mask = (short)(mask | 0x20);
                    }
                    if (this.backup[6]) {
                        mask = (short)(mask | 0x40);
                    }
                    if (this.backup[7]) {
                        mask = (short)(mask | 0x80);
                    }
                    if (this.backup[8]) {
                        mask = (short)(mask | 0x100);
                    }
                    // Options 0 and 5 follow flags 2 and 5 directly, while option 1 gets 0 when
                    // flag 4 is set and 1 when it is clear.
                    if (this.backup[2]) {
                        AccountStore.setOption(0, (short) 1);
                    } else {
                        AccountStore.setOption(0, (short) 0);
                    }
                    if (this.backup[4]) {
                        AccountStore.setOption(1, (short) 0);
                    } else {
                        AccountStore.setOption(1, (short) 1);
                    }
                    if (this.backup[5]) {
                        AccountStore.setOption(5, (short) 1);
                    } else {
                        AccountStore.setOption(5, (short) 0);
                    }
                    AccountStore.saveOptions(mask);
                }
                // Runs in both modes, so option 1 is stored even when no mask is saved.
                if (this.backup[4]) {
                    AccountStore.setOption(1, (short) 0);
                    break;
                }
                AccountStore.setOption(1, (short) 1);
            }
        }
    }

    public final void loadSettings() {
        // Reloads only the working values from the login tab's array; backup still points at the
        // model array given to the constructor.
        System.arraycopy(this.controller.loginTab.optionFlags, 0, this.flags, 0, this.controller.loginTab.optionFlags.length);
    }

    /**
     * These callbacks do nothing, since this screen handles its input in handleKey.
     */
    public final void onLeftSoftKey(Object data) {
    }

    public final void onRightSoftKey(Object data) {
    }

    public final void onFire(Object data) {
    }

    public final void setExtended(boolean extended) {
        this.extended = extended;
        this.itemCount = this.extended ? 3 : 5;
        // Resetting the cursor keeps it inside the new row count, which may be smaller than
        // before.
        this.cursor = 0;
    }
}
