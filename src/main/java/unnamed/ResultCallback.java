/*
 * Receives either response bytes with a type, or an error code with a message.
 */
package unnamed;

public interface ResultCallback
{
	void onData(byte[] response, int responseType, Threads threads);

	void onError(int errorCode, String message, Threads threads);
}
