package unnamed;

/**
 * Listener of one HttpRequest, called by HttpCommunicator on a worker thread. onStep reports the
 * steps 0 queued, 1 started, 2 response code received, 3 headers read (resp carries them; returning
 * false skips the body), 4 body done and 5 connection closed. Then exactly one of onSuccess and
 * onError follows; resp carries the reply headers and body, or the error code and message.
 */
public interface ActionHost {
	boolean onStep(HttpRequest req, HttpRequest resp, int step);

	void onSuccess(HttpRequest req, HttpRequest resp);

	void onError(HttpRequest req, HttpRequest resp);
}
