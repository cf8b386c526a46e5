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
	private int mode;

	private int sendType;

	private GameContext controller;
	private MessageList entry;

	private Command sendCommand;
	private Command backCommand;
	private Command nextCommand;
	private Command cancelCommand;
	private Command confirmCommand;
	private Command submitCommand;
	private Command helpCommand;
	private Command reeditCommand;

	private Command itemSendCommand;

	private Form promptForm;
	private Form helpForm;
	private Form resultForm;
	private Form alertForm;

	private Form lengthForm;

	private String prefill;

	private int requestId;
	private Vector segments;
	private boolean confirmed;

	private boolean autoSend;
	private DelayedSender sendTask;

	public SmsComposer(GameContext controller) {
		this.phoneNumber = "";
		this.sendType = 0;
		this.lengthForm = null;
		this.prefill = "";
		// One id is drawn per composer, so every delayed send from this instance passes the same
		// requestId.
		this.requestId = NoticeBar.nextId();
		this.segments = new Vector();
		this.confirmed = false;
		this.autoSend = true;
		this.sendTask = null;
		this.sendCommand = new Command(UiStrings.getString(39), Command.OK, 1);
		this.backCommand = new Command(UiStrings.getString(1), Command.BACK, 1);
		this.nextCommand = new Command(UiStrings.getString(2), Command.BACK, 1);
		this.cancelCommand = new Command(UiStrings.getString(0), Command.OK, 1);
		this.confirmCommand = new Command(UiStrings.getString(0), Command.OK, 1);
		this.submitCommand = new Command(UiStrings.getString(279), Command.OK, 1);
		this.helpCommand = new Command(UiStrings.getString(429), Command.OK, 1);
		this.reeditCommand = new Command(UiStrings.getString(33), Command.OK, 1);
		this.itemSendCommand = new Command(UiStrings.getString(35), Command.OK, 2);
		this.controller = controller;
		// The controller runs SmsSegmentTask with this composer about one second after construction.
		controller.scheduleTask(new SmsSegmentTask(this), 1000L, false);
	}

	/**
	 * autoSend is set after init() because init() always resets it to true.
	 */
	public final void initWithAuto(int mode, MessageList entry, int sendType, String prefill, boolean autoSend) {
		init(mode, entry, sendType, prefill);
		this.autoSend = autoSend;
	}

	/**
	 * The number is assigned after init() so it wins over any number init() took from the entry.
	 */
	public final void initWithNumber(int mode, MessageList entry, int sendType, String prefill, boolean autoSend,
			String number) {
		init(mode, entry, sendType, prefill);
		this.autoSend = autoSend;
		this.phoneNumber = number;
	}

	/**
	 * phoneNumber is replaced only when the entry has a non-empty number; otherwise the previous
	 * value stays. Segments from an earlier split are dropped here.
	 */
	public final void init(int mode, MessageList entry, int sendType, String prefill) {
		this.autoSend = true;
		this.mode = mode;
		this.entry = entry;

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

		StringItem si = null;

		StringItem lbl = new StringItem(UiStrings.getString(432), "", Item.PLAIN);

		switch (this.sendType) {
		case 100: {
			String titleStr;
			if ((this.entry) != null && this.entry.getName() != null && this.entry.getName().length() != 0)
				titleStr = this.entry.getName();
			else
				titleStr = UiStrings.getString(223);

			si = new StringItem(new StringBuffer(String.valueOf(titleStr)).append("\n").toString(), "", Item.PLAIN);
			this.bodyField = new TextField("", this.prefill, 240, TextField.ANY);

			mainForm.append(si);
			mainForm.append(lbl);
			mainForm.append(bodyField);
			mainForm.append(UiStrings.getString(589));
			break;
		}
		case 101:
		case 102:
		case 103:
			String nbrTitle = UiStrings.getString(433);

			si = new StringItem(nbrTitle, "", Item.PLAIN);

			numberField = new TextField("", this.phoneNumber, 20, TextField.PHONENUMBER);

			int maxLen = 240;
			if (this.sendType == 101)
				this.bodyField = new TextField("", "", 240, TextField.ANY);
			else if (this.sendType == 102) {
				// Leaves room for the suffix trySend appends for type 102; for example, a
				// 10-character suffix gives 70 - 10 - 3 = 57.
				maxLen = 70 - ServerClient.getSuffix((byte) 19).length() - 3;
				this.bodyField = new TextField("", "", maxLen, TextField.ANY);
			} else {
				maxLen = 70;
				this.bodyField = new TextField("", "", 70, TextField.ANY);
			}

			// The prefill is cut to the field's maximum, because TextField.setString throws
			// IllegalArgumentException when the text is longer than the field allows.
			if ((this.prefill != null) && (this.prefill.length() > 0)) {
				this.bodyField.setString(this.prefill.substring(0, Math.min(maxLen, this.prefill.length())));
			}

			mainForm.append(si);
			mainForm.append(numberField);
			mainForm.append(lbl);
			mainForm.append(bodyField);
		}

		this.mainForm.addCommand(sendCommand);
		// The item-level send command is offered only when Capability reports it available.
		if (Capability.isEnabled()) {
			this.bodyField.addCommand(this.itemSendCommand);
		}
		this.mainForm.addCommand(this.backCommand);

		this.bodyField.setItemCommandListener(this);

		this.mainForm.setCommandListener(this);
		this.controller.display.showDisplayable(this.mainForm, true);
	}

	/**
	 * Mode 0 opens the editable form. Mode 1 opens a read-only preview with a re-edit command;
	 * other modes show nothing.
	 */
	public final void showForm() {
		switch (this.mode) {
		case 0: {
			showInputForm();
			break;
		}
		case 1: {
			this.mainForm = new Form(UiStrings.getString(430));
			StringItem lbl = null;
			String lbl_title = UiStrings.getString(431);
			String prefillCopy = this.prefill;

			switch (this.sendType) {
			case 100: {
				// In mode 1, type 100 needs a non-null entry, since its name and number are read
				// without a check.
				lbl = new StringItem(new StringBuffer(String.valueOf(lbl_title)).append(" ").append(this.entry.getName())
						.toString(), "", Item.PLAIN);
				this.phoneNumber = this.entry.getNumber();
				this.bodyField = new TextField("", prefillCopy, 240, TextField.UNEDITABLE);
				this.mainForm.append(lbl);
				this.mainForm.append(this.bodyField);
				break;
			}
			case 101: {
				lbl = new StringItem(new StringBuffer(String.valueOf(lbl_title)).append(" ").append(this.phoneNumber)
						.toString(), "", Item.PLAIN);
				if (this.entry != null)
					this.entry.setNumber(this.phoneNumber);
				this.bodyField = new TextField("", prefillCopy, 240, TextField.UNEDITABLE);
				this.mainForm.append(lbl);
				this.mainForm.append(this.bodyField);
			}
			}

			this.mainForm.addCommand(this.reeditCommand);
			this.mainForm.addCommand(this.backCommand);

			this.mainForm.setCommandListener(this);

			this.controller.display.showDisplayable(this.mainForm, true);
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
	 * Returns false after showing an alert when the text or the number is empty, and true
	 * otherwise. Type 100 queues to the stored number without checking it. Unknown types return
	 * true without sending anything.
	 */
	private boolean trySend(String message) {
		String sendText = message;

		switch (this.sendType) {

		case 100: {
			String errad;
			boolean textEmpty = !isNonEmpty(sendText);
			if (textEmpty) {
				errad = UiStrings.getString(434);
				Alert alert = new Alert(UiStrings.getString(164), errad, null, AlertType.INFO);
				controller.display.showAlert(alert);
				return false;
			}
			controller.dataStore.sendSms(this.phoneNumber, this.entry, sendText, this.sendType);
			return true;
		}

		case 101:
		case 103:
			break;

		case 102: {
			if (!isNonEmpty(sendText)) {
				String errad = UiStrings.getString(434);

				Alert alert = new Alert(UiStrings.getString(164), errad, null, AlertType.INFO);

				this.controller.display.showAlert(alert);
				return false;
			}
			String suffix = ServerClient.getSuffix((byte) 19);
			// The result never exceeds 70 characters; for example, with an 8-character suffix, 65
			// typed characters are cut to 62 and then 8 are added.
			if (sendText.length() + suffix.length() <= 70) {
				sendText = new StringBuffer(String.valueOf(sendText)).append(suffix).toString();
				break;
			}
			sendText = new StringBuffer(String.valueOf(sendText.substring(0, 70 - suffix.length())))
					.append(suffix).toString();
			break;
		}

		default:
			return true;
		}

		// Types 101 to 103 need numberField, which only showInputForm creates.
		this.phoneNumber = this.numberField.getString();
		String errad;
		boolean nbrEmpty = (this.phoneNumber == null) || (this.phoneNumber.length() == 0) ? true : false;

		if (nbrEmpty) {
			errad = UiStrings.getString(435);
			Alert alert = new Alert(UiStrings.getString(164), errad, null, AlertType.INFO);

			this.controller.display.showAlert(alert);

			return false;
		}

		boolean textEmpty = !isNonEmpty(sendText);

		if (textEmpty) {
			errad = UiStrings.getString(434);

			Alert alert = new Alert(UiStrings.getString(164), errad, null, AlertType.INFO);

			this.controller.display.showAlert(alert);

			return false;
		}
		// strip the 86 / +86 country prefix from the number as typed
		String raw = this.phoneNumber;
		// A leading "86" loses two characters and "+86" loses three; the two checks cannot both
		// match.
		String cleaned = raw.trim();
		if ((raw != null) && (raw.length() > 0)) {
			if ((raw != null) && (raw.startsWith("86")))
				cleaned = raw.substring(2);
			else if (raw.startsWith("+86")) {
				cleaned = raw.substring(3);
			}
		}
		this.phoneNumber = cleaned;

		// The entry keeps the number without its country prefix.
		if (this.entry != null)
			this.entry.setNumber(this.phoneNumber);

		// In auto mode the message is queued with no entry. Otherwise one DelayedSender is created
		// lazily and reused for every send.
		if (this.autoSend) {
			this.controller.dataStore.sendSms(this.phoneNumber, null, sendText, this.sendType);
		} else {
			if (this.sendTask == null) {
				this.sendTask = new DelayedSender(this);
			}
			this.sendTask.send(this.phoneNumber, sendText, this.requestId);
		}

		return true;
	}

	/**
	 * The prompt form is built once and reused on later sends.
	 */
	private void showPrompt() {

		if (this.promptForm == null) {
			this.promptForm = new Form(UiStrings.getString(342));

			this.promptForm.append(UiStrings.getString(253));

			this.promptForm.addCommand(this.nextCommand);

			this.promptForm.setCommandListener(this);
		}

		this.controller.display.showDisplayable(this.promptForm, true);
	}

	/**
	 * Commands are dispatched by which of this class's forms raised them.
	 */
	public final void commandAction(Command c, Displayable s) {
		int typedLength = 0;

		if (s.equals(this.mainForm)) {
			if (c.equals(this.sendCommand)) {

				String typed = this.bodyField.getString();
				boolean sent;

				// Type 103 is cut to 70 characters and never split into segments.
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
					int mid = 0;

					// split the text into SMS-sized segments
					if ((typed != null) && (typed.length() != 0)) {
						this.segments.removeAllElements();

						// Each segment leaves room for the account id plus 16 characters. For
						// example, an 8-character id gives 46, so 100 characters make 3 segments
						// of 46, 46 and 8.
						int payload = 70 - (AccountStore.getAccountId().length() + 16);

						mid = typed.length() / payload;

						if (typed.length() % payload > 0) {
							mid++;
						}

						String str = null;

						for (int k = 0; k < mid; k++) {
							int end = Math.min((k + 1) * payload, typed.length());
							str = typed.substring(k * payload, end);

							this.segments.addElement(str);
						}
					}

					// Empty text gives a segment count of 0, and the message then goes straight to
					// trySend.
					String info = new StringBuffer(
							String.valueOf(String.valueOf("提示:您已输入".concat(String.valueOf(String.valueOf(typedLength)))))).append(
							"个字符,有可能分为").append(mid).append("条短信发送.")
							.toString();

					// With more than one segment, nothing is sent here. The user confirms on
					// lengthForm, and the split is exposed through getSegments.
					if (mid > 1) {
						this.lengthForm = new Form(UiStrings.getString(164));
						this.lengthForm.append(info);

						this.lengthForm.addCommand(this.confirmCommand);
						this.lengthForm.addCommand(this.backCommand);

						this.lengthForm.setCommandListener(this);
						this.controller.display.showDisplayable(this.lengthForm, true);

						return;
					}

				}

				sent = trySend(typed);

				if (sent) {
					showPrompt();
				}
			} else if (c.equals(this.backCommand)) {
				// Going back clears both the number and the body, so the next open starts empty.
				this.phoneNumber = "";
				clearBody();

				this.controller.closeTopView();
			} else if (c.equals(this.reeditCommand)) {
				this.controller.display.popScreen();

				showInputForm();
			}
		} else if (s.equals(this.promptForm)) {
			if (c.equals(this.nextCommand)) {
				if (this.helpForm == null) {
					this.helpForm = new Form(UiStrings.getString(164));

					this.helpForm.append(UiStrings.getString(436));

					this.helpForm.addCommand(this.cancelCommand);
					this.helpForm.addCommand(this.nextCommand);

					this.helpForm.setCommandListener(this);
				}

				this.controller.display.showDisplayable(this.helpForm, true);
			}
		} else if (s.equals(this.helpForm)) {
			// Cancel returns to the editor; any other command goes home.
			if (c.equals(this.cancelCommand)) {
				this.controller.display.returnTo(this.mainForm);
			} else {
				this.controller.returnToMain();
			}
		} else if (s.equals(this.resultForm)) {
			if (c.equals(this.confirmCommand)) {
				// Confirming a result clears the body before returning to the editor.
				clearBody();
				this.controller.display.returnTo(this.mainForm);
			} else if (c.equals(this.submitCommand)) {
				boolean sent = trySend(this.bodyField.getString());

				if (sent) {
					showPrompt();
				}
			} else if (c.equals(this.helpCommand)) {
				String action = ServerClient.getAction((byte) 2);
				String title = ServerClient.getTitle((byte) 2);

				this.controller.routeMessage(action, title);

				this.controller.display.returnTo(this.mainForm);
			} else if (c.equals(this.nextCommand)) {
				this.controller.display.returnTo(this.mainForm);
			} else if (c.equals(this.backCommand)) {
				this.controller.display.returnTo(this.mainForm);
			}
		} else if (s.equals(null)) {
			if (c.equals(this.confirmCommand)) {
				String action = ServerClient.getAction((byte) 2);
				String title = ServerClient.getTitle((byte) 2);

				this.controller.routeMessage(action, title);

				this.controller.display.returnTo(this.mainForm);
			} else if (c.equals(this.nextCommand)) {
				this.controller.returnToMain();
			}
		} else if (s.equals(this.lengthForm)) {
			if (c.equals(this.confirmCommand)) {

				// Confirming only shows the prompt and sets the flag read through isConfirmed; the
				// segments are not sent here.
				showPrompt();

				this.confirmed = true;
			} else if (c.equals(this.backCommand)) {

				this.controller.closeTopView();
			}
		} else if (s.equals(this.alertForm)) {
			if (c.equals(this.confirmCommand)) {
				this.controller.display.returnTo(this.mainForm);
			} else if (c.equals(this.backCommand)) {
				this.controller.display.returnTo(this.mainForm);
			}
		}
	}

	/**
	 * Status 0 reports success. Statuses 1 and 7 fall back to a fixed text when the message is
	 * empty. The body is cleared after every result.
	 */
	public final void showResult(byte status, byte flags, String message) {
		this.resultForm = new Form(UiStrings.getString(164));

		switch (status) {
		case 0: {
			String s = UiStrings.getString(437);

			this.resultForm.append(s);

			this.resultForm.addCommand(this.confirmCommand);

			break;
		}
		case 1: {
			String e = message;

			if ((e == null) || (e.length() == 0)) {
				e = UiStrings.getString(438);
			}
			this.resultForm.append(e);

			this.resultForm.addCommand(this.backCommand);
			break;
		}
		case 7: {
			String fmt = message;
			if ((fmt == null) || (fmt.length() == 0)) {
				fmt = UiStrings.getString(439);
			}

			this.resultForm.append(fmt);
			this.resultForm.addCommand(this.backCommand);
			break;
		}
		case 8: {
			// With the high bit of flags clear, a fixed notice with help and next is shown; with
			// it set, the server message is shown.
			if ((flags & 0x80) == 0) {
				String info2 = ServerClient.getNotice((byte) 2);
				this.resultForm.append(info2);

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

		this.controller.showView(this.resultForm, true);

		clearBody();
	}

	/**
	 * subIndex is not read. A mainIndex other than 1 or 2 shows a form with no commands.
	 */
	public final void onSelectionChanged(int mainIndex, int subIndex) {
		this.alertForm = new Form(UiStrings.getString(164));
		switch (mainIndex) {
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
		this.controller.showView(this.alertForm, true);
	}

	public final void commandAction(Command c, Item item) {

		// An error is shown only when Capability.paste returns -1 for the body field.
		if (item.equals(this.bodyField) && (c.equals(this.itemSendCommand))
				&& (Capability.paste(this.bodyField) == -1)) {

			Alert err = new Alert(UiStrings.getString(16), UiStrings.getString(302), null, AlertType.ERROR);

			this.controller.display.showAlert(err);
		}
	}

	/**
	 * Static accessors let other classes in the package reach private state.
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

	static GameContext getController(SmsComposer composer) {
		return composer.controller;
	}
}
