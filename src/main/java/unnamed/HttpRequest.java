package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One HTTP exchange, used both as the request a caller queues on HttpCommunicator and as the
 * response object the communicator hands back (headers, body, error). url follows redirects;
 * requestedUrl keeps the address as first asked for.
 */
public final class HttpRequest {
	/** HTTP status, or one of the communicator's error codes (16777216...). */
	public int errorCode = 0;

	public long contentLength = -1L;

	/** Bytes received so far for this request, checked against the 400 KB cap. */
	public int receivedBytes = 0;

	/** A WML reply (a gateway's interstitial page) is fetched once more. */
	public boolean detectWap = false;

	private String url;

	private final String requestedUrl;

	private byte[] body;

	private final ActionHost listener;

	private String method = "GET";

	private final Hashtable headers = new Hashtable();

	private int id = 0;

	private int priority = 1;

	private short type = 0;

	private String error = "";

	public HttpRequest(String url, byte[] body, ActionHost listener) {
		this(url, body, listener, false);
	}

	public HttpRequest(String url, byte[] body, ActionHost listener, boolean detectWap) {
		this.url = url;
		this.requestedUrl = url;
		this.body = body;
		this.listener = listener;
		this.detectWap = detectWap;
	}

	public final String getUrl() {
		return this.url;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	/** The address first asked for (before redirects); the current url when none was given. */
	public final String getRequestedUrl() {
		return this.requestedUrl != null ? this.requestedUrl : this.url;
	}

	public final String getMethod() {
		return this.method;
	}

	public final void setMethod(String method) {
		this.method = method;
	}

	/** The request body, or the response's payload. */
	public final byte[] getBody() {
		return this.body;
	}

	public final void setBody(byte[] body) {
		this.body = body;
	}

	/** Header names are matched without regard to case. */
	public final String getHeader(String name) {
		return name == null ? null : (String) this.headers.get(name.toLowerCase());
	}

	public final void setHeader(String name, String value) {
		if (name != null && value != null) {
			this.headers.put(name.toLowerCase(), value);
		}
	}

	public final Enumeration getHeaderNames() {
		return this.headers.keys();
	}

	public final int getId() {
		return this.id;
	}

	public final void setId(int id) {
		this.id = id;
	}

	/** 5 = high (pages, uploads), 1 = low (images). */
	public final int getPriority() {
		return this.priority;
	}

	public final void setPriority(int priority) {
		this.priority = priority;
	}

	/** The caller's kind of request (WmlBrowser: 51 page, 52 image). */
	public final short getType() {
		return this.type;
	}

	public final void setType(short type) {
		this.type = type;
	}

	public final ActionHost getListener() {
		return this.listener;
	}

	/** Read buffer size for streamed bodies. */
	public final int getBufferSize() {
		return 1024;
	}

	public final long getContentLength() {
		return this.contentLength;
	}

	public final String getError() {
		return this.error;
	}

	public final void setError(String message) {
		this.error = message == null ? "" : message;
	}
}
