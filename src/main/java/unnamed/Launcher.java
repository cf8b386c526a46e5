package unnamed;

/**
 * Starts the built-in browser from the home screen's menu: open shows the browser module's start
 * page. init, run once at start, has nothing to prepare: the module is loaded on first use
 * (GameContext.getBackend).
 */
final class Launcher {

	private Launcher() {
	}

	static void init() {
	}

	static void open(GameContext app) {
		app.openFirstPage();
	}
}
