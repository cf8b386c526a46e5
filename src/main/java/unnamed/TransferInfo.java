package unnamed;

/**
 * Holds one transfer's status, name, label, path, timestamp, progress and request. status starts
 * at -1 and the strings start empty.
 */
public final class TransferInfo {
    private int status = -1;
    private String label = "";
    private String name = "";
    private long timestamp = 0L;
    private long progress = 0L;
    private String path = "";
    private HttpRequest request = null;

    /**
     * The message argument becomes the name, and label stays empty.
     */
    public TransferInfo(String message, String path, HttpRequest request) {
        this.name = message;
        this.path = path;
        this.request = request;
    }

    public final long getProgress() {
        return this.progress;
    }

    /**
     * The length argument is ignored; progress is always reset to zero.
     */
    public final void resetProgress(long length) {
        this.progress = 0L;
    }

    /**
     * Adds with no bound check.
     */
    public final void addProgress(long length) {
        this.progress += length;
    }

    public final int getStatus() {
        return this.status;
    }

    public final void setStatus(int result) {
        this.status = result;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getLabel() {
        return this.label;
    }

    public final void setLabel(String currentLabel) {
        this.label = currentLabel;
    }

    public final HttpRequest getRequest() {
        return this.request;
    }

    public final String getPath() {
        return this.path;
    }
}
