/*
 * Builds and drives the LCDUI forms for writing and sending a text message, in an editable mode
 * (0) or a read-only preview (1). The input and preview forms are both stored in mainForm, so the
 * mainForm branch of commandAction() serves both; the prompt, help, length, result and alert forms
 * each have their own branch. init() has to run before showForm(), since it fixes the mode,
 * sendType, recipient and prefill. Send may split the body into segments and wait on lengthForm;
 * otherwise trySend() checks the text and number and hands the message to the data store or a
 * DelayedSender.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// 多功能发短信表单
public final class SmsComposer implements CommandListener, ItemCommandListener, SelectionListener {
	private Form mainForm;

	private TextField bodyField;
	private TextField numberField;
	private String phoneNumber;
	/**
	 * 0 shows the editable form and 1 the read-only preview; any other value makes showForm() do
	 * nothing.
	 */
	private int mode;

	/**
	 * One of 100 to 103 once init() has run: 100 sends to the entry's contact with no number
	 * field, 102 appends a server suffix, and 103 caps the body at 70 characters.
	 */
	private int sendType;

	private GameContext app;
	private MessageList entry;

	private Command sendCommand;
	private Command backCommand;
	private Command nextCommand;
	private Command cancelCommand;
	private Command confirmCommand;
	private Command submitCommand;
	private Command helpCommand;
	private Command reeditCommand;

	private Command pasteCommand;

	private Form promptForm;
	private Form helpForm;
	private Form resultForm;
	private Form alertForm;

	private Form lengthForm;

	private String prefill;

	/**
	 * Distinct per composer because it comes from NoticeBar.nextId(); passed to DelayedSender with
	 * each message.
	 */
	private int requestId;
	/**
	 * Body pieces from the last send of type 100 or 101; emptied by init() and rebuilt on each
	 * such send.
	 */
	private Vector segments;
	/**
	 * Set when the user confirms the multi-part warning on lengthForm, read through isConfirmed()
	 * and cleared by clearConfirmed().
	 */
	private boolean confirmed;

	/**
	 * True sends through the data store; false sends through deviceSender, which is created on
	 * first use.
	 */
	private boolean autoSend;
	private DelayedSender deviceSender;

	public SmsComposer(GameContext app) {
		this.phoneNumber = "";
		this.sendType = 0;
		this.lengthForm = null;
		this.prefill = "";
		this.requestId = NoticeBar.nextId();
		this.segments = new Vector();
		this.confirmed = false;
		this.autoSend = true;
		this.deviceSender = null;
		this.sendCommand = new Command(UiStrings.getString(39), Command.OK, 1);
		this.backCommand = new Command(UiStrings.getString(1), Command.BACK, 1);
		this.nextCommand = new Command(UiStrings.getString(2), Command.BACK, 1);
		this.cancelCommand = new Command(UiStrings.getString(0), Command.OK, 1);
		this.confirmCommand = new Command(UiStrings.getString(0), Command.OK, 1);
		this.submitCommand = new Command(UiStrings.getString(279), Command.OK, 1);
		this.helpCommand = new Command(UiStrings.getString(429), Command.OK, 1);
		this.reeditCommand = new Command(UiStrings.getString(33), Command.OK, 1);
		this.pasteCommand = new Command(UiStrings.getString(35), Command.OK, 2);
		this.app = app;
		// The app runs SmsSegmentTask with this composer about one second after construction.
		app.scheduleTask(new SmsSegmentTask(this), 1000L, false);
	}

	/**
	 * init() resets autoSend to true, so the flag has to be set after it.
	 */
	public final void initWithAuto(int mode, MessageList entry, int sendType, String prefill, boolean autoSend) {
		init(mode, entry, sendType, prefill);
		this.autoSend = autoSend;
	}

	/**
	 * The number is set after init(), so it overrides any number taken from the entry.
	 */
	public final void initWithNumber(int mode, MessageList entry, int sendType, String prefill, boolean autoSend,
			String number) {
		init(mode, entry, sendType, prefill);
		this.autoSend = autoSend;
		this.phoneNumber = number;
	}

	/**
	 * phoneNumber keeps its earlier value unless the entry carries a non-empty number, which then
	 * replaces it.
	 */
	public final void init(int mode, MessageList entry, int sendType, String prefill) {
		this.autoSend = true;
		this.mode = mode;
		this.entry = entry;

		// Out-of-range values fall back to 101, so both 0 and 104 become 101.
		this.sendType = (sendType >= 100 && sendType <= 103) ? sendType : 101;
		this.prefill = prefill;
		if ((this.entry) != null && entry.getNumber() != null && entry.getNumber().length() > 0) {
			this.phoneNumber = entry.getNumber();
		}
		if (this.segments != null) {
			this.segments.removeAllElements();
		}
	}

	public final void clearConfirmed() {
		this.confirmed = false;
	}

	/**
	 * A fresh form is built on every call. Only sendType 100 to 103 create bodyField; init turns
	 * any other sendType into 101.
	 */
	private void showInputForm() {
		this.mainForm = new Form(UiStrings.getString(223));
		mainForm.deleteAll();

		StringItem header = null;

		StringItem bodyLabel = new StringItem(UiStrings.getString(432), "", Item.PLAIN);

		switch (this.sendType) {
		case 100: {
			String name;
			if ((this.entry) != null && this.entry.getName() != null && this.entry.getName().length() != 0)
				name = this.entry.getName();
			else
				name = UiStrings.getString(223);

			header = new StringItem(name + "\n", "", Item.PLAIN);
			// Type 100 has no number field because the recipient comes from the entry; the prefill
			// is used here without cutting.
			this.bodyField = new TextField("", this.prefill, 240, TextField.ANY);

			mainForm.append(header);
			mainForm.append(bodyLabel);
			mainForm.append(bodyField);
			mainForm.append(UiStrings.getString(589));
			break;
		}
		case 101:
		case 102:
		case 103:
			String numberLabel = UiStrings.getString(433);

			header = new StringItem(numberLabel, "", Item.PLAIN);

			numberField = new TextField("", this.phoneNumber, 20, TextField.PHONENUMBER);

			int maxLen = 240;
			if (this.sendType == 101)
				this.bodyField = new TextField("", "", 240, TextField.ANY);
			else if (this.sendType == 102) {
				// Type 102 reserves room for the server suffix plus 3 more characters; with a
				// 10-character suffix the body holds at most 57.
				maxLen = 70 - ServerClient.getSuffix((byte) 19).length() - 3;
				this.bodyField = new TextField("", "", maxLen, TextField.ANY);
			} else {
				maxLen = 70;
				this.bodyField = new TextField("", "", 70, TextField.ANY);
			}

			if ((this.prefill != null) && (this.prefill.length() > 0)) {
				// Longer prefill text is cut to the field's limit, so 100 characters become 70 for
				// type 103.
				this.bodyField.setString(this.prefill.substring(0, Math.min(maxLen, this.prefill.length())));
			}

			mainForm.append(header);
			mainForm.append(numberField);
			mainForm.append(bodyLabel);
			mainForm.append(bodyField);
		}

		this.mainForm.addCommand(sendCommand);
		// The paste command is offered only when Capability reports it enabled; its handling is in
		// commandAction(Command, Item).
		if (Capability.isEnabled()) {
			this.bodyField.addCommand(this.pasteCommand);
		}
		this.mainForm.addCommand(this.backCommand);

		this.bodyField.setItemCommandListener(this);

		this.mainForm.setCommandListener(this);
		this.app.display.showDisplayable(this.mainForm, true);
	}

	public final void showForm() {
		switch (this.mode) {
		case 0: {
			showInputForm();
			break;
		}
		case 1: {
			this.mainForm = new Form(UiStrings.getString(430));
			StringItem recipient = null;
			String recipientLabel = UiStrings.getString(431);
			String prefillCopy = this.prefill;

			switch (this.sendType) {
			case 100: {
				// Type 100 reads the entry directly, so preview mode with this type needs a
				// non-null entry.
				recipient = new StringItem(recipientLabel + " " + this.entry.getName(), "", Item.PLAIN);
				this.phoneNumber = this.entry.getNumber();
				this.bodyField = new TextField("", prefillCopy, 240, TextField.UNEDITABLE);
				this.mainForm.append(recipient);
				this.mainForm.append(this.bodyField);
				break;
			}
			case 101: {
				recipient = new StringItem(recipientLabel + " " + this.phoneNumber, "", Item.PLAIN);
				// The number shown in the preview is written back to the entry.
				if (this.entry != null)
					this.entry.setNumber(this.phoneNumber);
				this.bodyField = new TextField("", prefillCopy, 240, TextField.UNEDITABLE);
				this.mainForm.append(recipient);
				this.mainForm.append(this.bodyField);
			}
			}

			// Re-edit reaches the mainForm branch of commandAction(), which pops this preview and
			// builds a fresh input form.
			this.mainForm.addCommand(this.reeditCommand);
			this.mainForm.addCommand(this.backCommand);

			this.mainForm.setCommandListener(this);

			this.app.display.showDisplayable(this.mainForm, true);
			break;
		}
		}
	}

	private void clearBody() {
		if ((this.bodyField) != null) {
			this.bodyField.setString("");
		}
	}

	private static boolean isNonEmpty(String s) {
		boolean ret = false;
		if ((s != null) && (s.length() != 0)) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Returns true when the message was handed off and false after showing an alert for a missing
	 * number or text. Type 100 is sent at once with its entry; the other types fall through to the
	 * shared number checks below.
	 */
	private boolean trySend(String message) {
		String sendText = message;

		switch (this.sendType) {

		case 100: {
			String errorText;
			// Only the text is checked for type 100, because the number came from the entry.
			boolean textEmpty = !isNonEmpty(sendText);
			if (textEmpty) {
				errorText = UiStrings.getString(434);
				Alert alert = new Alert(UiStrings.getString(164), errorText, null, AlertType.INFO);
				app.display.showAlert(alert);
				return false;
			}
			app.dataStore.sendSms(this.phoneNumber, this.entry, sendText, this.sendType);
			return true;
		}

		// Types 101 and 103 leave the text unchanged and go on to the shared checks.
		case 101:
		case 103:
			break;

		case 102: {
			if (!isNonEmpty(sendText)) {
				String errorText = UiStrings.getString(434);

				Alert alert = new Alert(UiStrings.getString(164), errorText, null, AlertType.INFO);

				this.app.display.showAlert(alert);
				return false;
			}
			String suffix = ServerClient.getSuffix((byte) 19);
			// The suffix is always added; with a 10-character suffix, a 65-character text is cut
			// to 60 so that the result is exactly 70.
			if (sendText.length() + suffix.length() <= 70) {
				sendText = sendText + suffix;
				break;
			}
			sendText = sendText.substring(0, 70 - suffix.length()) + suffix;
			break;
		}

		default:
			return true;
		}

		// The number is read from numberField and checked before the text, so an empty number is
		// reported first.
		this.phoneNumber = this.numberField.getString();
		String errorText;
		boolean numberEmpty = (this.phoneNumber == null) || (this.phoneNumber.length() == 0);

		if (numberEmpty) {
			errorText = UiStrings.getString(435);
			Alert alert = new Alert(UiStrings.getString(164), errorText, null, AlertType.INFO);

			this.app.display.showAlert(alert);

			return false;
		}

		boolean textEmpty = !isNonEmpty(sendText);

		if (textEmpty) {
			errorText = UiStrings.getString(434);

			Alert alert = new Alert(UiStrings.getString(164), errorText, null, AlertType.INFO);

			this.app.display.showAlert(alert);

			return false;
		}
		// strip the 86 / +86 country prefix from the number as typed
		String raw = this.phoneNumber;
		// The number is only trimmed unless it starts with "86" or "+86", in which case the prefix
		// is cut from the untrimmed text, so "86123" becomes "123".
		String cleaned = raw.trim();
		if ((raw != null) && (raw.length() > 0)) {
			if ((raw != null) && (raw.startsWith("86")))
				cleaned = raw.substring(2);
			else if (raw.startsWith("+86")) {
				cleaned = raw.substring(3);
			}
		}
		this.phoneNumber = cleaned;

		if (this.entry != null)
			this.entry.setNumber(this.phoneNumber);

		// The data-store path passes no entry, unlike type 100.
		if (this.autoSend) {
			this.app.dataStore.sendSms(this.phoneNumber, null, sendText, this.sendType);
		} else {
			if (this.deviceSender == null) {
				this.deviceSender = new DelayedSender(this);
			}
			this.deviceSender.send(this.phoneNumber, sendText, this.requestId);
		}

		return true;
	}

	/**
	 * The prompt form is built once and reused on every later send.
	 */
	private void showPrompt() {

		if (this.promptForm == null) {
			this.promptForm = new Form(UiStrings.getString(342));

			this.promptForm.append(UiStrings.getString(253));

			this.promptForm.addCommand(this.nextCommand);

			this.promptForm.setCommandListener(this);
		}

		this.app.display.showDisplayable(this.promptForm, true);
	}

	/**
	 * Dispatches on which form raised the command.
	 */
	public final void commandAction(Command command, Displayable screen) {
		int typedLength = 0;

		if (screen.equals(this.mainForm)) {
			if (command.equals(this.sendCommand)) {

				String typed = this.bodyField.getString();
				boolean sent;

				// Type 103 is cut to 70 characters and sent directly, without segmenting or the
				// length warning.
				if (this.sendType == 103) {
					int end = Math.min(70, typed.length());

					typed = typed.substring(0, end);

					sent = trySend(typed);

					if (sent) {
						showPrompt();
					}
					return;
				}
				if ((this.sendType == 100) || (this.sendType == 101)) {
					typedLength = typed.length();
					int segmentCount = 0;

					// split the text into SMS-sized segments
					if ((typed != null) && (typed.length() != 0)) {
						this.segments.removeAllElements();

						// Each piece leaves room for the account id plus 16 characters; with a
						// 6-character id the payload is 70 - 22 = 48.
						int payload = 70 - (AccountStore.getAccountId().length() + 16);

						// Rounds up, so 100 characters at a payload of 48 give 2 full pieces plus
						// 1 for the remaining 4, which makes 3.
						segmentCount = typed.length() / payload;

						if (typed.length() % payload > 0) {
							segmentCount++;
						}

						String segment = null;

						for (int i = 0; i < segmentCount; i++) {
							// The last piece ends at the text's end, so it may be shorter than the
							// payload.
							int end = Math.min((i + 1) * payload, typed.length());
							segment = typed.substring(i * payload, end);

							this.segments.addElement(segment);
						}
					}

					// The text tells the user how many characters were entered and how many
					// messages the send may become.
					String info = new StringBuffer("提示:您已输入").append(typedLength).append(
							"个字符,有可能分为").append(segmentCount).append("条短信发送.")
							.toString();

					// Only a split into 2 or more pieces stops for confirmation; 0 or 1 falls
					// through to trySend(). Confirming there does not call trySend(); it only sets
					// confirmed and keeps segments for the static accessors.
					if (segmentCount > 1) {
						this.lengthForm = new Form(UiStrings.getString(164));
						this.lengthForm.append(info);

						this.lengthForm.addCommand(this.confirmCommand);
						this.lengthForm.addCommand(this.backCommand);

						this.lengthForm.setCommandListener(this);
						this.app.display.showDisplayable(this.lengthForm, true);

						return;
					}

				}

				sent = trySend(typed);

				if (sent) {
					showPrompt();
				}
			} else if (command.equals(this.backCommand)) {
				// Backing out forgets the number and body before the view is closed.
				this.phoneNumber = "";
				clearBody();

				this.app.closeTopView();
			} else if (command.equals(this.reeditCommand)) {
				this.app.display.popScreen();

				showInputForm();
			}
		} else if (screen.equals(this.promptForm)) {
			if (command.equals(this.nextCommand)) {
				// The help form is built once, on the first Next from the prompt.
				if (this.helpForm == null) {
					this.helpForm = new Form(UiStrings.getString(164));

					this.helpForm.append(UiStrings.getString(436));

					this.helpForm.addCommand(this.cancelCommand);
					this.helpForm.addCommand(this.nextCommand);

					this.helpForm.setCommandListener(this);
				}

				this.app.display.showDisplayable(this.helpForm, true);
			}
		} else if (screen.equals(this.helpForm)) {
			// Cancel goes back to the composer; any other command on the help form returns to the
			// main screen.
			if (command.equals(this.cancelCommand)) {
				this.app.display.returnTo(this.mainForm);
			} else {
				this.app.returnToMain();
			}
		} else if (screen.equals(this.resultForm)) {
			if (command.equals(this.confirmCommand)) {
				clearBody();
				this.app.display.returnTo(this.mainForm);
			} else if (command.equals(this.submitCommand)) {
				boolean sent = trySend(this.bodyField.getString());

				if (sent) {
					showPrompt();
				}
			} else if (command.equals(this.helpCommand)) {
				// Help sends through the phone using the action and title that ServerClient holds
				// for key 2.
				String action = ServerClient.getAction((byte) 2);
				String title = ServerClient.getTitle((byte) 2);

				this.app.sendSmsFromPhone(action, title);

				this.app.display.returnTo(this.mainForm);
			} else if (command.equals(this.nextCommand)) {
				this.app.display.returnTo(this.mainForm);
			} else if (command.equals(this.backCommand)) {
				this.app.display.returnTo(this.mainForm);
			}
		} else if (screen.equals(null)) {
			if (command.equals(this.confirmCommand)) {
				String action = ServerClient.getAction((byte) 2);
				String title = ServerClient.getTitle((byte) 2);

				this.app.sendSmsFromPhone(action, title);

				this.app.display.returnTo(this.mainForm);
			} else if (command.equals(this.nextCommand)) {
				this.app.returnToMain();
			}
		} else if (screen.equals(this.lengthForm)) {
			if (command.equals(this.confirmCommand)) {

				showPrompt();

				this.confirmed = true;
			} else if (command.equals(this.backCommand)) {

				this.app.closeTopView();
			}
		} else if (screen.equals(this.alertForm)) {
			if (command.equals(this.confirmCommand)) {
				this.app.display.returnTo(this.mainForm);
			} else if (command.equals(this.backCommand)) {
				this.app.display.returnTo(this.mainForm);
			}
		}
	}

	/**
	 * Builds a new result form on each call; status 0 reports success, 1 and 7 fall back to fixed
	 * texts when message is empty, and 8 depends on bit 0x80 of flags. With flags 0x90 that bit is
	 * set, so status 8 shows message with Back; with 0x10 it shows the server notice with Help and
	 * Next.
	 */
	public final void showResult(byte status, byte flags, String message) {
		this.resultForm = new Form(UiStrings.getString(164));

		switch (status) {
		case 0: {
			String text = UiStrings.getString(437);

			this.resultForm.append(text);

			this.resultForm.addCommand(this.confirmCommand);

			break;
		}
		case 1: {
			String text = message;

			if ((text == null) || (text.length() == 0)) {
				text = UiStrings.getString(438);
			}
			this.resultForm.append(text);

			this.resultForm.addCommand(this.backCommand);
			break;
		}
		case 7: {
			String text = message;
			if ((text == null) || (text.length() == 0)) {
				text = UiStrings.getString(439);
			}

			this.resultForm.append(text);
			this.resultForm.addCommand(this.backCommand);
			break;
		}
		case 8: {
			if ((flags & 0x80) == 0) {
				String notice = ServerClient.getNotice((byte) 2);
				this.resultForm.append(notice);

				this.resultForm.addCommand(this.helpCommand);
				this.resultForm.addCommand(this.nextCommand);
			} else {
				this.resultForm.append(message);
				this.resultForm.addCommand(this.backCommand);
			}
			break;
		}

		default: {
			this.resultForm.append(message);
			this.resultForm.addCommand(this.backCommand);
		}
		}

		this.resultForm.setCommandListener(this);

		this.app.showView(this.resultForm, true);

		// The body is cleared once the result is shown, so a return to mainForm starts with an
		// empty field.
		clearBody();
	}

	/**
	 * Results other than 1 and 2 produce an empty form with no commands.
	 */
	public final void onSelectionChanged(int result, int id) {
		this.alertForm = new Form(UiStrings.getString(164));
		switch (result) {
		case 1: {
			String text = UiStrings.getString(440);
			this.alertForm.append(text);

			this.alertForm.addCommand(this.backCommand);
			break;
		}
		case 2: {
			String text = UiStrings.getString(441);
			this.alertForm.append(text);

			this.alertForm.addCommand(this.confirmCommand);
			break;
		}
		}
		this.alertForm.setCommandListener(this);
		this.app.showView(this.alertForm, true);
	}

	public final void commandAction(Command command, Item item) {

		// An error is shown only when Capability.paste returns -1 for the body field.
		if (item.equals(this.bodyField) && (command.equals(this.pasteCommand))
				&& (Capability.paste(this.bodyField) == -1)) {

			Alert alert = new Alert(UiStrings.getString(16), UiStrings.getString(302), null, AlertType.ERROR);

			this.app.display.showAlert(alert);
		}
	}

	/**
	 * These static accessors give other classes in the package the confirmed flag, the segments,
	 * trySend() and the app of a composer.
	 */
	static boolean isConfirmed(SmsComposer composer) {
		return composer.confirmed;
	}

	static Vector getSegments(SmsComposer composer) {
		return composer.segments;
	}

	static boolean sendFrom(SmsComposer composer, String text) {
		return composer.trySend(text);
	}

	static GameContext getApp(SmsComposer composer) {
		return composer.app;
	}
}
