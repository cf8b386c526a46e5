/*
 * Opens the entry selected in a FileBrowser for reading, passes it as a StreamSource with its file
 * name to a new ContentViewer owned by the browser's owner, and closes the stream once open
 * returns.
 */
package unnamed;

import javax.microedition.io.Connector;

final class OpenMessageTask
    implements Runnable
{

    public final void run()
    {
        String fileName = (String)FileBrowser.getEntries(browser).elementAt(FileBrowser.getSelectedIndex(browser));
        int handle = FileStore.open(fileName, FileBrowser.getCurrentPath(), Connector.READ);
        ContentViewer opener = new ContentViewer(FileBrowser.getOwner(browser));
        StreamSource source = new StreamSource(handle);
        opener.open(source, FileStore.getFileName(handle));
        source.close();
    }

    private FileBrowser browser;

    OpenMessageTask(FileBrowser browser)
    {
        this.browser = browser;
    }
}
