package unnamed;

/**
 * Listener of the file browser (FileBrowser through TransferTask): onFileImported gets the handle
 * of the picked or created file (-1 on failure) and the browser mode (1 open a file to send,
 * 0 save target, 2 import); onCancel is called when the user leaves the browser.
 */
public interface FileSelectionListener {

	public void onFileImported(int fd, int mode);

	public void onCancel();
}
