/*
 * Shows a scrollable grid of 26-pixel emoji cells between a 24-pixel title band and a 24-pixel
 * soft-key bar, with a tooltip naming the selected cell. The constructor fixes the grid geometry
 * from the screen bounds. paint draws only the rows that fit from topRow onward, and handleKey
 * moves selectedIndex and shifts topRow to keep the selection visible. showPicker stores a
 * listener and pushes the screen. The listener is told of confirm or cancel keys and can read
 * getSelectedIndex, and hide drops the listener and pops the screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Emoji picker screen: displays a grid of emoji thumbnails.
 */
public final class EmojiPicker extends CanvasScreen {

    /**
     * Supplies the display stack, the theme colours and the shared title, scroll bar and soft-key
     * drawing that paint and the picker methods rely on.
     */
    private GameContext owner;

    // Grid layout
    private final int startX;    // (client width - 6 - columns*26) / 2
    private final int startY;    // 24 + (contentH - visibleRows*26) / 2
    private final int columns;   // (client width - 6) / 26
    private final int rows;      // total rows = itemCount / columns + (itemCount % columns != 0 ? 1 : 0)
    private final int visibleRows; // (client height - 24 - 24) / 26

    /**
     * Index of the first grid row on screen. paint shows items topRow*columns up to but excluding
     * (topRow+visibleRows)*columns, and handleKey moves it by one row when the selection would
     * leave that window.
     */
    private int topRow = 0;
    /**
     * Grid position used to index emojiIds and emojiTags together. Every key path keeps it within
     * 0..itemCount-1.
     */
    private int selectedIndex = 0;
    /**
     * Set by showPicker from its intoTextBox argument, cleared by hide and reported by isPicking.
     */
    private boolean picking = false;
    /**
     * Receives the confirm and cancel keys; while it is null those keys have no effect.
     */
    private ActionListener listener;

    /**
     * Selects the image tables (1) or the text shortcut table in paint; the constructor sets it to
     * 1.
     */
    private final int mode;
    /**
     * Cell count taken from emojiIds, so emojiTags is read at the same positions.
     */
    private final int itemCount;

    // Text shortcut codes and their labels
    static String[][] emojiTable = {
        {"/jy", "惊讶/:O"},
        {"/pz", "撇嘴/:~"},
        {"/se", "色/:*"},
        {"/fd", "发呆/:|"},
        {"/dy", "得意/8-)"},
        {"/ll", "流泪/:<"},
        {"/hx", "害羞/:$"},
        {"/bz", "闭嘴/:X"},
        {"/shui", "睡/:Z"},
        {"/dk", "大哭/:'("},
        {"/gg", "尴尬/:-|"},
        {"/fn", "发怒/:@"},
        {"/tp", "调皮/:P"},
        {"/cy", "呲牙/:D"},
        {"/:)", "微笑/:)"},
        {"/ng", "难过/:("},
        {"/kuk", "酷/:+"},
        {"/fd", "非典/:#"},
        {"/zk", "抓狂/:Q"},
        {"/tu", "吐/:T"},
        {"/tx", "偷笑/;P"},
        {"/ka", "可爱/;-D"},
        {"/baiy", "白眼/;d"},
        {"/am", "傲慢/;o"},
        {"/jie", "饥饿/:g"},
        {"/kun", "困/|-)"},
        {"/jk", "惊恐/:!"},
        {"/lh", "流汗/:L"},
        {"/hanx", "憨笑/:]"},
        {"/db", "大兵/:;"},
        {"/fendou", "奋斗/;f"},
        {"/zhm", "咒骂/:-S"},
        {"/yiw", "疑问/?"},
        {"/xu", "嘘/:x"},
        {"/yun", "晕/;@"},
        {"/zhem", "折磨/:8"},
        {"/shuai", "衰/;!"},
        {"/kl", "骷髅/!!!"},
        {"/qiao", "敲打/xx"},
        {"/zj", "再见/bye"},
        {"/shan", "闪人/go"},
        {"/fad", "发抖/shake"},
        {"/aiq", "爱情/love"},
        {"/tiao", "跳/jump"},
        {"/zhao", "找/find"},
        {"/mm", "美眉/mm"},
        {"/zt", "猪头/pig"},
        {"/maom", "猫咪/cat"},
        {"/xg", "小狗/dog"},
        {"/yb", "拥抱/hug"},
        {"/$", "钱/qian"},
        {"/(!)", "灯泡/dp"},
        {"/cup", "酒杯/bei"},
        {"/dg", "蛋糕/cake"},
        {"/li", "闪电/shd"},
        {"/zhd", "炸弹/bome"},
        {"/dao", "刀子/kn"},
        {"/zq", "足球/footb"},
        {"/yy", "[音乐/music"},
        {"/bb", "大便/shit"},
        {"/kf", "咖啡/coffee"},
        {"/fan", "饭/eat"},
        {"/yw", "药丸/pill"},
        {"/mg", "玫瑰/rose"},
        {"/dx", "凋谢/fade"},
        {"/wen", "吻/kiss"},
        {"/xin", "爱心/heart"},
        {"/xs", "心碎/break"},
        {"/hy", "会议/meeting"},
        {"/w", "礼物/gift"},
        {"/dw", "电话/phone"},
        {"/sj", "时间/time"},
        {"/yj", "邮件/email"},
        {"/ds", "电视/TV"},
        {"/ty", "太阳/sun"},
        {"/moon", "月亮/yl"},
        {"/strong", "强/qiang"},
        {"/weak", "弱/ruo"},
        {"/share", "握手/ws"},
        {"/v", "胜利/shl"},
        {"/dd", "多多/[D]"},
        {"/mn", "美女/[J]"},
        {"/hl", "汉良/[H]"},
        {"/maomao", "毛毛/[M]"},
        {"/qz", "Q仔/[QQ]"},
        {"/fw", "飞吻/[L]"},
        {"/[O]", "怄火/oh"},
        {"/[B]", "白酒 /bj"},
        {"/[U]", "汽水/qsh"},
        {"/[W]", "西瓜/xig]"},
        {"/xy", "下雨/[!!]"},
        {"/duoy", "多云/[~]"},
        {"/xr", "雪人/[Z]"},
        {"/xixing", "星星/[*]"},
        {"/nv", "女/[00]"},
        {"/nn", "男/[11]"}
    };

    /**
     * Tag text per cell in image mode. paint shows only the part between [em] and [/em] in the
     * tooltip; for example, [em]e2[/em] shows e2.
     */
    public static final String[] emojiTags = {
        "[em]e2[/em]","[em]e3[/em]","[em]e4[/em]","[em]e5[/em]","[em]e6[/em]","[em]e7[/em]","[em]e8[/em]",
        "[em]e12[/em]","[em]e13[/em]","[em]e14[/em]","[em]e15[/em]","[em]e16[/em]","[em]e18[/em]",
        "[em]e19[/em]","[em]e20[/em]","[em]e23[/em]","[em]e24[/em]","[em]e26[/em]","[em]e27[/em]",
        "[em]e28[/em]","[em]e29[/em]","[em]e30[/em]","[em]e31[/em]","[em]e32[/em]","[em]e33[/em]",
        "[em]e34[/em]","[em]e36[/em]","[em]e37[/em]","[em]e38[/em]","[em]e39[/em]","[em]e40[/em]",
        "[em]e41[/em]","[em]e42[/em]","[em]e43[/em]","[em]e44[/em]","[em]e45[/em]","[em]e46[/em]",
        "[em]e47[/em]","[em]e48[/em]","[em]e49[/em]","[em]e50[/em]","[em]e51[/em]"
    };

    /**
     * Renderer id per cell in image mode. paint hands emojiIds[i] to EmojiRenderer.draw for cell
     * i.
     */
    public static final int[] emojiIds = {
         33,  40,  25,  24,  23,   0,  32,  19,  3,   18,
         30,  31,  26,  2,   50,  34,  30,  39,
          5,   4,  21,  71,  38,  95,    7,  45,
         16,  70,  15,  20,  58,    8,  57,  29,
         74, 106,  52,  53,  54,  35,  69,  10
    };

    /**
     * All geometry is taken from bounds once, and the width must be at least 32 so that columns is
     * non-zero before rows divides by it. Example for a 176x208 area: columns = 170/26 = 6, rows =
     * 42/6 = 7, visibleRows = 160/26 = 6, startX = (170-156)/2 = 7 and startY = 24 + (160-156)/2 =
     * 26.
     */
    public EmojiPicker(int index, GameContext owner) {
        super(owner.display);
        setFullScreen(true);
        this.owner = owner;
        mode = 1; // 1: image emoticons, otherwise text shortcuts
        columns = (bounds.width - 6) / 26;
        itemCount = emojiIds.length;
        // Rounds up so a partly filled last row still counts as a row.
        rows = itemCount / columns + (itemCount % columns == 0 ? 0 : 1);
        visibleRows = (bounds.height - 24 - 24) / 26;
        startX = (bounds.width - 6 - columns * 26) / 2;
        startY = 24 + (bounds.height - 24 - 24 - visibleRows * 26) / 2;
    }

    // ===== Rendering =====

    protected final void paint(Graphics g) {
        int clientH = bounds.height;
        int clientW = bounds.width;
        int i;
        g.setColor(owner.theme.background);
        g.fillRect(0, 0, clientW, clientH);
        owner.drawTitle(UiStrings.getString(604), GameContext.ALIGN_LEFT, g);

        // The loop walks every index but only draws those inside the visible window.
        int startItem = topRow * columns;
        int endItem = startItem + visibleRows * columns;
        String selectedText = null;
        int tipX = 0;
        int tipY = 0;
        for (i = 0; i < itemCount; i++) {
            if (i >= startItem && i < endItem) {
                // Position is relative to the window. With 6 columns and topRow 1, item 8 is
                // window slot 2, so x = startX + 52 and y = startY.
                int x = startX + ((i - startItem) % columns) * 26;
                int y = startY + ((i - startItem) / columns) * 26;
                if (i == selectedIndex) {
                    // The selected cell gets a bevel border and a filled 22x22 square, and its
                    // label is kept for the tooltip.
                    UiPainter.drawBorder(x + 2 - 2, y + 2 - 2, 25, 25, owner.theme.bevelLight, owner.theme.bevelDark, g);
                    g.fillRect(x + 2, y + 2, 22, 22);
                    // Image mode strips the 4-character [em] prefix and the 5-character [/em]
                    // suffix; text mode shows the shortcut code, such as /jy.
                    selectedText = mode == 1
                            ? emojiTags[i].substring(4, emojiTags[i].length() - 5)
                            : emojiTable[i][0];
                    int w = TextRenderer.normalFont.stringWidth(selectedText) + 8;
                    int h = TextRenderer.normalFont.getHeight() + 4;
                    // The tooltip starts 4 pixels right of the cell and sits just above it. If it
                    // would pass the right margin at clientW-6 it is pulled left, and if it would
                    // cover the 24-pixel title band it moves to y + 26, just below the cell.
                    tipX = x + 2 - 2 + 22 + 4;
                    tipY = y + 2 - 2 - h;
                    if (tipX + w > clientW - 6) {
                        tipX = clientW - 6 - w;
                    }
                    if (tipY < 24) {
                        tipY = tipY + h + 22 + 4;
                    }
                }
                // Each visible cell is drawn after its highlight, so the image lands on top of the
                // selection fill.
                EmojiRenderer.draw(mode == 1 ? emojiIds[i] : i, x + 2, y + 2, g);
            }
        }

        // The tooltip is drawn after the whole grid so no later cell overdraws it, and the font is
        // switched to smallFont afterwards.
        if (selectedText != null) {
            g.setFont(TextRenderer.normalFont);
            int w = g.getFont().stringWidth(selectedText) + 8;
            int h = g.getFont().getHeight() + 4;
            g.setColor(owner.theme.tipFill);
            g.fillRect(tipX, tipY, w, h);
            g.setColor(owner.theme.tipText);
            TextRenderer.drawText(selectedText, tipX + 4, tipY + 2, Graphics.LEFT | Graphics.TOP, g);
            g.drawRect(tipX, tipY, w - 1, h - 1);
            g.setFont(TextRenderer.smallFont);
        }

        // The scroll bar follows the selected row rather than topRow, against rows in total and
        // visibleRows shown, in the strip between the title and soft-key bars.
        int selectedRow = selectedIndex / columns;
        owner.drawArrowScrollBar(selectedRow, rows, visibleRows, clientW - 5, 24, clientH - 24 - 24, g);
        owner.drawSoftKeyBar(false, "选择", "返回", g);
    }

    // ===== Input handling =====

    protected final void handleKey(int keyCode) {
        // selectedRow and startItem are taken before the selection moves, so the scroll tests
        // below compare the old position with the window.
        int action = owner.display.getGameAction(keyCode);
        int selectedRow = selectedIndex / columns;
        int startRow = topRow;
        int startItem = topRow * columns;
        // Confirm and cancel hand control to the listener, which decides what happens to the
        // picker.
        if (keyCode == Platform.rightSoftKey() || keyCode == Platform.backKey()) {
            // cancel
            if (listener != null) {
                listener.onRightSoftKey(this);
                return;
            }
        } else if (keyCode == Platform.leftSoftKey() || action == Canvas.FIRE) {
            // soft key / fire: confirm selection
            if (listener != null) {
                listener.onLeftSoftKey(this);
                return;
            }
        } else if (action == Canvas.UP) {
            // UP
            if (selectedIndex - columns >= 0) {
                selectedIndex -= columns;
                // Scroll up only when the old selection was on the top visible row; otherwise the
                // new row is already on screen.
                if (selectedRow - startRow == 0) {
                    topRow--;
                    return;
                }
            }
        } else if (action == Canvas.DOWN) {
            // DOWN
            if (selectedIndex / columns < rows - 1) {
                // Scroll down when the old selection was on the bottom visible row.
                if (selectedRow - startRow == visibleRows - 1) {
                    topRow++;
                }
                selectedIndex = selectedIndex + columns > itemCount - 1 ? itemCount - 1 : selectedIndex + columns;
            }
        } else if (action == Canvas.LEFT) {
            // LEFT
            if (selectedIndex > 0) {
                selectedIndex--;
                if (selectedIndex < startItem) {
                    topRow--;
                }
            }
        } else if (action == Canvas.RIGHT) {
            // RIGHT
            if (selectedIndex < itemCount - 1) {
                selectedIndex++;
                // startItem + columns*visibleRows - 1 is the last visible index. With 6 columns, 6
                // visible rows and topRow 0, moving from 35 to 36 scrolls.
                if (selectedIndex > startItem + columns * visibleRows - 1) {
                    topRow++;
                }
            }
        }
    }

    /**
     * Resets to the first cell and the top of the grid on every visibility change, whether shown
     * or hidden.
     */
    protected final void setVisible(boolean shown) {
        selectedIndex = 0;
        topRow = 0;
    }

    // ===== Picker API =====

    /** Hides the picker and clears the picking state. */
    public final void hide() {
        // Clearing the listener stops further confirm or cancel calls before the screen is popped.
        picking = false;
        listener = null;
        owner.display.goBack();
    }

    /** Shows the picker; does nothing when picking is requested without a text box. */
    public final void showPicker(boolean intoTextBox, TextBox textBox, ActionListener callback) {
        // A request to pick into a text box without one leaves the listener, the picking flag and
        // the screen unchanged.
        if (intoTextBox && textBox == null) {
            return;
        }
        listener = callback;
        picking = intoTextBox;
        owner.display.setScreen(this, true);
    }

    /** Whether the picker was opened in picking mode. */
    public final boolean isPicking() {
        return picking;
    }

    /** Current selection index. */
    public final int getSelectedIndex() {
        return selectedIndex;
    }
}
