/*
 * Two search forms live here, a filter form and a name form, and both share one result list. open
 * builds a new instance each call, stores it in the static current and shows one form, and that
 * form's commands return to commandAction on the same instance. A search calls AccountStore,
 * stores a new ItemListScreen in the static resultScreen and calls confirmAction(true) on it. The
 * static showResults later fills that list and calls confirmAction(false), so the search must come
 * first. The list's menu routes its events to onCommand, which acts on the selected entry.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * Shows one of two forms: mode 0 is a filter form with four popup choices, and mode 1 is a name
 * entry form. Both forms lead to the shared static result list. The menu passes events 41 and 53
 * back to onCommand.
 */
public final class FilterScreen implements KeyHandler, CommandListener {
    /**
     * Supplies display, friendRequests and addContact for the command handlers.
     */
    private GameContext app;
    /**
     * Handed to each result list this instance creates, so that list's menu dispatches back to the
     * instance that ran the search.
     */
    private CommandMenu menu;
    /**
     * Set by open and cleared by close and by event 42 in onCommand.
     */
    private boolean active = false;

    /**
     * Holds only the mode-0 filter form; mode 1 builds its form in a local variable.
     */
    private Form form = null;
    /**
     * These four groups are read only by saveCommand, where their selected indexes become the
     * search arguments.
     */
    private ChoiceGroup levelChoice = null;
    private ChoiceGroup typeChoice = null;
    private ChoiceGroup orderChoice = null;
    private ChoiceGroup flagChoice = null;
    /**
     * Created with each mode-1 form and stays null in mode 0; submit reads it, clear empties it
     * and paste fills it.
     */
    private TextField nameField = null;

    /**
     * Thirty-four labels: strings 81 and 82 at indexes 0 and 1, then 49 through 80 in order. The
     * selected index becomes the third searchUsers argument.
     */
    private String[] levelOptions = {
            UiStrings.getString(81),
            UiStrings.getString(82),
            UiStrings.getString(49),
            UiStrings.getString(50),
            UiStrings.getString(51),
            UiStrings.getString(52),
            UiStrings.getString(53),
            UiStrings.getString(54),
            UiStrings.getString(55),
            UiStrings.getString(56),
            UiStrings.getString(57),
            UiStrings.getString(58),
            UiStrings.getString(59),
            UiStrings.getString(60),
            UiStrings.getString(61),
            UiStrings.getString(62),
            UiStrings.getString(63),
            UiStrings.getString(64),
            UiStrings.getString(65),
            UiStrings.getString(66),
            UiStrings.getString(67),
            UiStrings.getString(68),
            UiStrings.getString(69),
            UiStrings.getString(70),
            UiStrings.getString(71),
            UiStrings.getString(72),
            UiStrings.getString(73),
            UiStrings.getString(74),
            UiStrings.getString(75),
            UiStrings.getString(76),
            UiStrings.getString(77),
            UiStrings.getString(78),
            UiStrings.getString(79),
            UiStrings.getString(80)
    };
    /**
     * Five labels; the selected index becomes the first searchUsers argument.
     */
    private String[] typeOptions = {
            UiStrings.getString(83), UiStrings.getString(84),
            UiStrings.getString(85), UiStrings.getString(86),
            UiStrings.getString(87)
    };
    /**
     * Two labels; the selected index becomes the second searchUsers argument.
     */
    private String[] orderOptions = {
            UiStrings.getString(88),
            UiStrings.getString(89)
    };
    /**
     * Index 1 passes true as the fourth searchUsers argument, and index 0 passes false.
     */
    private String[] flagOptions = {
            UiStrings.getString(90),
            UiStrings.getString(91)
    };

    /**
     * backCommand and clearCommand share label 1 and type BACK, and saveCommand and submitCommand
     * share label 385. commandAction tells each pair apart by comparing command objects with
     * equals.
     */
    private Command backCommand = new Command(UiStrings.getString(1), Command.BACK, 1);
    private Command saveCommand = new Command(UiStrings.getString(385), Command.OK, 1);
    private Command clearCommand = new Command(UiStrings.getString(1), Command.BACK, 1);
    private Command submitCommand = new Command(UiStrings.getString(385), Command.OK, 1);
    private Command cancelCommand = new Command(UiStrings.getString(2), Command.CANCEL, 1);
    /**
     * Added only to the mode-1 form, and only when Capability reports both support and enablement.
     */
    private Command pasteCommand = new Command(UiStrings.getString(35), Command.OK, 2);

    /**
     * The instance most recently opened; close and showResults set it back to null.
     */
    private static FilterScreen current = null;
    /**
     * Shared by all instances and replaced by each search; onCommand dereferences it, and event 42
     * sets it to null.
     */
    private static ItemListScreen resultScreen = null;

    /**
     * Each instance builds its own CommandMenu, so the menu items call this instance's onCommand.
     */
    private FilterScreen(GameContext app) {
        this.app = app;
        this.menu = new CommandMenu(app.display);
        this.menu.addItem(new MenuItem(UiStrings.getString(92), 41, this, 0));
        this.menu.addItem(new MenuItem(UiStrings.getString(46), 53, this, 0));
    }

    /**
     * A mode other than 0 or 1 still marks the instance active and stores it in current, but shows
     * nothing.
     */
    public static void open(GameContext app, int mode) {
        Form form;
        // current is replaced before any form shows, so a later showResults closes this newest
        // screen.
        FilterScreen screen = new FilterScreen(app);
        current = screen;

        if (!screen.active) {
            screen.active = true;

            switch (mode) {
                case 0:
                    if (screen.form == null) {
                        // Each group starts with its first option selected.
                        screen.levelChoice = new ChoiceGroup(UiStrings.getString(93), Choice.POPUP, screen.levelOptions, null);
                        screen.typeChoice = new ChoiceGroup(UiStrings.getString(95), Choice.POPUP, screen.typeOptions, null);
                        screen.orderChoice = new ChoiceGroup(UiStrings.getString(94), Choice.POPUP, screen.orderOptions, null);
                        screen.flagChoice = new ChoiceGroup(UiStrings.getString(96), Choice.POPUP, screen.flagOptions, null);

                        // Shown top to bottom as level, type, order, flag, which is not the order
                        // searchUsers takes them (type, order, level, flag).
                        Item[] items = new Item[] {
                                screen.levelChoice,
                                screen.typeChoice,
                                screen.orderChoice,
                                screen.flagChoice
                        };
                        screen.form = new Form(UiStrings.getString(97), items);
                        screen.form.addCommand(screen.saveCommand);
                        screen.form.addCommand(screen.backCommand);
                        screen.form.setCommandListener(screen);
                    }

                    screen.app.display.showDisplayable(screen.form, true);
                    break;
                case 1:
                    // Built on each mode-1 open and never stored, so commandAction reaches its
                    // content only through nameField.
                    form = new Form(UiStrings.getString(97));
                    form.append(UiStrings.getString(386));
                    // Empty label and text; at most 12 characters of any kind.
                    screen.nameField = new TextField("", "", 12, TextField.ANY);
                    form.append(screen.nameField);
                    form.addCommand(screen.submitCommand);

                    // Paste is offered only when the device supports it and it is switched on.
                    if (Capability.isSupported() && Capability.isEnabled()) {
                        form.addCommand(screen.pasteCommand);
                    }

                    // Though labelled like Back, this command also empties the name field before
                    // leaving.
                    form.addCommand(screen.clearCommand);
                    form.setCommandListener(screen);
                    screen.app.display.showDisplayable(form, true);
                    break;
            }
        }
    }


    /**
     * Clears active and the static current, then goes back one screen. Every exit path uses this,
     * including after a search, before the list is shown.
     */
    private void close() {
        this.active = false;
        this.app.display.goBack();
        current = null;
    }

    /**
     * Back and clear only leave the form; save and submit start a search and switch to a new
     * result list; paste only fills the name field.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(this.backCommand)) {
            close();
        } else if (command.equals(this.saveCommand)) {
            // Indexes are cast to short; the largest is 33 (the last level option), so the cast
            // loses nothing. Example: the third type option gives 2 as the first argument.
            AccountStore.searchUsers(
                    (short)this.typeChoice.getSelectedIndex(),
                    (short)this.orderChoice.getSelectedIndex(),
                    (short)this.levelChoice.getSelectedIndex(),
                    this.flagChoice.getSelectedIndex() == 1
            );

            // The new list is marked with confirmAction(true) first, then the form is closed, then
            // the list is pushed with setScreen.
            resultScreen = new ItemListScreen(this.app, UiStrings.getString(99), this.menu, null);
            resultScreen.confirmAction(true);
            close();
            this.app.display.setScreen(resultScreen, true);
        } else if (command.equals(this.cancelCommand)) {
            close();
        } else if (command.equals(this.submitCommand)) {
            // An empty or null entry shows an error alert and leaves the form open with nothing
            // searched.
            String name = this.nameField.getString();

            if (name == null || name.length() <= 0) {
                this.app.display.showAlert(
                        new Alert(
                                UiStrings.getString(16),
                                UiStrings.getString(231),
                                null,
                                AlertType.ERROR
                        )
                );
            } else {
                // The name is sent as typed, without trimming, so an entry of only spaces counts
                // as non-empty.
                AccountStore.searchByNickname(name);
                resultScreen = new ItemListScreen(this.app, UiStrings.getString(99), this.menu, null);
                resultScreen.confirmAction(true);
                close();
                this.app.display.setScreen(resultScreen, true);
            }
        } else if (command.equals(this.clearCommand)) {
            // The field is emptied before leaving; the form is not kept, so the next open starts
            // with a new field.
            this.nameField.setString("");
            close();
        } else if (command.equals(this.pasteCommand)) {
            // Capability.paste receives the name field directly.
            Capability.paste(this.nameField);
        }
    }

    /**
     * Does nothing unless a result list exists and reports isActive. It first closes any
     * FilterScreen still held in current, then fills the list, or shows message 100 in it when
     * items is null or empty. confirmAction(false) follows only setItems.
     */
    public static void showResults(Vector items) {
        if (resultScreen != null && resultScreen.isActive()) {
            if (current != null) {
                current.close();
                current = null;
            }

            if (items == null || items.size() == 0) {
                resultScreen.showMessage(UiStrings.getString(100));
                return;
            } else {
                resultScreen.setItems(items);
                resultScreen.confirmAction(false);
                return;
            }
        }
    }

    /**
     * resultScreen is read before the switch, so it must be non-null when a menu event arrives.
     * Event 42 pops the list and drops it. Events 41 and 53 act only when an item is selected, and
     * they use its id.
     */
    public final void onCommand(int eventId) {
            ScheduledTask item = resultScreen.getSelectedItem();

            switch (eventId) {
                // Removes the list screen and drops the shared list, so showResults does nothing
                // until a new search.
                case 42:
                    this.app.display.popScreen();
                    this.active = false;
                    resultScreen = null;
                    break;
                case 41:
                    if (item != null) {
                        // The selected entry's id goes to the app's friend-request handler.
                        this.app.friendRequests.addFriend(item.getId());
                    }
                    break;
                case 53:
                    if (item != null) {
                        // The entry's id and type are both passed to addContact.
                        this.app.addContact(item.getId(), item.getType());
                    }
                    break;
            }
    }
}
