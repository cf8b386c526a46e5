/*
 * Callbacks for a page source: events, received data with headers, stream sends, load status,
 * selection, transfer lookup, and start, stop and close.
 */
package unnamed;

public abstract interface EventHandler {

	public void handleEvent(EventState state, Event event);

	public void handleData(byte[] data, byte[] headers);

	public Badge sendStream(long offset, int mode, String charset, StreamSource streamsource);

	public void handleStatus(boolean loading, int type, Document doc);

	public void select(int which);

	public Badge findTransfer(long offset);

	public void start();

	public void stop();

	public void close();
}
