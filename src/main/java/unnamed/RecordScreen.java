/*
 * Runs the friend-add dialogs on the app's display stack and reacts to callbacks. showEntryForm
 * asks for a number; lookUpCommand loads matches into results and shows a list that showResults
 * fills later. addFriend calls AccountStore.addFriend, alerts at once for codes 2 to 4, and
 * otherwise shows a status form that onResult later follows with a result form, or the reason form
 * for result 4. onMessage turns incoming events into forms, including request forms with accept,
 * accept and add back, refuse and info. uin names the one user every step acts on, and each new
 * flow overwrites it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Adding friends: the number entry form, the looked-up user, the add request and its verification
 * reason, and the incoming friend requests (accept, accept and add back, refuse with a reason, view
 * info). The active flag blocks opening a second entry, add or request form while one is up.
 */
public final class RecordScreen implements KeyHandler, CommandListener {
    /**
     * Title for type-7 messages in onMessage; showMessage's parameter of the same name hides this
     * field inside that method.
     */
    private static final String title = UiStrings.getString(14);
    private GameContext app;

    /**
     * Set by addFriend, showRequest and a successful lookup; onResult ignores results for any
     * other id.
     */
    private long uin = 0L;

    /**
     * Also cleared by reset, by goBack and by event 42.
     */
    boolean active = false;

    /**
     * Shared by the reason form and the refusal form; sendRequestCommand and sendRefusalCommand
     * read whichever field was built last.
     */
    private TextField reasonField;
    /**
     * Numeric, up to 10 characters; lookUp parses it and paste fills it.
     */
    private TextField codeField;

    /**
     * Back, cancel and close all end in goBack.
     */
    private Command backCommand = new Command(UiStrings.getString(1), Command.BACK, 1);
    private Command cancelCommand = new Command(UiStrings.getString(2), Command.CANCEL, 1);
    private Command closeCommand = new Command(UiStrings.getString(2), Command.CANCEL, 1);
    private Command sendRequestCommand = new Command(UiStrings.getString(39), Command.OK, 1);
    private Command lookUpCommand = new Command(UiStrings.getString(0), Command.OK, 1);
    /**
     * pasteCommand is added only to the entry form, and needs both support and enablement.
     * pasteReasonCommand goes on the reason and refusal forms and needs only support.
     */
    private Command pasteCommand = new Command(UiStrings.getString(35), Command.OK, 2);
    /**
     * Request-form commands; priorities 1 to 5 order accept first, then accept and add, refuse,
     * paste and info.
     */
    private Command acceptCommand = new Command(UiStrings.getString(4), Command.OK, 1);
    private Command acceptAndAddCommand = new Command(UiStrings.getString(6), Command.ITEM, 2);
    private Command refuseCommand = new Command(UiStrings.getString(5), Command.ITEM, 3);
    private Command pasteReasonCommand = new Command(UiStrings.getString(35), Command.ITEM, 4);
    /**
     * This has the same label as sendRequestCommand. sendRequestCommand sits on reasonForm and sends
     * the add request with its reason, while this one sits on refusalForm and sends the refusal.
     */
    private Command sendRefusalCommand = new Command(UiStrings.getString(39), Command.OK, 1);
    private Command infoCommand = new Command(UiStrings.getString(46), Command.ITEM, 5);

    /**
     * One list per instance, built by a successful lookup and dropped by event 42.
     */
    private ItemListScreen resultScreen = null;
    private CommandMenu menu;

    /**
     * goBack checks this form so that it is popped together with the screen above it.
     */
    private Form statusForm = null;
    private Form reasonForm = null;
    private Form infoForm = null;
    private Form refusalForm = null;
    /**
     * Filled by lookUpUser and copied into the list by showResults.
     */
    private Vector results;

    /**
     * The menu's events 41 and 53 call this instance's onCommand.
     */
    public RecordScreen(GameContext app) {
        this.app = app;
        this.menu = new CommandMenu(app.display);
        this.menu.addItem(new MenuItem(UiStrings.getString(92), 41, this, 0));
        this.menu.addItem(new MenuItem(UiStrings.getString(46), 53, this, 0));
    }

    /**
     * active is set only after the form shows; while it is set, a second call does nothing.
     */
    public final void showEntryForm() {
        if (this.active) {
            return;
        } else {
            Form form = new Form(UiStrings.getString(7));
            form.append(UiStrings.getString(8));
            this.codeField = new TextField("", "", 10, TextField.NUMERIC);
            form.append(this.codeField);
            form.addCommand(this.lookUpCommand);

            if (Capability.isSupported() && Capability.isEnabled()) {
                form.addCommand(this.pasteCommand);
            }

            form.addCommand(this.backCommand);
            form.setCommandListener(this);
            this.app.display.showDisplayable(form, true);
            this.active = true;
            return;
        }
    }

    /**
     * Codes 2, 3 and 4 each alert with their own message and clear active. Any other code shows
     * the status form and keeps active set until it closes or onResult matches this uin. Example:
     * code 3 gives message 9.
     */
    public final void addFriend(long id) {
        if (this.active) {
            return;
        } else {
            this.active = true;
            this.uin = id;

            String message = null;
            boolean flag = true;

            switch (AccountStore.addFriend(this.uin)) {
                case 2:
                    message = UiStrings.getString(11);
                    flag = false;
                    break;
                case 3:
                    message = UiStrings.getString(9);
                    flag = false;
                    break;
                case 4:
                    message = UiStrings.getString(10);
                    flag = false;
            }

            if (!flag) {
                this.active = false;
                this.app.display.showAlert(
                        new Alert(
                                UiStrings.getString(12),
                                message,
                                null,
                                AlertType.INFO
                        )
                );
            }

            // The status form is stored so goBack can pop it under the result form.
            if (flag) {
                this.statusForm = new Form(UiStrings.getString(7));
                this.statusForm.append(UiStrings.formatString(13, new String[] {String.valueOf(this.uin)}));
                this.statusForm.append(UiStrings.getString(101));
                this.statusForm.addCommand(this.closeCommand);
                this.statusForm.setCommandListener(this);
                this.app.display.showDisplayable(this.statusForm, true);
                return;
            }
        }
    }

    /**
     * Unlike addFriend, this does not set active. The body is the id, then string 15, then info.
     */
    public final void showRequest(long id, String info) {
        if (this.active) {
            return;
        } else {
            this.uin = id;

            Form form = new Form(UiStrings.getString(14));
            StringBuffer sb = new StringBuffer();
            sb.append(String.valueOf(this.uin));
            sb.append(UiStrings.getString(15));
            sb.append(info);
            form.append(sb.toString());
            form.addCommand(this.acceptCommand);
            form.addCommand(this.acceptAndAddCommand);
            form.addCommand(this.refuseCommand);
            form.addCommand(this.infoCommand);
            form.addCommand(this.backCommand);
            form.setCommandListener(this);
            this.app.display.showDisplayable(form, true);
            return;
        }
    }

    /**
     * Pops the top screen, pops the status form too if it is then on top, and calls returnTo with
     * the new top. Example: stack list, status, result form; Back removes the result and status
     * forms and returns to the list.
     */
    private void goBack() {
        this.active = false;
        this.app.display.popScreen();
        Object displayable;

        if ((displayable = this.app.display.peekScreen()) != null) {
            if (displayable.equals(this.statusForm)) {
                this.app.display.popScreen();
            }

            this.app.display.returnTo(this.app.display.peekScreen());
        }
    }

    /**
     * Back and cancel go straight to goBack; every other command returns after its own branch.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (!command.equals(this.backCommand) && !command.equals(this.cancelCommand)) {
            if (command.equals(this.closeCommand)) {
                goBack();
            } else if (command.equals(this.sendRequestCommand)) {
                // Sends the reason text with the add request, leaves, then shows an alert that
                // stays until the user dismisses it (Alert.FOREVER).
                this.active = false;
                AccountStore.askToAdd(this.uin, this.reasonField.getString());
                goBack();

                Alert alert;

                alert = new Alert(
                        UiStrings.getString(164),
                        UiStrings.getString(325),
                        null,
                        AlertType.INFO
                );
                alert.setTimeout(Alert.FOREVER);
                this.app.display.showAlert(alert);
            } else if (command.equals(this.lookUpCommand)) {
                long number;

                // An id not above zero shows error alert 17 and keeps the entry form open.
                if ((number = GraphicsUtil.parseId(this.codeField.getString())) > 0L) {
                    this.active = false;
                    // The entry form is popped before the list is pushed, so Back from the list
                    // skips it.
                    this.app.display.popScreen();
                    this.uin = number;
                    // Entries are loaded here. showResults later copies this.results into the list.
                    this.results = AccountStore.lookUpUser(number);
                    this.resultScreen = new ItemListScreen(this.app, UiStrings.getString(99), this.menu, null);
                    this.resultScreen.confirmAction(true);
                    this.app.display.setScreen(this.resultScreen, true);
                } else {
                    this.app.display.showAlert(
                            new Alert(
                                    UiStrings.getString(16),
                                    UiStrings.getString(17),
                                    null,
                                    AlertType.ERROR
                            )
                    );
                }
            } else if (command.equals(this.acceptCommand)) {
                // Pops through the display's goBack, not this class's goBack, so the status-form
                // check is skipped.
                this.active = false;
                AccountStore.acceptFriend(this.uin);
                this.app.display.goBack();
            } else if (command.equals(this.acceptAndAddCommand)) {
                // active must be false before this point, or addFriend would return at once.
                this.active = false;
                AccountStore.acceptFriend(this.uin);
                // The request form goes, as for accept and refuse, so Back does not show it again.
                this.app.display.popScreen();
                addFriend(this.uin);
            } else if (command.equals(this.refuseCommand)) {
                // This replaces the current screen with a new reason field. sendRefusalCommand reads
                // this field.
                this.refusalForm = new Form(UiStrings.getString(18));
                this.refusalForm.append(UiStrings.formatString(19, new String[] {String.valueOf(this.uin)}));
                this.reasonField = new TextField("", "", 15, TextField.ANY);
                this.refusalForm.append(this.reasonField);
                this.refusalForm.addCommand(this.sendRefusalCommand);

                if (Capability.isSupported()) {
                    this.refusalForm.addCommand(this.pasteReasonCommand);
                }

                this.refusalForm.addCommand(this.cancelCommand);
                this.refusalForm.setCommandListener(this);
                // The request form is popped so the refusal form replaces it.
                this.app.display.popScreen();
                this.app.display.showDisplayable(this.refusalForm, true);
            } else if (command.equals(this.sendRefusalCommand)) {
                // The reason is read after leaving the screen; the field object still holds the
                // text.
                this.active = false;
                this.app.display.goBack();
                AccountStore.refuseFriend(this.uin, this.reasonField.getString());
            } else if (command.equals(this.pasteCommand)) {
                Capability.paste(this.codeField);
            } else if (command.equals(this.pasteReasonCommand)) {
                Capability.paste(this.reasonField);
            } else if (command.equals(this.infoCommand)) {
                // Type -1 is passed because a request carries no entry type.
                this.app.addContact(this.uin, -1);
            }

            return;
        }

        goBack();
    }

    /**
     * Ignored unless active and the id matches the current uin. Result 3 replaces the
     * current screen, result 4 opens the reason form, and any other result only clears
     * confirmAction.
     */
    public final void onResult(short result, long uin) {
        if (this.active && this.uin == uin) {
            Form form;

            // Every matching result clears confirmAction, including results with no form of their
            // own.
            if (this.resultScreen != null) {
                this.resultScreen.confirmAction(false);
            }

            switch (result) {
                // Result 2 stacks its form without popping, unlike result 3.
                case 2:
                    form = new Form(UiStrings.getString(7));
                    form.append(UiStrings.formatString(20, new String[] {String.valueOf(uin)}));
                    form.addCommand(this.backCommand);
                    form.setCommandListener(this);
                    this.app.display.showDisplayable(form, true);
                    break;
                case 3:
                    this.infoForm = new Form(UiStrings.getString(7));
                    this.infoForm.append(UiStrings.formatString(21, new String[] {String.valueOf(uin)}));
                    this.infoForm.addCommand(this.backCommand);
                    this.infoForm.setCommandListener(this);
                    this.app.display.popScreen();
                    this.app.display.showDisplayable(this.infoForm, true);
                    break;
                case 4:
                    // The reason form opens on top, and active stays set until its command or
                    // cancel.
                    showReasonForm(uin);
            }

            return;
        }
    }

    /**
     * Types other than 0, 1, 6 and 7 are ignored. Type 6 goes through showRequest, so it is dropped
     * while active.
     */
    public final void onMessage(Event event) {
        // Types 0 and 1 build sender id, a string and the event text; type 7 leaves out the text.
        switch (event.getType()) {
            case 0:
                this.showMessage(UiStrings.getString(26), event.getSenderId() + UiStrings.getString(25) + event.getText());
                break;
            case 1:
                this.showMessage(UiStrings.getString(12), event.getSenderId() + UiStrings.getString(24) + event.getText());
                break;
            case 6:
                this.showRequest(event.getSenderId(), event.getText());
                break;
            case 7:
                this.showMessage(title, event.getSenderId() + UiStrings.getString(324));
                break;
        }
    }

    /**
     * Builds a plain form whose only command is Back, which runs goBack.
     */
    private void showMessage(String title, String body) {
        Form form = new Form(title);
        form.append(body);
        form.addCommand(this.backCommand);
        form.setCommandListener(this);
        this.app.display.showDisplayable(form, true);
    }

    /**
     * Public and unguarded by active; it replaces reasonField, so any earlier reason form loses
     * its field reference.
     */
    public final void showReasonForm(long uin) {
        this.reasonForm = new Form(UiStrings.getString(18));
        this.reasonForm.append(uin + UiStrings.getString(22));
        this.reasonForm.append(UiStrings.getString(23));
        this.reasonField = new TextField("", "", 15, TextField.ANY);
        this.reasonForm.append(this.reasonField);
        this.reasonForm.addCommand(this.sendRequestCommand);

        if (Capability.isSupported()) {
            this.reasonForm.addCommand(this.pasteReasonCommand);
        }

        this.reasonForm.addCommand(this.cancelCommand);
        this.reasonForm.setCommandListener(this);
        this.app.display.showDisplayable(this.reasonForm, true);
    }

    /**
     * resultScreen must be non-null here. For event 41, addFriend returns without acting while
     * active.
     */
    public final void onCommand(int eventId) {
            ScheduledTask item = this.resultScreen.getSelectedItem();

            switch (eventId) {
                // Pops the list, clears active and drops the list, so showResults then does
                // nothing.
                case 42:
                    this.app.display.popScreen();
                    this.active = false;
                    this.resultScreen = null;
                    break;
                case 41:
                    if (item != null) {
                        this.addFriend(item.getId());
                    }
                    break;
                case 53:
                    if (item != null) {
                        this.app.addContact(item.getId(), item.getType());
                    }
                    break;
            }

    }

    /**
     * Same flow as FilterScreen.showResults, but reads the stored results instead of an argument.
     */
    public final void showResults() {
        if (this.resultScreen != null && this.resultScreen.isActive()) {
            if (this.results == null || this.results.size() == 0) {
                this.resultScreen.showMessage(UiStrings.getString(100));
                return;
            } else {
                this.resultScreen.setItems(this.results);
                this.resultScreen.confirmAction(false);
                return;
            }
        }
    }

    public final boolean isActive() {
        return this.active;
    }

    /**
     * The argument is not read; only active is cleared.
     */
    public final void reset(boolean arg0) {
        this.active = false;
    }
}
