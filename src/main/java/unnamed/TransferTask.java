package unnamed;

/**
 * Opens the file the user chose in the file browser (creating it when absent) on its own thread,
 * then hands the handle and the browser mode to the browser's listener.
 */
final class TransferTask implements Runnable {

	private FileBrowser browser;
	private String file;
	private String dir;
	private int type;

	TransferTask(FileBrowser browser, String file, String dir, int type) {
		this.browser = browser;
		this.file = file;
		this.dir = dir;
		this.type = type;
	}

	public final void run() {
		int fd = FileStore.open(this.file, this.dir, this.type);
		FileBrowser.getListener(this.browser).onFileImported(fd, FileBrowser.getMode(this.browser));
	}
}
