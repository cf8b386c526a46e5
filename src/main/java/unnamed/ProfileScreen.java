package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The contact-info page a profile event (kind 12) opens: a form with the event's text and Back.
 */
public final class ProfileScreen implements CommandListener
{
	private final GameContext host;
	private final Command backCommand = new Command(UiStrings.getString(1), Command.BACK, 1);

	public ProfileScreen(GameContext host)
	{
		this.host = host;
	}

	/**
	 * Shows the text on a new page pushed on the screen stack.
	 */
	public final void open(String text)
	{
		Form form = new Form(UiStrings.getString(46));
		form.append(text == null ? "" : text);
		form.addCommand(this.backCommand);
		form.setCommandListener(this);
		this.host.display.showDisplayable(form, true);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == this.backCommand) {
			this.host.display.goBack();
		}
	}
}
