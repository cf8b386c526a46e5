package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Shows a form built from strings loaded once at class initialization. The canvas is static, so
 * only one about form can be handled at a time.
 */
public final class AboutForm implements CommandListener
{

    private static final String javaTypeFirst = UiStrings.getString(403);
    private static final String javaTypeThird = UiStrings.getString(404);
    private static final String javaTypeSecond = UiStrings.getString(405);
    private static final String versionPrefix = UiStrings.getString(407);
    private static final String versionSuffix = UiStrings.getString(408);
    private static Command backCommand = new Command(UiStrings.getString(1), Command.BACK, 1);
    private static GameCanvas canvas = null;

    /**
     * Does not open the form itself; it opens the help page (URL-table entry 18) in the built-in
     * browser.
     */
    public static void showHelp(GameContext app)
    {
        app.openInBrowser(ServerClient.buildUrl((byte) 18, 4, null));
    }

    public static void showAboutForm(GameCanvas newCanvas)
    {
        // Kept in a static field, so commandAction always reports back to the canvas from the
        // latest call.
        canvas = newCanvas;
        AboutForm aboutForm = new AboutForm();
        Form form = new Form(UiStrings.getString(410));
        String javaType = "";
        // Platform kinds other than 1, 2 and 3 leave javaType empty, so the text reads "(Java )".
        switch (Platform.platformKind())
        {
            default:
                break;

            case 2:
                javaType = javaTypeSecond;
                break;

            case 1:
                javaType = javaTypeFirst;
                break;

            case 3:
                javaType = javaTypeThird;
                break;
        }
        form.append(new StringBuffer().append("手机QQ2008").append(" (Java ").append(javaType).append(") ").append("正式版 Build051").append('\n').append(versionPrefix).append(javaType).append(versionSuffix).toString());
        form.addCommand(backCommand);
        form.setCommandListener(aboutForm);
        canvas.showDisplayable(form, true);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // backCommand is one shared static instance, so comparing references is enough.
        if (command == backCommand)
        {
            canvas.goBack();
        }
    }
}
