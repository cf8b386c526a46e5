/*
 * Shows an id and password form with a login button. While a notice is active every key goes to
 * the dialogs; otherwise the screen is in one of two states. In the form state up and down move
 * focus over the id field, the password field and the button, a digit or fire opens a native
 * TextBox for a focused field, and fire on the button submits. In the confirm state, chosen when
 * show gets a stored id, focus sits on the button, fire submits and left returns to the form.
 * Edits return through commandAction, which checks an id before keeping it.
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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/*
 * Screen with fields to enter account id and password and a login button.
 */
public final class LoginScreen extends CanvasScreen implements CommandListener {
	/**
	 * setState turns these into focus positions: the form starts on the id field (0), confirm on
	 * the login button (2).
	 */
	private static int MODE_FORM = 0;
	private static int MODE_CONFIRM = 1;

	/**
	 * Both labels are built once at class load from the string table with a colon appended; the id
	 * label's width then fixes where both fields start.
	 */
	private static final String idLabel = new StringBuffer(String
			.valueOf(UiStrings.getString(28))).append(":").toString();
	private static final String passwordLabel = new StringBuffer(String
			.valueOf(UiStrings.getString(161))).append(":").toString();

	private static int idLabelWidth = TextRenderer.normalFont
			.stringWidth(LoginScreen.idLabel);
	/**
	 * The button is the login caption's width plus 20 px, so the centered caption has padding on
	 * both sides.
	 */
	private static int buttonWidth = TextRenderer.normalFont.stringWidth(UiStrings
			.getString(560)) + 20;

	private int state = MODE_FORM;
	private int focusIndex = 0; // 0 id, 1 password, 2 login button
	private String idText = "";
	private String passwordText = "";
	private Command okCommand = new Command(UiStrings.getString(0), 4, 1);
	private Command cancelCommand = new Command(UiStrings.getString(1), 2, 2);

	private GameContext owner;

	private Vector fieldLines;
	private Font font = TextRenderer.normalFont;
	private int lineHeight = font.getHeight();

	/**
	 * Private: screens are made only through show, which also sets the fields and state.
	 */
	private LoginScreen(GameContext owner) {
		super(owner.display);
		this.owner = owner;
		setFullScreen(true);
		this.refreshLines();
	}

	/**
	 * Wraps the help text to the screen width less 28 px; paint draws these lines beside the alert
	 * icon.
	 */
	public final void refreshLines() {
		this.fieldLines = GraphicsUtil.wrapText(UiStrings.getString(564), TextRenderer.normalFont,
				getArea().width - 28);
	}

	/**
	 * The screen is shown before its fields are filled. A null userID clears both fields and drops
	 * savedPassword; a non-empty id opens in the confirm state, and anything else opens in the
	 * form state.
	 */
	public static void show(GameContext owner, String userID,
			String savedPassword) {
		LoginScreen form = new LoginScreen(owner);
		owner.display.setScreen(form, true);
		form.idText = userID;
		form.passwordText = savedPassword;
		if (userID == null) {
			form.idText = "";
			form.passwordText = "";
		}

		if (form.idText == null || form.idText.length() <= 0) {
			form.setState(MODE_FORM);
			return;
		}
		form.setState(LoginScreen.MODE_CONFIRM);
		return;
	}

	private void dismiss() {
		this.owner.display.goBack();
	}

	private void setState(int next) {
		this.state = next;
		if (next == LoginScreen.MODE_CONFIRM)
			this.focusIndex = 2;
		else if (next == LoginScreen.MODE_FORM)
			this.focusIndex = 0;
		return;
	}

	public final void handleKey(int keyCode) {
		// While a notice is up every key goes to the dialogs, as in the check at the top of paint.
		if (NoticeBar.isActive()) {
			// Send to dialog
			this.owner.dialogs.handleKey(keyCode);
			return;
		}

		if (this.state == MODE_FORM) {
			// The left soft key has no action in the form state, so paint leaves its label blank.
			if (keyCode == Platform.leftSoftKey()) {
				return;
			}
			if (keyCode == Platform.rightSoftKey() || keyCode == Platform.backKey()) {
				// close the screen
				this.dismiss();
				return;
			}
			// Clear empties only the focused text field; on the button it does nothing.
			if (keyCode == Platform.clearKey()) {
				// the clear key empties the field
				if (this.focusIndex == 0) {
					this.idText = "";
				} else if (this.focusIndex == 1) {
					this.passwordText = "";
				}
				return;
			}

			// enter id or password
			if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
				// A digit opens the editor for the focused field instead of typing into it; the
				// digit itself is not inserted, and on the button digits are ignored.
				if (this.focusIndex < 2)
					this.openTextBox();

				return;
			}

			// move focus between the fields
			int gameAction;
			if ((gameAction = this.display.getGameAction(keyCode)) == Canvas.FIRE) {
				if (this.focusIndex < 2) {
					this.openTextBox();
				} else if (this.focusIndex == 2) {
					this.submit();
				}
				return;
			}
			if (gameAction == Canvas.UP) {
				if (this.focusIndex > 0) {
					--this.focusIndex;
				}
				return;
			}
			if (gameAction == Canvas.DOWN) {
				if (this.focusIndex < 2) {
					++this.focusIndex;
				}
				return;
			}
		} else if (this.state == MODE_CONFIRM) {
			// Left returns from confirm to the form with focus back on the id field.
			if (keyCode == Platform.leftSoftKey()) {
				this.setState(MODE_FORM);
				return;
			}
			if (keyCode == Platform.rightSoftKey() || keyCode == Platform.backKey()) {
				this.dismiss();
				return;
			}

			int gameAction;

			if ((gameAction = this.display.getGameAction(keyCode)) == Canvas.FIRE) {
				this.submit();
				return;
			}
		}

		return;
	}

	private void openTextBox() {
		Displayable inputScreen = null;

		// The id box takes at most 10 numeric characters and the password box 16 masked ones; both
		// start from the current text.
		if (this.focusIndex == 0) {
			if (this.idText == null)
				this.idText = "";
			// Id box holds up to 10 characters.
			inputScreen = new TextBox(UiStrings.getString(162),
					this.idText, 10, TextField.NUMERIC);
			inputScreen.addCommand(this.okCommand);
		} else if (this.focusIndex == 1) {
			if (this.passwordText == null)
				this.passwordText = "";
			// Password box holds up to 16 characters.
			inputScreen = new TextBox(
					UiStrings.getString(163), this.passwordText, 16,
					TextField.PASSWORD);
			inputScreen.addCommand(this.okCommand);
		}

		// With focus on the button no box is built, so nothing opens; both boxes report their
		// commands to commandAction.
		if (inputScreen != null) {
			inputScreen.addCommand(this.cancelCommand);
			inputScreen.setCommandListener(this);
			this.owner.display.showDisplayable(inputScreen, true);
		}
	}

	private void submit() {
		// A non-numeric or empty id becomes -1 and is then judged by AccountStore.isValidId.
		long id = 0;
		try {
			id = Long.parseLong(this.idText);
		} catch (Exception e) {
			id = -1;
		}

		if (!AccountStore.isValidId(id)) {
			this.owner.showMessage(UiStrings.getString(165));
			return;
		}

		// An empty password gets the same message as a bad id; only when both pass is the login
		// handed to the owner.
		if (this.passwordText.length() <= 0) {
			this.owner.showMessage(UiStrings.getString(165));
			return;
		}

		this.owner.submitLogin(id, this.passwordText);
		return;
	}

	public final void paint(Graphics g) {
		// The dialog draws above the 24 px soft key bar and supplies its own key labels in place
		// of the form's.
		if (NoticeBar.isActive()) {
			this.owner.dialogs.paint((super.bounds.y + super.bounds.height - 24),
					g);
			this.owner.drawSoftKeyBar(this.owner.dialogs.getLeftLabel(),
					this.owner.dialogs.getRightLabel(), g);
			return;
		}

		// fill whole screen base on theme
		g.setColor(this.owner.theme.background);
		g.fillRect(0, 0, super.bounds.width, bounds.height);

		//draw title bar
		this.owner.drawTitle(UiStrings.getString(561), 0, g);

		g.setFont(this.font);
		g.setColor(this.owner.theme.text);
		TextRenderer.drawString(UiStrings.getString(563),
				super.bounds.x + super.bounds.width / 2, 34, Graphics.TOP | Graphics.HCENTER, g);

		int topIndent = 10;
		// Both fields start 10 px in plus the id label's width, so the password field lines up
		// with the id field.
		int idTop = (topIndent + LoginScreen.idLabelWidth);

		String drawname = this.idText;
		String drawnpass = "";
		// Any non-empty password is drawn as six asterisks, so its length is not shown.
		if (this.passwordText != null && this.passwordText.length() > 0)
			drawnpass = "******";

		// Rows sit in 30 px bands at y 59 (id), 89 (password, sx) and 119 (button), each centered;
		// a 16 px font gives fieldHeight 20 and ly 59 + 5 = 64.
		int fy = 59;
		int fieldHeight = this.lineHeight + 4;
		int fieldAreaHeight = 30;
		int ly = fy + (fieldAreaHeight - fieldHeight) / 2;
		int sx = 89;

		this.owner.drawTextField(drawname, this.font, idTop, ly, 
				super.bounds.width - idTop - topIndent, fieldHeight,
				this.focusIndex == 0, g);

		this.owner.drawTextField(drawnpass, this.font, idTop, sx + (fieldAreaHeight - fieldHeight) / 2, 
				super.bounds.width - idTop - topIndent, fieldHeight,
				this.focusIndex == 1, g);

		g.setColor(this.owner.theme.text);
		TextRenderer.drawString(idLabel, topIndent, 
				fy + (30 - this.lineHeight) / 2, Graphics.TOP | Graphics.LEFT,
				g);
		TextRenderer.drawString(passwordLabel, topIndent, 
				sx + (30 - this.lineHeight) / 2, Graphics.TOP | Graphics.LEFT, g);

		g.drawImage(
			ImageLoader.load("/alert.png"), 
			super.bounds.x + 4, 
			138 + 48, 
			Graphics.TOP | Graphics.LEFT
		);

		// Help lines start 120 px below the id label; with a 16 px font that is 66 + 120 = 186,
		// the alert icon's y, indented 24 px to clear the icon at x + 4.
		for (int i = 0; i < this.fieldLines.size(); i++) {
			char[] line = (char[]) this.fieldLines.elementAt(i);
			TextRenderer.drawChars(line, 0, line.length, 
					super.bounds.x + 24, 
					fy + (30 - this.lineHeight) / 2 + 120 + i	* this.lineHeight, Graphics.TOP | Graphics.LEFT, g);
		}

		int buttonY = 119;
		int buttonX = (super.bounds.width - buttonWidth) / 2;
		UiPainter.drawBevelBox(buttonX, buttonY + (30 - this.lineHeight - 6) / 2, buttonWidth, this.lineHeight + 6, this.owner.theme.buttonFill, this.owner.theme.buttonShade, this.owner.theme.buttonBorder, g);

		g.setColor(this.owner.theme.buttonText);
		g.drawString(UiStrings.getString(560), super.bounds.x + super.bounds.width / 2, buttonY + (30 - this.lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);

		// The focus frame starts one pixel up and left of a field, and 3 px outside the button
		// box.
		if(this.focusIndex == 0) {
			this.owner.drawFrame(
				idTop - 1, 
				ly - 1, 
				super.bounds.width - idTop - topIndent, 
				fieldHeight, 
				g
			);
		}

		else if(this.focusIndex == 1) {
			this.owner.drawFrame(
				idTop - 1, 
				sx + (fieldAreaHeight - fieldHeight) / 2 - 1, 
				super.bounds.width - idTop - topIndent, 
				fieldHeight, 
				g
			);
		}
		
		else if(this.focusIndex == 2) {
			this.owner.drawFrame(
				buttonX - 3, 
				buttonY + (30 - this.lineHeight - 6) / 2 - 3, 
				buttonWidth + 5, 
				this.lineHeight + 12, 
				g
			);
		}

		//draw menu button names if not menu open stage
		if(this.state == MODE_FORM) {
			this.owner.drawSoftKeyBar(false, "", UiStrings.getString(1), g);
		} else if(this.state == MODE_CONFIRM) {
			this.owner.drawSoftKeyBar(false, UiStrings.getString(566), UiStrings.getString(1), g);
		}
	}

	public final void commandAction(Command c, Displayable d) {
		// Only ok stores text. An id must parse and pass AccountStore.isValidId, or an alert is
		// shown and the old id kept; the password is kept as typed, even empty.
		if (c.equals(this.okCommand)) {
			TextBox box = (TextBox) d;

			String temp = box.getString();
			if (temp == null)
				temp = "";

			if (this.focusIndex == 0) {
				try {
					long id = Long.parseLong(temp);
					if (!AccountStore.isValidId(id)) {
						Alert alert = new Alert(UiStrings.getString(164),
								UiStrings.getString(17), null, AlertType.INFO);
						this.owner.display.showAlert(alert);
						return;
					}
				} catch (NumberFormatException e) {
					Alert alert = new Alert(UiStrings.getString(164),
							UiStrings.getString(17), null, AlertType.INFO);
					this.owner.display.showAlert(alert);
					return;
				}
				this.idText = temp;
			} else if (this.focusIndex == 1) {
				this.passwordText = temp;
			}
			// Both commands close the TextBox with goBack; cancel keeps the previous text.
			this.owner.display.goBack();
		} else if (c.equals(this.cancelCommand)) {
			this.owner.display.goBack();
		}

		return;
	}
}
