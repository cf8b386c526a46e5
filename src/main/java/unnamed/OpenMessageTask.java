package unnamed;

final class OpenMessageTask
    implements Runnable
{

    /**
     * Opens the entry selected in the browser. The stream is closed as soon as open returns.
     */
    public final void run()
    {
        int i = 0;
        String filename = (String)FileBrowser.getEntries(f).elementAt(FileBrowser.getSelectedIndex(f));
        i = FileStore.open(filename, FileBrowser.getCurrentPath(), 1);
        ContentViewer opener = new ContentViewer(FileBrowser.getOwner(f));
        StreamSource source = new StreamSource(i);
        opener.open(source, FileStore.getFileName(i));
        source.close();
    }

    private FileBrowser f;

    OpenMessageTask(FileBrowser filebrowser)
    {
        f = filebrowser;
    }
}
