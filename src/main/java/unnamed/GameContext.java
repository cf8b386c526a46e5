/*
 * Coordinates a MIDP messaging client. The constructor builds the canvas. start() then creates the
 * HTTP queue, the server client, the theme and the main grid screen, and hands further loading to
 * a background thread running StartupTask. loadBackend and createTabs build the business module
 * and the tab screens lazily, each guarded by a flag under the object lock; getBackend and openTab
 * call loadBackend on first use. Menu item IDs added in buildMenu come back through onCommand,
 * dialog and text-page results return through onLeftSoftKey and onRightSoftKey, and LCDUI form
 * commands arrive in commandAction. The remaining methods are shared drawing helpers that take
 * every colour from the current Theme, plus navigation helpers that raise the main view and show
 * the chat panel before passing the request to the backend.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimerTask;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * 应用主上下文类
 * 
 * <p>协调画布、网络、设置、对话框等各模块，并提供公共的绘制方法。
 */
public final class GameContext implements ActionListener, KeyHandler, ActionHost, CommandListener, PlayerListener {

    /**
     * 对话框相关常量
     */
    private static int cancelId = NoticeBar.nextId();   // 对话框ID
    /**
     * drawTitle tests the alignment argument against ALIGN_LEFT first and ALIGN_CENTER second, and
     * right-aligns for any other value. These fields are mutable statics, so whatever they hold
     * when drawTitle runs decides which branch a caller's argument reaches.
     */
    public static int ALIGN_LEFT = 0;                   // 左对齐
    public static int ALIGN_RIGHT = 0;                  // 右对齐  
    public static int ALIGN_CENTER = 1;                 // 居中对齐
    
    /**
     * UI 文本常量
     */
    private static final String quitPrompt;          // 退出确认提示
    /**
     * Read once from UiStrings in the static initializer. firstTabLabel names the first
     * ContactListCanvas. contactsLabel and settingsLabel are the captions of menu entries 44 and
     * 28 in buildMenu.
     */
    private static final String firstTabLabel;         // 首页标签
    private static final String contactsLabel;         // 联系人标签
    private static final String settingsLabel;         // 设置标签
    
    /**
     * 时间相关字段（用于时间格式化）
     */
    private static Calendar calendar;               // 日历对象
    /**
     * Created on the first formatTime call and only reset with setTime afterwards. It is static
     * and shared by every caller, and formatTime takes no lock around it.
     */
    private static Date currentDate;                // 当前日期
    private static StringBuffer timeBuffer;         // 时间格式化缓冲区
    private static int hourOfDay;                   // 小时
    /**
     * lastMinute and hourOfDay hold the time last formatted. formatTime compares the new minute
     * and hour against them to decide whether cachedTime must be rebuilt.
     */
    private static int lastMinute;                  // 上次分钟
    private static int currentMinute;               // 当前分钟
    /**
     * formatTime returns this unchanged until the hour or the minute differs from the last
     * formatted one.
     */
    private static String cachedTime;               // 缓存的时间字符串
    
    /**
     * 对话框ID常量
     */
    private static int messageDialogId;                     // 提示对话框ID
    /**
     * Both IDs come from NoticeBar.nextId in the static initializer. onLeftSoftKey and
     * onRightSoftKey compare dialogs.getDialogId() against them in an if/else chain, so these
     * comparisons only tell the dialogs apart while all the IDs involved differ.
     */
    private static int quitDialogId;                   // 确认对话框ID
    
    /**
     * UI 组件字段
     */
    static GameCanvas display;                      // 游戏画布（应用主窗口）
    /**
     * The grid screen installed by start(). returnToMain, bringMainToTop and openTab each return
     * to it or raise it before they show another screen.
     */
    SearchGridScreen mainView;                      // 主视图
    /**
     * Hosts the tab screens. confirmQuit, logout and onCommand cases 15 and 44 set its
     * pendingReconnect or pendingLogout flag before they show the quit dialog or log out.
     */
    MenuScreen chatPanel;                           // 聊天面板
    /**
     * The three contact list tabs are created together by createTabs and stay null until it has
     * run.
     */
    ContactListCanvas firstTab;                     // 首页标签内容
    ContactListCanvas secondTab;                    // 第二个标签内容
    ContactListCanvas thirdTab;                     // 第三个标签内容
    /**
     * onCommand cases 30, 32 and 43 write into its optionFlags array, which is then encoded back
     * into AccountStore. Its subScreen is created lazily by case 54 and reused by resetSettings.
     */
    SaveSlotScreen loginTab;                        // 登录标签
    MessageHistoryView historyView;                 // 消息记录界面
    /**
     * Created by createTabs. returnToMain and bringMainToTop null-check it because they may run
     * before the tabs exist. handleMessage hands it every message type that it does not handle
     * itself.
     */
    public RecordScreen friendRequests;             // 加好友与好友请求界面
    /**
     * Used by onCommand cases 22, 37 and 1019, by openCurrentTarget for type 9 targets, by
     * openFriendChat and by sendSmsFromPhone.
     */
    MessageRouter messageRouter;                    // 短信编辑入口
    StatusView voiceClips;                          // 语音片段录音与播放
    /**
     * Built in start() on top of protocol and passed to the backend module in loadBackend.
     */
    NetworkLink networkLink;                        // 统计上报与下次启动的保存状态
    public NoticeBar dialogs;                       // 对话框管理模块
    /**
     * Set once by loadBackend, either to the module created by reflection or to FallbackBackend.
     * getBackend and openTab trigger loading on first use.
     */
    private Backend backend;                        // 主要管理模块
    
    /**
     * 数据管理字段
     */
    HttpCommunicator communicator;                  // HTTP 请求队列
    public AccountStore dataStore;                  // 数据存储管理器
    public ServerClient protocol;                   // 消息协议客户端
    
    /**
     * 主题和配置字段
     */
    public Theme theme;                             // 当前主题
    /**
     * Holds 0..2 after applyTheme's modulo. It preselects the entry in the skin form of command
     * 34, and applyTheme writes it to Prefs only when the index actually changes.
     */
    private int skinIndex;                          // 皮肤索引
    
    /**
     * 会话和文件相关字段
     */
    ConversationScreen conversationScreen;          // 会话界面
    /**
     * Created on the first getFileBrowser call.
     */
    private FileBrowser fileBrowser;                // 文件浏览器
    
    /**
     * 窗口尺寸和布局字段
     */
    private int titleHeight;                        // 标题高度
    
    /**
     * 状态显示字段
     */
    private String statusText;                      // 当前状态文本
    private boolean statusTextSet;                  // 状态文本是否已设置
    /**
     * statusQueued and queuedText tell drawStatusBar, once the current text times out, whether to
     * switch to queuedText or to clear the text.
     */
    private boolean statusQueued;                   // 是否有排队状态
    private String queuedText;                      // 排队状态文本
    private boolean queuedFlag;                     // 排队标志
    /**
     * Set by queueStatusText to how long the replaced text had already been shown, or -1 when that
     * text had no timeout. drawStatusBar copies it into statusTimeout when it switches to
     * queuedText.
     */
    private long queuedRemaining;                   // 排队剩余时间
    /**
     * statusWidth is measured once per text so that drawStatusBar can choose between centring and
     * scrolling. statusScrollX moves down 3 px per drawn frame. statusStartTime and statusTimeout
     * together decide when the text expires.
     */
    private int statusWidth;                        // 状态文本宽度
    private int statusScrollX;                      // 状态滚动X坐标
    private long statusStartTime;                   // 状态开始时间
    private long statusTimeout;                     // 状态超时时间
    
    /**
     * 工具和状态字段
     */
    Random random;                                  // 随机数生成器
    /**
     * At most one player exists at a time. playSound returns early while this is non-null, and
     * playerUpdate clears it when playback ends, stops or fails.
     */
    private Player soundPlayer;                     // 音频播放器
    /**
     * drawSoftKeyBar, openCurrentTarget and openTab read this flag. When it is false they show the
     * own status icon, return false, or show the login tab.
     */
    public boolean online;                          // 在线状态
    public boolean loaded;                          // 加载完成状态
    
    /**
     * 对话框ID常量
     */
    private static final int liteModePageId;        // 精简设置页面ID
    /**
     * Each constant tags one TextPageScreen. The soft-key callbacks compare
     * TextPageScreen.getResultCode() against them, and they also compare saveTrafficPageId against
     * the open dialog's ID.
     */
    private static final int saveTrafficPageId;     // 省流量页面ID
    /**
     * openTab writes this before it loads the backend.
     */
    public int pendingTab;                          // 待处理标签索引
    
    /**
     * 设置界面字段
     */
    private Form settingsForm;                      // 设置表单
    /**
     * A new instance is built each time command 34 runs. commandAction reads its selected index
     * when selectCommand fires, so selectCommand only works after that form has been built.
     */
    private ChoiceGroup settingsChoice;             // 设置选择组
    
    /**
     * UI 组件字段
     */
    private String[] settingsItems;                 // 设置项数组
    /**
     * selectCommand and backCommand belong to the skin form, and replyCommand and closeCommand
     * belong to the form built by showTextForm. commandAction tells them apart with equals, so
     * each must remain a separate Command object.
     */
    private Command selectCommand;                  // 选择命令
    private Command backCommand;                    // 返回命令
    /**
     * The queue taken from the current target by openCurrentTarget. handleMessage dequeues from it
     * without a null check, so it must be set before processAccept is called.
     */
    private MessageQueue pendingMessage;                // 待处理消息
    PanelMenu transferManager;                      // 文件传输管理器
    private Command replyCommand;                   // 回复命令
    private Command closeCommand;                   // 关闭命令
    /**
     * Scratch rectangle shared by every drawTextField call to save the caller's clip and restore
     * it afterwards.
     */
    private Rect clipArea;
    /**
     * Created in start() and registered as the canvas key listener. resetHeartbeat tolerates null
     * here, for calls made before start().
     */
    private Heartbeat heartbeat;                    // 心跳保活管理器
    public boolean active;                          // 激活状态
    public boolean tabsCreated;                     // 标签页创建完成状态
    /**
     * loadBackend checks and sets this flag under the lock. applyTheme also requires it to be set,
     * so it never notifies a half-built module.
     */
    private boolean backendLoaded;                  // 业务模块加载状态

    static {
        UiStrings.getString(196);
        UiStrings.getString(197);
        quitPrompt = UiStrings.getString(449);
        firstTabLabel = UiStrings.getString(450);
        contactsLabel = UiStrings.getString(451);
        settingsLabel = UiStrings.getString(453);
        // The single Calendar behind formatTime's cached state. formatDateTime uses its own
        // Calendar instead.
        calendar = Calendar.getInstance();
        // These IDs are drawn after cancelId's, because static field initializers and static
        // blocks run in textual order.
        messageDialogId = NoticeBar.nextId();
        quitDialogId = NoticeBar.nextId();
        liteModePageId = NoticeBar.nextId();
        saveTrafficPageId = NoticeBar.nextId();
    }
    
    /**
     * 构造函数
     * 初始化基本字段并创建画布
     * 
     * @param midlet MIDlet实例
     */
    public GameContext(MIDlet midlet) {
        // Each instance draws one more ID from NoticeBar and discards it.
        NoticeBar.nextId();
        this.theme = null;
        this.skinIndex = 0;
        this.conversationScreen = null;
        // Cached font height. drawStatusBar uses it to centre its text vertically in the 24 px
        // bar.
        this.titleHeight = TextRenderer.normalFont.getHeight();
        this.statusTextSet = false;
        this.statusQueued = false;
        this.queuedText = null;
        this.queuedFlag = false;
        this.queuedRemaining = 0L;
        this.random = new Random();
        this.online = false;
        this.loaded = false;
        this.settingsForm = null;
        this.settingsChoice = null;
        // Three skin names, which matches applyTheme's modulo 3, so every skinIndex it stores is a
        // valid selection index for the choice group.
        this.settingsItems = new String[] {
            UiStrings.getString(454),
            UiStrings.getString(605),
            UiStrings.getString(455)
        };
        // Each command is created once per instance. commandAction compares by equals, so reusing
        // these exact objects on the forms is what routes their events.
        this.selectCommand = new Command(UiStrings.getString(107), Command.OK, 0);
        this.backCommand = new Command(UiStrings.getString(1), Command.BACK, 0);
        this.pendingMessage = null;
        this.transferManager = null;
        this.replyCommand = new Command(UiStrings.getString(384), Command.SCREEN, 1);
        this.closeCommand = new Command(UiStrings.getString(1), Command.BACK, 1);
        this.clipArea = new Rect();
        this.active = false;
        this.tabsCreated = false;
        this.backendLoaded = false;
        
        // 创建画布
        this.display = new GameCanvas(midlet);
    }
    
    /**
     * 启动初始化：创建网络、主题和主界面，随后在后台线程继续加载
     */
    public final void start() {
        // The sender is created and started first because ServerClient below is built on top of
        // it.
        this.communicator = new HttpCommunicator(4, 20);
        this.communicator.start();
        
        // 将平台名中的空格和斜杠替换为连字符
        String platform;
        // Each pass replaces spaces with hyphens and rescans, and the loop ends when none remain.
        // The body is empty because the work happens in the update clause. The slash loop below
        // works the same way, so "Model A 1/2" becomes "Model-A-1-2".
        for (int dashIndex = (platform = Platform.getPlatform().trim()).indexOf(" "); dashIndex != -1;
                dashIndex = (platform = GraphicsUtil.replaceText(platform, " ", "-")).indexOf(" ")) {
        }
        for (int dashIndex = platform.indexOf("/"); dashIndex != -1;
                dashIndex = (platform = GraphicsUtil.replaceText(platform, "/", "-")).indexOf("/")) {
        }
        // Kinds 1 and 2 use the cleaned platform name, and kind 3 uses a fixed model token. Any
        // other kind leaves both the text offset and the user agent unchanged.
        int platformKind = Platform.platformKind();
        switch (platformKind) {
            case 1:
                TextRenderer.setTextOffset(-1);
                this.communicator.setUserAgent("KQQ2008-" + platform + "/21.05.1 TTMobile/01.05.01");
                break;
            case 2:
                TextRenderer.setTextOffset(1);
                this.communicator.setUserAgent("KQQ2008-" + platform + "/21.05.1 TTMobile/01.05.01");
                break;
            case 3:
                TextRenderer.setTextOffset(0);
                this.communicator.setUserAgent("KQQ2008-MOT-ZN5/21.05.1 TTMobile/01.05.01");
                break;
            default:
                break;
        }
        // Built after the user agent has been set on the communicator, and before networkLink,
        // which wraps it.
        this.protocol = new ServerClient(this.communicator, this);
        this.networkLink = new NetworkLink(this.protocol);
        
        // 创建核心 UI 组件
        this.theme = new Theme();
        // The canvas starts ticking before the skin is applied and the first screen is set. Tick
        // counts drive the blinking and animations in the drawing helpers.
        this.display.startTicking();
        
        // The stored value goes through applyTheme, which reduces it modulo 3 and writes Prefs
        // only when the result differs from skinIndex. A stored 4 is first copied into skinIndex,
        // becomes index 1, and 1 is then written back.
        this.skinIndex = Prefs.getInt(Config.skinKey);
        this.applyTheme(this.skinIndex);
        this.mainView = new SearchGridScreen(this.display, this);
        // The grid screen is the first screen shown, before any tab or backend exists.
        this.display.setScreen(this.mainView, true);
        
        // 创建心跳保活管理器并作为按键监听器
        this.heartbeat = Heartbeat.create(this);
        // Heartbeat is built with this context and installed as the canvas key listener.
        this.display.setKeyListener(heartbeat);
        
        // 后台继续加载
        Thread startupThread = new Thread(new StartupTask(this));
        // start() returns while this thread keeps running. Code that needs the tabs or the backend
        // goes through createTabs or getBackend, which build them on demand under the lock.
        startupThread.start();
    }
    
    /**
     * 加载业务逻辑模块（只加载一次）
     */
    public final synchronized void loadBackend() {
        // 检查是否已加载
        if (this.backendLoaded) {
            return; // 已加载，直接返回
        }
        
        try {
            // 通过反射按类名创建实例
            Backend loaded = (Backend) Class
                    .forName("e").newInstance();
            // init receives chatPanel, dataStore and the network objects as they are at this
            // moment, so a field still null here reaches the module as null.
            loaded.init(this.display, this, this.dataStore, this.networkLink, this.chatPanel, 
                              this.communicator, this.protocol);
            // backend is assigned only after init returns. If init or the cast throws an unchecked
            // exception, it leaves the method, backend stays null and backendLoaded stays false,
            // so the next call tries again.
            this.backend = loaded;
        } catch (InstantiationException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
        
        // 回退方案：如果反射加载失败，使用 FallbackBackend 提供基本功能
        if (this.backend == null) {
            // FallbackBackend is used whenever the reflective path left backend unset. After a
            // normal return, backend is therefore non-null.
            this.backend = new FallbackBackend(this);
        }
        
        // 标记已加载
        this.backendLoaded = true;
    }
    
    /**
     * 加载图片资源并创建标签页等界面组件（只加载一次）
     */
    public final synchronized void createTabs() {
        // The flag is checked under the same lock that sets it, so concurrent callers build the
        // tabs exactly once.
        if (this.tabsCreated) {
            return; // 已加载，直接返回
        }
        
        // 加载标签页图标（横向排列的正方形图标）
        Image tabImages;
        int tabWidth;
        // The strip is read as square cells side by side, each as wide as the image is tall, and
        // rgb holds one cell. With a 16 px tall strip, cell i starts at x = 16 * i.
        int[] rgb = new int[(tabWidth = (tabImages = ImageLoader.load("/tabico.png")).getHeight()) * tabWidth];
        Image[] tabIcons = new Image[9];
        // Nine cells are cut, so the strip must be at least nine heights wide or getRGB throws
        // IllegalArgumentException for a region outside the image.
        for (int i = 0; i < 9; ++i) {
            tabImages.getRGB(rgb, 0, tabWidth, i * tabWidth, 0, tabWidth, tabWidth);
            // rgb is overwritten on each pass. Each cell becomes its own image with alpha
            // processing on, so transparent pixels stay transparent.
            tabIcons[i] = Image.createRGBImage(rgb, tabWidth, tabWidth, true);
        }
        
        // 创建标签页
        this.firstTab = new ContactListCanvas(tabIcons[5], firstTabLabel, this, 0);
        this.secondTab = new ContactListCanvas(tabIcons[4], UiStrings.getString(185), this, 1);
        this.thirdTab = new ContactListCanvas(tabIcons[6], UiStrings.getString(409), this, 2);
        
        // conversationScreen must exist before transferManager, which receives it along with
        // dataStore.
        this.conversationScreen = new ConversationScreen(this);
        this.historyView = new MessageHistoryView(this);
        this.friendRequests = new RecordScreen(this);
        this.voiceClips = new StatusView(this);
        this.transferManager = new PanelMenu(this.dataStore, this.conversationScreen);
        
        // 标记标签页已创建
        this.tabsCreated = true;
    }
    
    /**
     * 获取业务逻辑模块，未加载时先加载
     * 
     * @return Backend实例
     */
    public final Backend getBackend() {
        // This unsynchronized check only avoids taking the lock. loadBackend rechecks
        // backendLoaded under the lock, so concurrent first calls still create a single backend.
        if (this.backend == null) {
            // 第一次访问，立即加载
            loadBackend();
        }
        
        // Callers such as refreshBackend, shutdown and the open* methods dereference the result
        // without a null check.
        if (this.backend != null) {
            return this.backend;
        }
        
        return null;
    }
    
    /**
     * 刷新业务逻辑模块
     */
    public final void refreshBackend() {
        // This call loads the module first if it has not been loaded yet.
        getBackend().refresh();
    }
    
    /**
     * 关闭所有菜单
     */
    public static void closeMenus() {
        CommandMenu.closeAll();
    }
    
    /**
     * 关闭所有菜单
     */
    public static void hideMenus() {
        // Does the same thing as closeMenus.
        CommandMenu.closeAll();
    }
    
    /**
     * 退出前的清理工作
     */
    public final void shutdown() {
        // Command 101 goes to the backend first, which loads the module if it was never loaded,
        // before the account store disconnects and storage is flushed and closed.
        getBackend().sendCommand(101);
        AccountStore.disconnect();
        StorageManager.flush();
        StorageManager.close();
        // The fixed 3 second sleep blocks the calling thread between closing storage and shutting
        // down connections. An interrupt only ends the wait early.
        try {
            Thread.sleep(3000L);
        } catch (InterruptedException e) {
        }
        ConnectionManager.shutdown();
        // The data store is closed last, after the connection manager.
        dataStore.close();
    }
    
    /**
     * 绘制滚动条（简单版本）
     * @param position 滚动位置
     * @param total 总项目数
     * @param visible 滚动条高度
     * @param x X坐标
     * @param y 起始Y坐标
     * @param graphics 图形上下文
     */
    public final void drawScrollBar(int position, int total, int x, int y, int visible, Graphics graphics) {
        // Passing -1 as skipCount means the skip test only rejects totals of -1 or less, so the
        // position and total checks alone decide.
        drawScrollBar(position, total, -1, x, y, visible, graphics);
    }
    
    /**
     * 绘制滚动条（完整版本）
     * @param position 滚动位置
     * @param total 总项目数
     * @param skipCount 总数不超过此值时不绘制
     * @param visible 滚动条高度
     * @param x X坐标
     * @param y 起始Y坐标
     * @param graphics 图形上下文
     */
    public final void drawScrollBar(int position, int total, int skipCount, int x, int y, int visible, Graphics graphics) {
        // Draws nothing when position is outside 0..total-1, when total is 1 (which would make the
        // divisor total - 1 zero), or when total does not exceed skipCount. A total of 0 fails the
        // position test.
        if (position >= 0 && position <= total - 1 && total != 1 && total > skipCount) {
            graphics.setColor(theme.scrollBar);
            int thumbHeight;
            // The thumb is the track divided by the item count, with an 8 px floor. For visible
            // 100 and total 5 the thumb is 98 / 5 = 19 px, and position 4 gives thumbY = y + 4 *
            // 79 / 4 = y + 79, so the thumb ends at y + 98.
            if ((thumbHeight = (visible - 2) / total) < 8) {
                thumbHeight = 8;
            }
            int thumbY = y + (position * (visible - 2 - thumbHeight) / (total - 1));
            // A 1 px track line runs at x + 1 over the full height, and a 3 px wide thumb is
            // filled from x on top of it.
            graphics.drawLine(x + 1, y, x + 1, y + visible - 1);
            graphics.fillRect(x, thumbY, 3, thumbHeight);
        }
    }
    
    /**
     * 绘制带方向箭头的滚动条（简单版本）
     * @param position 滚动位置
     * @param total 总项目数
     * @param visible 滚动条高度
     * @param x X坐标
     * @param y 起始Y坐标
     * @param graphics 图形上下文
     */
    public final void drawArrowScrollBar(int position, int total, int x, int y, int visible, Graphics graphics) {
        // Same -1 default as the simple drawScrollBar overload.
        drawArrowScrollBar(position, total, -1, x, y, visible, graphics);
    }
    
    /**
     * 渲染滚动条
     * 
     * <p>渲染页面右侧的滚动条，包括滚动槽、滚动块和两端的箭头。
     * 
     * @param position 当前滚动位置
     * @param total 总项数
     * @param skipCount 总数不超过此值时不绘制
     * @param visible 滚动条高度
     * @param x X坐标
     * @param y Y坐标
     * @param graphics 图形上下文
     */
    public final void drawArrowScrollBar(int position, int total, int skipCount, int x, int y, int visible, Graphics graphics) {
        // Same guard as drawScrollBar. total 1 would make the divisor zero and is rejected.
        if (position < 0 || position > total - 1 || total == 1 || total <= skipCount) {
            return;
        }
        
        // The 5 px size is both the track width and the space reserved for each arrow, which is
        // why the thumb range subtracts arrowSize * 2.
        int arrowSize = 5;  // 箭头大小
        
        // 绘制滚动槽背景
        graphics.setColor(theme.scrollTrack);
        graphics.fillRect(x, y, arrowSize, visible);
        
        // 绘制两端箭头
        graphics.setColor(theme.scrollArrow);
        // Each end gets a three-row triangle 1, 3 and 5 px wide with its tip pointing outward. The
        // tips are at y + 1 and y + visible - 2.
        graphics.drawLine(x + 2, y + 1, x + 2, y + 1);
        graphics.drawLine(x + 1, y + 2, x + 3, y + 2);
        graphics.drawLine(x, y + 3, x + 4, y + 3);
        graphics.drawLine(x + 2, y + visible - 2, x + 2, y + visible - 2);
        graphics.drawLine(x + 1, y + visible - 3, x + 3, y + visible - 3);
        graphics.drawLine(x, y + visible - 4, x + 4, y + visible - 4);
        
        // 计算滚动块高度
        int thumbHeight;
        // The thumb height is clamped to 21..30 px. For visible 200 and total 4, 190 / 4 = 47
        // becomes 30, and position 3 gives thumbY = y + 5 + 3 * 160 / 3 = y + 165, ending at y +
        // 195 just above the lower arrow.
        if ((thumbHeight = (visible - arrowSize * 2) / total) < 21) {
            thumbHeight = 21;
        } else if (thumbHeight > 30) {
            thumbHeight = 30;
        }
        
        // 绘制滚动块
        int thumbY = y + arrowSize + (position * (visible - arrowSize * 2 - thumbHeight) / (total - 1));
        // The thumb fill reuses the arrow colour still set on the graphics context.
        graphics.fillRect(x, thumbY, arrowSize, thumbHeight);
        
        // 绘制滚动块边框和纹理
        graphics.setColor(theme.scrollThumbEdge);
        graphics.drawLine(x, thumbY, x, thumbY + thumbHeight - 1);
        graphics.setColor(theme.scrollThumbGrip);
        // Grip lines sit one third and two thirds down the thumb. For a 30 px thumb they are 10 px
        // from the top and 10 px from the bottom.
        graphics.drawLine(x, thumbY + thumbHeight / 3, x + 4, thumbY + thumbHeight / 3);
        graphics.drawLine(x, thumbY + thumbHeight - thumbHeight / 3, x + 4, thumbY + thumbHeight - thumbHeight / 3);
    }
    
    /**
     * 渲染屏幕底部提示栏
     * 
     * <p>渲染左右软键提示，以及中间的连接状态或当前聊天目标图标。
     * 
     * @param showHint 是否显示额外提示
     * @param leftLabel 左软键标签
     * @param rightLabel 右软键标签
     * @param graphics 图形上下文
     */
    public final void drawSoftKeyBar(boolean showHint, String leftLabel, String rightLabel, Graphics graphics) {
        // The bar is laid out from the canvas bounds' width and height, independent of the clip.
        Rect bounds = display.getBounds();
        graphics.setFont(TextRenderer.normalFont);
        
        int barHeight = 24;
        // The bar occupies the bottom 24 px. Icons are centered on its middle row, screenY + 12.
        int screenY = bounds.height - barHeight;
        // Text is centred vertically in the 24 px bar. A 16 px font gives an offset of 4.
        int textYOffset = (barHeight - TextRenderer.normalFont.getHeight()) / 2;
        
        // 绘制提示栏上方边框和背景
        graphics.setColor(theme.bottomBarEdge);
        // The edge line and the highlight line use the top 2 px, and the gradient fills the
        // remaining 22.
        graphics.drawLine(0, screenY, bounds.width, screenY);
        
        graphics.setColor(theme.bottomBarHighlight);
        graphics.drawLine(0, screenY + 1, bounds.width, screenY + 1);
        
        UiPainter.fillGradientRect(0, screenY + 2, bounds.width, barHeight - 2, theme.bottomBarTop, theme.bottomBarBottom, 1, false, graphics);
        
        // 绘制左右软键提示
        graphics.setColor(theme.bottomBarText);
        // The two labels hug opposite edges with a 2 px margin.
        TextRenderer.drawString(leftLabel, 2, screenY + textYOffset, Graphics.TOP | Graphics.LEFT, graphics);
        TextRenderer.drawString(rightLabel, bounds.width - 2, screenY + textYOffset, Graphics.TOP | Graphics.RIGHT, graphics);
        
        // 每4帧交替一次状态
        int blinkState = display.getTickCount() % 8 / 4;
        // The target is read once per frame. Its runtime type chooses how it is drawn below.
        ScheduledTask currentTarget = AccountStore.getCurrentTarget();
        
        // The reconnect animation takes priority over the current target. Both branches require
        // online; otherwise the own status icon is drawn.
        if (AccountStore.isReconnecting() && online) {
            // 重新连接动画
            int centerX = bounds.width / 2;
            // There are six frames, each held for two ticks. Frames 0-2 use strip cells at x 0, 16
            // and 32. Frames 3-5 reuse cells 32, 16 and 0 mirrored, so the animation
            // plays forward and then back.
            int frame = display.getTickCount() % 12 / 2;
            // The frame index is always 0 to 5 here, because tick % 12 / 2 cannot leave that
            // range.
            if (frame >= 0 && frame <= 5) {
                if (frame >= 3) {
                    // 反向播放动画
                    graphics.drawRegion(ImageLoader.load("/reconnect.png"), 5 - frame << 4, 0, 16, 16, Sprite.TRANS_MIRROR, centerX, screenY + 12, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    // 正向播放动画
                    graphics.drawRegion(ImageLoader.load("/reconnect.png"), frame << 4, 0, 16, 16, Sprite.TRANS_NONE, centerX, screenY + 12, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        } else if (currentTarget != null && online) {
            // 显示当前聊天目标
            if (currentTarget instanceof MessageList) {
                MessageList contact = (MessageList) currentTarget;
                if (blinkState == 0) {
                    int iconLevel = contact.getType();
                    // Type 9 targets draw the first quarter of the level strip instead of a head
                    // icon.
                    if (iconLevel == 9) {
                        Image logoImg;
                        // logoW is a quarter of the strip width, so only the first of the strip's
                        // four frames appears.
                        int logoW = (logoImg = ImageLoader.load("/uinlevel.png")).getWidth() / 4;
                        int logoH = logoImg.getHeight();
                        GraphicsUtil.drawRegion(logoImg, bounds.width / 2, screenY + 12, 0, 0, logoW, logoH, Graphics.VCENTER | Graphics.HCENTER, graphics);
                    } else {
                        IconDrawer.drawHeadIcon(contact.getIconId(), contact.getStatus(), contact.isMobile(), bounds.width / 2, screenY + 12, Graphics.VCENTER | Graphics.HCENTER, graphics);
                    }
                } else if (showHint) {
                    drawPress5Hint(bounds.width / 2, screenY + 12, graphics);
                }
            } else if (currentTarget instanceof ContactItem) {
                ContactItem receiver = (ContactItem) currentTarget;
                Image alphaImg = ImageLoader.load("/im16.png");
                if (blinkState == 0) {
                    // The icon index shifted left by 4 selects the 16 px cell in the strip, so
                    // index 3 starts at x 48.
                    GraphicsUtil.drawRegion(alphaImg, bounds.width / 2, screenY + 12, receiver.getIconIndex() << 4, 0, 16, 16, Graphics.VCENTER | Graphics.HCENTER, graphics);
                } else if (showHint) {
                    drawPress5Hint(bounds.width / 2, screenY + 12, graphics);
                }
            } else if (currentTarget instanceof MessageQueue) {
                if (blinkState == 0) {
                    // MessageQueue targets are drawn through drawUser, which handles their custom
                    // icon cache.
                    drawUser(currentTarget, false, bounds.width / 2, screenY + 12, Graphics.VCENTER | Graphics.HCENTER, graphics);
                } else if (showHint) {
                    drawPress5Hint(bounds.width / 2, screenY + 12, graphics);
                }
            }
        } else {
            // 显示自身在线状态图标
            IconDrawer.drawSysIcon(dataStore.getOnlineStatus(), bounds.width / 2, screenY + 12, Graphics.VCENTER | Graphics.HCENTER, graphics);
        }
    }
    
    /**
     * 绘制"按5"提示文字
     */
    private void drawPress5Hint(int x, int y, Graphics graphics) {
        // The y passed in is the bar's centre row. Subtracting half the font height centres the
        // top-anchored text on it.
        graphics.setColor(theme.hintText);
        TextRenderer.drawString("\u6309\u201c5\u201d", x, y - TextRenderer.normalFont.getHeight()/2, Graphics.TOP | Graphics.HCENTER, graphics);
    }
    
    public final void drawSoftKeyBar(String leftLabel, String rightLabel, Graphics graphics) {
        // This overload allows the hint, which alternates with the target icon.
        drawSoftKeyBar(true, leftLabel, rightLabel, graphics);
    }
    
    // ==================== 游戏生命周期管理 ====================
    
    /**
     * 显示退出确认并保存状态
     */
    public final void confirmQuit() {
        // The flag is set before the dialog is shown. saveState is called right after show
        // returns, whatever the user later picks.
        chatPanel.pendingReconnect = true;
        dialogs
                .show(quitPrompt, "", "", false, quitDialogId, this, true);
        // quitDialogId is not among the IDs checked in onLeftSoftKey or onRightSoftKey, so a reply
        // to the quit dialog goes to those callbacks without a matching branch.
        dataStore.saveState();
    }

    /**
     * 注销登录
     */
    public final void logout() {
        // The flag is set before AccountStore.logout runs.
        chatPanel.pendingLogout = true;
        AccountStore.logout();
    }

    /**
     * 命令处理方法
     * 
     * <p>根据命令ID分发给不同的处理逻辑。
     * 
     * @param commandId 命令ID
     */
    public final void onCommand(int commandId) {
        // IDs arrive from MenuItem entries built in buildMenu with this as the listener, and from
        // openHelp. 601, 1007 and any unknown ID do nothing.
        switch (commandId) {
            case 1:
            case 6:
            case 16: 
            // Four IDs lead to the same help page.
            case 104: {
                AboutForm.showHelp(this);
                return;
            }
            case 2: {
                AboutForm.showAboutForm(display);
                return;
            }
            case 15:
            case 44: {
                chatPanel.pendingLogout = true;
                // Unlike confirmQuit, cases 15 and 44 set pendingLogout and disconnect the account
                // store instead of saving state.
                dialogs.show(quitPrompt, "", "", false, quitDialogId, this, true);
                AccountStore.disconnect();
                return;
            }
            case 17: {
                returnToMain();
                return;
            }
            case 20: {
                // Cases 20, 21 and 22 each pass a different status code to AccountStore. Case 22
                // also opens the message router entry for stored value 6.
                AccountStore.setStatus((short) 10);
                return;
            }
            case 21: {
                AccountStore.setStatus((short) 40);
                return;
            }
            case 22: {
                AccountStore.setStatus((short) 30);
                messageRouter.openEntry(AccountStore.getValue(6), false);
                return;
            }
            case 28: {
                friendRequests.showEntryForm();
                return;
            }
            case 29: {
                FilterScreen.open(this, 0);
                return;
            }
            case 30: {
                // Option 0 toggles between 0 and 1. optionFlags[2] mirrors it (non-zero means
                // true), and then the whole flag array is re-encoded and saved.
                if (AccountStore.getOption(0) == 0) {
                    AccountStore.setOption(0, (short) 1);
                } else {
                    AccountStore.setOption(0, (short) 0);
                }
                loginTab.optionFlags[2] = AccountStore.getOption(0) != 0;
                AccountStore.saveOptions(SettingsScreen.encodeFlags(loginTab.optionFlags));
                return;
            }
            case 31: {
                // When isLiteMode() is true, resetSettings(false) and applyMode(false) run at
                // once, any exception is swallowed, and resetSettings(false) runs again in
                // finally. Otherwise a confirmation page is shown and onLeftSoftKey acts on its
                // result.
                if (AccountStore.isLiteMode()) {
                    try {
                        resetSettings(false);
                        AccountStore.applyMode(false);
                    }
                    catch (Exception exception) {
                    }
                    finally {
                        resetSettings(false);
                    }
                } else {
                    // liteModePageId tags this page, so confirming it in onLeftSoftKey restores the
                    // full settings.
                    display.setScreen(
                            TextPageScreen.show(this, UiStrings.getString(622), UiStrings.getString(626), "\u662f", "\u5426", liteModePageId, this, false),
                            false);
                }
                return;
            }
            case 32: {
                if (AccountStore.getOption(1) == 0) {
                    AccountStore.setOption(1, (short) 1);
                } else {
                    AccountStore.setOption(1, (short) 0);
                }
                // This flag uses the opposite sense: optionFlags[4] is true when option 1 is 0.
                // Option 1 being 0 is also the condition under which vibrate vibrates.
                loginTab.optionFlags[4] = AccountStore.getOption(1) == 0;
                AccountStore.saveOptions(SettingsScreen.encodeFlags(loginTab.optionFlags));
                return;
            }
            case 33: {
                // When save-traffic is reported on, applyMode(false) is called immediately.
                // Otherwise applyMode(true) runs only after the page is confirmed.
                if (AccountStore.isSaveTraffic()) {
                    AccountStore.applyMode(false);
                } else {
                    // saveTrafficPageId tags this page, so confirming it in onLeftSoftKey only calls
                    // applyMode(true).
                    display.setScreen(
                            TextPageScreen.show(this, UiStrings.getString(624), UiStrings.getString(627), "\u662f", "\u5426", saveTrafficPageId, this, false),
                            false);
                }
                return;
            }
            case 34: {
                // The skin index preselects an entry, so it must stay within 0..2 for the three
                // items.
                this.settingsChoice = new ChoiceGroup(UiStrings.getString(225), Choice.EXCLUSIVE, this.settingsItems, null);
                this.settingsForm = new Form(UiStrings.getString(225));
                this.settingsForm.append(this.settingsChoice);
                this.settingsChoice.setSelectedIndex(this.skinIndex, true);
                this.settingsForm.addCommand(this.selectCommand);
                this.settingsForm.addCommand(this.backCommand);
                this.settingsForm.setCommandListener(this);
                // The form is shown through the canvas, and its select and back commands return to
                // commandAction.
                this.display.showDisplayable(this.settingsForm, true);
                return;
            }
            case 37: {
                messageRouter.openEntry(AccountStore.getValue(6), true);
                return;
            }
            case 43: {
                if (AccountStore.getOption(5) == 0) {
                    AccountStore.setOption(5, (short) 1);
                } else {
                    AccountStore.setOption(5, (short) 0);
                }
                // optionFlags[5] mirrors option 5 directly, with non-zero meaning true.
                loginTab.optionFlags[5] = AccountStore.getOption(5) != 0;
                AccountStore.saveOptions(SettingsScreen.encodeFlags(loginTab.optionFlags));
                return;
            }
            case 54: {
                // The settings sub-screen is created once and reused. Each visit switches it to
                // extended mode and reloads the values before showing it.
                if (loginTab.subScreen == null) {
                    loginTab.subScreen = new SettingsScreen(
                            display, this, loginTab, true);
                }
                loginTab.subScreen.setExtended(true);
                loginTab.subScreen.loadSettings();
                display.setScreen(loginTab.subScreen, true);
                return;
            }
            case 82: {
                String[] credentials;
                // Stored credentials, when present, prefill the login screen with elements 0 and
                // 1. Otherwise it opens empty.
                if ((credentials = dataStore.getCredentials()) != null) {
                    LoginScreen.show(this, credentials[0], credentials[1]);
                } else {
                    LoginScreen.show(this, null, null);
                }
                return;
            }
            case 600: {
                // Opens link slot 0 with -1, the same slot whose title decides whether buildMenu
                // adds entry 600.
                ServerClient.openLink((byte) 0, -1L);
                return;
            }
            case 601: {
                return;
            }
            case 1006: {
                ServerClient.openItem(10, 0);
                return;
            }
            case 1007: {
                return;
            }
            case 1008: {
                FilterScreen.open(this, 1);
                return;
            }
            case 1019: {
                messageRouter.showList();
                return;
            }
            case 1020: {
                // Contact action 0 with no number and empty text. The other contact actions are
                // issued by the contact methods near the end.
                getBackend().contactAction(0, 0L, "");
                return;
            }
            case 1035: {
                // Flips the view mode: a compact view sets mode 1, any other sets mode 0.
                // resetSettings sets mode 0 for the full settings.
                if (AccountStore.isCompactView()) {
                    AccountStore.setViewMode((byte) 1);
                } else {
                    AccountStore.setViewMode((byte) 0);
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * 按菜单类型填充菜单项
     */
    public final void buildMenu(CommandMenu menu, int menuId, KeyHandler listener, boolean bl) {
        // The menu is always cleared first, so an unknown menuId leaves it empty.
        menu.clear();
        switch (menuId) {
            case 11: {
                // The second MenuItem argument is the command ID that onCommand later receives
                // from the listener given as the third argument.
                menu.add(new MenuItem(UiStrings.getString(187), 20, this, 0));
                menu.add(new MenuItem(UiStrings.getString(189), 21, this, 0));
                menu.add(new MenuItem(UiStrings.getString(188), 22, this, 0));
                menu.add(new MenuItem(contactsLabel, 44, this, 0));
                menu.add(new MenuItem(UiStrings.getString(234), 1019, this, 0));
                menu.add(new MenuItem(UiStrings.getString(222), 1020, this, 0));
                menu.add(new MenuItem(UiStrings.getString(561), 82, this, 0));
                String string;
                // The link entry is added only when slot 0 has a non-empty title.
                if ((string = ServerClient.getLinkTitle((byte) 0)) != null && string.length() > 0) {
                    menu.add(new MenuItem(ServerClient.getLinkTitle((byte) 0), 600, this, 0));
                }
                return;
            }
            case 13: {
                menu.add(new MenuItem(settingsLabel, 28, this, 0));
                menu.add(new MenuItem(UiStrings.getString(224), 1008, this, 0));
                menu.add(new MenuItem(UiStrings.getString(98), 29, this, 0));
                return;
            }
            case 14:
            case 10005: {
                // Toggle captions reflect the current state, so the menu must be rebuilt through
                // this method before it shows a toggle's new caption.
                menu.add(new MenuItem(AccountStore.getOption(0) == 0 ? UiStrings.getString(190) : UiStrings.getString(191), 30, this, 0));
                menu.add(new MenuItem(AccountStore.getOption(1) == 0 ? UiStrings.getString(192) : UiStrings.getString(193), 32, this, 0));
                menu.add(new MenuItem(AccountStore.isCompactView() ? UiStrings.getString(152) : UiStrings.getString(153), 1035, this, 0));
                menu.add(new MenuItem(AccountStore.getOption(5) == 0 ? UiStrings.getString(411) : UiStrings.getString(448), 43, this, 0));
                menu.add(new MenuItem(UiStrings.getString(225), 34, this, 0));
                menu.add(new MenuItem(UiStrings.getString(638), 54, this, 0));
                if (AccountStore.hasAccountMenu()) {
                    // Entry 38 is the only one sent to the caller's listener instead of this
                    // context, and it appears only when the account menu is enabled.
                    menu.add(new MenuItem(UiStrings.getString(233), 38, listener, 0));
                }
                menu.add(new MenuItem(AccountStore.isLiteMode() ? UiStrings.getString(623) : UiStrings.getString(622), 31, this, 0));
                menu.add(new MenuItem(AccountStore.isSaveTraffic() ? UiStrings.getString(625) : UiStrings.getString(624), 33, this, 0));
                return;
            }
            default:
                break;
        }
    }

    /**
     * 打开当前聊天目标
     * 
     * @return 是否已处理
     */
    public final boolean openCurrentTarget() {
        // Any Throwable, including one thrown while opening a screen, becomes a false return.
        try {
            Object object;
            // Returns false when offline or without a target. A target of any other type still
            // returns true even though nothing is opened.
            if (!this.online || (object = AccountStore.getCurrentTarget()) == null) {
                return false;
            }
            if (object instanceof MessageList) {
                MessageList user;
                // A type 9 target routes its last message's text through the message router.
                // Without a last message nothing happens, and the method still reports true.
                if ((user = (MessageList)object).getType() == 9) {
                    Event message;
                    if ((message = user.getLastMessage()) != null) {
                        this.messageRouter.route(1, user, user.getMode(), message.getText());
                    }
                } else {
                    this.conversationScreen.openConversation(user);
                }
            } else if (object instanceof ContactItem) {
                ContactItem group = (ContactItem)object;
                this.conversationScreen.openConversation(group);
            } else if (object instanceof MessageQueue) {
                // The queue is kept so that a later processAccept can dequeue from it again.
                // handleMessage(false) takes a message now.
                this.pendingMessage = (MessageQueue)object;
                this.handleMessage(false);
            }
            return true;
        }
        catch (Throwable e) {
            return false;
        }
    }

    /**
     * 设置状态文本
     * 
     * @param statusText 状态文本
     * @param duration 状态持续时间（-1 表示不超时）
     */
    public final void setStatusText(String statusText, long duration) {
        if (this.statusText == null) {
            this.statusTextSet = false;
        }
        this.statusText = statusText;
        // A null text only clears the display. The timing fields keep their old values, and
        // drawStatusBar draws nothing until a new text arrives.
        if (statusText == null) {
            return;
        }
        // Each new text resets width, scroll position and start time. A duration of -1 keeps it
        // until it is replaced.
        this.statusWidth = TextRenderer.normalFont.stringWidth(statusText);
        this.statusScrollX = 0;
        this.statusStartTime = System.currentTimeMillis();
        this.statusTimeout = duration;
    }
    
    /**
     * 设置排队状态文本
     * 
     * <p>记录当前状态已显示的时间，显示新文本并将其作为超时后恢复的文本。
     * 
     * @param queuedText 排队状态文本
     * @param queuedDuration 排队状态持续时间
     * @param append 未使用
     */
    public final void queueStatusText(String queuedText, long queuedDuration, boolean append) {
        if (this.statusText == null) {
            this.statusTextSet = false;
        }

        // Records how long the text being replaced had been shown. If it started 1500 ms ago and
        // had a timeout, queuedRemaining becomes 1500; if it had no timeout, the value is -1.
        if (this.statusTimeout == -1L) {
            this.queuedRemaining = -1L;
        } else {
            this.queuedRemaining = System.currentTimeMillis() - this.statusStartTime;
        }

        // The queued text is shown at once through setStatusText and kept as the text
        // drawStatusBar switches to once the display time runs out. statusQueued is set only after
        // setStatusText returns.
        this.queuedText = queuedText;
        this.queuedFlag = true;
        setStatusText(queuedText, queuedDuration);
        this.statusQueued = true;
    }
    
    /**
     * 清除排队状态
     */
    public final void clearQueuedStatus() {
        // After this, the next timeout in drawStatusBar clears the text instead of switching to
        // queuedText.
        this.statusQueued = false;
        this.queuedText = null;
        this.queuedRemaining = 0L;
    }
    
    /**
     * 获取当前状态文本
     * 
     * @return 当前状态文本
     */
    public final String getStatusText() {
        return this.statusText;
    }
    
    /**
     * 绘制状态栏（文本过长时滚动显示）
     */
    public final void drawStatusBar(int statusBarY, Graphics g) {
        // The caller's clip is saved here and restored at the end, so the 24 px clip set for the
        // bar does not leak to later drawing.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipHeight = g.getClipHeight();
        int clipWidth = g.getClipWidth();
        int canvasWidth = this.display.getWidth();
        g.setFont(TextRenderer.normalFont);

        g.setColor(this.theme.statusBarBackground);
        // The bar background spans the full canvas width at statusBarY, 24 px high.
        g.fillRect(0, statusBarY, this.display.getWidth(), 24);

        g.setClip(0, statusBarY, canvasWidth, 24);
        // Vertical centring uses titleHeight, the font height cached by the constructor.
        int textY = statusBarY + (24 - this.titleHeight) / 2;
        long currentTime = System.currentTimeMillis();
        
        g.setColor(this.theme.statusBarText);
        if (this.statusText != null) {
            // Expiry is checked only while drawing. On the frame where the text times out, it is
            // replaced or cleared and nothing is drawn, and the new text first appears on the next
            // frame.
            if (this.statusTimeout != -1L && currentTime - this.statusStartTime > this.statusTimeout) {
                // 状态超过超时时间，切换到排队状态
                if (this.statusQueued && this.queuedText != null) {
                    // The switched text gets a new width and scroll position but keeps the old
                    // statusStartTime, so its timeout is measured from the original start.
                    this.statusText = this.queuedText;
                    if (this.statusText != null) {
                        this.statusWidth = TextRenderer.normalFont.stringWidth(this.statusText);
                        this.statusScrollX = 0;
                        if (this.queuedRemaining == -1L) {
                            this.statusTimeout = -1L;
                        } else {
                            this.statusTimeout = this.queuedRemaining;
                        }
                    }
                    
                } else {
                    this.statusText = null;
                }
            } else {
                // Text narrower than the canvas is centered. Wider text scrolls left 3 px per
                // frame.
                if (this.statusWidth < canvasWidth) {
                    // Text narrower than the canvas is centred without scrolling, and
                    // statusScrollX is left unchanged.
                    TextRenderer.drawString(this.statusText, canvasWidth / 2, textY, Graphics.TOP | Graphics.HCENTER, g);
                } else {
                    // 滚动显示
                    int scrollX = -(-this.statusScrollX % (this.statusWidth + 50));
                    // Two copies are drawn 50 px apart so that the tail is followed by the head.
                    // For width 200 and statusScrollX -260, -(260 % 250) = -10, so the copies sit
                    // at x -10 and x 240.
                    TextRenderer.drawString(this.statusText, scrollX, textY, Graphics.TOP | Graphics.LEFT, g);
                    TextRenderer.drawString(this.statusText, scrollX + this.statusWidth + 50, textY, Graphics.TOP | Graphics.LEFT, g);
                    // The position resets to 0 when it comes within 100 of Integer.MIN_VALUE,
                    // before statusScrollX -= 3 could wrap it to a large positive value.
                    if (this.statusScrollX < -2147483548) {
                        this.statusScrollX = 0;
                    }
                    this.statusScrollX -= 3;
                }
            }
        } 
        // Restoring the saved clip after every path keeps the caller's clip intact even when
        // nothing was drawn.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * 绘制标题栏背景
     * 
     * <p>绘制页面顶部的标题栏渐变背景和底部边框。
     * 
     * @param unusedWidth 未使用
     * @param unusedHeight 未使用
     * @param graphics 图形上下文
     */
    public final void drawTitleBackground(int unusedWidth, int unusedHeight, Graphics graphics) {
        // 绘制标题栏渐变背景
        UiPainter.fillGradientRect(0, 0, display.getWidth(), 23, theme.titleBarTop, theme.titleBarBottom, 1, false, graphics);
        
        // 绘制底部边框
        graphics.setColor(theme.titleBarLine);
        // The gradient covers rows 0 to 22 and the line sits at row 23, giving the 24 px band that
        // drawTitle centres its text in. It always starts at x 0, y 0, whatever the arguments.
        graphics.drawLine(0, 23, display.getWidth(), 23);
    }

    /**
     * 绘制带外框的圆角矩形边框
     * 
     * @param x X坐标
     * @param y Y坐标
     * @param width 宽度
     * @param height 高度
     * @param graphics 图形上下文
     */
    public final void drawFrame(int x, int y, int width, int height, Graphics graphics) {
        // 绘制内层边框
        graphics.setColor(theme.frameLine);
        // The inner lines skip the four corners, and the single pixels one step inside each corner
        // round them off. The frame's inner outline spans x..x+width by y..y+height.
        graphics.drawLine(x + 1, y, x + width - 1, y);
        graphics.drawLine(x + 1, y + height, x + width - 1, y + height);
        graphics.drawLine(x, y + 1, x, y + height - 1);
        graphics.drawLine(x + width, y + 1, x + width, y + height - 1);
        graphics.drawLine(x + 1, y + 1, x + 1, y + 1);
        graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + 1);
        graphics.drawLine(x + 1, y + height - 1, x + 1, y + height - 1);
        graphics.drawLine(x + width - 1, y + height - 1, x + width - 1, y + height - 1);
        
        // 绘制外层边框
        graphics.setColor(theme.frameShadow);
        // The shadow lines sit 1 px outside the inner ones, and the corner pixels at (x, y) and
        // the like fill the gaps. The whole frame covers x-1..x+width+1.
        graphics.drawLine(x + 1, y - 1, x + width - 1, y - 1);
        graphics.drawLine(x + 1, y + height + 1, x + width - 1, y + height + 1);
        graphics.drawLine(x - 1, y + 1, x - 1, y + height - 1);
        graphics.drawLine(x + width + 1, y + 1, x + width + 1, y + height - 1);
        graphics.drawLine(x, y, x, y);
        graphics.drawLine(x + width, y, x + width, y);
        graphics.drawLine(x, y + height, x, y + height);
        graphics.drawLine(x + width, y + height, x + width, y + height);
    }

    /**
     * 绘制 3D 边框
     * 
     * @param x X坐标
     * @param y Y坐标
     * @param width 宽度
     * @param height 高度
     * @param graphics 图形上下文
     */
    public final void draw3DBorder(int x, int y, int width, int height, Graphics graphics) {
        // Delegates to UiPainter with the theme's light, dark and fill colours.
        UiPainter.drawBevelBox(x, y, width, height, theme.borderLight, theme.borderDark, theme.borderFill, graphics);
    }

    /**
     * 绘制标题栏
     * 
     * <p>绘制页面顶部的标题栏，包括背景渐变和标题文本。
     * 
     * @param title 标题文本
     * @param alignment 对齐方式（ALIGN_LEFT=左，ALIGN_CENTER=中，其它=右）
     * @param graphics 图形上下文
     */
    public final void drawTitle(String title, int alignment, Graphics graphics) {
        Rect bounds = display.getBounds();
        
        // 绘制标题栏背景
        drawTitleBackground(0, 0, graphics);
        
        // 绘制标题文本
        graphics.setColor(theme.titleText);
        graphics.setFont(TextRenderer.normalFont);
        
        int textHeight = TextRenderer.normalFont.getHeight();
        // The text's vertical position is based on bounds.y, while drawTitleBackground always
        // draws its band from y 0.
        int titleY = bounds.y + (24 - textHeight) / 2;
        
        // ALIGN_LEFT aligns left with a 3 px margin, ALIGN_CENTER centers, and any other value aligns right
        // with a 3 px margin.
        if (alignment == ALIGN_LEFT) {
            // The 3 px margins match on both sides for the left and right branches.
            TextRenderer.drawString(title, bounds.x + 3, titleY, Graphics.TOP | Graphics.LEFT, graphics);
        } else if (alignment == ALIGN_CENTER) {
            TextRenderer.drawString(title, bounds.x + bounds.width / 2, titleY, Graphics.TOP | Graphics.HCENTER, graphics);
        } else {
            TextRenderer.drawString(title, (bounds.x + bounds.width) - 3, titleY, Graphics.TOP | Graphics.RIGHT, graphics);
        }
    }
    
    /**
     * 格式化时间从毫秒时间戳到HH:mm格式（按分钟缓存结果）
     * 
     * @param timestamp 毫秒时间戳
     * @return 格式化后的时间字符串
     */
    public static String formatTime(long timestamp) {
        // The first call builds the buffer. Later calls reformat only when the hour or minute differs from
        // the one last formatted; otherwise the cached string is returned. All of this state is
        // static and shared by every caller.
        if (timeBuffer == null) {
            // 首次调用，初始化缓冲区
            timeBuffer = new StringBuffer(13);
            // The Date object is created once and only reset on later calls, which avoids
            // allocating one per call.
            currentDate = new Date(timestamp);
            calendar.setTime(currentDate);
            
            // 9:05 formats as "09:05".
            hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            lastMinute = calendar.get(Calendar.MINUTE);
            
            // 格式化小时
            if (hourOfDay < 10) {
                timeBuffer.append("0").append(hourOfDay).append(":");
            } else {
                timeBuffer.append(hourOfDay).append(":");
            }
            
            // 格式化分钟
            if (lastMinute < 10) {
                timeBuffer.append("0").append(lastMinute);
            } else {
                timeBuffer.append(lastMinute);
            }
            
            cachedTime = timeBuffer.toString();
        } else {
            // 后续调用，检查分钟是否变化
            currentDate.setTime(timestamp);
            calendar.setTime(currentDate);
            currentMinute = calendar.get(Calendar.MINUTE);
            
            // Comparing the hour too catches changes where the minute is the same, such as 09:05
            // followed by 10:05.
            if (lastMinute != currentMinute || hourOfDay != calendar.get(Calendar.HOUR_OF_DAY)) {
                // 分钟变化，重新格式化
                hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
                lastMinute = currentMinute;
                // The buffer is cleared and reused instead of reallocated.
                timeBuffer.setLength(0);
                
                // 重新格式化小时
                if (hourOfDay < 10) {
                    timeBuffer.append("0").append(hourOfDay).append(":");
                } else {
                    timeBuffer.append(hourOfDay).append(":");
                }
                
                // 重新格式化分钟
                if (lastMinute < 10) {
                    timeBuffer.append("0").append(lastMinute);
                } else {
                    timeBuffer.append(lastMinute);
                }
                
                cachedTime = timeBuffer.toString();
            }
        }
        
        return cachedTime;
    }

    /**
     * 格式化日期时间
     * 
     * @param timestamp 毫秒时间戳
     * @return 格式化后的日期时间字符串（MM-DD HH:mm）
     */
    public static String formatDateTime(long timestamp) {
        Date date = new Date(timestamp);
        // Each call uses a fresh Calendar in the default time zone, so it is independent of
        // formatTime's static state.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        StringBuffer sb = new StringBuffer();
        // MONTH is zero-based, hence the + 1. For example, 7 March at 09:05 gives "03-07
        // 09:05". Each call uses its own Calendar and leaves the formatTime state alone.
        sb.append(padNumber(calendar.get(Calendar.MONTH) + 1, 2)).append("-")
          .append(padNumber(calendar.get(Calendar.DAY_OF_MONTH), 2)).append(' ')
          .append(padNumber(calendar.get(Calendar.HOUR_OF_DAY), 2)).append(':')
          .append(padNumber(calendar.get(Calendar.MINUTE), 2));

        return sb.toString();
    }

    /**
     * 数字补零到两位
     * 
     * @param number 数字
     * @param width 未使用，固定为两位
     * @return 填充后的数字字符串
     */
    public static String padNumber(int number, int width) {
        // The width argument is ignored. The target length is always two characters.
        StringBuffer buffer = new StringBuffer();
        buffer.append(number);
        
        // Pads with leading zeros up to two characters; insert(0, 0) inserts the int 0 as text.
        // For example, 7 becomes "07", 123 stays "123", and -5 stays "-5" because it is already
        // two characters long.
        int length = 2 - buffer.length();
        for (int i = 0; i < length; ++i) {
            buffer.insert(0, 0);
        }
        
        return buffer.toString();
    }

    /**
     * 显示提示对话框
     */
    public final void showMessage(String message) {
        // The message dialog's ID makes onLeftSoftKey only reset the dialog. The right label is
        // empty.
        dialogs
                .show(message, UiStrings.getString(0), "", false, messageDialogId, this, true);
    }

    /**
     * 显示确认对话框
     */
    public final void showDialog(String message, String okLabel, String cancelLabel, int id, ActionListener listener) {
        // Results go to the given listener with the caller's id, not to this context, unless the
        // listener passed is this context.
        dialogs
                .show(message, okLabel, cancelLabel, false, id, listener, true);
    }

    /**
     * 显示带监听器的确认对话框（最后一个参数未使用）
     */
    public final void showDialog(String message, String okLabel, String cancelLabel, int id, ActionListener listener, boolean showCancel) {
        // Behaves exactly like the five-argument form. showCancel is not passed on.
        dialogs
                .show(message, okLabel, cancelLabel, false, id, listener, true);
    }

    /**
     * 显示输入对话框
     */
    public final void showInputDialog(String message, String okLabel, String cancelLabel, int id, ActionListener listener) {
        // Differs from showDialog only in the true fourth argument passed to the dialog manager.
        dialogs
                .show(message, okLabel, cancelLabel, true, id, listener, true);
    }

    /**
     * 对话框动作回调，按确认处理
     */
    public final void onFire(Object object) {
        // Dialog actions are treated as confirmation, so they follow the left-soft-key logic.
        onLeftSoftKey(object);
    }

    /**
     * 内部方法：切换两套设置
     * 
     * @param resetSettings true 恢复完整设置，false 切换到精简设置
     */
    private void resetSettings(boolean resetSettings) {
        // true applies the full settings and false the lite ones. The backend is told first, then
        // the stored options and the login tab are updated. The settings sub-screen reloads only
        // after all setters have run, so it shows the new values.
        if (resetSettings) {
            AccountStore.setOption(0, (short) 1);
            AccountStore.setOption(1, (short) 1);
            getBackend().applyReset(false);
            AccountStore.setShowAvatar(true);
            AccountStore.setShowSignature(false);

            dataStore.setRememberPassword(false);
            AccountStore.setShowOffline(true);
            AccountStore.setReceiveImages(true);
            AccountStore.setReceiveGroups(true);
            AccountStore.setAutoReply(false);

            AccountStore.setViewMode((byte) 0);

            loginTab.setMuted(false);
            loginTab.clearHidden(false);
            loginTab.clearLocked(false);
            loginTab.setShowHints(false);
            loginTab.setAllowRetry(false);
            loginTab.setAutoSave(false);
            loginTab.setLargeText(false);

            // 更新UI显示
            if (loginTab.subScreen != null) {
                loginTab.subScreen.loadSettings();
            }

            AccountStore.setFullMode(true);

            // The tab config is five pairs of an ID and a flag. In the full set, IDs 2 to 5 carry
            // 1 and ID 1 carries 0.
            AccountStore.setTabConfig(new byte[]{1, 0,
                    2, 1,
                    3, 1,
                    4, 1,
                    5, 1});
        } else {
            // The lite branch differs from the full one in more than the booleans: option 0
            // becomes 0, the backend gets true, and it makes no setAutoReply, setViewMode or
            // clearLocked call. Its tab config sets all five flags to 0.
            AccountStore.setOption(0, (short) 0);
            AccountStore.setOption(1, (short) 1);
            getBackend().applyReset(true);
            AccountStore.setShowAvatar(false);
            AccountStore.setShowSignature(false);

            dataStore.setRememberPassword(true);
            AccountStore.setShowOffline(false);
            AccountStore.setReceiveImages(false);
            AccountStore.setReceiveGroups(false);

            loginTab.setMuted(true);
            loginTab.clearHidden(false);
            loginTab.setShowHints(true);
            loginTab.setAllowRetry(true);
            loginTab.setAutoSave(true);
            loginTab.setLargeText(true);

            // 更新UI显示
            if (loginTab.subScreen != null) {
                loginTab.subScreen.loadSettings();
            }

            AccountStore.setFullMode(false);

            AccountStore.setTabConfig(new byte[]{1, 0,
                    2, 0,
                    3, 0,
                    4, 0,
                    5, 0});
        }
    }

    /**
     * 对话框确认回调
     * 
     * @param context 触发回调的对象
     */
    public final void onLeftSoftKey(Object context) {
        int dialogId;
        // The open dialog's ID and the TextPageScreen result are checked independently, so both
        // branches can run in one callback. saveTrafficPageId serves both as a dialog ID and as a
        // page result.
        if ((dialogId = dialogs.getDialogId()) == messageDialogId) {
            // The plain message dialog only needs resetting.
            dialogs.reset();
        } else if (dialogId == cancelId) {
            // The cancelId dialog is reset and then an empty login screen opens, with no stored
            // credentials.
            dialogs.reset();
            LoginScreen.show(this, null, null);
        } else if (dialogId == saveTrafficPageId) {
            dialogs.reset();
            AccountStore.applyMode(true);
        }
        
        if (context instanceof TextPageScreen) {
            // Confirming the lite-mode page leaves the page with goBack first, then restores the
            // full settings with resetSettings(true) and calls applyMode(true).
            if ((dialogId = TextPageScreen.getResultCode()) == liteModePageId) {
                this.display.goBack();
                this.resetSettings(true);
                AccountStore.applyMode(true);
            } else if (dialogId == saveTrafficPageId) {
                this.display.goBack();
                AccountStore.applyMode(true);
            }
        }
    }

    /**
     * 对话框取消回调
     * 
     * @param context 触发回调的对象
     */
    public final void onRightSoftKey(Object context) {
        int dialogId;
        // Cancelling the cancelId dialog returns to the login tab inside the chat panel.
        if ((dialogId = dialogs.getDialogId()) == cancelId) {
            dialogs.reset();
            // bindItem gets a fresh ID from the backend, which loads the module if needed, before
            // the login tab is selected and the panel shown.
            chatPanel.bindItem(loginTab, getBackend().nextId());
            chatPanel.selectTab(loginTab);
            display.setScreen(chatPanel, true);
        } else if (dialogId == saveTrafficPageId) {
            dialogs.reset();
        }
        
        if (context instanceof TextPageScreen) {
            // Declining either confirmation page only goes back, and no setting changes.
            if ((dialogId = TextPageScreen.getResultCode()) == liteModePageId) {
                this.display.goBack();
            } else if (dialogId == saveTrafficPageId) {
                this.display.goBack();
            }
        }
    }
    
    /**
     * 根据音频类型播放短音效
     * 
     * @param sound 音频类型（1=消息提示音, 2=全局音效）
     */
    public final void playSound(int sound) {
        try {
            // A non-zero option 0 silences all sounds. While a player is active, a new request is
            // dropped, not queued.
            if (AccountStore.getOption(0) != 0) {
                return;
            }
            // Because of this early return, the player creation below only runs when soundPlayer
            // is null.
            if (this.soundPlayer != null) {
                return;
            }
            switch (sound) {
                case 1: {
                    if (this.soundPlayer == null) {
                        this.soundPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/msg.wav"), "audio/wav");
                        if (this.soundPlayer == null) {
                            // no player for the type here (the host has none): the silent stand-in
                            this.soundPlayer = new standin.SilentPlayer("audio/wav");
                        }
                        // Registering this context as the listener lets playerUpdate close and
                        // clear the player when playback finishes, which is what allows the next
                        // sound to play.
                        this.soundPlayer.addPlayerListener(this);
                    }
                    // prefetch acquires the resources before start so that playback can begin with
                    // less delay.
                    this.soundPlayer.prefetch();
                    this.soundPlayer.start();
                    return;
                }
                case 2: {
                    if (this.soundPlayer == null) {
                        this.soundPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/Global.wav"), "audio/wav");
                        if (this.soundPlayer == null) {
                            // no player for the type here (the host has none): the silent stand-in
                            this.soundPlayer = new standin.SilentPlayer("audio/wav");
                        }
                        this.soundPlayer.addPlayerListener(this);
                    }
                    this.soundPlayer.prefetch();
                    this.soundPlayer.start();
                    return;
                }
                default:
                    break;
            }
            return;
        }
        catch (Exception ex) {
            // Any exception closes and clears a partly created player, so the non-null check above
            // does not block later sounds.
            ex.printStackTrace();
            if (this.soundPlayer != null) {
                this.soundPlayer.close();
                this.soundPlayer = null;
            }
            return;
        }
    }

    /**
     * 播放器状态更新回调
     * 播放结束、停止或出错时关闭播放器
     * 
     * @param player 播放器实例
     * @param eventType 事件类型
     * @param eventData 事件数据
     */
    public final void playerUpdate(Player player, String eventType, Object eventData) {
        // Events other than the four checked here leave the player open.
        boolean shouldClose = false;
        
        // Any one of these events releases the player.
        if (eventType.equals(PlayerListener.END_OF_MEDIA)) {
            shouldClose = true;
        } else if (eventType.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
            shouldClose = true;
        } else if (eventType.equals(PlayerListener.ERROR)) {
            shouldClose = true;
        } else if (eventType.equals(PlayerListener.STOPPED)) {
            shouldClose = true;
        }
        
        if (shouldClose) {
            try {
                // Closing the player and clearing the field together re-enable playSound.
                player.close();
                this.soundPlayer = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * 震动提示
     * 
     * @param n 未使用
     */
    public final void vibrate(int n) {
        // Vibration happens only when option 1 is 0. Display.vibrate(0) stops any running
        // vibration before a new 500 ms one starts.
        if (AccountStore.getOption(1) == 0) {
            this.display.getDisplay().vibrate(0);
            this.display.getDisplay().vibrate(500);
        }
    }

    /**
     * 返回主屏幕
     */
    public final void returnToMain() {
        // Only deactivates friendRequests, where bringMainToTop calls reset(false) instead. The
        // two methods also use different canvas calls, returnTo and moveToTop.
        if (this.friendRequests != null) {
            this.friendRequests.active = false;
        }
        this.display.returnTo(this.mainView);
    }

    /**
     * 将主屏幕移到顶层，并重置通知器
     */
    public final void bringMainToTop() {
        // friendRequests is null-checked because this can run before createTabs.
        if (this.friendRequests != null) {
            this.friendRequests.reset(false);
        }
        this.display.moveToTop(this.mainView);
    }
    
    /**
     * 打开聊天面板
     * 
     * @param tab 目标标签索引
     */
    public final void openTab(int tab) {
        // pendingTab is stored before the backend is loaded, so it is already set when loadBackend
        // runs. The panel shown depends only on online: the login tab when offline, the first tab
        // when online.
        this.pendingTab = tab;
        if (this.backend == null) {
            // 第一次访问，立即加载
            loadBackend();
        }
        if (!online) {
            // 离线状态，显示登录标签
            this.display.returnTo(this.mainView);
            // Offline, loginTab is bound with a fresh backend ID and then selected. Online,
            // firstTab is selected, and createTabs must already have run for it to exist.
            this.chatPanel.bindItem(this.loginTab, getBackend().nextId());
            this.chatPanel.selectTab(this.loginTab);
            this.display.setScreen(this.chatPanel, true);
        } else {
            // 在线状态，显示首页标签
            this.display.returnTo(this.mainView);
            this.chatPanel.selectTab(this.firstTab);
            this.display.setScreen(this.chatPanel, true);
        }
    }

    /**
     * 打开聊天面板并交给业务模块处理
     * 
     * @param receiver 第一个参数
     * @param content 第二个参数
     * @param type 未使用
     */
    public final void openChat(String receiver, String content, int type) {
        // All of the open* helpers follow this pattern: raise the main view, show the chat panel,
        // then pass the request to the backend. The type argument is not used.
        this.bringMainToTop();
        this.display.setScreen(this.chatPanel, true);
        getBackend().openChat(receiver, content);
    }

    /**
     * 在聊天面板中打开地址（空值时忽略）
     * 
     * @param text 地址
     */
    public final void sendText(String text) {
        // A null text is ignored. Every other text goes to the backend as a URL.
        if (text != null) {
            this.bringMainToTop();
            this.display.setScreen(this.chatPanel, true);
            getBackend().openUrl(text);
        }
    }

    /**
     * 打开给指定QQ号写邮件的页面
     * 
     * @param qq QQ号（作为邮件地址前缀）
     * @param mode 地址模式
     */
    public final void sendMail(long qq, int mode) {
        // Numbers rejected by isValidId are ignored without any feedback.
        if (!AccountStore.isValidId(qq)) {
            // Numbers rejected by isValidId produce no URL and no screen change.
            return;
        }
        bringMainToTop();
        this.display.setScreen(this.chatPanel, true);
        // URL entry 20 is built for the given mode, with the number placed in the recipient
        // address of the to field.
        String string = ServerClient.buildUrl((byte) 20, mode, new StringBuffer().append("&sb=1&to=").append(qq).append("@qq.com").toString());
        getBackend().openUrl(string);
    }

    /**
     * 打开第一页
     */
    public final void openFirstPage() {
        this.bringMainToTop();
        this.display.setScreen(this.chatPanel, true);
        // The two page helpers differ only in the first argument, 0 or 1. Both pass 1 as the
        // second.
        getBackend().openPage(0, 1);
    }

    /**
     * 打开第二页
     */
    public final void openSecondPage() {
        this.bringMainToTop();
        this.display.setScreen(this.chatPanel, true);
        getBackend().openPage(1, 1);
    }

    /**
     * 处理地址并在聊天面板中打开
     * 
     * @param url 要处理的地址
     */
    public final void openWrappedUrl(String url) {
        this.bringMainToTop();
        this.display.setScreen(this.chatPanel, true);
        // The URL is wrapped with mode 7 and an empty extra before the backend opens it.
        getBackend().openUrl(ServerClient.wrapUrl(url, 7, ""));
    }

    /**
     * 打开主标签
     */
    public final void openMain() {
        // Same as openTab(0), which loads the backend first if needed.
        this.openTab(0);
    }

    /**
     * 拨打电话
     * 
     * @param number 电话号码
     */
    public final void dialPhone(String number) {
        try {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // handled, and only then is the alert shown. Returning false means the request is
            // handled without exiting.
            if (!this.display.getMidlet().platformRequest(new StringBuffer().append("tel:").append(number).toString())) {
                return;
            }
            Alert alert = new Alert(
                    UiStrings.getString(164),
                     UiStrings.getString(198), null,
                    AlertType.INFO);
            // The alert uses the same two strings as the platform branch of openUrl.
            this.display.showAlert(alert);
        } catch (ConnectionNotFoundException cnfex) {
            cnfex.printStackTrace();
        }
    }
    
    /**
     * 从手机发送短信
     * 
     * @param number 接收号码
     * @param text 消息内容
     */
    public final void sendSmsFromPhone(String number, String text) {
        this.messageRouter.route(number, text);
    }
    
    /**
     * 在聊天面板中打开地址
     * 
     * @param url 地址
     */
    public final void openInBrowser(String url) {
        this.bringMainToTop();
        this.display.setScreen(this.chatPanel, true);
        getBackend().openUrl(url);
    }

    /**
     * 打开 URL
     * 
     * @param url URL 地址
     * @param mode 打开模式（1=聊天面板，其它=平台浏览器）
     * @param encode 是否先处理 URL
     */
    public final void openUrl(String url, int mode, boolean encode) {
        // When encode is true the URL is wrapped with -1 and an empty extra, and the wrapped form
        // is used on both paths.
        String finalUrl = encode ? ServerClient.wrapUrl(url, -1, "") : url;
        
        // Mode 1 opens inside the chat panel. Any other mode hands the URL to the platform.
        if (mode == 1) {
            // 使用聊天面板打开
            this.bringMainToTop();
            this.display.setScreen(this.chatPanel, true);
            getBackend().openUrl(finalUrl);
        } else {
            // 交给平台打开
            try {
                // A ConnectionNotFoundException for a URL the platform cannot handle is printed
                // and ignored.
                if (!this.display.getMidlet().platformRequest(finalUrl)) {
                    return;
                }
                Alert alert = new Alert(
                        UiStrings.getString(164),
                        UiStrings.getString(198), null,
                        AlertType.INFO);
                this.display.showAlert(alert);
            } catch (ConnectionNotFoundException cnfex) {
                cnfex.printStackTrace();
            }
        }
    }
    
    // ==================== UI 交互功能 ====================
    
    /**
     * 处理待处理聊天室的消息
     */
    public final void processAccept() {
        // Needs pendingMessage to have been set by openCurrentTarget. It passes true where
        // openCurrentTarget passed false.
        handleMessage(true);
    }
    
    /**
     * 执行命令16：打开帮助页
     */
    public final void openHelp() {
        onCommand(16);
    }
    
    /**
     * 退出应用程序
     */
    public final void quitApp() {
        // Ends the MIDlet directly, without calling shutdown first.
        this.display.getMidlet().notifyDestroyed();
    }
    
    /**
     * 关闭当前显示的视图
     */
    public final void closeTopView() {
        this.display.goBack();
    }
    
    /**
     * 显示指定的视图
     * 
     * @param screen 要显示的视图
     * @param push 传给画布的标志
     */
    public final void showView(Displayable screen, boolean push) {
        this.display.showDisplayable(screen, push);
    }

    /**
     * 安排定时任务
     * 
     * @param task 要执行的任务
     * @param delay 延迟时间（毫秒）
     * @param persistent 未使用，固定传 false
     */
    public final void scheduleTask(TimerTask task, long delay, boolean persistent) {
        // The persistent flag is ignored, and false is always passed to the canvas.
        this.display.scheduleTask(task, delay, false);
    }
    
    /**
     * 显示文本表单
     * 
     * @param text 要显示的文本
     */
    public final void showTextForm(String text) {
        // The form has an empty title. Its reply and close commands return through commandAction.
        Form textForm = new Form("");
        textForm.append(text);
        textForm.addCommand(this.closeCommand);
        textForm.addCommand(this.replyCommand);
        textForm.setCommandListener(this);
        this.display.showDisplayable(textForm, true);
    }
    
    /**
     * 命令处理
     * 
     * <p>处理表单中的命令按钮事件。
     * 
     * @param command 命令对象
     * @param displayable 可显示对象
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(this.selectCommand)) {
            // The selected skin is applied, and saved if it changed, before the form is left.
            applyTheme(this.settingsChoice.getSelectedIndex());
            this.display.goBack();
        } else if (command.equals(this.backCommand)) {
            this.display.goBack();
        } else if (command.equals(this.replyCommand)) {
            // Reply opens the URL for entry 34 with the user's ID appended, through openWrappedUrl.
            String url = ServerClient.getUrl((byte)34) + "&B_UID=" + AccountStore.getUserId();
            this.openWrappedUrl(url);
        } else if (command.equals(this.closeCommand)) {
            this.display.goBack();
        }
    }
    
    // ==================== 渲染功能 ====================
    
    /**
     * 渲染复选框
     * 
     * <p>渲染一个12x12像素的复选框，选中时显示勾号。
     * 
     * @param checked 是否选中
     * @param x X坐标
     * @param y Y坐标
     * @param graphics 图形上下文
     */
    public final void drawCheckBox(boolean checked, int x, int y, Graphics graphics) {
        // 绘制复选框边框
        graphics.setColor(theme.checkBoxBorder);
        // drawRect covers width + 1 pixels, so the two nested rectangles form a 2 px border over a
        // 13 x 13 area, and the fill covers the 9 x 9 inside.
        graphics.drawRect(x, y, 12, 12);
        graphics.drawRect(x + 1, y + 1, 10, 10);
        
        // 填充复选框内部
        if (checked) {
            graphics.setColor(theme.checkBoxChecked);
        } else {
            graphics.setColor(theme.checkBoxUnchecked);
        }
        // Checked and unchecked states use different fill colours, and the tick adds to the
        // checked one.
        graphics.fillRect(x + 2, y + 2, 9, 9);
        
        // 如果选中，绘制勾号
        if (checked) {
            graphics.setColor(theme.checkBoxBorder);
            // The tick is two strokes, each doubled one pixel higher for a 2 px thickness. The
            // vertex is near x + 4, and the long stroke reaches the right border.
            graphics.drawLine(x + 1, y + 6, x + 4, y + 9);
            graphics.drawLine(x + 11, y + 2, x + 4, y + 9);
            graphics.drawLine(x + 1, y + 5, x + 4, y + 8);
            graphics.drawLine(x + 11, y + 1, x + 4, y + 8);
        }
    }

    /**
     * 绘制下拉按钮（渐变背景和向下三角）
     * 
     * @param x X坐标
     * @param y Y坐标
     * @param width 宽度
     * @param height 高度
     * @param graphics 图形上下文
     */
    public final void drawDropButton(int x, int y, int width, int height, Graphics graphics) {
        // 绘制顶边
        graphics.setColor(theme.buttonTop);
        graphics.drawLine(x + 1, y, x + width - 1, y);
        
        // 绘制垂直渐变
        for (int i = 1; i < height - 1; ++i) {
            // Rows 1 to height-2 blend from the top colour to the bottom colour by i * 100 /
            // height percent. For height 20, row 10 is a 50 percent blend.
            graphics.setColor(UiPainter.blendColor(theme.buttonTop, theme.buttonBottom, i * 100 / height));
            graphics.drawLine(x, y + i, x + width, y + i);
        }
        
        // 绘制底边
        graphics.setColor(theme.buttonBottom);
        graphics.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
        
        // 在中心绘制向下三角
        graphics.setColor(theme.buttonArrow);
        // Five rows 9, 7, 5, 3 and 1 px wide form a downward triangle centred on (x + width / 2, y
        // + height / 2).
        graphics.drawLine(x + width / 2 - 4, y + height / 2 - 2, x + width / 2 + 4, y + height / 2 - 2);
        graphics.drawLine(x + width / 2 - 3, y + height / 2 - 1, x + width / 2 + 3, y + height / 2 - 1);
        graphics.drawLine(x + width / 2 - 2, y + height / 2, x + width / 2 + 2, y + height / 2);
        graphics.drawLine(x + width / 2 - 1, y + height / 2 + 1, x + width / 2 + 1, y + height / 2 + 1);
        graphics.drawLine(x + width / 2, y + height / 2 + 2, x + width / 2, y + height / 2 + 2);
    }
    
    /**
     * 绘制输入字段（带光标和对齐）
     * 
     * <p>绘制一个可编辑的文本输入框，支持焦点和光标显示。
     * 
     * @param text 字段内容
     * @param font 字体
     * @param x X坐标
     * @param y Y坐标
     * @param width 宽度
     * @param height 高度
     * @param hasFocus 是否有焦点
     * @param hasCursor 是否显示光标
     * @param isCursorAtEnd 左对齐并将光标放在文本后，否则右对齐
     * @param graphics 图形上下文
     */
    public final void drawTextField(String text, Font font, int x, int y, int width, int height, boolean hasFocus,
                        boolean hasCursor, boolean isCursorAtEnd, Graphics graphics) {
        int textHeight = font.getHeight();
        
        // 绘制字段背景
        if (hasFocus) {
            UiPainter.drawBorder(x, y, width, height, theme.fieldFocusBorder, theme.fieldFocusFill, graphics);
        } else {
            UiPainter.drawBorder(x, y, width, height, theme.fieldBorder, theme.fieldFill, graphics);
        }
        
        // 绘制闪烁光标
        if (hasCursor && display.getTickCount() % 3 != 0 && hasFocus) {
            graphics.setColor(theme.fieldFocusText);
            if (isCursorAtEnd) {
                int textWidth = font.stringWidth(text);
                // The cursor sits 2 px after the text, which starts at the 4 px inner margin. It
                // spans the font height less one pixel at each end.
                graphics.drawLine(x + 4 + textWidth + 2, y + (height - textHeight) / 2 + 1, x + 4 + textWidth + 2, y + (height + textHeight) / 2 - 1);
            } else {
                graphics.drawLine(x + width - 2, y + (height - textHeight) / 2 + 1, x + width - 2, y + (height + textHeight) / 2 - 1);
            }
        }
        
        // 绘制字段内容
        if (hasFocus) {
            graphics.setColor(theme.fieldFocusText);
        } else {
            graphics.setColor(theme.fieldText);
        }
        
        // The caller's clip is saved into the shared clipArea and restored afterwards. The text is
        // clipped to the 4 px margins, so overlong text is cut off instead of overflowing the box.
        clipArea.set(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setClip(x + 4, y, width - 8, height);
        
        // Left-aligned text starts at the left margin. Right-aligned text ends at the right
        // margin, so the end of long input stays visible.
        if (isCursorAtEnd) {
            TextRenderer.drawString(text, x + 4, y + (height - textHeight) / 2, Graphics.TOP | Graphics.LEFT, graphics);
        } else {
            TextRenderer.drawString(text, x + width - 4, y + (height - textHeight) / 2, Graphics.TOP | Graphics.RIGHT, graphics);
        }
        
        GraphicsUtil.restoreClip(clipArea, graphics);
    }
    
    /**
     * 绘制输入字段（显示光标，左对齐）
     * 
     * @param text 字段内容
     * @param font 字体
     * @param x X坐标
     * @param y Y坐标
     * @param width 宽度
     * @param height 高度
     * @param hasFocus 是否有焦点
     * @param graphics 图形上下文
     */
    public final void drawTextField(String text, Font font, int x, int y, int width, int height, boolean hasFocus, Graphics graphics) {
        // The short form always shows the cursor and left-aligns the text.
        drawTextField(text, font, x, y, width, height, hasFocus, true, true, graphics);
    }
    
    /**
     * 绘制下拉列表
     * 
     * @param options 选项列表
     * @param font 字体
     * @param selectedIndex 选中索引
     * @param x X坐标
     * @param y Y坐标
     * @param width 宽度
     * @param graphics 图形上下文
     */
    public final void drawDropList(String[] options, Font font, int selectedIndex, int x, int y, int width, Graphics graphics) {
        if (options.length == 0) {
            return;
        }
        
        // Each row is the font height plus 4. Three options with a 16 px font give rows at y, y +
        // 20 and y + 40 and a 60 px body.
        int itemHeight = font.getHeight() + 4;
        int totalHeight = options.length * itemHeight;
        
        // 绘制下拉列表背景
        graphics.setColor(theme.listBackground);
        // The fill is one pixel taller than totalHeight, so it covers the bottom border row drawn
        // by drawRect.
        graphics.fillRect(x, y, width, totalHeight + 1);
        
        // 绘制下拉列表边框
        graphics.setColor(theme.fieldBorder);
        graphics.drawRect(x, y, width - 1, totalHeight);
        
        // 设置文本颜色
        graphics.setColor(theme.listText);
        
        // 绘制选项
        for (int i = 0; i < options.length; ++i) {
            // 高亮选中项
            if (selectedIndex == i) {
                graphics.setColor(theme.listSelection);
                // A selectedIndex outside the options highlights no row.
                graphics.fillRect(x + 1, y + i * itemHeight + 1, width - 2, itemHeight - 1);
                graphics.setColor(theme.listText);
            }
            TextRenderer.drawString(options[i], x + 4, y + 2 + i * itemHeight, Graphics.TOP | Graphics.LEFT, graphics);
        }
    }
    
    // ==================== 数据访问功能 ====================
    
    /**
     * 获取聊天面板
     * 
     * @return 聊天面板
     */
    public final MenuScreen getChatPanel() {
        return this.chatPanel;
    }

    /**
     * 获取消息会话
     * 
     * @return 消息会话
     */
    public final MessageRouter getMessageRouter() {
        return this.messageRouter;
    }
    
    // ==================== 联系人管理功能 ====================
    
    /**
     * 联系人操作5
     * 
     * @param qq QQ 号码
     * @param query 附加文本
     */
    public final void requestProfile(long qq, String query) {
        getBackend().contactAction(5, qq, query);
    }

    /**
     * 添加联系人
     * 
     * @param qq QQ 号码
     * @param type 为 10 时按陌生人处理
     */
    public final void addContact(long qq, int type) {
        // The friend record is added to the recent list before the backend request is made.
        MessageList user = AccountStore.getFriend(qq);
        this.dataStore.addRecent(user);
        // Type 10 sends the ForceStranger marker with action 1, and every other type sends an
        // empty string.
        if (type == 10) {
            this.getBackend().contactAction(1, qq, "ForceStranger");
        } else {
            this.getBackend().contactAction(1, qq, "");
        }
    }

    /**
     * 退出群组
     * 
     * @param group 群组对象
     */
    public final void leaveGroup(ContactItem group) {
        // The group is moved to the front of the store before action 2 is sent with its ID.
        AccountStore.moveGroupToFront(group);
        this.getBackend().contactAction(2, group.getId(), "");
    }

    /**
     * 联系人操作3
     * 
     * @param qq QQ 号码
     */
    public final void requestStatus(long qq) {
        this.getBackend().contactAction(3, qq, "");
    }

    /**
     * 联系人操作4：第二个登录表单
     * 
     * @param qq QQ 号码
     * @param password 密码
     */
    public final void submitLogin(long qq, String password) {
        this.getBackend().contactAction(4, qq, password);
    }

    /**
     * 打开群组
     * 
     * @param groupId 群组ID
     */
    public final void openGroup(long groupId) {
        ContactItem receiver;
        // An unknown group ID does nothing.
        if ((receiver = AccountStore.getGroup(groupId)) != null) {
            this.chatPanel.showMenu(receiver);
        }
    }

    /**
     * 打开好友会话
     * 
     * @param qq QQ 号码
     */
    public final void openFriendChat(long qq) {
        // The record from getFriend goes to the router without a null check.
        MessageList user = AccountStore.getFriend(qq);
        this.messageRouter.route(user);
    }
    
    // ==================== 编码解码功能 ====================
    
    /**
     * 转换文本
     * 
     * @param encoded 原文本
     * @return 转换后的文本
     */
    public final String decodeText(String encoded) {
        return SmsSender.convert(this, encoded);
    }
    
    /**
     * 绘制图片，可选绘制边框和底部标签
     * 
     * @param x X坐标
     * @param y Y坐标
     * @param framed 是否绘制边框和标签
     * @param label 标签文本
     * @param font 未使用
     * @param labelY 未使用
     * @param image 图片
     * @param graphics 图形上下文
     */
    public final void drawImageWithLabel(
            int x, int y, boolean framed, String label, Font font, int labelY, Image image, Graphics graphics) {

        if (image == null) {
            return;
        }
        // The font and labelY arguments are ignored. The label always uses the normal font.
        Font labelFont = TextRenderer.normalFont;

        // 绘制图片
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        // The frame width is capped at the canvas width, while the label is centred on the full
        // image width.
        int width = Math.min(image.getWidth(), this.display.getWidth());
        int height = image.getHeight();

        // 绘制边框
        if (framed) {
            drawFrame(x, y, width, height, graphics);
        }

        // 绘制标签
        if (framed && label != null && label.length() > 0) {
            int imgWidth = image.getWidth();
            int imgHeight = image.getHeight();
            // The label box is the text width plus 10 by the font height plus 6, aligned to the
            // image bottom. A 40 px label on an 80 x 60 image with a 16 px font gives a 50 x 22
            // box at x + 15, y + 38, with the text at x + 20, y + 41.
            int labelWidth = labelFont.stringWidth(label) + 10;
            int labelHeight = labelFont.getHeight() + 6;
            int labelX = x + (imgWidth - labelWidth) / 2;
            int labelTop = y + imgHeight - labelHeight;
            // The label uses fixed white and black instead of theme colours.
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(labelX + 1, labelTop + 1, labelWidth - 1, labelHeight - 1);
            graphics.setColor(0x000000);
            graphics.setFont(labelFont);
            graphics.drawString(label, labelX + 5, labelTop + 3, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * 刷新登录标签
     */
    public final void refreshLoginTab() {
        loginTab.enter();
    }

    // ==================== 主题管理功能 ====================
    
    /**
     * 应用主题
     * 
     * <p>根据指定的皮肤索引应用对应的主题颜色，并保存变化的索引。
     * 
     * @param themeIndex 主题索引（取模 3）
     */
    public final void applyTheme(int themeIndex) {
        // The modulo keeps non-negative input within the three skins, but a negative index stays
        // negative (-1 % 3 is -1), so callers pass values of zero or more.
        int index = themeIndex % 3;
        this.theme.select(index);
        // The colours are pushed into static painters, so menus, emoji and toolbars pick up the
        // new skin on their next draw.
        CommandMenu.setColors(theme.menuBackground, theme.menuBorder, theme.menuText, theme.menuSelection, theme.menuSelectedText, theme.menuShadow, theme.menuDisabledText);
        EmojiRenderer.setBackground(theme.emojiBackground);
        ToolbarDrawer.setColors(theme.toolbarTop, theme.toolbarBottom, theme.toolbarBorder, theme.toolbarText, theme.toolbarSelection, theme.toolbarSelectedText);
        
        // 通知业务模块主题已变化（如果已加载）
        if (backend != null && backendLoaded) {
            // The field is read directly instead of through getBackend, so a call from start()
            // does not force the module to load.
            backend.onThemeChanged();
        }
        
        // Prefs is written only when the reduced index differs from the current one.
        if (this.skinIndex != index) {
            Prefs.putInt(Config.skinKey, index);
            this.skinIndex = index;
        }
    }

    /**
     * 获取当前皮肤索引
     * 
     * @return int 当前皮肤索引
     */
    public final int getSkinIndex() {
        return this.skinIndex;
    }
    
    /**
     * 设置聊天面板标题中的头像
     * 
     * @param face 头像编号
     * @param avatar 头像图片数据
     */
    public final void setPanelAvatar(byte face, byte[] avatar) {
        this.chatPanel.setIcons(face, avatar);
    }
    
    // ==================== 工具方法 ====================
    
    /**
     * 绘制聊天目标的图标
     * 
     * @param target 聊天目标
     * @param isOnline 是否按真实状态绘制好友图标
     * @param x X坐标
     * @param y Y坐标
     * @param anchor 未使用，固定居中
     * @param graphics 图形上下文
     */
    public static void drawUser(ScheduledTask target, boolean isOnline, int x, int y, int anchor, Graphics graphics) {
        // The anchor argument is ignored. Every branch centres the icon on (x, y).
        if (target instanceof MessageList) {
            MessageList user = (MessageList) target;
            if (user.getType() == 9) {
                Image levelImg;
                GraphicsUtil.drawRegion(levelImg = ImageLoader.load("/uinlevel.png"), x, y, 0, 0, levelImg.getWidth() / 4, levelImg.getHeight(), Graphics.VCENTER | Graphics.HCENTER, graphics);
            } else {
                // When isOnline is false, friends are drawn with status 10 instead of their own
                // status.
                if (isOnline) {
                    IconDrawer.drawHeadIcon(target.getIconId(), user.getStatus(), user.isMobile(), x, y, Graphics.VCENTER | Graphics.HCENTER, graphics);
                } else {
                    IconDrawer.drawHeadIcon(target.getIconId(), 10, user.isMobile(), x, y, Graphics.VCENTER | Graphics.HCENTER, graphics);
                }
            }
        } else if (target instanceof ContactItem) {
            // Groups use the tab icon set, keyed by their icon ID.
            IconDrawer.drawTabIcon(target.getIconId(), x, y, Graphics.VCENTER | Graphics.HCENTER, graphics);
        } else if (target instanceof MessageQueue) {
            MessageQueue receiver;
            // An icon ID of -1 marks a custom image. Any other ID uses the head icon set with
            // status 10.
            if ((receiver = (MessageQueue)target).getIconId() == -1) {
                // 自定义图标按对象哈希值缓存
                int imgKey = receiver.hashCode();
                // Custom images are cached in ImageLoader under the object's hash code as a
                // string. The first draw fetches getIcon and stores it, later draws load it from
                // the cache, and nothing is drawn if neither exists.
                Image sharedImg;
                if ((sharedImg = ImageLoader.load(new StringBuffer(String.valueOf(imgKey)).toString())) != null) {
                    graphics.drawImage(sharedImg, x, y, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    Image contactImg;
                    if ((contactImg = receiver.getIcon()) != null) {
                        ImageLoader.put(imgKey, contactImg);
                        graphics.drawImage(contactImg, x, y, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
            } else {
                IconDrawer.drawHeadIcon(target.getIconId(), 10, false, x, y, Graphics.VCENTER | Graphics.HCENTER, graphics);
            }
        }
    }
    
    /**
     * 取出待处理聊天室的消息并按类型处理
     * 
     * @param shouldProcess 传给聊天室的标志
     */
    private void handleMessage(boolean shouldProcess) {
        Event msg;
        // A null dequeue means nothing is pending, and the method returns.
        if ((msg = this.pendingMessage.dequeue(shouldProcess)) == null) {
            return;
        }
        // Types 12, 14, 11, 9, 10 and 15 are handled here; all other types go to friendRequests.
        if (msg.getType() == 12) {
            // Type 12 opens a new profile screen on the message text.
            ProfileScreen profileScreen = new ProfileScreen(this);
            profileScreen.open(msg.getText());
            return;
        } else if (msg.getType() == 14){
            showTextForm(msg.getText());
            return;
        } else if (msg.getType() == 11) {
            BrowserLauncher.launch(msg.getText());
            return;
        } else if (msg.getType() == 9) {
            String title = UiStrings.getString(14);
            String url = msg.getText();
            boolean autoOpen = pendingMessage.isAutoOpen();
            ManualSession session = null;
            // If the session cannot be constructed, the error is printed and the message is
            // dropped.
            try {
                session = new ManualSession();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // Type 9 starts the session with a fixed title, the message text as its URL, and the
            // queue's autoOpen flag.
            if (session != null) {
                session.start(title, url, autoOpen);
            }
            return;
        } else if (msg.getType() == 10) {
            String url = msg.getText();
            boolean autoOpen = pendingMessage.isAutoOpen();
            ManualSession session;
            // Type 10 builds a session from the URL. Null means nothing happens.
            if ((session = BrowserLauncher.createSession(url)) != null) {
                // MANUAL runs with the queue's autoOpen flag. AUTO and SEMIAUTO both call run().
                // Any other mode does nothing.
                if (session.mode.equals("MANUAL")) {
                    session.runManual(autoOpen);
                } else if (session.mode.equals("AUTO")) {
                    session.run();
                } else if (session.mode.equals("SEMIAUTO")) {
                    session.run();
                }
            }
            return;
        } else if (msg.getType() == 15) {
            // Type 15 opens a chat with a null receiver and the text as content, through the same
            // raise-and-show path as the other open helpers.
            this.openChat(null, msg.getText(), 7);
            return;
        }
        // 其它消息交给通知器
        this.friendRequests.onMessage(msg);
    }
    
    /**
     * 重建登录标签
     */
    public final void rebuildLoginTab() {
        loginTab.update();
    }
    
    // ==================== HTTP 回调 ====================
    
    /**
     * HTTP 响应回调（不处理）
     */
    public final void onSuccess(HttpRequest req, HttpRequest resp) {
    }

    /**
     * HTTP 错误回调（不处理）
     */
    public final void onError(HttpRequest req, HttpRequest resp) {
    }
    
    /**
     * HTTP 步骤回调
     * 
     * @return 始终返回 true
     */
    public final boolean onStep(HttpRequest req, HttpRequest resp, int step) {
        // Returns true for every step.
        return true;
    }
    
    /**
     * 重置心跳保活计时器
     */
    public final void resetHeartbeat() {
        // The null check covers calls made before start() has created the heartbeat.
        if (heartbeat != null) {
            heartbeat.reset();
        }
    }
    
    /**
     * 获取文件浏览器（首次调用时创建）
     * 
     * @return FileBrowser实例
     */
    public final FileBrowser getFileBrowser() {
        // The browser is created on the first call and returned on every later one. There is no
        // lock around the check.
        if (this.fileBrowser == null) {
            this.fileBrowser = new FileBrowser(this);
        }
        return this.fileBrowser;
    }
    
    /**
     * 获取心跳保活管理器
     * 
     * @return Heartbeat实例
     */
    public final Heartbeat getHeartbeat() {
        return heartbeat;
    }

    static int peekSkinIndex(GameContext context) {
        // Lets static code in the package read the private skin index.
        return context.skinIndex;
    }

    /**
     * 压缩并上传日志文本
     */
    static void uploadLog(GameContext context, String text) {
        byte[] packed;
        // The text is converted to bytes, packed with NetworkLink.logKey and Base64-encoded. A
        // null or empty packed result sends nothing.
        if ((packed = new Compressor().pack(Codec.toBytes(text), NetworkLink.logKey)) != null && packed.length > 0) {
            String encoded = Codec.toBase64(packed);
            // The body is the form field LOG= followed by the encoded text, sent to URL entry 37.
            // The context is the request's callback, and its onSuccess and onError ignore the
            // result.
            HttpRequest request = new HttpRequest(ServerClient.getUrl((byte) 37), new StringBuffer().append("LOG=").append(encoded).toString().getBytes(), context, true);
            request.setMethod("POST");
            request.setPriority(5);
            request.setHeader("Content-Type", "application/x-www-form-urlencoded");
            // Priority 5 is set before enqueueing, and the request then waits in the
            // communicator's queue with the others.
            context.communicator.enqueue(request);
        }
    }
}
