/*
 * Holds state for one transfer. The constructor fixes the URL and request, which have no setters,
 * while handle, folder, name and total size are set later and progress is updated through
 * resetProgress and addProgress.
 */
package unnamed;

/**
 * Holds one download's file handle, name, folder, URL, total size, progress and request.
 * fileHandle starts at -1 and the strings start empty.
 */
public final class TransferInfo {
    private int fileHandle = -1;
    private String folder = "";
    private String name = "";
    private long totalSize = 0L;
    private long progress = 0L;
    private String url = "";
    private HttpRequest request = null;

    /**
     * The folder stays empty until it is set.
     */
    public TransferInfo(String name, String url, HttpRequest request) {
        this.name = name;
        this.url = url;
        this.request = request;
    }

    public final long getProgress() {
        return this.progress;
    }

    /**
     * Sets progress back to zero; the length argument is not read.
     */
    public final void resetProgress(long length) {
        this.progress = 0L;
    }

    /**
     * Lengths accumulate: 512 then 300 gives 812.
     */
    public final void addProgress(long length) {
        this.progress += length;
    }

    public final int getFileHandle() {
        return this.fileHandle;
    }

    /**
     * Stays -1 until this is called.
     */
    public final void setFileHandle(int fileHandle) {
        this.fileHandle = fileHandle;
    }

    public final long getTotalSize() {
        return this.totalSize;
    }

    public final void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getFolder() {
        return this.folder;
    }

    public final void setFolder(String folder) {
        this.folder = folder;
    }

    public final HttpRequest getRequest() {
        return this.request;
    }

    public final String getUrl() {
        return this.url;
    }
}
