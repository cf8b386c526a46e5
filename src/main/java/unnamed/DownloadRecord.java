/*
 * Plain holder of a download's path, code, byte counts, start time and retry count.
 */
package unnamed;

public final class DownloadRecord {

	public String path;

	public short code;

	public long downloadedBytes;

	public long totalBytes;

	public long startTime;

	public int retries= 0;
}
