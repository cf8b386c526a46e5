/*
 * Runs a login screen with an ID field, a drop list of up to three saved accounts from
 * AccountStore, a password field, four option check boxes, a settings button and a soft-key menu.
 * It also has a scrollable notice page that can appear on entry. Keys arrive in onTap, which moves
 * focusIndex, toggles optionFlags or opens a TextBox whose commands come back through
 * commandAction. Saved records are unpacked by loadSavedAccount, and submitting goes through
 * onCommand, sometimes a confirm dialog, and then submitLogin, which packs the flags and calls
 * AccountStore.login. While animating is set, draw shows a bouncing progress block instead of the
 * form, and onTap accepts only the cancel key.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * 登录界面
 */
public final class SaveSlotScreen extends CanvasItem implements ActionListener, KeyHandler, CommandListener {
	/**
	 * Dialog ID taken once when the class loads. onLeftSoftKey and onRightSoftKey act only when
	 * the host's current dialog ID equals it, so answers to other dialogs are ignored.
	 */
	private static final int confirmToken;

	private final String backLabel;
	private final String leftLabel;
	private final String rightLabel;
	private final String idLabel;
	private final String passwordLabel;

	/**
	 * Status text shown under the wait animation when AccountStore.login returns -3.
	 */
	private static final String hintText;
	/**
	 * Title drawn centred at the top of the wait animation.
	 */
	private static final String titleText;
	private final String closeLabel;
	private GameContext host;

	private String idText;
	private String password;
	private Rect bounds;

	/**
	 * Created on the first press of the settings button and reused after that.
	 */
	public SettingsScreen subScreen;

	/**
	 * Width of the settings button: the small-font width of string 567 plus 20 pixels of padding.
	 */
	private static final int buttonWidth;
	/**
	 * Small font height plus 4. The settings button is drawn this tall, because bounds adds 8 and
	 * drawMainMenu subtracts it again.
	 */
	private static final int rowHeight;
	/**
	 * Nine labels, one for each entry of optionFlags. Only the first four are drawn as check-box
	 * rows.
	 */
	static String[] menuLabels;
	/**
	 * Nine option flags that submitLogin packs into the login bit word and loadSavedAccount
	 * unpacks from a saved record. Only index 0 starts true, as in clearOptions.
	 */
	boolean[] optionFlags;
	/**
	 * 聚焦的内容下标：0为ID，1为密码，2~5为选项按钮，6为设置按钮。
	 */
	private int focusIndex;

	private TextBox editBox;
	private Command okCommand;
	private Command cancelCommand;
	private Command extraCommand;
	/**
	 * While true, draw shows the progress animation, canFocus returns true and onTap accepts only
	 * the right soft key.
	 */
	boolean animating;
	/**
	 * Horizontal position counter for the bouncing block. It runs from 0 up to twice the track
	 * width.
	 */
	private int animOffset;
	private String statusText;
	/** 提交时随机选取的提示文本下标 */
	private int pickedIndex;
	private CommandMenu menu;
	private boolean pendingLoad;
	/** 进入界面时是否显示说明文本 */
	private boolean autoReload;
	/** 说明文本 */
	private String helpText;
	private boolean highlighted;
	/** 界面模式：0为登录，1为说明文本 */
	private int viewMode;
	/**
	 * Wrapped lines of helpText, stored as char arrays. Each one is turned back into a String when
	 * it is drawn.
	 */
	private Vector helpLines;
	/** 说明文本字体 */
	private Font font;
	/**
	 * Index of the first visible help line.
	 */
	private int scrollOffset;
	private int linesPerPage;
	private int lineCount;
	/**
	 * Extra blank lines of scroll room below the help text, so the check box under the text can be
	 * scrolled into view.
	 */
	private int scrollPadding;
	/**
	 * Parallel arrays of length savedCount. Index i in each array belongs to the same saved
	 * record.
	 */
	private String[] savedIdTexts;
	private String[] savedPasswords;
	private long[] savedIds;
	private int[] savedOptionBits;
	private byte[] savedGenders;
	private byte[][] savedAvatars;
	private boolean selecting;
	private int selectedIndex;
	private int savedCount;
	private static final String messagePrefix;
	private static final String messageSuffix;
	/**
	 * Asks for the account password before a saved record is removed. Its two commands are handled
	 * in commandAction.
	 */
	private Form passwordForm;
	private TextField passwordField;
	private Command formOkCommand;
	private Command formCancelCommand;
	private StringItem messageItem;
	/**
	 * Builds the fixed labels, the editor commands and the password form. host must already have a
	 * display, since the CommandMenu is built from it.
	 */
	public SaveSlotScreen(Image image, String title, GameContext host) {
		super(image, title);
		backLabel = UiStrings.getString(1);
		leftLabel = UiStrings.getString(30);
		rightLabel = UiStrings.getString(158);
		idLabel = new StringBuffer(String.valueOf(UiStrings.getString(28))).append("：").toString();
		passwordLabel = new StringBuffer(String.valueOf(UiStrings.getString(161))).append("：").toString();
		closeLabel = UiStrings.getString(263);
		TextRenderer.boldFont.getHeight();
		bounds = new Rect(0, 0, buttonWidth, rowHeight + 8);
		optionFlags=new boolean[9];
		optionFlags[0]=true;
		focusIndex=0;
		okCommand=new Command(UiStrings.getString(0),Command.OK,1);
		cancelCommand=new Command(UiStrings.getString(1),Command.BACK,2);
		extraCommand=new Command(UiStrings.getString(35),Command.OK,2);
		animating=false;
		animOffset=0;
		statusText=UiStrings.getString(157);
		pickedIndex=-1;
		pendingLoad=false;
		autoReload=true;
		helpText=null;
		highlighted=false;
		viewMode=0;
		helpLines=null;
		font=TextRenderer.boldFont;
		scrollOffset=0;
		linesPerPage=0;
		lineCount=0;
		scrollPadding=2;
		selecting=false;
		selectedIndex=0;
		savedCount=0;
		passwordForm = new Form(UiStrings.getString(195));
		passwordField = new TextField(UiStrings.getString(163), "", 16, TextField.PASSWORD);
		formOkCommand = new Command(UiStrings.getString(0), Command.OK, 1);
		formCancelCommand = new Command(UiStrings.getString(1), Command.BACK, 2);
		messageItem = new StringItem("", "");
		this.host=host;
		menu=new CommandMenu(host.display);
		passwordForm.append(messageItem);
		passwordForm.append(passwordField);
		passwordForm.addCommand(formOkCommand);
		passwordForm.addCommand(formCancelCommand);
		passwordForm.setCommandListener(this);
	}
	
	public final void update() {
		// The settings button's bounds. The constructor sets them too, since drawMainMenu needs them
		// before the first update.
		bounds=new Rect(0,0,buttonWidth,rowHeight+8);
	}
	
	/**
	 * Draws one of two views chosen by viewMode: 0 is the login form or its wait animation, 1 is
	 * the help page.
	 */
	public final void draw(Graphics g) {
		switch (viewMode) {
		case 0:
			if(animating){
				g.setFont(TextRenderer.normalFont);
				g.setColor (host.theme.backgroundColor);
				g.fillRect (0,0,parent.getWidth(),parent.getHeight());
				// Distance the 45-pixel block can travel inside a 20-pixel margin. For example, a
				// 240-pixel screen gives a track of 175.
				int track=host.display.getBounds().width-20-45;
				g.setColor (host.theme.textColor);
				TextRenderer.drawText(titleText,host.display.getBounds().width/2,23,Graphics.BASELINE|Graphics.HCENTER,g);
				TextRenderer.drawText(statusText,8,46,Graphics.TOP|Graphics.LEFT,g);
				UiPainter.drawBorder (9,73,track+45+2,12,host.theme.borderColor,host.theme.borderColor,g);
				int blockX;
				// The block bounces back and forth. animOffset runs from 0 up to 2*track. For
				// example, with track 100 and offset 150, blockX = 10 + 200 - 150 = 60, so the block is
				// moving left again.
				if(animOffset<track){
					blockX=10+animOffset;
				}else{
					blockX=10+track*2-animOffset;
				}
				UiPainter.fillGradientRect (blockX+1,75,43,8,host.theme.gradientStart,host.theme.gradientEnd,1,false,g);
				g.setColor(host.theme.gradientEnd);
				g.drawLine (blockX+1,74,blockX+45-2,74);
				g.drawLine (blockX+1,83,blockX+45-2,83);
				g.drawLine (blockX,75,blockX,82);
				g.drawLine (blockX+45-1,75,blockX+45-1,82);
				// Each frame moves the block 3 pixels, so draw also drives the animation. With a
				// track of 175, a round trip is the offsets 0 to 348, which is 117 frames.
				animOffset+=3;
				if(animOffset>=track*2){
					animOffset=0;
				}
 				// Picks text group 5 or 4 by AccountStore.isWide, the same test submitLogin uses,
 				// so pickedIndex stays within the count of the group being read.
 				String tip=ServerClient.getText((AccountStore.isWide()?5:4),pickedIndex);
 				GraphicsUtil.drawTextBlock(g, tip, (AccountStore.isWide()?TextRenderer.smallFont:TextRenderer.normalFont), 
 						(AccountStore.isWide()?host.theme.highlightColor:host.theme.textColor), 
 						8, 104, host.display.getBounds().width-16, parent.getHeight()-74+30, 4);
				// While the animation runs, the title is blank and the subtitle shows the back
				// label. The right soft key cancels the edit and stops the animation.
				super.title="";
				super.subtitle=backLabel;
				return;
			}
			drawMainMenu(g);
			break;
		case 1:
			g.setColor(host.theme.statusBackground);
			g.fillRect (0,0,parent.getWidth(),parent.getHeight());
			// An empty or missing help text leaves only the background fill.
			if(helpText==null||helpText.length()<=0){
				return;
			}
			// The caller's clip and font are saved here and restored after the text and check box
			// are drawn.
			int clipX=g.getClipX();
			int clipY=g.getClipY();
			int clipWidth=g.getClipWidth();
			int clipHeight=g.getClipHeight();
			Font oldFont=g.getFont();
			int height=parent.getHeight();
			int lineHeight=font.getHeight()+4;
			// Each scroll step moves the text up by one line height. For example, a 16-pixel font
			// gives a line height of 20, and scrollOffset 3 puts the first line at 8 - 60 = -52.
			int top=8-scrollOffset*lineHeight;
			g.setClip(0,0,parent.getWidth(),height);
			g.setColor(host.theme.accentColor);
			g.setFont(font);
			int i;
			for (i = 0; i < lineCount; i++) {
				TextRenderer.drawText (new String((char[]) helpLines.elementAt(i)), 7, top+i*lineHeight, Graphics.TOP | Graphics.LEFT, g);
			}
			Font labelFont=TextRenderer.normalFont;
			String message = UiStrings.getString(414);
			int textWidth = labelFont.stringWidth (message);
			// Centres the check-box frame, which is textWidth + 19 wide. For example, a 240-pixel
			// screen and 100-pixel text give boxX = 63.
			int boxX = (host.display.getBounds().width-14-textWidth)/2;
			// Puts the box one blank line below the last help line, inside the scrollPadding room.
			int boxY = top+i*lineHeight+lineHeight;
			int boxHeight = Math.max (12, labelFont.getHeight())+8;
			g.setFont(labelFont);
			host.drawCheckBox (highlighted,boxX,boxY+(boxHeight-12)/2,g);
			host.drawFrame (boxX,boxY,textWidth+19,boxHeight,g);
			int textX=boxX+12+7;
			// Bottom-anchored y that centres the label vertically inside the frame.
			int textY=boxY+boxHeight-(boxHeight-labelFont.getHeight())/2;
			g.setColor(host.theme.accentColor);
			g.drawString (message, textX,textY,Graphics.BOTTOM|Graphics.LEFT);
			super.title=UiStrings.getString(0);
			super.subtitle="";
			g.setFont(oldFont);
			g.setClip(clipX,clipY,clipWidth,clipHeight);
			// The scroll bar appears only when the text plus padding overflows one page. Its range
			// matches onTap's limit: 20 lines with 10 per page gives 13 positions, offsets 0 to
			// 12.
			if(lineCount+scrollPadding>linesPerPage){
				host.drawArrowScrollBar(scrollOffset,lineCount+scrollPadding-linesPerPage+1,0,host.display.getBounds().width-5,0,height,g);
			}
			return;
		default:
			break;
		}
	}
	
	public final void showText(String message) {
		host.showMessage(message);
	}
	/**
	 * Repaints the whole form only when the menu is hidden or CommandMenu reports a pending
	 * repaint, so an open menu is not painted over on every frame. The soft-key titles are set on
	 * every call.
	 */
	private void drawMainMenu(Graphics g) {
		if(!menu.isVisible()||CommandMenu.isRepaintPending()){
			g.setColor(host.theme.backgroundColor);
			g.fillRect (0,0,parent.getWidth(),parent.getHeight());
			Font textFont=TextRenderer.normalFont;
			int height=textFont.getHeight();
			g.setFont(textFont);
			int fieldX=10+textFont.stringWidth (idLabel);
			int fieldHeight=height+4;
			final int fieldWidth=parent.getWidth()-fieldX-10;
			
			String shownId;
			// An ID of "0" is shown as empty, the same way openEditor treats it.
			if(idText==null||idText.equals("0")){
				shownId="";
			}else{
				shownId=idText;
			}
			
			String shownPassword;
			if(password==null||password.trim().length()<=0){
				shownPassword="";
			}else{
				// The mask is always six asterisks, whatever the password length, so the length is
				// never shown.
				shownPassword="******";
			}
			// The ID field is shortened so the square drop button, fieldHeight wide, fits at its right end.
			host.drawTextField (shownId,textFont,fieldX,25+(30-fieldHeight)/2,fieldWidth-fieldHeight+2,fieldHeight,focusIndex==0,g);
			host.drawDropButton (fieldX+fieldWidth-fieldHeight,25+(30-fieldHeight)/2,fieldHeight,fieldHeight,g);
			host.drawTextField (shownPassword,textFont,fieldX,55+(30-fieldHeight)/2,fieldWidth,fieldHeight,focusIndex==1,g);
			if(focusIndex==0){
				host.drawFrame (fieldX-1,25+((30-fieldHeight)/2)-1,fieldWidth,fieldHeight,g);
			}else if(focusIndex==1){
				host.drawFrame (fieldX-1,55+((30-fieldHeight)/2)-1,fieldWidth,fieldHeight,g);
			}
			g.setColor(host.theme.textColor);
			TextRenderer.drawText (idLabel,10,25+((30-height)/2),Graphics.TOP|Graphics.LEFT,g);
			TextRenderer.drawText (passwordLabel,10,55+((30-height)/2),Graphics.TOP|Graphics.LEFT,g);
			int left=fieldX-4;
			int checkX=left+4;
			int padding=(24-textFont.getHeight())/2;
			int rowY=0;
			// Four 24-pixel rows start at y 90, and focusIndex 2 to 5 map to rows 0 to 3. After
			// the loop rowY holds the last row's y, 162, so the settings button is placed at 190.
			for(int row=0;row<4;++row){
				rowY=90+row*24;
				if(focusIndex-2==row){
					host.drawFrame (left,rowY,textFont.stringWidth (menuLabels[row])+26,24,g);
				}
				host.drawCheckBox (optionFlags[row],checkX,101+row*24-6,g);
				g.setColor(host.theme.textColor);
				TextRenderer.drawText (menuLabels[row],left+20,rowY+padding,Graphics.TOP|Graphics.LEFT,g);
			}
			UiPainter.drawBevelBox (checkX,rowY+24+4,bounds.width,bounds.height-8,host.theme.frameLight,host.theme.frameDark,host.theme.frameFill,g);
			g.setFont(TextRenderer.smallFont);
			if(focusIndex==6){
				host.drawFrame (checkX-3,rowY+24+4-3,bounds.width+5,bounds.height-8+5,g);
			}
			g.setColor(host.theme.labelColor);
			g.drawString (UiStrings.getString(567),checkX+bounds.width/2,rowY+24+(bounds.height-height)/2,Graphics.TOP|Graphics.HCENTER);
			g.setFont(TextRenderer.normalFont);
			CommandMenu.repaintDone();
			// Marks this item as selected while the pop-up menu is open.
			if(menu.isVisible()){
				super.setSelected(true);
			}else{
				super.setSelected(false);
			}
			if(selecting){
				// Copies the saved IDs and adds one final entry, so the list is savedCount + 1
				// long.
				String[] array = new String[savedIdTexts.length + 1];
				for (int i = 0; i < savedIdTexts.length; ++i) {
					array[i] = savedIdTexts[i];
				}
				array[savedIdTexts.length] = UiStrings.getString(541);
				
				// Drops the list directly below the ID field's bottom edge, at the same x and
				// width as the field.
				host.drawDropList(array, TextRenderer.normalFont,
						selectedIndex, fieldX, 25 + ((30 - fieldHeight) / 2) + fieldHeight, fieldWidth, g);
			}
		}
		// Places the menu at the bottom of the screen and shows it as an overlay on the chat
		// panel. The menu and the drop list share the same pair of soft-key titles.
		if(menu.isVisible()){
			menu.setPosition(0,parent.getHeight()-menu.getHeight());
			host.chatPanel.setOverlay (menu);
			super.title=UiStrings.getString(218);
			super.subtitle=UiStrings.getString(238);
		}else if(selecting){
			super.title=UiStrings.getString(218);
			super.subtitle=UiStrings.getString(238);
		}else{
			super.title=leftLabel;
			super.subtitle=rightLabel;
		}
	}
	
	/**
	 * Each time the screen gets a parent, any running animation is stopped, the slots are reloaded
	 * and the first saved record is shown.
	 */
	protected final void setParent(ScreenParams parent) {
		super.setParent(parent);
		animating=false;
		loadSavedAccounts();
		if(savedCount>0){
			loadSavedAccount(0);
		}
	}

	/**
	 * Reads the three fixed slots from AccountStore and keeps only those that hasSlot accepts.
	 */
	private void loadSavedAccounts() {
		String[] passwords = new String[3];
		long[] ids = new long[3];
		int[] bits = new int[3];
		byte[] genders = new byte[3];
		byte[][] avatars = new byte[3][];
		AccountStore.loadSlots(ids, passwords, bits, genders, avatars);
		savedCount=3;
		// savedCount is 3 minus the slots AccountStore reports as empty. The second pass compacts
		// the occupied slots in their original order, so a record index is not the slot number.
		for (int i = 0; i < 3; ++i) {
			if (!AccountStore.hasSlot(ids[i])) {
				--savedCount;
			}
		}
		
		savedIds = new long[savedCount];
		savedIdTexts = new String[savedCount];
		savedPasswords = new String[savedCount];
		savedOptionBits = new int[savedCount];
		savedGenders = new byte[savedCount];
		savedAvatars = new byte[savedCount][];
		int at = 0;
		for (int i = 0; i < 3; ++i) {
			if (AccountStore.hasSlot(ids[i])) {
				savedIds[at] = ids[i];
				savedIdTexts[at] = new StringBuffer(String.valueOf(ids[i])).toString();
				
				savedPasswords[at] = passwords[i];
				savedOptionBits[at] = bits[i];
				savedGenders[at] = genders[i];
				savedAvatars[at] = avatars[i];
				++at;
			}
		}
	}
	
	/**
	 * Routes keys in priority order: help page first, then the wait animation, the open menu, the
	 * drop list, and finally the form itself.
	 */
	public final void onTap(int key) {
		int action=host.display.getGameAction(key);
		if(viewMode==1){
			if(action==Canvas.FIRE){
				// highlighted and autoReload start out opposite and always flip together. Ticking
				// the box therefore turns the help text off for the next visit. The choice is
				// stored only when leaving with the left soft key.
				highlighted=!highlighted;
				autoReload=!autoReload;
				return;
			}
			if(key==Platform.leftSoftKey()){
				AccountStore.setAutoReload (autoReload);
				viewMode=0;
				return;
			}
			if(action==Canvas.UP){
				if(scrollOffset>0){
					--scrollOffset;
				}
			}else if(action==Canvas.DOWN&&scrollOffset<scrollPadding+lineCount-linesPerPage){
				++scrollOffset;
			}
			return;
		}
		if(!animating){
			if(menu.isVisible()){
				menu.handleKey(key);
				return;
			}
			if(selecting){
				if(host.display.getGameAction(key)==Canvas.UP){
					if(--selectedIndex<0){
						selectedIndex=0;
					}
					return;
				}
				if(host.display.getGameAction(key)==Canvas.DOWN){
					// selectedIndex ranges from 0 to savedCount. The extra last position is the
					// entry appended after the saved IDs, and it starts a new, empty ID.
					if(++selectedIndex>savedCount){
						selectedIndex=savedCount;
					}
					return;
				}
				// A digit key jumps straight into the ID editor. focusIndex is still 0 here,
				// because the drop list opens only from focus 0.
				if(key>=Canvas.KEY_NUM0&&key<=Canvas.KEY_NUM9){
					selecting=false;
					openEditor();
					return;
				}
				if(host.display.getGameAction(key)==Canvas.FIRE||key==Platform.leftSoftKey()){
					if(selectedIndex<savedCount){
						selecting=false;
						loadSavedAccount(selectedIndex);
						return;
					}
					if(selectedIndex==savedCount){
						selecting=false;
						// Clears the fields and options first, so a new ID starts from default
						// options. Then it opens the ID editor.
						resetFields();
						openEditor();
						return;
					}
				}else if(key==Platform.rightSoftKey()||key==Platform.backKey()){
					selecting=false;
					return;
				}
				return;
			}
			if(host.display.getGameAction(key)==Canvas.UP){
				// Focus wraps around among the seven targets: UP from 0 goes to 6, and DOWN from 6
				// goes to 0.
				focusIndex=(focusIndex-1+7)%7;
				return;
			}
			if(host.display.getGameAction(key)==Canvas.DOWN){
				focusIndex=(focusIndex+1)%7;
				return;
			}
			if(host.display.getGameAction(key)==Canvas.FIRE){
				switch(focusIndex){
				case 0:
					selectedIndex=0;
					selecting=true;
					return;
				case 1:
					openEditor();
					return;
				case 2:
				case 3:
				case 5:
					// Focus 2, 3 and 5 only toggle flags 0, 1 and 3. Focus 4 toggles flag 2 and
					// also pushes store option 0 at once, with the same mapping used elsewhere.
					optionFlags[focusIndex-2]=!optionFlags[focusIndex-2];
					return;
				case 4:
					optionFlags[focusIndex-2]=!optionFlags[focusIndex-2];
					if(optionFlags[focusIndex-2]){
						AccountStore.setOption (0,(short)1);
					}else{
						AccountStore.setOption (0,(short)0);
					}
					return;
				case 6:
					if(subScreen==null){
						subScreen=new SettingsScreen(host.display,host,this,false);
					}
					subScreen.setExtended (false);
					subScreen.loadSettings();
					host.display.setScreen(subScreen,true);
					return;
				default:
					return;
				}
			}else{
				// Command.OK has the value 4 in MIDP, so the right soft key goes through the same
				// submit path as the menu item with command 4.
				if(key==Platform.rightSoftKey()){
					onCommand(4);
					return;
				}
				if(key==Platform.leftSoftKey()){
					// The menu is rebuilt every time it opens, because the remove entry depends on
					// the current ID.
					menu.clear();
					menu.add(new MenuItem(UiStrings.getString(158),4,this,0));
					menu.add(new MenuItem(UiStrings.getString(159),5,this,0));
					// True when the typed ID matches a saved record. Only then is the remove entry
					// added with the last argument 0 instead of 2.
					boolean known=false;
					if (idText != null && idText.length() > 0) {
						int i = 0;
						while (i < savedIds.length) {
							if (savedIds[i] == Long.parseLong(idText)) {
								known = true;
								break;
							}
							++i;
						}
					}
					
					if(known){
						menu.add(new MenuItem(UiStrings.getString(195),1024,this,0));
					}else{
						menu.add(new MenuItem(UiStrings.getString(195),1024,this,2));
					}
					menu.add(new MenuItem(UiStrings.getString(219), 1006, host, 0));
					menu.add(new MenuItem(UiStrings.getString(148), 6, host, 0));
					menu.add(new MenuItem(closeLabel,8,this,0));
					menu.setVisible(true);
					return;
				}
				
				if (KeyFilterCanvas.isNumericKey(key)) {
					if(focusIndex==0||focusIndex==1){
						openEditor();
					}
				}else if(key==Platform.clearKey()){
					if(focusIndex==0){
						idText="";
					}else if(focusIndex==1){
						password="";
					}
				}
			}
			return;
		}
		// Reached only while animating. Any key other than the right soft key is ignored.
		if(key==Platform.rightSoftKey()){
			animating=false;
			AccountStore.cancelLogin();
		}
	}
	
	/**
	 * Copies record index, not slot number, into the fields. It pushes store options 0 and 1, with
	 * option 1 set opposite to flag 4.
	 */
	private void loadSavedAccount(int index) {
		idText=Long.toString(savedIds[index]);
		password=savedPasswords[index];
		int bits = savedOptionBits[index];
		// Unpacks the saved option word into the nine flags. Bit 0x1 is inverted: a clear bit
		// means flag 3 is true. For example, 0x0D sets flags 0 and 2 and leaves flags 1 and 3
		// false. This must stay the exact mirror of the packing in submitLogin.
		optionFlags[0] = ((bits & 0x4) != 0x0);
		optionFlags[1] = ((bits & 0x2) != 0x0);
		optionFlags[2] = ((bits & 0x8) != 0x0);
		optionFlags[3] = ((bits & 0x1) == 0x0);
		optionFlags[4] = ((bits & 0x10) != 0x0);
		optionFlags[5] = ((bits & 0x20) != 0x0);
		optionFlags[6] = ((bits & 0x40) != 0x0);
		optionFlags[7] = ((bits & 0x80) != 0x0);
		optionFlags[8] = ((bits & 0x100) != 0x0);
		if(optionFlags[2]){
			AccountStore.setOption(0,(short)1);
		}else{
			AccountStore.setOption(0,(short)0);
		}
		if(optionFlags[4]){
			AccountStore.setOption(1,(short)0);
		}else{
			AccountStore.setOption(1,(short)1);
		}
		// Shows the record's stored face and avatar in the chat panel every time a record is loaded.
		host.setPanelAvatar(savedGenders[index],savedAvatars[index]);
	}
	
	/**
	 * Opens a numeric ID box of up to 10 characters or a password box of up to 16, depending on
	 * focusIndex. Any other focus opens nothing. The paste command is added only when Capability
	 * is both supported and enabled.
	 */
	private void openEditor() {
		if(focusIndex==0){
			if(idText==null){
				idText="";
			}
			editBox=new TextBox(UiStrings.getString(162),(idText.equals("0")?"":idText),10,TextField.NUMERIC);
			editBox.addCommand(okCommand);
			if(Capability.isSupported()&&Capability.isEnabled()){
				editBox.addCommand(extraCommand);
			}
		}else if(focusIndex==1){
			if(password==null){
				password="";
			}
			editBox=new TextBox(UiStrings.getString(163),password,16,TextField.PASSWORD);
			editBox.addCommand(okCommand);
		}else{
			return;
		}
		editBox.addCommand(cancelCommand);
		editBox.setCommandListener(this);
		host.display.showDisplayable(editBox,true);
	}

	/**
	 * Serves both the editor TextBox and passwordForm. For the shared OK command, focusIndex tells
	 * which field the text belongs to, since openEditor builds a box only for focus 0 or 1.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if(command.equals(okCommand)){
			String text=((TextBox)displayable).getString();
			if(text==null){
				text="";
			}
			if(focusIndex==0){
				long id;
				try{
					// The ID must parse as a long. A known ID loads its saved record. An unknown
					// one sends kind 0 with no payload and clears the password and options.
					id=Long.parseLong(text);
				}catch(NumberFormatException ex2){
					host.display.showAlert(new Alert(UiStrings.getString(164),UiStrings.getString(17),null,AlertType.INFO));
					return;
				}
				idText=text;
				int index=-1;
				for(int i=0;i<savedCount;++i){
					if(savedIds[i]==id){
						index=i;
						break;
					}
				}
				if(index>=0){
					loadSavedAccount(index);
					host.display.goBack();
					return;
				}
				// For an unknown ID, the avatar, password and options are cleared so values from
				// the earlier record do not carry over.
				host.setPanelAvatar((byte)0,null);
				password="";
				clearOptions();
			}else if(focusIndex==1){
				password=text;
			}
			host.display.goBack();
			return;
		}
		if(command.equals(cancelCommand)){
			host.display.goBack();
			return;
		}
		if(command.equals(extraCommand)){
			// Pastes into the open box and stays on it.
			Capability.paste(editBox);
			return;
		}
		if(command.equals(formOkCommand)){
			// On a wrong password the form stays open and an alert is shown. It closes only after
			// a removal succeeds.
			if(!removeSavedAccount(passwordField.getString())){
				host.display.showAlert(new Alert("","\u5bc6\u7801\u9519\u8bef",null,AlertType.INFO));
			} else {
				host.display.goBack();
			}
		} else if(command.equals(formCancelCommand)){
			host.display.goBack();
		}
	}
	public final void setStatusText(String text) {
		statusText=text;
	}
	/**
	 * Clears ID, password and flags, then pushes store options 0 and 1 from the cleared flags: 0
	 * gets 0 and 1 gets 1.
	 */
	public final void resetFields() {
		idText="";
		password="";
		clearOptions();
		if(optionFlags[2]){
			AccountStore.setOption(0,(short)1);
		} else {
			AccountStore.setOption(0,(short)0);
		}
		if(optionFlags[4]){
			AccountStore.setOption(1,(short)0);
		}else{
			AccountStore.setOption(1,(short)1);
		}
	}

	/**
	 * An ID that does not parse leaves id at 0, and hasSlot then decides. After a removal the
	 * slots are reloaded, and the first remaining record is shown or everything is cleared.
	 */
	private boolean removeSavedAccount(String password) {
		long id=0;
		try {
			id=Long.parseLong(idText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(!AccountStore.hasSlot(id)){
			return false;
		}
		if(AccountStore.removeAccount(id,password)){
			loadSavedAccounts();
			if(savedCount>0){
				loadSavedAccount(0);
			}else{
				this.password="";
				idText="";
				clearOptions();
				if(optionFlags[2]){
					AccountStore.setOption(0,(short)1);
				}else{
					AccountStore.setOption(0,(short)0);
				}
				if(optionFlags[4]){
					AccountStore.setOption(1,(short)0);
				}else{
					AccountStore.setOption(1,(short)1);
				}
				host.setPanelAvatar((byte)0,null);
			}
			return true;
		}
		return false;
	}
	/**
	 * override adds bit 512, which is set only when the confirm dialog is answered with the left
	 * soft key.
	 */
	private void submitLogin(boolean override) {
		// Chooses the wait tip at random. For example, nextInt -7 with a count of 5 gives 7 % 5 =
		// 2.
		pickedIndex=Math.abs(host.random.nextInt())%ServerClient.getCountFor((AccountStore.isWide()?5:4));
		int bits=0;
		// Packs the flags back into the bit layout that loadSavedAccount reads. Bit 1 is set when flag 3
		// is false. Bit 512 has no flag of its own; it comes only from the override argument.
		if(optionFlags[0]){
			bits|=4;
		}
		if(optionFlags[1]){
			bits|=2;
		}
		if(optionFlags[2]){
			bits|=8;
		}
		if(!optionFlags[3]){
			bits|=1;
		}
		if(optionFlags[4]){
			bits|=16;
		}
		if(optionFlags[5]){
			bits|=32;
		}
		if(optionFlags[6]){
			bits|=64;
		}
		if(optionFlags[7]){
			bits|=128;
		}
		if(optionFlags[8]){
			bits|=256;
		}
		if(override){
			bits|=512;
		}
		// Pushes store options 0, 1 and 5 from flags 2, 4 and 5 before logging in. Option 1 is
		// inverted.
		if(optionFlags[2]){
			AccountStore.setOption(0,(short)1);
		}else{
			AccountStore.setOption(0,(short)0);
		}
		if(optionFlags[4]){
			AccountStore.setOption (1,(short)0);
		}else{
			AccountStore.setOption (1,(short)1);
		}
		if(optionFlags[5]){
			AccountStore.setOption (5,(short)1);
		}else{
			AccountStore.setOption (5,(short)0);
		}
		// Tabs are created only once. The chat panel is attached and bound before login, so it is
		// ready for what the login produces.
		if(!host.tabsCreated){
			host.createTabs();
		}
		host.dataStore.attach(host.chatPanel,host.chatPanel);
		AccountStore.bindPanel(host.chatPanel);
		int result=AccountStore.login(Long.parseLong(idText),password,(short)bits);
		// A result of -3 still starts the animation, but shows hintText as status. A result of -1
		// or -2 shows an error and leaves the form without animating.
		if(result==-3){
			statusText=hintText;
		}else if(result==-2||result==-1){
			host.display.showAlert(new Alert(UiStrings.getString(16),UiStrings.getString(165),null,AlertType.ERROR));
			return;
		}
		animating=true;
		animOffset=0;
	}

	/**
	 * Handles soft-key and menu command codes. Unknown codes are ignored.
	 */
	public final void onCommand(int command) {
		switch (command) {
		case Command.OK:
			if(idText==null||idText.length()==0){
				host.display.showAlert(new Alert(UiStrings.getString(16),UiStrings.getString(165),null,AlertType.ERROR));
				return;
			}
			// When AccountStore is unlocked the login is sent directly. Otherwise a confirm dialog
			// is shown, and both of its answers still submit, differing only in the override bit.
			if(AccountStore.isUnlocked()){
				submitLogin(false);
				return;
			}
			host.showDialog(UiStrings.getString(583),UiStrings.getString(288),UiStrings.getString(289),confirmToken,this);
			return;
		case 8:
			host.display.goBack();
			return;
		case 1006:
			ServerClient.openItem(10,0);
			return;
		case 1024:
			StringBuffer sb = new StringBuffer();
			// Builds the prompt by putting the current ID between the prefix and suffix strings.
			// The password field is emptied each time the form opens.
			sb.append(messagePrefix).append(idText).append(messageSuffix);
			messageItem.setText(sb.toString());
			passwordField.setString("");
			host.display.showDisplayable(passwordForm, true);
			return;
		case 5:
			host.openInBrowser(ServerClient.getUrl((byte)4));
			return;
		default:
			return;
		}
	}
	/**
	 * Reports focus only while the wait animation runs or the menu is open.
	 */
	public final boolean canFocus() {
		return animating||menu.isVisible();
	}
	public final void exit() {
		super.exit();
	}
	/**
	 * With autoReload set, the help page is shown only when AccountStore is ready, the text is not
	 * empty and the chat panel is not busy. When autoReload is off, viewMode keeps its last value.
	 */
	public final void enter() {
		super.enter();
		boolean available=false;
		if(autoReload){
			helpText=ServerClient.getText(2,0);
			available=AccountStore.isReady();
			if(available&&helpText!=null&&helpText.length()>0){
				if(!host.chatPanel.busy){
					viewMode=1;
					helpLines=GraphicsUtil.wrapText(helpText,font,host.display.getBounds().width-16);
					scrollOffset=0;
					int lineHeight=font.getHeight()+4;
					// Number of whole lines that fit on the screen. For example, a 300-pixel
					// height and 20-pixel lines give 15.
					linesPerPage=parent.getHeight()/lineHeight;
					lineCount=helpLines.size();
				}else{
					viewMode=0;
				}
			}else{
				viewMode=0;
			}
		}
		loadSavedAccounts();
		if(savedCount>0){
			loadSavedAccount(0);
		}
	}
	/**
	 * FIRE on the confirm dialog counts as the left soft key, so it submits with override.
	 */
	public final void onFire(Object result) {
		onLeftSoftKey(result);
	}
	public final void onLeftSoftKey(Object source) {
		if(host.dialogs.getDialogId()==confirmToken){
			submitLogin(true);
			host.dialogs.reset();
		}
	}
	public final void onRightSoftKey(Object source) {
		if(host.dialogs.getDialogId()==confirmToken){
			submitLogin(false);
			host.dialogs.reset();
		}
	}
	/**
	 * Default flags: only flag 0 is true. A flag of false for 3 means bit 1 is set on the next
	 * submit.
	 */
	private void clearOptions() {
		optionFlags[0]=true;
		optionFlags[1]=false;
		optionFlags[2]=false;
		optionFlags[3]=false;
		optionFlags[4]=false;
		optionFlags[5]=false;
		optionFlags[6]=false;
		optionFlags[7]=false;
		optionFlags[8]=false;
	}
	
	/**
	 * Stores the inverse of the argument in flag 2.
	 */
	public final void setMuted(boolean flag) {
		optionFlags[2]=!flag;
	}
	
	/**
	 * Sets flag 3 to false whatever the argument is.
	 */
	public final void clearHidden(boolean flag) {
		optionFlags[3]=false;
	}
	
	/**
	 * Sets flag 4 to false whatever the argument is.
	 */
	public final void clearLocked(boolean flag) {
		optionFlags[4]=false;
	}
	
	/**
	 * Each of these setters stores the inverse of its argument in its flag, 5 to 8.
	 */
	public final void setShowHints(boolean flag) {
		optionFlags[5]=!flag;
	}
	
	public final void setAllowRetry(boolean flag) {
		optionFlags[6]=!flag;
	}
	
	public final void setAutoSave(boolean flag) {
		optionFlags[7]=!flag;
	}
	public final void setLargeText(boolean flag) {
		optionFlags[8]=!flag;
	}
	
	static {
		confirmToken=NoticeBar.nextId();
		hintText=UiStrings.getString(412);
		titleText=UiStrings.getString(413);
		// The settings button is 7 pixels wider on each side plus 6 more, around the label
		// measured in the small font.
		buttonWidth=TextRenderer.smallFont.stringWidth (UiStrings.getString(567))+6+7+7;
		rowHeight=TextRenderer.smallFont.getHeight()+4;
		menuLabels = new String[] { 
			UiStrings.getString(154),
			UiStrings.getString(155),
			UiStrings.getString(156), 
			UiStrings.getString(152),
			UiStrings.getString(568),
			UiStrings.getString(569),
			UiStrings.getString(570),
			UiStrings.getString(571),
			UiStrings.getString(572),
		};
		messagePrefix = UiStrings.getString(544);
		messageSuffix = UiStrings.getString(545);
	}
}
