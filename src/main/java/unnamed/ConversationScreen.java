/*
 * Shows the open conversations as a row of up to seven header tabs over a scrolling list of
 * message bubbles, with a send button and an icon toolbar below. The conversations sit packed at
 * the front of the items array, one of them current. Keys move focus through numbered modes: 0 on
 * the send button, 1 on the toolbar, 2 in the message list, 3 on the attachment or recording bar,
 * and 4 while the text box is shown. Menus, keys and the text box route their actions through
 * onCommand's numeric codes. Incoming messages and transfer callbacks add bubbles or show the
 * attachment bar, and paint reads all of this state each frame.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

/**
 * Listens to menu items, soft keys, the file browser and LCDUI commands, so every one of those
 * callbacks lands back on this instance and its shared fields.
 */
public final class ConversationScreen extends CanvasScreen implements ActionListener, KeyHandler, FileSelectionListener, CommandListener {
	/**
	 * This caps the number of open conversations. reset() sizes the array by it, and openConversation
	 * refuses a new entry once it is reached.
	 */
	private static int maxItems = 10;
	/**
	 * Row height used to centre text in the header, the attachment bar, the preview bar and the
	 * toolbar label.
	 */
	private static final int lineHeight = TextRenderer.normalFont.getHeight();
	private static int timeWidth = TextRenderer.normalFont.stringWidth("00:00");
	/**
	 * Every bar button is drawn this wide, so a two-button bar takes twice this width plus a 6 px
	 * gap.
	 */
	private final int softKeyWidth = titleFont.stringWidth(UiStrings.getString(339));
	/**
	 * The preview bar uses this width to place the file icon to the left of its top-right label.
	 */
	private final int ellipsisWidth = titleFont.stringWidth(UiStrings.getString(374));

	/**
	 * Toolbar cursor positions of the optional image, video and more buttons, fixed by the static
	 * block; imageSlot stays -1 when there is no image button, so no cursor value ever matches it.
	 */
	private static int imageSlot;
	private static int videoSlot;
	private static int moreSlot;

	/**
	 * The centred send button is its label's width plus 20 px of padding, and one font height plus
	 * 4 px tall.
	 */
	private static final int buttonBoxWidth = TextRenderer.normalFont.stringWidth(UiStrings.getString(542)) + 20;
	private static final int buttonBoxHeight = TextRenderer.normalFont.getHeight() + 4;

	private final String menuLabel = UiStrings.getString(30);
	private final String backLabel = UiStrings.getString(1);
	private final String confirmLabel = UiStrings.getString(0);
	private final String cancelLabel = UiStrings.getString(2);
	/**
	 * Separate ids let onLeftSoftKey tell the close-one and close-all confirmations apart.
	 */
	private static final int closeOneDialogId = NoticeBar.nextId();
	private static final int closeAllDialogId = NoticeBar.nextId();

	/**
	 * Seven fallback quick replies, copied into a fresh Vector whenever the stored list is null or
	 * empty.
	 */
	private static String[] defaultQuickReplies = new String[]{UiStrings.getString(352), UiStrings.getString(353), UiStrings.getString(354), UiStrings.getString(355), UiStrings.getString(356), UiStrings.getString(357), UiStrings.getString(358)};

	/**
	 * 200 for a plain MessageList, 203 for a MessageList of type 10, 201 for a ContactItem. It
	 * picks the toolbar icons, the menu entries, the sender name on bubbles and the send call.
	 */
	private int screenState;
	private GameContext app;
	/**
	 * Focus mode read by handleKey and paint: 0 send button, 1 toolbar, 2 message list, 3
	 * attachment or recording bar, 4 while the text box is shown.
	 */
	private int mode;
	/**
	 * Set when openConversation puts this screen on the display and cleared by deactivate. The
	 * message and transfer callbacks ignore or skip events while it is false.
	 */
	private boolean active;
	private static final Font messageFont = TextRenderer.normalFont;
	private static final Font titleFont = TextRenderer.normalFont;
	private EmojiRenderer emoticonPicker;
	private ScrollList messageList;
	private CommandMenu mainMenu;
	private CommandMenu subMenu;
	private CommandMenu popupMenu;
	private Rect savedClip;
	/**
	 * Set to the number of events about to be shown, then decremented once per bubble, so it
	 * reaches 0 when showItems finishes.
	 */
	private int pendingCount;
	private Rect headerRect;
	private Rect listRect;
	private Rect toolbarRect;
	private Rect actionButtonRect;
	private Rect footerRect;
	private Rect bodyRect;
	private Rect navRect;
	private Rect inputBarRect;
	private Rect attachBarRect;
	/**
	 * Count of live entries in items. Slots 0 to itemCount-1 hold targets and later slots are
	 * null, because removeItemAt shifts entries down.
	 */
	private int itemCount;
	private ScheduledTask[] items;
	/**
	 * Index of the current conversation. It becomes -1 once the last one is removed, and the
	 * callers test for that before deactivating.
	 */
	private int selectedIndex;
	/**
	 * Index of the first of at most seven header tabs that paint draws; selectIndex keeps the
	 * selection inside that window.
	 */
	private int scrollOffset;
	private ScheduledTask currentItem;
	/**
	 * Text composed outside the text box. Every path that adds to it stops at 190 characters, the
	 * text box's own limit.
	 */
	private String inputText;
	private TextBox inputBox;
	private Command cmdQuickReplies;
	private Command cmdOk;
	private Command cmdSend;
	private Command cmdEmoticons;
	private Command cmdPaste;
	/**
	 * Kept parallel to quickReplyList: the same index names the same reply in both, and the delete
	 * and save branches of commandAction edit both together.
	 */
	private Vector quickReplies;
	/**
	 * Tells the cmdSave branch whether to append a new reply or to replace the selected one.
	 */
	private boolean addingNew;
	private List quickReplyList;
	private Command cmdSelect;
	private Command cmdBack;
	private Command cmdAdd;
	private Command cmdEdit;
	private Command cmdDelete;
	private TextBox quickReplyEditor;
	private Command cmdCancel;
	private Command cmdSave;
	private Image iconSheet;
	private Image iconSheetDisabled;
	/**
	 * Toolbar position in mode 1. It wraps modulo toolbarCount, which is 7 with the legacy flag
	 * and 6 without it in state 200, and 2 in states 201 and 203.
	 */
	private int toolbarCursor;
	private int toolbarCount;
	/**
	 * Transfer shown in the attachment bar. Set by startFileView, cleared by endFileView, and used
	 * by the accept, refuse and cancel actions.
	 */
	private Badge selectedFile;
	private Image previewImage;
	/**
	 * When true, paint draws the taller preview bar instead of the attachment bar, and the message
	 * list is shortened by toolbarRect's height.
	 */
	private boolean previewMode;
	private int previewWidth;
	private int previewHeight;
	private long previewStartTime;
	/**
	 * Counter shown in the recording bar. paint advances it, and it is zeroed whenever recording
	 * starts, stops or is cancelled.
	 */
	private int recordingTicks;
	private boolean recording;
	private String lastFileName;
	private boolean fileMode;
	/**
	 * Which of the two bar buttons has focus in mode 3: 0 for the left one, 1 for the right one.
	 */
	private int fileButtonIndex;
	/**
	 * Set by actions 1033 and 1034 before the file browser opens; onFileImported uses it to choose
	 * transfer kind 3 or 0.
	 */
	private boolean imageMode;
	/**
	 * Static, so it is shared across instances. It is filled from the file browser's current path
	 * the first time a save location is chosen, and after that received files are saved there
	 * without asking.
	 */
	private static String saveDirectory;
	/**
	 * The temporary-session target whose send is still unanswered, and the number of paint frames
	 * left before it counts as timed out.
	 */
	private ScheduledTask pendingMessage;
	private int pendingTimeout;

	static {
		// the image button only exists on devices with the legacy flag, which shifts the later toolbar slots
		if (Platform.legacyFlag) {
			// The toolbar runs emoticons 0, quick replies 1, voice 2 and photo 3, followed by
			// these three slots at consecutive positions.
			imageSlot = 4;
			videoSlot = 5;
			moreSlot = 6;
		} else {
			imageSlot = -1;
			videoSlot = 4;
			moreSlot = 5;
		}
	}

	/**
	 * Fields are set before reset and layoutScreen run. layoutScreen goes last because it creates
	 * messageList, which showItem and the other bubble paths need.
	 */
	public ConversationScreen(GameContext controller) {
		super(controller.display);
		this.screenState = 0;
		this.pendingCount = 0;
		this.headerRect = null;
		this.listRect = null;
		this.toolbarRect = null;
		this.actionButtonRect = null;
		this.footerRect = null;
		this.bodyRect = null;
		this.navRect = null;
		this.inputBarRect = null;
		this.attachBarRect = null;
		this.itemCount = 0;
		this.items = null;
		this.selectedIndex = 0;
		this.scrollOffset = 0;
		this.inputText = "";
		this.cmdPaste = new Command(UiStrings.getString(35), Command.SCREEN, 2);
		this.addingNew = false;
		this.cmdBack = new Command(UiStrings.getString(1), Command.BACK, 1);
		this.cmdAdd = new Command(UiStrings.getString(200), Command.SCREEN, 3);
		this.cmdEdit = new Command(UiStrings.getString(204), Command.SCREEN, 2);
		this.cmdDelete = new Command(UiStrings.getString(201), Command.SCREEN, 4);
		this.cmdCancel = new Command(UiStrings.getString(1), Command.BACK, 1);
		this.cmdSave = new Command(UiStrings.getString(107), Command.SCREEN, 1);
		this.iconSheet = null;
		this.iconSheetDisabled = null;
		this.toolbarCursor = 0;
		this.toolbarCount = 0;
		this.selectedFile = null;
		this.previewImage = null;
		this.previewMode = false;
		this.previewWidth = 0;
		this.previewHeight = 0;
		this.previewStartTime = 0L;
		this.recordingTicks = 0;
		this.recording = false;
		this.lastFileName = "";
		this.fileMode = false;
		this.fileButtonIndex = 0;
		this.pendingMessage = null;
		this.pendingTimeout = 0;
		this.savedClip = new Rect();
		this.mode = 0;
		this.active = false;
		this.setFullScreen(true);
		this.app = controller;
		this.reset();
		this.emoticonPicker = new EmojiRenderer(this, this.app);
		// Null loads the default replies until showItem reads the stored list.
		this.setQuickReplies((Vector)null);
		this.inputText = "";
		// The 190-character limit here matches the caps in appendText, appendQuickReply and the
		// paste action.
		this.inputBox = new TextBox(UiStrings.getString(383), "", 190, TextField.ANY);
		this.cmdOk = new Command(UiStrings.getString(1), Command.BACK, 1);
		this.cmdSend = new Command(UiStrings.getString(39), Command.SCREEN, 1);
		this.cmdEmoticons = new Command(UiStrings.getString(40), Command.SCREEN, 2);
		this.cmdQuickReplies = new Command(UiStrings.getString(351), Command.SCREEN, 2);
		this.cmdSelect = new Command(this.confirmLabel, Command.SCREEN, 1);
		this.inputBox.addCommand(this.cmdOk);
		this.inputBox.addCommand(this.cmdSend);
		this.inputBox.addCommand(this.cmdEmoticons);
		this.inputBox.addCommand(this.cmdQuickReplies);
		// The paste command is offered only when Capability reports support; openTextEditor
		// repeats this check each time the box opens.
		if (Capability.isSupported()) {
			this.inputBox.addCommand(this.cmdPaste);
		}

		this.inputBox.setCommandListener(this);

		// The greyed sheet is decoded from the same byte array after makeGrey has run on it. If
		// anything fails, both images stay null.
		try {
			InputStream stream = this.getClass().getResourceAsStream("/toolbar.png");
			byte[] bytes = GraphicsUtil.readStream(stream);
			this.iconSheet = Image.createImage(bytes, 0, bytes.length);
			GraphicsUtil.makeGrey(bytes);
			this.iconSheetDisabled = Image.createImage(bytes, 0, bytes.length);
			stream.close();
		} catch (Exception e) {
		}

		// Main, sub and popup menus share the display. showSubMenu attaches the sub menu to the
		// main one, and handleKey gives the sub menu's keys priority.
		this.mainMenu = new CommandMenu(super.display);
		this.subMenu = new CommandMenu(super.display, 1);
		this.popupMenu = new CommandMenu(super.display, 2);
		this.quickReplyEditor = new TextBox(UiStrings.getString(202), "", 15, TextField.ANY);
		this.quickReplyEditor.addCommand(this.cmdSave);
		this.quickReplyEditor.addCommand(this.cmdCancel);
		this.quickReplyEditor.setCommandListener(this);
		this.layoutScreen();
	}

	/**
	 * Only a non-empty list is kept as given. Otherwise a new Vector is filled from the defaults,
	 * so edits never reach the static array.
	 */
	private void setQuickReplies(Vector replies) {
		if (replies != null && replies.size() != 0) {
			this.quickReplies = replies;
		} else {
			this.quickReplies = new Vector();

			for(int i = 0; i < defaultQuickReplies.length; ++i) {
				this.quickReplies.addElement(defaultQuickReplies[i]);
			}
		}

	}

	/**
	 * Rectangles are stacked from the bottom up, and the body gets what is left under the 48 px
	 * header. With bounds at y 0 and height 320, and a font height of 16: footer y 296, nav y 270,
	 * button height 20 so actionButtonRect y 242 and height 28, inputBarRect height 52, body
	 * height 320-48-52-24-2 = 194, list height 190.
	 */
	public final void layoutScreen() {
		this.headerRect = new Rect(super.bounds.x, super.bounds.y, super.bounds.width, 48);
		this.footerRect = new Rect(super.bounds.x, super.bounds.y + super.bounds.height - 24, super.bounds.width, 24);
		this.navRect = new Rect(super.bounds.x, this.footerRect.y - 24 - 2, super.bounds.width, 24);
		this.actionButtonRect = new Rect((super.bounds.width - buttonBoxWidth) / 2, this.navRect.y - buttonBoxHeight - 8, buttonBoxWidth, buttonBoxHeight + 8);
		this.inputBarRect = new Rect(super.bounds.x + 2, this.actionButtonRect.y, super.bounds.width - 4, this.actionButtonRect.height + this.navRect.height);
		this.attachBarRect = new Rect(super.bounds.x + 2, this.inputBarRect.y - lineHeight - 6 - 2, super.bounds.width - 4, lineHeight + 6);
		this.toolbarRect = new Rect(super.bounds.x + 2, this.inputBarRect.y - 68 - 2, super.bounds.width - 4, 68);
		this.bodyRect = new Rect(super.bounds.x, super.bounds.y + this.headerRect.height, super.bounds.width, super.bounds.height - this.headerRect.height - this.inputBarRect.height - this.footerRect.height - 2);
		this.listRect = new Rect(this.bodyRect.x + 2, this.bodyRect.y + 2, this.bodyRect.width - 4, this.bodyRect.height - 4);
		if (this.messageList == null) {
			// Rows are the font height plus 3, and never less than 23 px.
			this.messageList = new ScrollList(this.app, 20, 4, this.listRect.width, this.listRect.height, titleFont.getHeight() + 3 > 23 ? titleFont.getHeight() + 3 : 23);
		} else {
			// On a relayout the list gives up room to whichever bar is showing, and the preview
			// bar takes precedence over the attachment and recording bar.
			if (this.previewMode) {
				this.messageList.setHeight(this.listRect.height - this.toolbarRect.height);
			} else if (this.recording || this.fileMode) {
				this.messageList.setHeight(this.listRect.height - this.attachBarRect.height);
			} else {
				this.messageList.setHeight(this.listRect.height);
			}

			this.messageList.setWidth(this.listRect.width);
		}

		this.messageList.setPosition(this.listRect.x, this.listRect.y);
	}

	/**
	 * Indexes outside 0 to itemCount-1 are ignored. With scrollOffset 0, selecting index 8 moves
	 * scrollOffset to 2, so tabs 2 to 8 are drawn.
	 */
	private void selectIndex(int index) {
		if (index >= 0 && index < this.itemCount) {
			this.selectedIndex = index;
			if (this.scrollOffset > index) {
				this.scrollOffset = index;
			}

			if (index >= this.scrollOffset + 7) {
				this.scrollOffset = index - 7 + 1;
			}

		}
	}

	/**
	 * Wraps from the last conversation to the first; with one conversation or none it does
	 * nothing.
	 */
	private void selectNext() {
		if (this.itemCount > 1) {
			this.selectIndex((this.selectedIndex + 1) % this.itemCount);
			this.showItem(this.selectedIndex);
		}
	}

	private void selectPrevious() {
		if (this.itemCount > 1) {
			// Adding itemCount before the modulo keeps the result non-negative: index 0 of 4 goes
			// to (0-1+4)%4 = 3.
			this.selectIndex((this.selectedIndex - 1 + this.itemCount) % this.itemCount);
			this.showItem(this.selectedIndex);
		}
	}

	/**
	 * Any transfer tied to the target's id is cancelled before the entry leaves the array. Indexes
	 * past the end are ignored.
	 */
	private void removeItemAt(int index) {
		if (index <= this.itemCount - 1) {
			long targetId = this.items[index].getId();
			Badge transfer;
			if ((transfer = this.app.transferManager.findTransfer(targetId)) != null) {
				this.app.transferManager.cancelTransfer(transfer.id);
			}

			for(int i = index; i < this.itemCount - 1; ++i) {
				this.items[i] = this.items[i + 1];
			}

			// Clearing the freed slot keeps the rule that slots past itemCount are null, which
			// paint's tab loop relies on to stop.
			this.items[this.itemCount - 1] = null;
			--this.itemCount;
			if (this.itemCount > 0) {
				// The selection stays on the same index, or wraps to the first entry: removing
				// index 2 of 3 leaves 2 % 2 = 0.
				this.selectedIndex %= this.itemCount;
				if (this.scrollOffset > this.selectedIndex) {
					this.scrollOffset = this.selectedIndex;
				}
			} else {
				this.selectedIndex = -1;
			}

			this.app.firstTab.refresh();
		}
	}

	/**
	 * Removes only the first entry that equals the target; nothing happens if none does.
	 */
	public final void closeConversation(ScheduledTask target) {
		for(int i = 0; i < this.itemCount; ++i) {
			if (target.equals(this.items[i])) {
				this.removeItemAt(i);
				break;
			}
		}

	}

	/**
	 * Removing index 0 itemCount times runs each removal's transfer cancel and refresh once per
	 * entry.
	 */
	private void clearItems() {
		int count = this.itemCount;

		for(int i = 0; i < count; ++i) {
			this.removeItemAt(0);
		}

	}

	/**
	 * Returns the backing array itself, including its null slots past getItemCount.
	 */
	public final ScheduledTask[] getItems() {
		return this.items;
	}

	public final int getItemCount() {
		return this.itemCount;
	}

	/**
	 * Replaces the array without cancelling transfers or refreshing, unlike removeItemAt.
	 */
	public final void reset() {
		this.itemCount = 0;
		this.items = new ScheduledTask[maxItems];
		this.selectedIndex = 0;
		this.scrollOffset = 0;
	}

	public final boolean isActive() {
		return this.active;
	}

	/**
	 * Stored replies are reloaded and any previous attachment bar is closed before the new
	 * target's bar can open. Then the state, toolbar size and history are chosen by target class
	 * and type, the bubbles are rebuilt, and focus goes to the bar when a transfer is waiting.
	 */
	private boolean showItem(int index) {
		ScheduledTask msgTarget = this.items[index];
		this.setQuickReplies(AccountStore.loadList(7));
		this.endFileView();
		Vector msgList = new Vector();
		int count = 0;
		if (msgTarget instanceof MessageList) {
			if (msgTarget.getType() == 10) {
				this.screenState = 203;
				this.toolbarCount = 2;

				try {
					// If the history call throws, the conversation opens empty instead of failing.
					msgList = ((MessageList)msgTarget).getHistory();
					count = msgList.size();
				} catch (Exception e) {
					e.printStackTrace();
					msgList = new Vector();
					count = 0;
				}
			} else {
				try {
					count = ((MessageList)msgTarget).getHistory().size();
					msgList = ((MessageList)msgTarget).getHistory();
				} catch (Exception e) {
					e.printStackTrace();
					count = 0;
					msgList = new Vector();
				}

				this.screenState = 200;
				if (Platform.legacyFlag) {
					this.toolbarCount = 7;
				} else {
					this.toolbarCount = 6;
				}

				// A transfer for this target reopens the attachment bar. A kind 2 transfer in
				// state 30 or 31 also resumes the preview, keeping its earlier start time because
				// restart is false.
				this.startFileView(this.app.transferManager.findTransfer(msgTarget.getId()));
				if (this.selectedFile != null && this.selectedFile.kind == 2 && this.selectedFile.targetId == msgTarget.getId() && (this.selectedFile.state == 30 || this.selectedFile.state == 31)) {
					this.startPreview(false);
				}
			}
		} else if (msgTarget instanceof ContactItem) {
			msgList = ((ContactItem)msgTarget).getMessages();
			count = msgList.size();
			this.screenState = 201;
			this.toolbarCount = 2;
		}

		this.currentItem = msgTarget;
		this.messageList.reset();
		this.inputText = "";
		this.showItems(msgList, count);
		this.mode = 0;
		// State 28 is the one in which the bar shows two buttons, so focus starts there.
		if (this.selectedFile != null && this.selectedFile.state == 28) {
			this.mode = 3;
		}

		// An empty conversation with status 0, or an empty stranger conversation, gets one notice
		// row with an action label. handleKey's mode 2 FIRE branch opens a web page for rows that
		// report an action.
		if (msgTarget instanceof MessageList) {
			if (((MessageList)msgTarget).getStatus() == 0 && this.messageList.getItemCount() == 0) {
				ToolbarDrawer opItem = new ToolbarDrawer("", UiStrings.getString(586), messageFont, this.listRect.width - 6 - 4);
				opItem.setActionLabel(UiStrings.getString(587));
				this.messageList.appendItem(opItem, true);
				this.messageList.selectLast();
			} else if (((MessageList)msgTarget).isStranger() && this.messageList.getItemCount() == 0) {
				ToolbarDrawer opItem = new ToolbarDrawer("", UiStrings.getString(585), messageFont, this.listRect.width - 6 - 4);
				opItem.setActionLabel(UiStrings.getString(587));
				this.messageList.appendItem(opItem, true);
				this.messageList.selectLast();
			}
		}

		return true;
	}

	/**
	 * Targets are matched by id and type together. An existing match is reselected even when the
	 * array is full, a new target is refused with a message once maxItems are open, and otherwise
	 * it is appended. For example, with 10 open an eleventh id returns false and nothing changes.
	 */
	public final boolean openConversation(ScheduledTask newItem) {
		if (newItem instanceof ContactItem || newItem instanceof MessageList) {
			long targetId = newItem.getId();
			int newIndex = -1;

			for(int i = 0; i < this.itemCount; ++i) {
				if (targetId == this.items[i].getId() && newItem.getType() == this.items[i].getType()) {
					newIndex = i;
					break;
				}
			}

			if (newIndex == -1 && this.itemCount >= maxItems) {
				this.app.showMessage(UiStrings.getString(540));
				return false;
			}

			if (newIndex == -1) {
				if (this.itemCount < maxItems) {
					this.items[this.itemCount] = newItem;
					++this.itemCount;
					this.app.firstTab.refresh();
				}

				newIndex = this.itemCount - 1;
			}

			this.selectIndex(newIndex);
			this.showItem(newIndex);
			// The screen is pushed only when it is not already showing, and active is set only on
			// that push.
			if (!super.display.getScreen().equals(this)) {
				super.display.setScreen(this, true);
				this.active = true;
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Pops this screen and stops the message and transfer callbacks from updating it.
	 */
	private void deactivate() {
		super.display.goBack();
		this.active = false;
	}

	/**
	 * Each bubble is inserted at position 0, so the vector comes out reversed: events [a, b, c]
	 * end up listed c, b, a, with element 0 at the bottom.
	 */
	private void showItems(Vector msgList, int itemsToShow) {
		this.pendingCount = itemsToShow;
		if (msgList != null && msgList.size() != 0 && itemsToShow != 0) {
			for(int showCount = 0; showCount < itemsToShow; ++showCount) {
				ToolbarDrawer bubble = this.buildBubble((Event)msgList.elementAt(showCount));
				this.messageList.insertItem(bubble, 0, true);
				--this.pendingCount;
			}

			this.messageList.selectLast();
		}

	}

	/**
	 * Acts only in state 200: it clears the bubbles and input and moves the toolbar cursor back to
	 * the first slot.
	 */
	public final void resetInput() {
		if (this.screenState == 200) {
			this.toolbarCursor = 0;
			this.messageList.reset();
			this.screenState = 200;
			this.inputText = "";
			this.mode = 0;
			if (Platform.legacyFlag) {
				this.toolbarCount = 7;
			} else {
				this.toolbarCount = 6;
			}

		}
	}

	/**
	 * In mode 2 the menu is built for the selected bubble: text rows (type 0) get copy, SMS,
	 * forward and view entries plus add contact or leave group, and file rows (type 1) get an open
	 * entry once the file is on hand. Otherwise the general menu for the current state is built.
	 */
	private void showMainMenu() {
		this.mainMenu.clear();
		ToolbarDrawer menuItem;
		if (this.mode == 2) {
			if ((menuItem = this.messageList.getSelectedItem()) == null) {
				return;
			}

			if (menuItem.type == 0) {
				this.mainMenu.add(new MenuItem(UiStrings.getString(34), 209, this, 0));
				this.mainMenu.add(new MenuItem(UiStrings.getString(229), 225, this, 0));
				this.mainMenu.add(new MenuItem(UiStrings.getString(227), 2001, this, 0));
				this.mainMenu.add(new MenuItem(UiStrings.getString(228), 1012, this, 0));
				if (this.screenState == 200) {
					this.mainMenu.add(new MenuItem(UiStrings.getString(46), 213, this, 0));
				} else {
					this.mainMenu.add(new MenuItem(UiStrings.getString(44), 211, this, 0));
				}
			} else if (menuItem.type == 1) {
				String fileName = getFileName(menuItem.text);
				String filePath = getFilePath(menuItem.text);
				int fileType = getFileType(menuItem.text);
				// A file row is openable when the transfer manager has received its name or when
				// the row carries a stored path; file types 3 and 1 get different labels.
				if (this.app.transferManager.hasReceived(fileName) || filePath != null && filePath.length() > 0) {
					if (fileType == 3) {
						this.mainMenu.add(new MenuItem(UiStrings.getString(384), 220, this, 0));
					} else if (fileType == 1) {
						this.mainMenu.add(new MenuItem(UiStrings.getString(340), 220, this, 0));
					}
				}
			}

			this.mainMenu.add(new MenuItem(UiStrings.getString(33), 219, this, 0));
		} else {
			this.mainMenu.add(new MenuItem(UiStrings.getString(199), 219, this, 0));
			if (this.screenState == 200) {
				MessageList friend = (MessageList)this.currentItem;
				long flags;
				// The last argument of the 1003 entry is 2 when the friend has neither flag bit 32
				// nor bit 64 and a non-zero status, and 0 otherwise; in other states it is 2.
				if (((flags = friend.getFlags()) & 32L) == 0L && (flags & 64L) == 0L && friend.getStatus() != 0) {
					this.mainMenu.add(new MenuItem(UiStrings.getString(223), 1003, this, 2));
				} else {
					this.mainMenu.add(new MenuItem(UiStrings.getString(223), 1003, this, 0));
				}
			} else {
				this.mainMenu.add(new MenuItem(UiStrings.getString(223), 1003, this, 2));
			}

			this.mainMenu.add(new MenuItem(UiStrings.getString(40), 201, this, 0));
			if (this.quickReplies != null && this.quickReplies.size() > 0) {
				this.mainMenu.add(new MenuItem(UiStrings.getString(351), 203, this, 0));
			} else {
				this.mainMenu.add(new MenuItem(UiStrings.getString(351), 203, this, 2));
			}

			if (this.screenState == 200) {
				// findTransfer(-1L) is the check this class makes before starting any send, and
				// here it also reflects whether a recording is running.
				if (this.app.transferManager.findTransfer(-1L) == null && !this.recording) {
					this.mainMenu.add(new MenuItem(UiStrings.getString(630), 1032, this, 1));
				} else {
					this.mainMenu.add(new MenuItem(UiStrings.getString(630), 1032, this, 3));
				}

				this.mainMenu.add(new MenuItem(UiStrings.getString(43), 207, this, 1));
				this.mainMenu.add(new MenuItem(UiStrings.getString(46), 213, this, 0));
				this.mainMenu.add(new MenuItem(UiStrings.getString(588), 1027, this, 0));
				this.mainMenu.add(new MenuItem(UiStrings.getString(546), 1025, this, 0));
			} else if (this.screenState == 203) {
				this.mainMenu.add(new MenuItem(UiStrings.getString(46), 213, this, 0));
				this.mainMenu.add(new MenuItem(UiStrings.getString(588), 1027, this, 0));
				this.mainMenu.add(new MenuItem(UiStrings.getString(546), 1025, this, 0));
				this.mainMenu.add(new MenuItem(UiStrings.getString(92), 1016, this, 0));
			} else if (this.screenState == 201) {
				this.mainMenu.add(new MenuItem(UiStrings.getString(44), 211, this, 0));
				this.mainMenu.add(new MenuItem(UiStrings.getString(588), 1027, this, 0));
				this.mainMenu.add(new MenuItem(UiStrings.getString(546), 1025, this, 0));
			}
		}

		// Placed so that the menu's bottom edge rests on the top of the footer.
		this.mainMenu.setPosition(0, this.footerRect.y - this.mainMenu.getHeight());
		this.mainMenu.setVisible(true);
	}

	/**
	 * Action 207 gives two entries. Action 1032 gives photo and voice entries whose last argument
	 * depends on capability, plus image and file entries with the legacy flag. Any other action
	 * gives an empty list; either way the sub menu is attached to the main menu under that action.
	 */
	private void showSubMenu(int action) {
		this.subMenu.clear();
		if (action == 207) {
			this.subMenu.add(new MenuItem(UiStrings.getString(597), 84, this, 0));
			this.subMenu.add(new MenuItem(UiStrings.getString(598), 85, this, 0));
		} else if (action == 1032) {
			if (this.canSendPhoto()) {
				this.subMenu.add(new MenuItem(UiStrings.getString(631), 204, this, 0));
			} else {
				this.subMenu.add(new MenuItem(UiStrings.getString(631), 204, this, 2));
			}

			if (this.canSendVoice()) {
				this.subMenu.add(new MenuItem(UiStrings.getString(548), 205, this, 0));
			} else {
				this.subMenu.add(new MenuItem(UiStrings.getString(548), 205, this, 2));
			}

			if (Platform.legacyFlag) {
				this.subMenu.add(new MenuItem(UiStrings.getString(636), 1033, this, 0));
				this.subMenu.add(new MenuItem(UiStrings.getString(635), 1034, this, 0));
			}
		}

		this.subMenu.setPosition(0, this.footerRect.y - this.subMenu.getHeight());
		this.mainMenu.attach(this.subMenu, action);
	}

	/**
	 * A new List is built on each call. Add appears only below 10 entries, and Delete only with
	 * more than one, so at least one reply always remains.
	 */
	private void showQuickReplies() {
		this.quickReplyList = new List("", Choice.IMPLICIT);

		for(int i = 0; i < this.quickReplies.size(); ++i) {
			this.quickReplyList.append((String)this.quickReplies.elementAt(i), null);
		}

		this.quickReplyList.addCommand(this.cmdBack);
		this.quickReplyList.addCommand(this.cmdSelect);
		if (this.quickReplies.size() < 10) {
			this.quickReplyList.addCommand(this.cmdAdd);
		}

		if (this.quickReplyList.size() > 0) {
			this.quickReplyList.addCommand(this.cmdEdit);
		}

		if (this.quickReplyList.size() > 1) {
			this.quickReplyList.addCommand(this.cmdDelete);
		}

		this.quickReplyList.setCommandListener(this);
		super.display.showDisplayable(this.quickReplyList, true);
	}

	/**
	 * Both sides of & are evaluated. The device must support video capture and the friend must
	 * report capability bit 2; anything that is not a MessageList gets false.
	 */
	private boolean canSendPhoto() {
		if (this.currentItem instanceof MessageList) {
			return Platform.supportsVideoCapture() & ((MessageList)this.currentItem).hasCapability(2L);
		} else {
			return false;
		}
	}

	/**
	 * Needs the platform feature and friend flag bit 128.
	 */
	private boolean canVideoChat() {
		if (this.currentItem instanceof MessageList) {
			return Platform.featureTwo & (((MessageList)this.currentItem).getFlags() & 128L) != 0L;
		} else {
			return false;
		}
	}

	/**
	 * Needs device audio capture and friend capability bit 1.
	 */
	private boolean canSendVoice() {
		if (this.currentItem instanceof MessageList) {
			return Platform.supportsAudioCapture() & ((MessageList)this.currentItem).hasCapability(1L);
		} else {
			return false;
		}
	}

	/**
	 * Returns true only when the bubble was appended to the conversation on screen, matched by
	 * equals and type. Scrolling to the bottom is skipped while the user is browsing the list.
	 */
	public final boolean onFriendMessage(MessageList friend, Event event) {
		if (event == null || friend == null || !this.active) {
			return false;
		} else if (friend.equals(this.currentItem) && friend.getType() == this.currentItem.getType()) {
			ToolbarDrawer bubble = this.buildBubble(event);
			this.messageList.appendItem(bubble, true);
			if (!this.messageList.isFocused()) {
				this.messageList.selectLast();
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Unlike onFriendMessage, only equals is checked here and the type is not compared.
	 */
	public final boolean onStrangerMessage(MessageList stranger, Event event) {
		if (event == null || stranger == null || !this.active) {
			return false;
		} else if (stranger.equals(this.currentItem)) {
			ToolbarDrawer bubble = this.buildBubble(event);
			this.messageList.appendItem(bubble, true);
			if (!this.messageList.isFocused()) {
				this.messageList.selectLast();
			}

			return true;
		} else {
			return false;
		}
	}

	public final void onSendError(int result) {
		// A pending message exists only for temporary sessions (state 203). On a non-zero error
		// code the matching text is shown. Every answer ends the pending state, so paint's
		// countdown does not also report the message as unanswered.
		if (this.pendingMessage != null && result != 0 && this.active) {
			// The notice is shown only if the pending message belongs to the conversation on
			// screen; the pending state is cleared either way.
			if (this.pendingMessage.getId() == this.currentItem.getId() && this.pendingMessage.getType() == this.currentItem.getType()) {
				if (result == 8) {
					this.showMessage("临时会话已超时，发送失败！");
				} else {
					this.showMessage("消息发送失败，服务器错误！");
				}

			}
			this.pendingTimeout = 0;
			this.pendingMessage = null;
		} else {
			this.pendingTimeout = 0;
			this.pendingMessage = null;
		}
	}

	/**
	 * Same flow as onFriendMessage, matching the group by equals alone.
	 */
	public final boolean onGroupMessage(ContactItem group, Event event) {
		if (event != null && group != null && this.active) {
			if (group.equals(this.currentItem)) {
				ToolbarDrawer bubble = this.buildBubble(event);
				this.messageList.appendItem(bubble, true);
				if (!this.messageList.isFocused()) {
					this.messageList.selectLast();
				}

				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * resetView runs first, so any recording bar closes whatever the error code. Codes 105 and 106
	 * share one message, and other codes only reset.
	 */
	public final void onNetworkError(int errorType) {
		this.resetView();
		if (errorType == 100) {
			this.showMessage(UiStrings.getString(347));
		} else if (errorType == 103) {
			this.showMessage(UiStrings.getString(359));
		} else if (errorType == 101) {
			this.showMessage(UiStrings.getString(348));
		} else if (errorType == 105) {
			this.showMessage(UiStrings.getString(360));
		} else if (errorType == 106) {
			this.showMessage(UiStrings.getString(360));
		}

	}

	/**
	 * The recording flag is read before resetView clears it. Data from a recording is sent as kind
	 * 1 under a generated name only when longer than 10 bytes; 1 to 10 bytes are dropped without a
	 * notice, and null or empty data shows an error.
	 */
	public final void onDataReceived(int kind, byte[] data) {
		if (kind == 1) {
			boolean wasRecording = this.recording;
			this.resetView();
			if (wasRecording) {
				if (data != null && data.length > 0) {
					if (data != null && data.length > 10) {
						this.app.transferManager.sendFile(this.currentItem.getId(), 1, createGuidName() + "0", data);
						this.recordingTicks = 0;
					}
				} else {
					this.showMessage(UiStrings.getString(347));
				}
			}

		}
	}

	public final void paint(Graphics g) {
		// recordingTicks advances once every 10 frames while recording and the status view runs. It is
		// the counter shown in the recording bar.
		if (super.display.getTickCount() % 10 == 0 && this.app.voiceClips.isRunning() && this.recording) {
			++this.recordingTicks;
		}

		// The countdown starts at 100 when a temporary message is sent. After 100 frames the
		// timeout notice is shown if that conversation is still current, and the pending state is
		// cleared.
		if (this.pendingTimeout > 0) {
			--this.pendingTimeout;
			if (this.pendingTimeout <= 0) {
				if (this.pendingMessage != null && this.pendingMessage.getId() == this.currentItem.getId()) {
					this.showMessage("您刚才发送的消息超时，服务器没有响应");
				}

				this.pendingMessage = null;
				this.pendingTimeout = 0;
			}
		}

		// While a dialog is up and not scrolling, only the dialog and its soft keys are drawn this
		// frame.
		if (NoticeBar.isActive() && !this.app.dialogs.isScrolling()) {
			this.app.dialogs.paint(super.bounds.y + super.bounds.height - 24, g);
			this.app.drawSoftKeyBar(false, this.app.dialogs.getLeftLabel(), this.app.dialogs.getRightLabel(), g);
			return;
		}

		// The full scene is skipped while the main menu is open and no repaint was requested, so
		// the menu is drawn over the previous frame.
		if (!this.mainMenu.isVisible() || CommandMenu.isRepaintPending()) {
			g.setColor(this.app.theme.backgroundColor);
			g.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
			g.setColor(this.app.theme.headerColor);
			g.fillRect(0, 0, super.bounds.width, 48);
			UiPainter.fillGradientRect(0, 23, super.bounds.width, 25, this.app.theme.headerGradientTop, this.app.theme.headerGradientBottom, 1, false, g);
			g.setColor(this.app.theme.headerDividerColor);
			g.drawLine(0, 23, super.bounds.width, 23);
			g.setColor(this.app.theme.headerBottomColor);
			g.drawLine(0, 46, super.bounds.width, 46);
			int selected;
			// Tabs, arrows, status icon and clock are drawn only when the selection lies inside
			// the seven-tab window. With a width of 240, each tab slot is (240-22)/7 = 31 px.
			if ((selected = this.selectedIndex) >= this.scrollOffset && selected <= this.scrollOffset + 7 - 1) {
				int count = this.itemCount;
				int visible = Math.min(7, count);
				int slotWidth = (super.bounds.width - 16 - 6) / 7;
				int slotX = 8;
				g.setFont(TextRenderer.normalFont);

				for(int i = 0; i < visible; ++i) {
					// The modulo keeps the index inside the packed range, and a null slot stops
					// the loop early.
					int index = (this.scrollOffset + i) % count;
					ScheduledTask target;
					if ((target = this.items[index]) == null) {
						break;
					}

					if (index == selected) {
						UiPainter.drawTabHeader(slotX + (slotWidth - 24) / 2, 3, 24, 22, this.app.theme.tabHighlightTop, this.app.theme.tabHighlightBottom, 1, g);
						if (target instanceof MessageList) {
							if (((MessageList)target).isStranger()) {
								g.setColor(this.app.theme.strangerNameColor);
							} else {
								g.setColor(this.app.theme.textColor);
							}
						} else {
							g.setColor(this.app.theme.textColor);
						}

						// The name is clipped to the left part of the second header row so it
						// cannot run into the clock, and the caller's clip is restored afterwards.
						this.savedClip.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
						g.setClip(7, 0, super.bounds.width - timeWidth - 9 - 16, 48);
						TextRenderer.drawString(target.getName(), 7, 24 + (24 - lineHeight) / 2, Graphics.TOP | Graphics.LEFT, g);
						GraphicsUtil.restoreClip(this.savedClip, g);
					}

					if (target instanceof ContactItem) {
						if (((ContactItem)target).getIconIndex() == 0) {
							GraphicsUtil.drawRegion(ImageLoader.load("/im16.png"), slotX + (slotWidth - 16) / 2, 6, 0, 0, 16, 16, Graphics.TOP | Graphics.LEFT, g);
						} else {
							GraphicsUtil.drawRegion(ImageLoader.load("/im16.png"), slotX + (slotWidth - 16) / 2, 6, 16, 0, 16, 16, Graphics.TOP | Graphics.LEFT, g);
						}
					} else if (target instanceof MessageList) {
						MessageList friend = (MessageList)target;
						IconDrawer.drawHeadIcon(friend.getIconId(), friend.getStatus(), friend.isMobile(), slotX + (slotWidth - 16) / 2, 6, Graphics.TOP | Graphics.LEFT, g);
					}

					slotX += slotWidth;
				}

				// The tab arrows are hidden while the toolbar or the bar buttons have focus, since
				// left and right move within those instead.
				if (this.mode != 3 && this.mode != 1) {
					g.setColor(this.app.theme.arrowColor);
					g.fillTriangle(3, 14, 7, 10, 7, 18);
					g.fillTriangle(super.bounds.width - 3, 14, super.bounds.width - 3 - 4, 10, super.bounds.width - 3 - 4, 18);
				}

				// The icon comes from account options 0 and 1: both zero gives 4, only option 0
				// zero gives 3, only option 1 zero gives 13, neither gives 5. Shifting by 4 gives
				// the source x in the 16 px strip, so 13 reads from x 208.
				int statusIcon;
				if (AccountStore.getOption(0) == 0) {
					statusIcon = 3;
					if (AccountStore.getOption(1) == 0) {
						statusIcon = 4;
					}
				} else if (AccountStore.getOption(1) == 0) {
					statusIcon = 13;
				} else {
					statusIcon = 5;
				}

				GraphicsUtil.drawRegion(ImageLoader.load("/im16.png"), super.bounds.width - 16 - 3, 28, statusIcon << 4, 0, 16, 16, Graphics.TOP | Graphics.LEFT, g);
				g.setColor(this.app.theme.textColor);
				g.setFont(TextRenderer.normalFont);
				String clock = GameContext.formatTime(System.currentTimeMillis());
				TextRenderer.drawString(clock, super.bounds.width - 6 - 16, (24 - lineHeight) / 2 + 24, Graphics.TOP | Graphics.RIGHT, g);
			}

			this.messageList.paint(g);
			// The 68 px preview bar is split into three rows of (68-2)/3 = 22 px: a label on the
			// top row, the elapsed time on the second, and the focusable button on the third.
			if (this.previewMode) {
				g.setFont(titleFont);
				g.setColor(this.app.theme.barBackgroundColor);
				g.fillRect(this.toolbarRect.x, this.toolbarRect.y, this.toolbarRect.width, this.toolbarRect.height);
				g.setColor(this.app.theme.barLineColor);
				g.drawLine(this.toolbarRect.x, this.toolbarRect.y + 1, this.toolbarRect.x + this.toolbarRect.width - 1, this.toolbarRect.y + 1);
				if (this.previewImage != null) {
					g.drawImage(this.previewImage, this.toolbarRect.x + 3 + 2, this.toolbarRect.y + 1 + (this.toolbarRect.height - this.previewHeight) / 2, Graphics.TOP | Graphics.LEFT);
				}

				g.setColor(this.app.theme.borderColor);
				g.drawRect(this.toolbarRect.x + 3, this.toolbarRect.y + 1 + (this.toolbarRect.height - this.previewHeight - 4) / 2, this.previewWidth + 4, this.previewHeight + 2);
				int buttonX = this.toolbarRect.x + this.toolbarRect.width - 3 - this.softKeyWidth - 2;
				int rowHeight = (this.toolbarRect.height - 2) / 3;
				int buttonY = this.toolbarRect.y + (rowHeight << 1) + (rowHeight - lineHeight) / 2;
				if (this.mode == 3) {
					UiPainter.drawBorder(buttonX - 2, buttonY - 1, this.softKeyWidth + 4, lineHeight + 2, this.app.theme.buttonFocusColor, this.app.theme.buttonFocusColor, g);
					g.setColor(this.app.theme.buttonFocusTextColor);
				} else {
					g.setColor(this.app.theme.barTextColor);
				}

				TextRenderer.drawString(UiStrings.getString(555), buttonX, buttonY, Graphics.TOP | Graphics.LEFT, g);
				g.drawLine(buttonX, buttonY + lineHeight, buttonX + this.softKeyWidth - 1, buttonY + lineHeight);
				g.setColor(this.app.theme.barTextColor);
				int rightX = this.toolbarRect.x + this.toolbarRect.width - 3;
				int topY = this.toolbarRect.y + 2 + (rowHeight - lineHeight) / 2;
				TextRenderer.drawString(UiStrings.getString(374), rightX, topY, Graphics.TOP | Graphics.RIGHT, g);
				IconDrawer.drawFileIcon(2, 3, rightX - this.ellipsisWidth - 6 - 16, this.toolbarRect.y + 2 + (rowHeight - 16) / 2, g);
				long currentTime = System.currentTimeMillis();
				StringBuffer elapsed = new StringBuffer();
				// The cast comes before the division. 125000 ms elapsed gives minutes 2 and
				// seconds 5.
				int minutes = (int)(currentTime - this.previewStartTime) / 60000;
				int seconds = (int)(currentTime - this.previewStartTime) / 1000 % 60;
				elapsed.append(GameContext.padNumber(minutes, 2)).append(":").append(GameContext.padNumber(seconds, 2));
				TextRenderer.drawString(elapsed.toString(), rightX, topY + rowHeight, Graphics.TOP | Graphics.RIGHT, g);
			} else if (this.fileMode || this.recording) {
				g.setFont(titleFont);
				g.setColor(this.app.theme.barBackgroundColor);
				g.fillRect(this.attachBarRect.x, this.attachBarRect.y, this.attachBarRect.width, this.attachBarRect.height);
				g.setColor(this.app.theme.barLineColor);
				g.drawLine(this.attachBarRect.x, this.attachBarRect.y + 1, this.attachBarRect.x + this.attachBarRect.width - 1, this.attachBarRect.y + 1);
				int buttonX = 0;
				int textY = this.attachBarRect.y + 2 + (this.attachBarRect.height - 2 - lineHeight) / 2;
				if (this.fileMode) {
					int fileState = -1;
					if (this.selectedFile != null) {
						fileState = this.selectedFile.state;
					}

					// States 0, 2, 3, 8, 29 and 30 get one right-aligned button. State 28 gets
					// two, with fileButtonIndex choosing the highlight. Other states get none and
					// leave buttonX at 0.
					switch(fileState) {
					case 0:
					case 2:
					case 3:
					case 8:
					case 29:
					case 30:
						buttonX = this.attachBarRect.x + this.attachBarRect.width - 3 - this.softKeyWidth;
						if (this.mode == 3) {
							UiPainter.drawBorder(buttonX - 2, textY - 1, this.softKeyWidth + 4, lineHeight + 3, this.app.theme.buttonFocusColor, this.app.theme.buttonFocusColor, g);
							g.setColor(this.app.theme.buttonFocusTextColor);
						} else {
							g.setColor(this.app.theme.barTextColor);
						}

						TextRenderer.drawString(UiStrings.getString(2), buttonX, textY, Graphics.TOP | Graphics.LEFT, g);
						g.drawLine(buttonX, textY + lineHeight, buttonX + this.softKeyWidth - 1, textY + lineHeight);
						break;
					case 28:
						buttonX = this.attachBarRect.x + this.attachBarRect.width - 6 - 3 - (this.softKeyWidth << 1);
						if (this.fileButtonIndex == 0 && this.mode == 3) {
							UiPainter.drawBorder(buttonX - 2, textY - 1, this.softKeyWidth + 4, lineHeight + 3, this.app.theme.buttonFocusColor, this.app.theme.buttonFocusColor, g);
							g.setColor(this.app.theme.buttonFocusTextColor);
						} else {
							g.setColor(this.app.theme.barTextColor);
						}

						TextRenderer.drawString(UiStrings.getString(339), buttonX, textY, Graphics.TOP | Graphics.LEFT, g);
						g.drawLine(buttonX, textY + lineHeight, buttonX + this.softKeyWidth - 1, textY + lineHeight);
						if (this.fileButtonIndex == 1 && this.mode == 3) {
							UiPainter.drawBorder(buttonX + 6 + this.softKeyWidth - 2, textY - 1, this.softKeyWidth + 4, lineHeight + 3, this.app.theme.buttonFocusColor, this.app.theme.buttonFocusColor, g);
							g.setColor(this.app.theme.buttonFocusTextColor);
						} else {
							g.setColor(this.app.theme.barTextColor);
						}

						TextRenderer.drawString(UiStrings.getString(338), buttonX + 6 + this.softKeyWidth, textY, Graphics.TOP | Graphics.LEFT, g);
						g.drawLine(buttonX + 6 + this.softKeyWidth, textY + lineHeight, buttonX + 6 + (this.softKeyWidth << 1) - 1, textY + lineHeight);
						break;
					default:
						break;
					}
				} else if (this.recording) {
					// The recording bar always has two buttons, and handleKey's mode 3 FIRE branch
					// gives them different stop paths.
					buttonX = this.attachBarRect.x + this.attachBarRect.width - 6 - 3 - (this.softKeyWidth << 1);
					if (this.fileButtonIndex == 0 && this.mode == 3) {
						UiPainter.drawBorder(buttonX - 2, textY - 1, this.softKeyWidth + 4, lineHeight + 3, this.app.theme.buttonFocusColor, this.app.theme.buttonFocusColor, g);
						g.setColor(this.app.theme.buttonFocusTextColor);
					} else {
						g.setColor(this.app.theme.barTextColor);
					}

					TextRenderer.drawString(UiStrings.getString(39), buttonX, textY, Graphics.TOP | Graphics.LEFT, g);
					g.drawLine(buttonX, textY + lineHeight, buttonX + this.softKeyWidth - 1, textY + lineHeight);
					if (this.fileButtonIndex == 1 && this.mode == 3) {
						g.setColor(16777215);
						UiPainter.drawBorder(buttonX + 6 + this.softKeyWidth - 2, textY - 1, this.softKeyWidth + 4, lineHeight + 3, this.app.theme.buttonFocusColor, this.app.theme.buttonFocusColor, g);
						g.setColor(this.app.theme.buttonFocusTextColor);
					} else {
						g.setColor(this.app.theme.barTextColor);
					}

					TextRenderer.drawString(UiStrings.getString(238), buttonX + 6 + this.softKeyWidth, textY, Graphics.TOP | Graphics.LEFT, g);
					g.drawLine(buttonX + 6 + this.softKeyWidth, textY + lineHeight, buttonX + 6 + (this.softKeyWidth << 1) - 1, textY + lineHeight);
				}

				// The icon and description are clipped to end 6 px before the first button, so
				// long names do not overlap it.
				Rect clip = GraphicsUtil.saveClip(g);
				g.setClip(0, this.attachBarRect.y, buttonX - 6, this.attachBarRect.height);
				if (this.fileMode && this.selectedFile != null) {
					IconDrawer.drawFileIcon(this.selectedFile.kind, getMenuCategory(this.selectedFile.state), this.attachBarRect.x + 3, this.attachBarRect.y + 2 + (this.attachBarRect.height - 2 - 16) / 2, g);
				} else if (this.recording) {
					IconDrawer.drawFileIcon(1, 3, this.attachBarRect.x + 3, this.attachBarRect.y + 2 + (this.attachBarRect.height - 2 - 16) / 2, g);
				}

				int textX = this.attachBarRect.x + 16 + 6 + 3;
				g.setColor(this.app.theme.barTextColor);
				if (this.fileMode) {
					TextRenderer.drawString(describeFile(this.selectedFile), textX, textY, Graphics.TOP | Graphics.LEFT, g);
				} else if (this.recording) {
					TextRenderer.drawString(UiStrings.getString(346) + ":" + this.recordingTicks + UiStrings.getString(349), textX, textY, Graphics.TOP | Graphics.LEFT, g);
				}

				GraphicsUtil.restoreClip(clip, g);
			}

			UiPainter.drawBorder(this.inputBarRect.x, this.inputBarRect.y, this.inputBarRect.width, this.inputBarRect.height, this.app.theme.inputAreaColor, this.app.theme.inputAreaColor, g);
			if (this.mode == 1) {
				g.setColor(this.app.theme.borderColor);
				// Toolbar slots sit 22 px apart from navRect.x + 6, so slot 3 starts 72 px in.
				// paint and the cursor logic in handleKey must use the same pitch.
				UiPainter.drawBorder(this.navRect.x + 6 + 22 * this.toolbarCursor + 1 - 2, this.navRect.y + 1, 22, 22, this.app.theme.toolbarCursorTop, this.app.theme.toolbarCursorBottom, g);
			}

			// Icons are 20 px columns in the sheet, drawn 22 px apart. The greyed sheet is used
			// where the matching capability check fails, and imageSlot 4 reads from column x 80 at
			// the same pitch.
			if (this.screenState == 200) {
				g.drawRegion(this.iconSheet, 0, 0, 20, 20, Sprite.TRANS_NONE, this.navRect.x + 6, this.navRect.y + 2, Graphics.TOP | Graphics.LEFT);
				g.drawRegion(this.iconSheet, 20, 0, 20, 20, Sprite.TRANS_NONE, this.navRect.x + 6 + 22, this.navRect.y + 2, Graphics.TOP | Graphics.LEFT);
				if (this.canSendVoice()) {
					g.drawRegion(this.iconSheet, 40, 0, 20, 20, Sprite.TRANS_NONE, this.navRect.x + 6 + 44, this.navRect.y + 2, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawRegion(this.iconSheetDisabled, 40, 0, 20, 20, Sprite.TRANS_NONE, this.navRect.x + 6 + 44, this.navRect.y + 2, Graphics.TOP | Graphics.LEFT);
				}

				if (this.canSendPhoto()) {
					g.drawRegion(this.iconSheet, 60, 0, 20, 20, Sprite.TRANS_NONE, this.navRect.x + 6 + 66, this.navRect.y + 2, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawRegion(this.iconSheetDisabled, 60, 0, 20, 20, Sprite.TRANS_NONE, this.navRect.x + 6 + 66, this.navRect.y + 2, Graphics.TOP | Graphics.LEFT);
				}

				if (Platform.legacyFlag) {
					g.drawRegion(this.iconSheet, imageSlot * 20, 0, 20, 20, Sprite.TRANS_NONE, this.navRect.x + 6 + 22 * imageSlot, this.navRect.y + 2, Graphics.TOP | Graphics.LEFT);
				}

				if (this.canVideoChat()) {
					g.drawRegion(this.iconSheet, 100, 0, 20, 20, Sprite.TRANS_NONE, this.navRect.x + 6 + 22 * videoSlot, this.navRect.y + 2, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawRegion(this.iconSheetDisabled, 100, 0, 20, 20, Sprite.TRANS_NONE, this.navRect.x + 6 + 22 * videoSlot, this.navRect.y + 2, Graphics.TOP | Graphics.LEFT);
				}

				g.drawRegion(this.iconSheet, 120, 0, 20, 20, Sprite.TRANS_NONE, this.navRect.x + 6 + 22 * moreSlot, this.navRect.y + 2, Graphics.TOP | Graphics.LEFT);
			} else if (this.screenState == 201 || this.screenState == 203) {
				g.drawRegion(this.iconSheet, 0, 0, 20, 20, Sprite.TRANS_NONE, this.navRect.x + 6, this.navRect.y + 2, Graphics.TOP | Graphics.LEFT);
				g.drawRegion(this.iconSheet, 20, 0, 20, 20, Sprite.TRANS_NONE, this.navRect.x + 6 + 22, this.navRect.y + 2, Graphics.TOP | Graphics.LEFT);
			}

			// The label follows the cursor position; with imageSlot at -1 that branch can never
			// match.
			String label = "";
			if (this.mode == 1) {
				if (this.toolbarCursor == 0) {
					label = UiStrings.getString(40);
				} else if (this.toolbarCursor == 1) {
					label = UiStrings.getString(351);
				} else if (this.toolbarCursor == 2) {
					label = UiStrings.getString(42);
				} else if (this.toolbarCursor == 3) {
					label = UiStrings.getString(41);
				} else if (this.toolbarCursor == imageSlot) {
					label = UiStrings.getString(654);
				} else if (this.toolbarCursor == videoSlot) {
					label = UiStrings.getString(341);
				} else if (this.toolbarCursor == moreSlot) {
					label = UiStrings.getString(43);
				}
			}

			g.setColor(this.app.theme.toolbarLabelColor);
			TextRenderer.drawStringWithFont(label, this.navRect.x + this.navRect.width - 4, this.navRect.y + (this.navRect.height - titleFont.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT, titleFont, g);
			UiPainter.drawBevelBox(this.actionButtonRect.x, this.actionButtonRect.y + 4, this.actionButtonRect.width, this.actionButtonRect.height - 8, this.app.theme.buttonTopColor, this.app.theme.buttonBottomColor, this.app.theme.buttonBorderColor, g);
			int fontHeight = TextRenderer.normalFont.getHeight();
			g.setFont(TextRenderer.normalFont);
			// The frame around the button appears only in mode 0, where FIRE opens the editor;
			// other modes show label 199 without a frame.
			if (this.mode == 0) {
				this.app.drawFrame(this.actionButtonRect.x - 3, this.actionButtonRect.y + 4 - 3, this.actionButtonRect.width + 5, this.actionButtonRect.height - 8 + 5, g);
				g.setColor(this.app.theme.buttonTextColor);
				g.drawString(UiStrings.getString(542), this.actionButtonRect.x + this.actionButtonRect.width / 2, this.actionButtonRect.y + (this.actionButtonRect.height - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.setColor(this.app.theme.buttonTextColor);
				g.drawString(UiStrings.getString(199), this.actionButtonRect.x + this.actionButtonRect.width / 2, this.actionButtonRect.y + (this.actionButtonRect.height - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
			}

			// The small side arrows are drawn only when there is more than one conversation to
			// switch to, and only in modes 0 and 2, where left and right switch conversations.
			if ((this.mode == 0 || this.mode == 2) && this.itemCount > 1) {
				g.setColor(this.app.theme.arrowColor);
				g.drawLine(this.inputBarRect.x + 2, this.actionButtonRect.y + this.actionButtonRect.height / 2, this.inputBarRect.x + 2, this.actionButtonRect.y + this.actionButtonRect.height / 2);
				g.drawLine(this.inputBarRect.x + 3, this.actionButtonRect.y + this.actionButtonRect.height / 2 - 1, this.inputBarRect.x + 3, this.actionButtonRect.y + this.actionButtonRect.height / 2 + 1);
				g.drawLine(this.inputBarRect.x + 4, this.actionButtonRect.y + this.actionButtonRect.height / 2 - 2, this.inputBarRect.x + 4, this.actionButtonRect.y + this.actionButtonRect.height / 2 + 2);
				g.drawLine(this.inputBarRect.x + 5, this.actionButtonRect.y + this.actionButtonRect.height / 2 - 3, this.inputBarRect.x + 5, this.actionButtonRect.y + this.actionButtonRect.height / 2 + 3);
				g.drawLine(this.inputBarRect.x + 6, this.actionButtonRect.y + this.actionButtonRect.height / 2 - 4, this.inputBarRect.x + 6, this.actionButtonRect.y + this.actionButtonRect.height / 2 + 4);
				g.drawLine(this.inputBarRect.x + this.inputBarRect.width - 3, this.actionButtonRect.y + this.actionButtonRect.height / 2, this.inputBarRect.x + this.inputBarRect.width - 3, this.actionButtonRect.y + this.actionButtonRect.height / 2);
				g.drawLine(this.inputBarRect.x + this.inputBarRect.width - 4, this.actionButtonRect.y + this.actionButtonRect.height / 2 - 1, this.inputBarRect.x + this.inputBarRect.width - 4, this.actionButtonRect.y + this.actionButtonRect.height / 2 + 1);
				g.drawLine(this.inputBarRect.x + this.inputBarRect.width - 5, this.actionButtonRect.y + this.actionButtonRect.height / 2 - 2, this.inputBarRect.x + this.inputBarRect.width - 5, this.actionButtonRect.y + this.actionButtonRect.height / 2 + 2);
				g.drawLine(this.inputBarRect.x + this.inputBarRect.width - 6, this.actionButtonRect.y + this.actionButtonRect.height / 2 - 3, this.inputBarRect.x + this.inputBarRect.width - 6, this.actionButtonRect.y + this.actionButtonRect.height / 2 + 3);
				g.drawLine(this.inputBarRect.x + this.inputBarRect.width - 7, this.actionButtonRect.y + this.actionButtonRect.height / 2 - 4, this.inputBarRect.x + this.inputBarRect.width - 7, this.actionButtonRect.y + this.actionButtonRect.height / 2 + 4);
			}

			// Marks the requested repaint done once the full scene is drawn, then shades it when
			// the main menu will be drawn on top.
			CommandMenu.repaintDone();
			if (this.mainMenu.isVisible()) {
				UiPainter.drawShadowBand(g, 0, 0, super.bounds.width, super.bounds.height - 24);
			}
		}

		if (this.mainMenu.isVisible()) {
			this.mainMenu.paint(g);
		}

		// The popup is centred horizontally at the selected row's y. If it would pass the list
		// bottom it is raised to end there, or centred in the list when there is no room above.
		// With a list from 50 to 240, a popup 80 high and a row at 200: 280 ≥ 240 and 120 > 50, so
		// y becomes 160.
		if (this.popupMenu.isVisible()) {
			int menuX = (super.display.getWidth() - this.popupMenu.getWidth()) / 2;
			int menuY = this.messageList.getSelectedItemY();
			int listBottom = this.listRect.y + this.listRect.height;
			int listTop = this.listRect.y;
			if (menuY + this.popupMenu.getHeight() >= listBottom) {
				if (menuY - this.popupMenu.getHeight() > listTop) {
					menuY = listBottom - this.popupMenu.getHeight();
				} else {
					menuY = listTop + (listBottom - listTop - this.popupMenu.getHeight()) / 2;
				}
			}

			this.popupMenu.paint(menuX, menuY, g);
		}

		// Soft key labels follow what has focus: dialog labels, the recording bar's send and
		// cancel labels, or menu and back.
		if (!this.popupMenu.isVisible() && !this.mainMenu.isVisible()) {
			if (NoticeBar.isActive()) {
				this.app.drawSoftKeyBar(this.app.dialogs.getLeftLabel(), this.app.dialogs.getRightLabel(), g);
			} else if (this.recording) {
				this.app.drawSoftKeyBar(false, UiStrings.getString(39), UiStrings.getString(2), g);
			} else {
				this.app.drawSoftKeyBar(this.menuLabel, this.backLabel, g);
			}
		} else {
			this.app.drawSoftKeyBar(UiStrings.getString(218), UiStrings.getString(238), g);
		}

	}

	/**
	 * Fills the area inset by 1 px, then draws 1 px edges just outside each side, leaving the four
	 * corner pixels unpainted.
	 */
	public final void drawBorderRect(int x, int y, int w, int h, Graphics g) {
		g.setColor(this.app.theme.borderColor);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.drawLine(x, y - 1, x + w - 1, y - 1);
		g.drawLine(x, y + h, x + w - 1, y + h);
		g.drawLine(x - 1, y, x - 1, y + h - 1);
		g.drawLine(x + w, y, x + w, y + h - 1);
	}

	/**
	 * Key handling goes in priority order: busy dialog, sub menu, main menu, popup, then the
	 * current mode.
	 */
	protected final void handleKey(int keyCode) {
		if (NoticeBar.isActive()) {
			this.app.dialogs.handleKey(keyCode);
		} else if (this.subMenu.isVisible()) {
			this.subMenu.handleKey(keyCode);
		} else if (this.mainMenu.isVisible()) {
			this.mainMenu.handleKey(keyCode);
		} else if (this.popupMenu.isVisible()) {
			this.popupMenu.handleKey(keyCode);
		} else {
			int gameAction;
			switch(this.mode) {
			// In mode 0, UP goes to the bar when one is showing, otherwise to a non-empty list.
			// DOWN goes to the toolbar, and LEFT and RIGHT switch conversations.
			case 0:
				gameAction = super.display.getGameAction(keyCode);
				// In mode 0 the clear key does nothing.
				if (keyCode != Platform.clearKey()) {
					if (keyCode == Platform.leftSoftKey()) {
						this.showMainMenu();
					} else if (keyCode == Platform.rightSoftKey() || keyCode == Platform.backKey()) {
						this.onCommand(200);
					} else if (keyCode == Canvas.KEY_NUM5) {
						this.app.openCurrentTarget();
					} else if (keyCode == Canvas.KEY_NUM0) {
						this.app.applyTheme(this.app.getSkinIndex() + 1);
					} else if (gameAction == Canvas.FIRE) {
						this.openTextEditor();
					} else if (gameAction == Canvas.UP) {
						if (this.fileMode || this.recording) {
							this.mode = 3;
							this.fileButtonIndex = 0;
						} else if (this.messageList.getItemCount() > 0) {
							this.mode = 2;
							this.messageList.setFocused(true);
						}
					} else if (gameAction == Canvas.DOWN) {
						this.mode = 1;
						this.toolbarCursor = 0;
					} else if (gameAction == Canvas.LEFT) {
						this.selectPrevious();
					} else if (gameAction == Canvas.RIGHT) {
						this.selectNext();
					}
				}
				break;
			// In mode 1, DOWN jumps into a non-empty list and UP returns to the send button. LEFT
			// and RIGHT wrap: with 6 slots, LEFT from 0 gives (0+6-1)%6 = 5.
			case 1:
				gameAction = super.display.getGameAction(keyCode);
				if (keyCode == Canvas.KEY_NUM5) {
					this.app.openCurrentTarget();
				} else if (keyCode == Canvas.KEY_NUM0) {
					this.app.applyTheme(this.app.getSkinIndex() + 1);
				} else if (gameAction == Canvas.DOWN) {
					if (this.messageList.getItemCount() > 0) {
						this.mode = 2;
						this.messageList.setFocused(true);
					}
				} else if (keyCode == Platform.leftSoftKey()) {
					this.showMainMenu();
				} else if (keyCode == Platform.rightSoftKey() || keyCode == Platform.backKey()) {
					this.onCommand(200);
				} else if (gameAction == Canvas.UP) {
					this.toolbarCursor = 0;
					this.mode = 0;
				} else if (gameAction == Canvas.LEFT) {
					this.toolbarCursor = (this.toolbarCursor + this.toolbarCount - 1) % this.toolbarCount;
				} else if (gameAction == Canvas.RIGHT) {
					this.toolbarCursor = (this.toolbarCursor + 1) % this.toolbarCount;
				} else if (gameAction == Canvas.FIRE) {
					// Voice, photo and video slots do nothing when their capability check fails;
					// no notice is shown.
					int cursor = this.toolbarCursor;
					if (cursor == 0) {
						this.onCommand(201);
					} else if (cursor == 1) {
						this.showQuickReplies();
					} else if (cursor == 2) {
						if (this.canSendVoice()) {
							this.onCommand(205);
						}
					} else if (cursor == 3) {
						if (this.canSendPhoto()) {
							this.onCommand(204);
						}
					} else if (cursor == imageSlot) {
						this.onCommand(1033);
					} else if (cursor == videoSlot) {
						if (this.canVideoChat()) {
							this.onCommand(206);
						}
					} else if (cursor == moreSlot) {
						this.onCommand(84);
					}
				}
				break;
			// In mode 2 the list gets first use of other keys. Only when it does not consume DOWN,
			// 4 or 6 does focus leave, to the bar if one is showing or else to the send button.
			case 2:
				gameAction = super.display.getGameAction(keyCode);
				if (keyCode != Platform.rightSoftKey() && keyCode != Platform.backKey()) {
					if (keyCode == Canvas.KEY_NUM0) {
						this.app.applyTheme(this.app.getSkinIndex() + 1);
					} else if (keyCode == Canvas.KEY_NUM5) {
						this.app.openCurrentTarget();
					} else if (keyCode == Platform.leftSoftKey()) {
						this.showMainMenu();
					} else if (gameAction == Canvas.LEFT) {
						this.selectPrevious();
					} else if (gameAction == Canvas.RIGHT) {
						this.selectNext();
					} else if (gameAction == Canvas.FIRE) {
						ToolbarDrawer item;
						// File rows open a viewer once they have a file, rows other than type 2
						// get the popup, and type 2 rows with an action open a web page chosen by
						// the friend's status or stranger flag.
						if ((item = this.messageList.getSelectedItem()).type == 1) {
							if (item.hasFile) {
								ToolbarDrawer selectedItem = this.messageList.getSelectedItem();
								new ContentViewer(this.app).open(selectedItem, this.currentItem);
							}
						} else if (item.type != 2) {
							ToolbarDrawer lineItem;
							if ((lineItem = this.messageList.getSelectedItem()) != null) {
								this.popupMenu.clear();
								switch(lineItem.type) {
								case 0:
									this.popupMenu.add(new MenuItem(UiStrings.getString(228), 1012, this, 0));
									this.popupMenu.add(new MenuItem(UiStrings.getString(34), 209, this, 0));
									this.popupMenu.add(new MenuItem(UiStrings.getString(229), 225, this, 0));
									this.popupMenu.add(new MenuItem(UiStrings.getString(227), 2001, this, 0));
									break;
								default:
									break;
								}

								this.popupMenu.setVisible(true);
							}
						} else if (item.hasAction() && this.currentItem instanceof MessageList) {
							MessageList friend;
							if ((friend = (MessageList)this.currentItem).getStatus() == 0) {
								this.app.openInBrowser(ServerClient.buildUrl((byte)36, 7, null));
							} else if (friend.isStranger()) {
								this.app.openInBrowser(ServerClient.buildUrl((byte)32, 7, null));
							}
						}
					} else if (!this.messageList.handleKey(keyCode) && (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6)) {
						this.messageList.setFocused(false);
						if (!this.fileMode && !this.recording) {
							this.mode = 0;
						} else {
							this.mode = 3;
							this.fileButtonIndex = 0;
						}
					}
				} else {
					this.onCommand(200);
				}
				break;
			// In mode 3, the left soft key or the first recording button stops the clip but leaves
			// recording set, so onDataReceived sends it. The second button and back clear
			// recording before stopping, so the same callback drops the data.
			case 3:
				if (keyCode == Canvas.KEY_NUM5) {
					if (!this.recording) {
						this.app.openCurrentTarget();
					}
				} else if (keyCode == Canvas.KEY_NUM0) {
					this.app.applyTheme(this.app.getSkinIndex() + 1);
				} else if (keyCode != Platform.backKey() && keyCode != Platform.rightSoftKey()) {
					if (keyCode == Platform.leftSoftKey()) {
						if (this.recording) {
							this.app.voiceClips.stop();
							this.recordingTicks = 0;
						} else {
							this.showMainMenu();
						}
					} else {
						gameAction = super.display.getGameAction(keyCode);
						int fileState = -1;
						if (this.selectedFile != null) {
							fileState = this.selectedFile.state;
						}

						if (gameAction == Canvas.LEFT) {
							if (fileState == 28 || this.recording) {
								this.fileButtonIndex = 0;
							}
						} else if (gameAction == Canvas.RIGHT) {
							if (fileState == 28 || this.recording) {
								this.fileButtonIndex = 1;
							}
						} else if (gameAction == Canvas.UP) {
							if (!this.recording && this.messageList.getItemCount() > 0) {
								this.mode = 2;
								this.messageList.setFocused(true);
							}
						} else if (gameAction == Canvas.DOWN) {
							if (!this.recording) {
								this.mode = 0;
							}
						} else if (gameAction == Canvas.FIRE) {
							if (this.recording) {
								if (this.fileButtonIndex == 0) {
									this.app.voiceClips.stop();
									this.recordingTicks = 0;
								} else {
									this.recording = false;
									this.app.voiceClips.stop();
									this.recordingTicks = 0;
									this.mode = 0;
								}
							} else if (fileState == 28) {
								if (this.fileButtonIndex == 0) {
									this.onCommand(224);
								} else {
									this.app.transferManager.refuseTransfer(this.selectedFile.id);
								}
							} else {
								this.app.transferManager.cancelTransfer(this.selectedFile.id);
							}
						}
					}
				} else if (this.recording) {
					this.recording = false;
					this.app.voiceClips.stop();
					this.recordingTicks = 0;
					this.mode = 0;
				} else {
					this.onCommand(200);
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Any failure to read or parse the state field gives -1.
	 */
	public static int parseState(String fileinfo) {
		int state;

		try {
			String value = GraphicsUtil.getField("state", fileinfo);
			state = Integer.parseInt(value);
		} catch (Exception e) {
			e.printStackTrace();
			state = -1;
		}

		return state;
	}

	/**
	 * The fallback is an empty string when reading the field throws.
	 */
	public static String getFileName(String fileinfo) {
		String fileName = "";

		try {
			fileName = GraphicsUtil.getField("filename", fileinfo);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return fileName;
	}

	public static String getFilePath(String fileinfo) {
		String filePath = "";

		try {
			filePath = GraphicsUtil.getField("filepath", fileinfo);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return filePath;
	}

	/**
	 * A missing or non-numeric type gives -1, which matches none of the type checks in
	 * buildBubble.
	 */
	public static int getFileType(String fileinfo) {
		int fileType = -1;

		try {
			String value = GraphicsUtil.getField("filetype", fileinfo);
			fileType = Integer.parseInt(value);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return fileType;
	}

	/**
	 * Own messages go on side 1 with the account name, others on side 2. The name comes from the
	 * current friend in states 200 and 203, and from the event in group state 201. Event type 1 is
	 * text, 2 a file record, 3 a fixed notice, and any other type an empty row.
	 */
	private ToolbarDrawer buildBubble(Event event) {
		String senderName = "";
		int side = 0;
		int width = this.listRect.width - 6 - 4;
		long selfId;
		if ((selfId = AccountStore.getUserId()) == event.getSenderId()) {
			senderName = AccountStore.getSelfName();
			side = 1;
		} else if (this.screenState == 200) {
			senderName = ((MessageList)this.currentItem).getName();
			side = 2;
		} else if (this.screenState == 203) {
			senderName = ((MessageList)this.currentItem).getName();
			side = 2;
		} else if (this.screenState == 201) {
			senderName = event.getSenderName();
			side = 2;
		}

		ToolbarDrawer item;
		if (event.getType() == 1) {
			String time = GameContext.formatDateTime(event.getTime());
			String header = senderName + " " + time;
			item = new ToolbarDrawer(header, event.getText(), messageFont, width, 4, side, false);
		} else if (event.getType() == 2) {
			String time = GameContext.formatDateTime(event.getTime());
			String header = senderName + " " + time;
			String fileInfo = event.getText();
			int state = parseState(fileInfo);
			int category = getMenuCategory(state);
			int fileType = getFileType(fileInfo);
			String status = describeStatus(fileType, state);
			// Category 5 states become a plain status row. Otherwise the size is put before the
			// status, except for file type 2. For example, state 4 with file type 1 gives category
			// 4 and the size followed by string 552.
			if (category != 5) {
				String fileSize = getFileSize(fileInfo);
				if (fileType != 2) {
					status = fileSize + " " + status;
				}

				item = new ToolbarDrawer(header, status, fileInfo, category, fileType, messageFont, width, side);
				String fileName = getFileName(fileInfo);
				String filePath;
				// An action label is set when a completed file (state 31) has a stored path, when
				// a file with a path was sent by this account, or when the name has already been
				// received. Only the first case adds the path note, and only on files from others.
				if ((filePath = getFilePath(fileInfo)) != null && filePath.length() > 0 && state == 31) {
					if (fileType == 3) {
						item.setActionLabel(UiStrings.getString(384));
					} else if (fileType == 1) {
						item.setActionLabel(UiStrings.getString(340));
					}

					if (selfId != event.getSenderId()) {
						item.addNote(UiStrings.getString(634) + " " + filePath + fileName, this.app.theme.hintColor);
					}
				} else if (filePath != null && filePath.length() > 0 && selfId == event.getSenderId()) {
					if (fileType == 3) {
						item.setActionLabel(UiStrings.getString(384));
					} else if (fileType == 1) {
						item.setActionLabel(UiStrings.getString(340));
					}
				} else if (this.app.transferManager.hasReceived(fileName)) {
					if (fileType == 3) {
						item.setActionLabel(UiStrings.getString(384));
					} else if (fileType == 1) {
						item.setActionLabel(UiStrings.getString(340));
					} else if (fileType == 0) {
						item.setActionLabel(UiStrings.getString(384));
					}
				}
			} else {
				item = new ToolbarDrawer("", status, messageFont, width);
			}
		} else if (event.getType() == 3) {
			item = new ToolbarDrawer("", UiStrings.getString(343), messageFont, width);
		} else {
			item = new ToolbarDrawer("", "", messageFont, width, 4, side, false);
		}

		return item;
	}

	/**
	 * An unparseable size counts as 0 before formatting.
	 */
	public static String getFileSize(String fileinfo) {
		String value = GraphicsUtil.getField("filesize", fileinfo);
		int size = 0;

		try {
			size = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return GraphicsUtil.formatSize(size);
	}

	/**
	 * Adds a notice row to the list on screen only; nothing is sent.
	 */
	private void showMessage(String text) {
		ToolbarDrawer notice = new ToolbarDrawer("", text, messageFont, this.listRect.width - 6 - 4);
		this.messageList.appendItem(notice, true);
		this.messageList.selectLast();
	}

	/**
	 * In mode 4 the text goes into the open text box. Otherwise it is appended and sent at once
	 * through action 202. An insert that would exceed 190 characters is dropped whole: 185 plus 6
	 * adds nothing.
	 */
	public final void appendText(String text) {
		if (this.mode == 4) {
			String existingText = this.inputBox.getString();
			if (text.length() + existingText.length() > 190) {
				return;
			}

			this.inputBox.setString(existingText + text);
		} else {
			if (text.length() + this.inputText.length() > 190) {
				return;
			}

			this.inputText += text;
			this.onCommand(202);
		}

	}

	/**
	 * Indexes above 9 are ignored, which matches the 10-reply limit in the list; the 190-character
	 * rule is the same as in appendText.
	 */
	private void appendQuickReply(int index) {
		if (index > 9) {
			return;
		}

		String replyText = (String)this.quickReplies.elementAt(index);
		if (this.mode == 4) {
			String currentText = this.inputBox.getString();
			if (replyText.length() + currentText.length() > 190) {
				return;
			}

			this.inputBox.setString(currentText + replyText);
		} else {
			if (replyText.length() + this.inputText.length() > 190) {
				return;
			}

			this.inputText += replyText;
			this.onCommand(202);
		}

	}

	/**
	 * Paste is removed and then re-added only if still supported, so the box never holds it twice
	 * and reflects the current capability.
	 */
	private void openTextEditor() {
		this.inputBox.setString(this.inputText);
		this.mode = 4;
		this.messageList.setFocused(false);
		this.inputBox.removeCommand(this.cmdPaste);
		if (Capability.isSupported()) {
			this.inputBox.addCommand(this.cmdPaste);
		}

		super.display.showDisplayable(this.inputBox, true);
	}

	public static void copyToClipboard(String text) {
		Capability.copyText(text);
	}

	/**
	 * Send with empty text shows an alert and stays in the box. Ok keeps the text without sending.
	 * Select, or the list's own select, inserts the chosen reply and closes the list.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.cmdSend) {
			this.inputText = this.inputBox.getString();
			if (this.inputText.length() > 0) {
				super.display.goBack();
				this.mode = 0;
				this.onCommand(202);
			} else {
				Alert alert = new Alert("");
				alert.setString(UiStrings.getString(344));
				super.display.showAlert(alert);
			}
		} else if (command == this.cmdOk) {
			this.inputText = this.inputBox.getString();
			super.display.goBack();
			this.mode = 0;
		} else if (command == this.cmdEmoticons) {
			this.inputText = this.inputBox.getString();
			this.emoticonPicker.show();
		} else if (command == this.cmdBack) {
			super.display.goBack();
		} else if (command == this.cmdQuickReplies) {
			this.showQuickReplies();
		} else if (command != this.cmdSelect && command != List.SELECT_COMMAND) {
			if (command == this.cmdAdd) {
				this.addingNew = true;
				this.quickReplyEditor.setString("");
				super.display.showDisplayable(this.quickReplyEditor, true);
			} else if (command == this.cmdEdit) {
				this.addingNew = false;
				this.quickReplyEditor.setString(this.quickReplyList.getString(this.quickReplyList.getSelectedIndex()));
				super.display.showDisplayable(this.quickReplyEditor, true);
			} else if (command == this.cmdDelete) {
				if (this.quickReplyList.size() == 1) {
					Alert alert = new Alert("");
					alert.setString(UiStrings.getString(395));
					super.display.showAlert(alert);
				} else {
					int index = this.quickReplyList.getSelectedIndex();
					this.quickReplyList.delete(index);
					this.quickReplies.removeElementAt(index);
					AccountStore.saveList(7, this.quickReplies);
					if (this.quickReplyList.size() < 10) {
						this.quickReplyList.addCommand(this.cmdAdd);
					}

					if (this.quickReplyList.size() == 1) {
						this.quickReplyList.removeCommand(this.cmdDelete);
					}

					if (this.quickReplyList.size() > 0) {
						this.quickReplyList.setSelectedIndex(Math.min(index, this.quickReplyList.size() - 1), true);
					}
				}
			} else if (command == this.cmdCancel) {
				super.display.goBack();
			} else if (command == this.cmdSave) {
				String text;
				if ((text = this.quickReplyEditor.getString()).trim().length() == 0) {
					Alert alert = new Alert("");
					alert.setString(UiStrings.getString(203));
					super.display.showAlert(alert);
				} else {
					if (this.addingNew) {
						this.quickReplyList.append(text, null);
						this.quickReplies.addElement(text);
					} else {
						int index = this.quickReplyList.getSelectedIndex();
						this.quickReplyList.delete(index);
						this.quickReplyList.insert(index, text, null);
						this.quickReplies.removeElementAt(index);
						this.quickReplies.insertElementAt(text, index);
					}

					if (this.quickReplyList.size() < 10) {
						this.quickReplyList.addCommand(this.cmdAdd);
					} else {
						this.quickReplyList.removeCommand(this.cmdAdd);
					}

					if (this.quickReplyList.size() == 1) {
						this.quickReplyList.removeCommand(this.cmdDelete);
					} else {
						this.quickReplyList.addCommand(this.cmdDelete);
					}

					AccountStore.saveList(7, this.quickReplies);
					super.display.goBack();
				}
			} else if (command.equals(this.cmdPaste) && displayable instanceof TextBox && Capability.paste((TextBox)displayable) == -1) {
				this.app.display.showAlert(new Alert(UiStrings.getString(16), UiStrings.getString(363), null, AlertType.ERROR));
			}
		} else {
			if (this.quickReplyList.size() > 0) {
				this.appendQuickReply(this.quickReplyList.getSelectedIndex());
			}

			super.display.goBack();
		}

	}

	/**
	 * Central dispatcher for the numeric action codes used by menus, keys and the text box; codes
	 * with no branch do nothing.
	 */
	public final void onCommand(int action) {
		if (action == 200) {
			this.deactivate();
		} else if (action == 201) {
			this.emoticonPicker.show();
		} else if (action == 202) {
			if (this.inputText == null) {
				return;
			}

			// Whitespace-only input is ignored and kept. Otherwise the bubble is shown locally
			// first, then sent by the path for the current state, and the input is cleared, even
			// when a temporary send was refused as too fast.
			if (this.inputText.trim().length() != 0) {
				String encoded = EmojiRenderer.encode(this.inputText);
				long now = System.currentTimeMillis();
				String selfName = AccountStore.getSelfName();
				String time = GameContext.formatDateTime(now);
				String header = selfName + " " + time;
				ToolbarDrawer bubble = new ToolbarDrawer(header, encoded, messageFont, this.listRect.width - 6 - 4, 4, 1, false);
				this.messageList.appendItem(bubble, true);
				this.messageList.selectLast();
				if (this.screenState == 200) {
					AccountStore.sendMessage((MessageList)this.currentItem, EmojiRenderer.encode(this.inputText));
				} else if (this.screenState == 201) {
					AccountStore.sendGroupMessage((ContactItem)this.currentItem, EmojiRenderer.encode(this.inputText));
				} else if (this.screenState == 203) {
					// A temporary-session message is sent only when none is in flight.
					// pendingTimeout counts 100 frames in paint, and when it runs out the
					// pending state is cleared and a notice is shown if that conversation is still
					// current.
					if (this.pendingMessage != null) {
						this.showMessage("临时会话消息发送过快，请稍候再试！");
					} else {
						this.pendingTimeout = 100;
						this.pendingMessage = this.currentItem;
						AccountStore.sendTempMessage((MessageList)this.currentItem, EmojiRenderer.encode(this.inputText));
					}
				}

				this.inputText = "";
				this.mainMenu.setVisible(false);
			}
		} else if (action == 219) {
			this.openTextEditor();
		} else if (action == 203) {
			this.showQuickReplies();
		} else if (action == 84) {
			this.app.historyView.openChat((MessageList)this.currentItem);
		} else if (action == 208) {
			this.showSubMenu(208);
		} else if (action == 211) {
			this.app.leaveGroup((ContactItem)this.currentItem);
		} else if (action == 212) {
			this.app.chatPanel.showMenu((ContactItem)this.currentItem);
		} else if (action == 209) {
			ToolbarDrawer item;
			if ((item = this.messageList.getSelectedItem()) != null) {
				Capability.copyText(EmojiRenderer.decode(item.text));
			}
		} else if (action == 225) {
			ToolbarDrawer item;
			if ((item = this.messageList.getSelectedItem()).text != null) {
				SmsSender.send(this.app, item.text);
			}
		} else if (action == 210) {
			// Runs only when the clipboard state is 1 and the text is non-empty; the result is cut
			// to 190 characters, so 180 plus 20 keeps the first 190.
			if (Capability.getClipboardState() != 1) {
				return;
			}

			String pasted;
			if ((pasted = Capability.getClipboardText()) == null) {
				return;
			}

			if (pasted.length() == 0) {
				return;
			}

			this.inputText = this.inputText + pasted;
			if (this.inputText.length() > 190) {
				this.inputText = this.inputText.substring(0, 190);
			}

			this.inputBox.setString(this.inputText);
		} else if (action == 217) {
			this.messageList.reset();
			this.mode = 0;
		} else if (action == 213) {
			if (this.currentItem instanceof MessageList) {
				ScheduledTask friend = this.currentItem;
				this.app.addContact(friend.getId(), friend.getType());
			}
		} else if (action == 220) {
			ToolbarDrawer item;
			if ((item = this.messageList.getSelectedItem()) != null) {
				new ContentViewer(this.app).open(item, this.currentItem);
			}
		} else if (action == 204) {
			if (this.app.transferManager.findTransfer(-1L) != null) {
				this.showMessage(this.getInfoText(11));
				return;
			}

			// totalMemory is compared in units of 1000 bytes: 150000 bytes gives 150, which is
			// under 200, so an alert is shown instead of the camera.
			if (Runtime.getRuntime().totalMemory() / 1000L < 200L) {
				this.app.display.showAlert(new Alert(UiStrings.getString(164), UiStrings.getString(361), null, AlertType.INFO));
			} else if (Platform.supportsVideoCapture()) {
				CameraCapture.show(this.app, null, UiStrings.getString(39), UiStrings.getString(265), this);
			} else {
				this.app.display.showAlert(new Alert(UiStrings.getString(164), UiStrings.getString(364), null, AlertType.INFO));
			}
		} else if (action == 205) {
			if (this.app.transferManager.findTransfer(-1L) != null) {
				this.showMessage(this.getInfoText(11));
				return;
			}

			if (Runtime.getRuntime().totalMemory() / 1000L < 200L) {
				this.showMessage(UiStrings.getString(361));
				return;
			}

			// Starting a recording shrinks the list by the bar height and puts focus on its first
			// button in mode 3.
			if (this.app.transferManager.findTransfer(-1L) == null) {
				this.recordingTicks = 0;
				this.app.voiceClips.start(10000L);
				this.recording = true;
				this.messageList.setPosition(this.listRect.x, this.listRect.y);
				this.messageList.setHeight(this.listRect.height - this.attachBarRect.height);
				this.fileButtonIndex = 0;
				this.mode = 3;
			} else {
				Badge transfer = this.app.transferManager.findTransfer(-1L);
				String transferName = null;
				if (transfer != null) {
					if (transfer.kind == 1) {
						transferName = UiStrings.getString(558) + UiStrings.getString(548);
					} else if (transfer.kind == 3) {
						transferName = UiStrings.getString(558) + UiStrings.getString(547);
					} else if (transfer.kind == 2) {
						transferName = UiStrings.getString(341);
					}
				}

				if (transferName == null) {
					transferName = UiStrings.getString(558) + UiStrings.getString(559);
				}

				this.showMessage(UiStrings.formatString(381, new String[]{transferName}));
			}
		} else if (action == 221) {
			this.app.transferManager.cancelTransfer(this.selectedFile.id);
		} else if (action == 206) {
			if (this.app.transferManager.findTransfer(-1L) != null) {
				this.showMessage(this.getInfoText(11));
				return;
			}

			if (Runtime.getRuntime().totalMemory() / 1000L < 200L) {
				this.app.display.showAlert(new Alert(UiStrings.getString(164), UiStrings.getString(361), null, AlertType.INFO));
			} else {
				// Action 206 starts a kind 2 transfer with an empty name and no data.
				this.app.transferManager.sendFile(this.currentItem.getId(), 2, "", new byte[0]);
			}
		} else if (action == 224) {
			// Kind 2 is accepted without a sink. With the legacy flag the file is saved straight
			// to a known directory under a unique name, or else the file browser is asked for a
			// location, which returns through onFileImported with result 0. Without the flag the
			// file is received into memory.
			if (this.selectedFile.kind == 2) {
				this.app.transferManager.acceptTransfer(this.selectedFile.id, null);
			} else if (Platform.legacyFlag) {
				if (saveDirectory != null && saveDirectory.length() != 0) {
					this.selectedFile.fileName = uniqueFileName(this.selectedFile.fileName);
					TransferSink target = new TransferSink(this.selectedFile.fileName, saveDirectory, true);
					this.app.transferManager.acceptTransfer(this.selectedFile.id, target);
				} else {
					this.app.getFileBrowser().startSave(this, this.selectedFile.fileName, false, "保存文件");
				}
			} else {
				TransferSink target = new TransferSink(new ByteArrayOutputStream());
				this.app.transferManager.acceptTransfer(this.selectedFile.id, target);
			}
		} else if (action == 222) {
			this.app.transferManager.refuseTransfer(this.selectedFile.id);
		} else if (action == 223) {
			this.app.transferManager.cancelTransfer(this.selectedFile.id);
		} else if (61 == action) {
			this.app.sendMail(this.currentItem.getId(), 4);
		} else if (2001 == action) {
			ToolbarDrawer item;
			if ((item = this.messageList.getSelectedItem()) != null) {
				this.app.messageRouter.compose(this.app, 0, null, 103, EmojiRenderer.decode(item.text), false);
			}
		} else if (action == 1012) {
			ToolbarDrawer item;
			if ((item = this.messageList.getSelectedItem()) != null) {
				new ContentViewer(this.app).open(item, this.currentItem);
			}
		} else if (1017 == action) {
			this.popupMenu.setVisible(false);
		} else if (action >= 100001) {
			this.appendQuickReply(action - 100001);
			this.subMenu.setVisible(false);
			this.mainMenu.setVisible(false);
		} else if (action == 1025) {
			if (this.app.transferManager.findTransfer(this.items[this.selectedIndex].getId()) != null) {
				this.app.showDialog(UiStrings.getString(350), this.confirmLabel, this.cancelLabel, closeOneDialogId, this);
			} else {
				this.removeItemAt(this.selectedIndex);
				if (this.selectedIndex >= 0) {
					this.showItem(this.selectedIndex);
				} else {
					this.deactivate();
				}
			}
		} else if (action == 1027) {
			// With any transfer running, closing everything also needs confirmation first.
			if (this.app.transferManager.findTransfer(-1L) != null) {
				this.app.showDialog(UiStrings.getString(350), this.confirmLabel, this.cancelLabel, closeAllDialogId, this);
			} else {
				this.clearItems();
				this.deactivate();
			}
		} else if (action == 207) {
			this.showSubMenu(207);
		} else if (action == 85) {
			this.app.requestProfile(((MessageList)this.currentItem).getId(), "g_f=763");
		} else if (action == 1016) {
			if (this.currentItem != null && this.currentItem instanceof MessageList) {
				this.app.friendRequests.addFriend(this.currentItem.getId());
			}
		} else if (action == 1003) {
			if (this.currentItem instanceof MessageList) {
				MessageList friend = (MessageList)this.currentItem;
				// Builds a new friend record with the same id, nickname and flags and routes it
				// onward.
				MessageList copy = AccountStore.createFriend(friend.getId(), friend.getNickname(), "", (short)9, 100);
				copy.setFlags(friend.getFlags());
				this.app.messageRouter.route(0, copy, 100, "");
			}
		} else if (action == 1033) {
			// Image mode adds three extension filters before opening the browser; plain file mode
			// adds none here.
			if (this.app.transferManager.findTransfer(-1L) != null) {
				this.showMessage(this.getInfoText(11));
			} else {
				this.app.getFileBrowser().addFilter(".jpg");
				this.app.getFileBrowser().addFilter(".gif");
				this.app.getFileBrowser().addFilter(".bmp");
				this.imageMode = true;
				this.app.getFileBrowser().startOpen(this, 3, UiStrings.getString(632));
			}
		} else if (action == 1034) {
			if (this.app.transferManager.findTransfer(-1L) != null) {
				this.showMessage(this.getInfoText(11));
			} else {
				this.imageMode = false;
				this.app.getFileBrowser().startOpen(this, 3, UiStrings.getString(632));
			}
		} else if (action == 1032) {
			this.showSubMenu(action);
		}

	}

	/**
	 * FIRE on a dialog or the camera acts like the left soft key.
	 */
	public final void onFire(Object o) {
		this.onLeftSoftKey(o);
	}

	/**
	 * Camera data is copied into a new array before dispose is called. A capture longer than 10
	 * bytes is sent as kind 3 under a generated .jpg name. For the confirm dialogs, the dialog is
	 * reset first, then the close-one or close-all flow runs.
	 */
	public final void onLeftSoftKey(Object o) {
		int dialogId = this.app.dialogs.getDialogId();
		if (o instanceof CameraCapture) {
			byte[] captured;
			if ((captured = CameraCapture.getImageData()) == null) {
				CameraCapture.dispose();
				return;
			}

			byte[] copy = new byte[captured.length];
			System.arraycopy(captured, 0, copy, 0, captured.length);
			this.mode = 0;
			CameraCapture.dispose();
			if (copy.length > 10) {
				this.lastFileName = createGuidName() + ".jpg";
				this.app.transferManager.sendFile(this.currentItem.getId(), 3, this.lastFileName, copy);
				this.recordingTicks = 0;
			}
		} else if (dialogId == closeOneDialogId) {
			this.app.dialogs.reset();
			this.removeItemAt(this.selectedIndex);
			if (this.selectedIndex >= 0) {
				this.showItem(this.selectedIndex);
			} else {
				this.deactivate();
			}
		} else if (dialogId == closeAllDialogId) {
			this.app.dialogs.reset();
			this.clearItems();
			this.deactivate();
		}

	}

	/**
	 * On the camera, the first press stops a running capture and a later press disposes it; for
	 * the confirm dialogs it only dismisses them.
	 */
	public final void onRightSoftKey(Object o) {
		int dialogId = this.app.dialogs.getDialogId();
		if (o instanceof CameraCapture) {
			if (CameraCapture.isCapturing()) {
				CameraCapture.stopCapture();
			} else {
				CameraCapture.dispose();
			}
		} else if (dialogId == closeOneDialogId) {
			this.app.dialogs.reset();
		} else if (dialogId == closeAllDialogId) {
			this.app.dialogs.reset();
		}

	}

	/**
	 * Maps a transfer state to a display category: 0, 2, 3 give 2; 1, 4, 5, 7 and 24 to 27 give 4;
	 * 6 and 31 give 3; 20 to 23 give 5; 28 to 30 give 1; 8 and unlisted states give 0.
	 */
	public static int getMenuCategory(int state) {
		int category = 0;
		switch(state) {
		case 0:
		case 2:
		case 3:
			category = 2;
			break;
		case 1:
		case 4:
		case 5:
		case 7:
		case 24:
		case 25:
		case 26:
		case 27:
			category = 4;
			break;
		case 6:
		case 31:
			category = 3;
			break;
		case 8:
			category = 0;
			break;
		case 20:
		case 21:
		case 22:
		case 23:
			category = 5;
			break;
		case 28:
			category = 1;
			break;
		case 29:
		case 30:
			category = 1;
			break;
		default:
			break;
		}

		return category;
	}

	/**
	 * Sizes are shown in whole KB by integer division: 5000 bytes prints as 4K, and progress reads
	 * transferred/size. Kind 2 gets fixed strings instead of sizes, and unlisted states give an
	 * empty string.
	 */
	public static String describeFile(Badge transfer) {
		if (transfer == null) {
			return "";
		}

		String text = "";
		switch(transfer.state) {
		case 0:
			if (transfer.kind == 2) {
				text = UiStrings.getString(365);
			} else {
				text = transfer.size / 1024L + "K " + UiStrings.getString(366);
			}
			break;
		case 2:
			if (transfer.kind == 2) {
				text = UiStrings.getString(366);
			} else {
				text = transfer.size / 1024L + "K " + UiStrings.getString(366);
			}
			break;
		case 3:
			if (transfer.kind == 2) {
				text = UiStrings.getString(374);
			} else {
				text = transfer.transferred / 1024L + "K" + "/" + transfer.size / 1024L + "K " + UiStrings.getString(550);
			}
			break;
		case 8:
			text = transfer.statusText;
			break;
		case 28:
			if (transfer.kind == 2) {
				text = UiStrings.getString(551);
			} else {
				text = transfer.size / 1024L + "K ";
				if (transfer.kind == 1) {
					text = text + UiStrings.getString(548);
				} else if (transfer.kind == 3) {
					text = text + UiStrings.getString(547);
				} else if (transfer.kind == 0) {
					text = text + transfer.fileName;
				}
			}
			break;
		case 29:
			if (transfer.kind == 2) {
				text = UiStrings.getString(366);
			} else {
				text = transfer.size / 1024L + "K " + UiStrings.getString(366);
			}
			break;
		case 30:
			if (transfer.kind == 2) {
				text = UiStrings.getString(374);
			} else {
				text = transfer.transferred / 1024L + "K" + "/" + transfer.size / 1024L + "K " + UiStrings.getString(549);
			}
			break;
		default:
			break;
		}

		return text;
	}

	/**
	 * File type 2 gets its own string for most states. State 6 with type 2, and unlisted states,
	 * give an empty string.
	 */
	public static String describeStatus(int fileType, int state) {
		String status = "";
		switch(state) {
		case 1:
			if (fileType == 2) {
				status = UiStrings.getString(375);
			} else {
				status = UiStrings.getString(376);
			}
			break;
		case 4:
			if (fileType == 2) {
				status = UiStrings.getString(367);
			} else {
				status = UiStrings.getString(552);
			}
			break;
		case 5:
			if (fileType == 2) {
				status = UiStrings.getString(372);
			} else {
				status = UiStrings.getString(557);
			}
			break;
		case 6:
			if (fileType != 2) {
				status = UiStrings.getString(368);
			}
			break;
		case 7:
		case 25:
			status = UiStrings.getString(369);
			break;
		case 10:
			status = UiStrings.getString(382);
			break;
		case 24:
			if (fileType == 2) {
				status = UiStrings.getString(370);
			} else {
				status = UiStrings.getString(371);
			}
			break;
		case 26:
			if (fileType == 2) {
				status = UiStrings.getString(554);
			} else {
				status = UiStrings.getString(556);
			}
			break;
		case 27:
			if (fileType == 2) {
				status = UiStrings.getString(554);
			} else {
				status = UiStrings.getString(553);
			}
			break;
		case 31:
			if (fileType != 2) {
				status = UiStrings.getString(368);
			} else {
				status = UiStrings.getString(554);
			}
			break;
		default:
			status = "";
			break;
		}

		return status;
	}

	/**
	 * Codes 11 and 20 both name the running transfer's kind, with a generic name as fallback, and
	 * fill format 381 or 380. Codes 21 to 23 give fixed strings, and any other code gives an empty
	 * string.
	 */
	private String getInfoText(int errorCode) {
		String text = "";
		switch(errorCode) {
		case 11:
		case 20: {
			String transferName = "";
			Badge transfer;
			if ((transfer = this.app.transferManager.findTransfer(-1L)) != null) {
				if (transfer.kind == 1) {
					transferName = UiStrings.getString(558) + UiStrings.getString(548);
				} else if (transfer.kind == 3) {
					transferName = UiStrings.getString(558) + UiStrings.getString(547);
				} else if (transfer.kind == 2) {
					transferName = UiStrings.getString(341);
				}
			}

			if (transferName.equals("")) {
				transferName = UiStrings.getString(558) + UiStrings.getString(559);
			}

			if (errorCode == 11) {
				text = UiStrings.formatString(381, new String[]{transferName});
				break;
			}

			text = UiStrings.formatString(380, new String[]{transferName});
			break;
		}
		case 21:
			text = UiStrings.getString(379);
			break;
		case 22:
			text = UiStrings.getString(377);
			break;
		case 23:
			text = UiStrings.getString(378);
			break;
		default:
			break;
		}

		return text;
	}

	// builds a GUID-like file name from the current time
	private static String createGuidName() {
		String prefix = "{EADD2367-2334-4234-2434-22";
		String suffix = "}";
		// The time is stored least significant byte first, and the first ten characters of
		// Codec.toHex's output complete the name.
		long millis = System.currentTimeMillis();
		byte[] bytes = new byte[8];
		bytes[7] = (byte)((int)(millis >> 56));
		bytes[6] = (byte)((int)(millis >> 48));
		bytes[5] = (byte)((int)(millis >> 40));
		bytes[4] = (byte)((int)(millis >> 32));
		bytes[3] = (byte)((int)(millis >> 24));
		bytes[2] = (byte)((int)(millis >> 16));
		bytes[1] = (byte)((int)(millis >> 8));
		bytes[0] = (byte)((int)millis);
		String hex = Codec.toHex(bytes).substring(0, 10);
		String name = prefix + hex + suffix;
		return name;
	}

	/**
	 * Closes the recording bar and returns the list to full height; only mode 3 is moved back to
	 * mode 0.
	 */
	private void resetView() {
		if (this.mode == 3) {
			this.mode = 0;
		}

		this.recording = false;
		this.recordingTicks = 0;
		this.messageList.setPosition(this.listRect.x, this.listRect.y);
		this.messageList.setHeight(this.listRect.height);
	}

	/**
	 * A null transfer is ignored, so showItem leaves the bar closed when there is nothing to show.
	 */
	private void startFileView(Badge transfer) {
		if (transfer != null) {
			this.fileMode = true;
			this.selectedFile = transfer;
			this.messageList.setPosition(this.listRect.x, this.listRect.y);
			this.messageList.setHeight(this.listRect.height - this.attachBarRect.height);
		}

	}

	/**
	 * With restart the timer starts from now. Without it, an earlier start time, such as one set
	 * by onFileReady, is kept unless it was never set.
	 */
	private void startPreview(boolean restart) {
		this.previewMode = true;
		if (restart) {
			this.previewStartTime = System.currentTimeMillis();
		} else if (this.previewStartTime <= 0L) {
			this.previewStartTime = System.currentTimeMillis();
		}

		this.messageList.setPosition(this.listRect.x, this.listRect.y);
		this.messageList.setHeight(this.listRect.height - this.toolbarRect.height);
	}

	/**
	 * Also clears preview mode, so any transfer bar closes and the list regains full height.
	 */
	private void endFileView() {
		this.selectedFile = null;
		if (this.mode == 3) {
			this.mode = 0;
		}

		this.fileMode = false;
		this.previewMode = false;
		this.messageList.setPosition(this.listRect.x, this.listRect.y);
		this.messageList.setHeight(this.listRect.height);
	}

	/**
	 * Only the conversation on screen is affected; transfers for other targets end without any
	 * change here.
	 */
	public final void onTransferEnded(long targetId) {
		if (this.active && this.currentItem != null && targetId == this.currentItem.getId()) {
			this.endFileView();
		}

	}

	// appends a time-based suffix until no file of that name exists in the save directory
	private static String uniqueFileName(String name) {
		String extension;
		String suffix;
		name = baseName(name);
		// Each pass splits off the extension at the last dot after position 0, so ".cfg" keeps its
		// whole name, and adds the last seven digits of the clock. If "a.jpg" exists it becomes
		// "a_" plus seven digits plus ".jpg", and the check runs again on the new name.
		for(; FileStore.exists(name, saveDirectory); name = name + "_" + suffix + extension) {
			int dot = name.lastIndexOf('.');
			extension = "";
			if (dot > 0) {
				extension = name.substring(dot, name.length());
				name = name.substring(0, dot);
			}

			String millis = String.valueOf(System.currentTimeMillis());
			suffix = millis.substring(millis.length() - 7, millis.length());
		}

		return name;
	}

	// keeps only the last path component of a file name
	private static String baseName(String name) {
		if (name == null) {
			return name;
		}

		// Both slash kinds are cut: "dir/sub\x.jpg" gives "x.jpg". Null passes through unchanged.
		int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return cut >= 0 ? name.substring(cut + 1) : name;
	}

	/**
	 * With the legacy flag, waiting files larger than the known directory's free space are
	 * refused. Without it, kind 0 and anything over 100000 bytes are refused. A waiting voice
	 * clip, or a kind 3 file under 51200 bytes, is accepted at once, except with the legacy flag
	 * and no save directory. Returns true when the bar opens in the conversation on screen;
	 * otherwise a sound and vibration signal it and false is returned.
	 */
	public final boolean onFileReady(long targetId, Badge transfer) {
		if (Platform.legacyFlag) {
			if (transfer.state == 28 && saveDirectory != null && saveDirectory.length() > 0 && transfer.size > FileStore.getFreeSpace(saveDirectory)) {
				this.showMessage(UiStrings.getString(655));
				this.app.transferManager.refuseTransfer(transfer.id);
				return true;
			}
		} else {
			if (!Platform.legacyFlag && transfer.kind == 0) {
				this.showMessage(UiStrings.getString(377));
				this.app.transferManager.refuseTransfer(transfer.id);
				return true;
			}

			if (!Platform.legacyFlag && transfer.size > 100000L) {
				this.showMessage(UiStrings.getString(378));
				this.app.transferManager.refuseTransfer(transfer.id);
				return true;
			}
		}

		if (transfer.state == 28 && (transfer.kind == 3 && transfer.size < 51200L || transfer.kind == 1)) {
			TransferSink target;
			if (Platform.legacyFlag) {
				if (saveDirectory != null && saveDirectory.length() > 0) {
					transfer.fileName = uniqueFileName(transfer.fileName);
					target = new TransferSink(transfer.fileName, saveDirectory, true);
					this.app.transferManager.acceptTransfer(transfer.id, target);
				}
			} else {
				target = new TransferSink(new ByteArrayOutputStream());
				this.app.transferManager.acceptTransfer(transfer.id, target);
			}
		}

		// A kind 2 transfer starts the preview timer here, so startPreview(false) in showItem
		// keeps this time.
		if (transfer.kind == 2) {
			this.previewStartTime = System.currentTimeMillis();
		}

		if (this.active && this.currentItem != null && targetId == this.currentItem.getId()) {
			this.startFileView(transfer);
			return true;
		} else {
			this.app.playSound(1);
			this.app.vibrate(500);
			return false;
		}
	}

	public final void onFilePreview(long targetId, Badge transfer, byte[] imageData) {
		// The first matching call only opens the preview bar, and later calls decode frames. A
		// frame that fails to decode leaves the previous image and size in place.
		if (this.active && this.currentItem != null && targetId == this.currentItem.getId() && this.selectedFile != null && transfer.id == this.selectedFile.id && this.active) {
			if (!this.previewMode) {
				this.startPreview(true);
			} else if (imageData != null) {
				try {
					this.previewImage = Image.createImage(imageData, 0, imageData.length);
					this.previewWidth = this.previewImage.getWidth();
					this.previewHeight = this.previewImage.getHeight();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Shows the text for the transfer's state, and only in the conversation on screen.
	 */
	public final void onFileError(long targetId, Badge transfer) {
		if (this.currentItem != null && targetId == this.currentItem.getId()) {
			this.showMessage(this.getInfoText(transfer.state));
		}

	}

	/**
	 * A negative descriptor shows a failure message. Result 1 is a finished open, sent as kind 3
	 * in image mode for image files and as kind 0 otherwise. Result 0 is a chosen save location:
	 * the directory is remembered the first time, and a file whose free space is at or below the
	 * transfer size is refused and its descriptor discarded.
	 */
	public final void onFileImported(int fileDescriptor, int result) {
		if (fileDescriptor >= 0) {
			if (result == 1) {
				String name = FileStore.getFileName(fileDescriptor);
				StreamSource source = new StreamSource(fileDescriptor);
				if (this.imageMode && FileBrowser.isImageFile(name)) {
					this.app.transferManager.sendStream(this.currentItem.getId(), 3, name, source);
				} else {
					this.app.transferManager.sendStream(this.currentItem.getId(), 0, name, source);
				}
			} else if (result == 0) {
				if (saveDirectory == null) {
					this.app.getFileBrowser();
					saveDirectory = FileBrowser.getCurrentPath();
				}

				this.selectedFile.fileName = FileStore.getFileName(fileDescriptor);
				long freeSpace = FileStore.getFreeSpaceFor(fileDescriptor);
				if (freeSpace <= this.selectedFile.size) {
					this.showMessage(UiStrings.getString(655));
					this.app.transferManager.refuseTransfer(this.selectedFile.id);
					FileStore.discard(fileDescriptor);
				} else {
					TransferSink sink = new TransferSink(fileDescriptor);
					this.app.transferManager.acceptTransfer(this.selectedFile.id, sink);
				}
			}
		} else {
			this.app.showMessage(UiStrings.getString(651));
		}

	}

	/**
	 * Cancelling the file browser changes no state here.
	 */
	public final void onCancel() {
	}
}
