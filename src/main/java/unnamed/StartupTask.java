/*
 * Builds the application's startup state in a fixed order. It creates and registers the
 * AccountStore, builds the menu screen with a login tab, creates the dialogs and message router,
 * starts threads, the theme and the protocol, and then restores any saved log and settings. It
 * sets active and loads the backend last.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class StartupTask
    implements Runnable
{

    public final void run()
    {
        app.dataStore = new AccountStore(Platform.platformKey, true, app.protocol);
        AccountStore.register(app.communicator);
        AccountStore.register(app.networkLink.connection);
        app.chatPanel = new MenuScreen(app.display, app);
        // The tab icons are square tiles laid side by side, each as wide as the image is tall;
        // with a height of 20, tile i starts at x = 20i.
        Image img = ImageLoader.load("/tabico.png");
        int w = img.getHeight();
        int pix[] = new int[w * w];
        Image tabs[] = new Image[9];
        for(int i = 0; i < 9; i++)
        {
            img.getRGB(pix, 0, w, i * w, 0, w, w);
            tabs[i] = Image.createRGBImage(pix, w, w, true);
        }

        app.loginTab = new SaveSlotScreen(tabs[3], UiStrings.getString(456), app);
        app.chatPanel.addTab(app.loginTab);
        app.chatPanel.selectTab(app.loginTab);
        app.dialogs = new NoticeBar(app);
        app.messageRouter = new MessageRouter(app);
        Threads.start();
        Launcher.init();
        app.applyTheme(GameContext.peekSkinIndex(app));
        app.protocol.start();
        if(app.networkLink.hasSavedState())
        {
            String log = app.networkLink.getSavedLog();
            if(log.length() > 0)
            {
                GameContext.uploadLog(app, log);
            }
            AccountStore.restoreSettings(app.networkLink.getSavedSettings());
            app.networkLink.clearSavedState();
        }
        app.active = true;
        app.loadBackend();
    }

    private GameContext app;

    StartupTask(GameContext app)
    {
        this.app = app;
    }
}
