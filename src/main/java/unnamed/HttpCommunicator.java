/*
 * Runs HTTP requests from a bounded queue on a pool of QueueWorker threads, which reach the queue
 * and its lock through the static accessors at the end of the class. Priority-5 requests are kept
 * in a block at the front of the queue, sized by highPriorityCount. fetch connects either directly
 * or through the carrier proxy, follows redirects, retries once with the proxy setting toggled,
 * and reads the body into memory under a size cap. It reports numbered steps to the request's
 * listener and ends with onSuccess or onError. Upload and download byte totals are persisted
 * through Prefs. start may be called only once, and a body read aborts unless started is set.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpCommunicator {
	/**
	 * Prefs keys for the persisted proxy flag and the two byte counters.
	 */
	private static int proxyKey = Config.useProxyKey;

	private static int downloadedBytesKey = Config.downloadedBytesKey;

	private static int uploadedBytesKey = Config.uploadedBytesKey;

	private int requestCounter = 0;

	private Vector queue = new Vector();

	/**
	 * Indices 0 and 1 run at normal priority and the rest at minimum priority. cancelPending flags
	 * only the minimum-priority workers.
	 */
	private QueueWorker[] workers;

	private final int normalWorkerCount;

	private final int maxQueueSize;

	/**
	 * Number of priority-5 requests at the head of queue, which is also the index where the next
	 * one is inserted. cancelPending keeps this prefix.
	 */
	private int highPriorityCount = 0;

	private volatile boolean started = false;

	private boolean paused = false;

	private boolean useProxy;

	/**
	 * Zero-length array used only as the monitor for queue and highPriorityCount. enqueue and the
	 * cancel methods call notifyAll on it after changing the queue.
	 */
	private int[] queueLock = new int[0];

	/**
	 * Static, so all instances share these totals. Each constructor reloads them from Prefs.
	 */
	private static long downloadedBytes = 0;

	private static long uploadedBytes = 1;

	private String productName = "TTMobile";

	private String productVersion = "01.00.00";

	private static String deviceModel = "Nokia5300";

	private static String appName = "TTMobile";

	private static String appVersion = "01.01.00";

	/**
	 * Sent as the Q-UA header on every request. setUserAgent replaces it.
	 */
	private String userAgent = new StringBuffer(String.valueOf(productName))
			.append("-").append(deviceModel).append("/").append(productVersion)
			.append(" ").append(appName).append("/").append(appVersion)
			.toString();

	/**
	 * Creates 2 + normalWorkerCount workers (six in total) without starting them, and restores the
	 * proxy flag and byte totals from Prefs.
	 */
	public HttpCommunicator(int normalWorkers, int highPriorityWorkers) {
		this.normalWorkerCount = 4;
		this.maxQueueSize = 20;

		this.highPriorityCount = 0;
		this.workers = new QueueWorker[2 + this.normalWorkerCount];
		for (int k = 0; k < 2; k++) {
			workers[k] = new QueueWorker(this);
			workers[k].setPriority(Thread.NORM_PRIORITY);
		}

		for (int k = 2; k < 2 + this.normalWorkerCount; ++k) {
			workers[k] = new QueueWorker(this);
			workers[k].setPriority(Thread.MIN_PRIORITY);
		}
		this.useProxy = Prefs.getBoolean(proxyKey);

		downloadedBytes = Prefs.getLong(downloadedBytesKey);
		uploadedBytes = Prefs.getLong(uploadedBytesKey);
		// the application's exit cancels every queue
		ConnectionManager.register(this);
	}

	/**
	 * Suppressed during a WML refetch, so the listener sees steps 1 and 2 only once per request.
	 */
	private static void notifyStep(HttpRequest request, HttpRequest response,
			int step, boolean wmlRefetch) {
		if (!wmlRefetch)
			request.getListener().onStep(request, null, step);
	}

	/**
	 * Step order seen by the listener: 1 before connecting, 2 once a final status is known, 3 when
	 * headers are ready (its boolean result decides whether the body is read), 4 after a normal
	 * finish, and 5 after cleanup. Then exactly one of onError or onSuccess follows. An exception
	 * skips step 4.
	 */
	private void fetch(HttpRequest request, QueueWorker worker,
			boolean wmlRefetch) {
		int errorCode = 0;
		String errorMessage = "";
		boolean error = false;

		HttpRequest response = new HttpRequest(null, null, null);
		ActionHost listener = request.getListener();

		HttpConnection connection = null;
		DataInputStream input = null;
		OutputStream output = null;
		ByteArrayOutputStream buffer = null;
		byte[] data = null;

		// A local copy, so a proxy toggle made during the retry is persisted only if the request
		// succeeds.
		boolean currentUseProxy = this.useProxy;
		try {
			notifyStep(request, null, 1, wmlRefetch);

			int redirects = 0;
			boolean retried = false;
			int status;
			while (true) {
				String url = request.getUrl();
				HttpConnection con;
				if (currentUseProxy) {
					String hostName = null;
					String routePath = null;
					int len = "http://".length();
					int slashIndex = url.indexOf('/', len);
					if (slashIndex < 0) {
						hostName = url.substring(len);
						routePath = "";
					} else {
						hostName = url.substring(len, slashIndex);
						routePath = url.substring(slashIndex);
					}
					con = (HttpConnection) Connector.open(new StringBuffer(
							"http://" + proxyAddress()).append(routePath)
							.toString());
					con.setRequestProperty("X-Online-Host", hostName);
				} else {
					con = (HttpConnection) Connector.open(url);
				}

				con.setRequestMethod(request.getMethod());
				con.setRequestProperty("Q-UA", userAgent);
				Enumeration headerNames = request.getHeaderNames();
				while (headerNames.hasMoreElements()) {
					String key = (String) headerNames.nextElement();
					String value = request.getHeader(key);
					con.setRequestProperty(key, value);
				}
				connection = con;

				// Each attempt that writes a body adds its length to uploadedBytes, including a
				// retry. The update is made under the class lock that recordDownloadedBytes also
				// uses.
				if (request.getMethod().equals("POST")) {
					byte[] bytes = request.getBody();
					connection.setRequestProperty("Content-Length",
							String.valueOf(bytes.length));
					output = connection.openOutputStream();
					output.write(bytes);
					synchronized (HttpCommunicator.class) {
						uploadedBytes += bytes.length;
						Prefs.putLong(uploadedBytesKey, uploadedBytes);
					}
				}

				try {
					status = connection.getResponseCode();
				} catch (Throwable e) {
					// the first failure is retried once with the proxy setting toggled
					if (retried)
						throw e;
					retried = true;
					currentUseProxy = !currentUseProxy;

					try {
						if (output != null)
							output.close();
						connection.close();
						Thread.sleep(100L);
					} catch (Throwable e1) {
					}
					continue;
				}
				// Leaves the loop on any non-redirect status or once 16 redirects have been
				// followed. A 17th redirect response falls through and ends as a "Response code"
				// error.
				if ((status != HttpConnection.HTTP_MOVED_TEMP
						&& status != HttpConnection.HTTP_MOVED_PERM)
						|| redirects >= 16)
					break;
				String location = connection.getHeaderField("Location");
				if (location != null) {
					try {
						if (output != null)
							output.close();
						connection.close();
						Thread.sleep(100L);
					} catch (Throwable e) {
					}

					// A relative Location is resolved against the current URL. The method is
					// forced to GET, so a POST body is not sent again after a redirect.
					request.setUrl(PayloadDecoder.resolve(location,
							PayloadDecoder.getUrlType(location), request.getUrl()));
					request.setMethod("GET");
					// Marking retried here means a connection failure after any redirect is thrown
					// rather than retried with the proxy toggled.
					retried = true;
					redirects++;
				} else {
					throw new IOException("Redirect failed!");
				}
			}
			errorCode = status;

			notifyStep(request, null, 2, wmlRefetch);

			// Only 200 and 206 are treated as success. Any other final status becomes an error
			// whose errorCode is the status itself.
			if ((status == HttpConnection.HTTP_OK)
					|| (status == HttpConnection.HTTP_PARTIAL)) {
				String contentType = connection.getType();
				if (contentType == null)
					contentType = "";
				else {
					contentType = contentType.toLowerCase();
				}
				// A WML reply is fetched again with wmlRefetch set. That hides steps 1 and
				// 2 and skips this check, so the recursion is one level deep. The inner call
				// reports completion, and returning here still closes this connection in finally.
				if ((!wmlRefetch)
						&& (request.detectWap)
						&& ((contentType.indexOf("text/vnd.wap.wml") != -1) || (contentType
								.indexOf("application/vnd.wap.wmlc") != -1))) {
					fetch(request, worker, true);
					return;
				}
				response.setHeader("Content-Type", contentType);
				String cacheControl;
				if ((cacheControl = connection.getHeaderField("cache-control")) != null) {
					response.setHeader("cache-control", cacheControl);
				}

				response.setHeader("last-modified", Long.toString(connection.getLastModified()));
				String cookie;
				if ((cookie = connection.getHeaderField("Set-Cookie")) != null) {
					response.setHeader("Set-Cookie", cookie);
				}
				// This is the header's declared length. It is replaced by the number of bytes
				// actually read once the body has been read.
				response.contentLength = connection.getLength();
				request.contentLength = response.contentLength;

				// When the listener returns false, no body is read and the request still ends in
				// onSuccess with an empty response body.
				if (listener.onStep(request, response, 3)) {
					input = connection.openDataInputStream();
					int read = 0;
					int totalRead = 0;
					boolean overLength = false;
					OutputStream tmpRandomAccessStream = null;
					if (tmpRandomAccessStream == null) {
						buffer = new ByteArrayOutputStream();
						byte[] tmp = new byte[1024];
						while ((read = input.read(tmp)) > 0) {
							totalRead += read;
							request.receivedBytes += read;
							// receivedBytes lives on the request, so the cap covers everything
							// read for it. Once it reaches 409600, the loop stops before writing
							// that chunk and the request ends as an "over max limit" error. Only
							// the bytes already buffered are added to the download total.
							if (request.receivedBytes >= 409600) {
								overLength = true;
								break;
							}

							// cancelled is set by cancel, cancelAll and cancelPending. It aborts the
							// read with an IOException.
							if (started && worker.cancelled == false)
								buffer.write(tmp, 0, read);
							else {
								throw new IOException(
										"HttpCommunicator closed or msg caceled!");
							}
						}

						buffer.flush();
						data = buffer.toByteArray();

						response.contentLength = data.length;
						request.contentLength = data.length;
						recordDownloadedBytes(data.length);
					} else {
						byte[] tmp = new byte[request.getBufferSize()];
						while ((read = input.read(tmp)) > 0) {
							if (started && worker.cancelled == false)
								tmpRandomAccessStream.write(tmp, 0, read);
							else {
								throw new IOException(
										"HttpCommunicator closed or msg caceled!");
							}
							tmpRandomAccessStream.flush();
							totalRead += read;
							request.receivedBytes += read;
							recordDownloadedBytes(read);
						}
						request.contentLength = totalRead;
						response.contentLength = totalRead;
					}

					if (overLength) {
						error = true;
						errorMessage = "the package is over max limit";
					} else
						response.setBody(data);
				}
			} else {
				error = true;
				errorMessage = new StringBuffer("Response code: ").append(
						status).append(" ").append(
						connection.getResponseMessage()).toString();
			}
			listener.onStep(request, null, 4);
		} catch (IllegalArgumentException e) {
			// Each exception type maps to a fixed errorCode, and IOException and any other
			// Throwable share the same one. This replaces the HTTP status stored at errorCode =
			// status.
			error = true;
			errorCode = 16842754;
			errorMessage = new StringBuffer("IllegalArgumentException: ")
					.append(e.getMessage()).toString();
		} catch (ConnectionNotFoundException e) {
			error = true;
			errorCode = 16842753;
			errorMessage = new StringBuffer("ConnectionNotFoundException: ")
					.append(e.getMessage()).toString();
		} catch (IOException e) {
			error = true;
			errorCode = 16777216;
			errorMessage = new StringBuffer("IOException: ").append(
					e.getMessage()).toString();
		} catch (SecurityException e) {
			error = true;
			errorCode = 16842755;
			errorMessage = new StringBuffer("SecurityException: ").append(
					e.getMessage()).toString();
		} catch (Throwable e) {
			error = true;
			errorCode = 16777216;
			errorMessage = new StringBuffer("Throwable: ").append(
					e.getMessage()).toString();
		} finally {
			// Closes the buffer, input, output and connection in that order, ignoring close
			// failures so that every one of them is attempted.
			if (buffer != null) {
				try {
					buffer.close();
				} catch (IOException e) {
				}

			}

			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}

			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
			}

			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e) {
				}
			}

		}

		// Sent on both success and error, before the final callback. It is not sent by the outer
		// call after a WML refetch returns early.
		listener.onStep(request, null, 5);

		if (error) {
			try {
				response.setError(errorMessage);
				response.errorCode = errorCode;
				listener.onError(request, response);
			} catch (Throwable t) {
				t.printStackTrace();
			}

		} else {
			// A proxy setting that worked on the retry becomes the new default and is saved to
			// Prefs.
			if (this.useProxy != currentUseProxy) {
				setProxyEnabled(currentUseProxy);
			}
			// Listener exceptions are printed and not rethrown, so they never escape fetch.
			try {
				listener.onSuccess(request, response);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Returns an id counting up from 1, or -1 when maxQueueSize (20) requests are already waiting.
	 * Example: with two priority-5 requests at indices 0 and 1, a third is inserted at index 2,
	 * ahead of every normal request, and highPriorityCount becomes 3.
	 */
	public final int enqueue(HttpRequest request) {
		synchronized (this.queueLock) {
			if (this.queue.size() < this.maxQueueSize) {
				int id = ++this.requestCounter;
				request.setId(id);

				if (request.getPriority() == 5) {
					this.queue
							.insertElementAt(request, this.highPriorityCount++);
				} else {
					this.queue.addElement(request);
				}

				request.getListener().onStep(request, null, 0);

				this.queueLock.notifyAll();
				return id;
			}
			return -1;
		}
	}

	/**
	 * One-shot. A second call throws before any worker is started again.
	 */
	public final void start() {
		if (this.started) {
			throw new IllegalStateException(
					"HttpCommunicator already in using or disposed!");
		}
		this.started = true;

		for (int k = 0; k < 2 + this.normalWorkerCount; k++)
			workers[k].start();
	}

	/**
	 * Locks this instance rather than queueLock, because it guards only useProxy and its persisted
	 * copy.
	 */
	private synchronized void setProxyEnabled(boolean enable) {
		this.useProxy = enable;
		Prefs.putBoolean(proxyKey, this.useProxy);
	}

	/**
	 * A queued request is removed outright. A running one is flagged through its worker's cancelled
	 * field, which stops its body read. An unknown id changes nothing.
	 */
	public final void cancel(int id) {
		synchronized (this.queueLock) {
			for (Enumeration enumeration = this.queue.elements(); enumeration
					.hasMoreElements();) {
				HttpRequest queued = (HttpRequest) enumeration.nextElement();
				if (queued.getId() == id) {
					if (queued.getPriority() == 5) {
						this.highPriorityCount -= 1;
					}
					this.queue.removeElement(queued);
					return;
				}
			}
			this.queueLock.notifyAll();
		}

		// A running request is found through the id its worker records in currentId. Only the
		// first match is flagged.
		for (int k = 0; k < 2 + this.normalWorkerCount; k++) {
			if (this.workers[k].currentId == id) {
				this.workers[k].cancelled = true;
				return;
			}
		}
	}

	/**
	 * Flags every worker, whether or not it is currently running a request.
	 */
	public final void cancelAll() {
		synchronized (this.queueLock) {
			this.queue.removeAllElements();
			this.highPriorityCount = 0;
			this.queueLock.notifyAll();
		}

		for (int k = 0; k < 2 + this.normalWorkerCount; k++)
			this.workers[k].cancelled = true;
	}

	/**
	 * Removes requests from the tail down to highPriorityCount. Example: with size 7 and 2
	 * priority requests, indices 6 to 2 go and 2 requests remain. Only the minimum-priority
	 * workers at index 2 and up are flagged, so the two normal-priority workers finish their
	 * current requests.
	 */
	public final void cancelPending() {
		synchronized (this.queueLock) {
			int i = this.queue.size();
			for (int k = i - 1; k >= this.highPriorityCount; k--) {
				this.queue.removeElementAt(k);
			}
			this.queueLock.notifyAll();
		}

		for (int k = 2; k < 2 + this.normalWorkerCount; k++)
			this.workers[k].cancelled = true;
	}

	public static long getDownloadedBytes() {
		return downloadedBytes;
	}

	public static long getUploadedBytes() {
		return uploadedBytes;
	}

	/**
	 * Static synchronized, so it shares the class lock with the upload update in fetch.
	 */
	private static synchronized void recordDownloadedBytes(long bytes) {
		downloadedBytes += bytes;
		Prefs.putLong(downloadedBytesKey, downloadedBytes);
	}

	/**
	 * The carrier proxy as host:port: the descriptor attribute Proxy-Address, or 10.0.0.172:80 when
	 * it is absent.
	 */
	static String proxyAddress() {
		String address = GameContext.display.getMidlet().getAppProperty("Proxy-Address");
		return address == null || address.trim().length() == 0 ? "10.0.0.172:80" : address.trim();
	}

	public final void setUserAgent(String browser) {
		userAgent = browser;
	}

	/**
	 * These accessors expose private state to code outside the class. enqueue and the cancel
	 * methods change queue and highPriorityCount only while holding queueLock.
	 */
	static int[] getQueueLock(HttpCommunicator communicator) {
		return communicator.queueLock;
	}
	static Vector getQueue(HttpCommunicator communicator) {
		return communicator.queue;
	}
	static boolean isStarted(HttpCommunicator communicator) {
		return communicator.started;
	}
	static int getHighPriorityCount(HttpCommunicator communicator) {
		return communicator.highPriorityCount;
	}
	static void setHighPriorityCount(HttpCommunicator communicator, int count) {
		communicator.highPriorityCount = count;
	}
	/**
	 * Runs fetch on the caller's thread, so the worker stays busy until the listener's onSuccess
	 * or onError returns.
	 */
	static void fetchFor(HttpCommunicator httpCommunicator, HttpRequest request, QueueWorker worker, boolean flag) {
		 httpCommunicator.fetch(request, worker, false);
	}
}
