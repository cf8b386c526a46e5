/*
 * Downloads a file over HTTP into a record named "temp.tc" in a folder, then renames the record to
 * a name taken from the URL. attach must run first to set the screen geometry and reload the
 * remembered folder. startDownload then derives the name and shows a confirm dialog. Its left key
 * opens temp.tc or asks the file browser for a folder, checks free space and starts a thread. The
 * thread's transfer sends the request with a gateway fallback, redirects, range resumption and up
 * to three retries. Dialog ids tell the soft key handlers which dialog they answer, and state -1,
 * 0 and 1 mark idle, transferring and done.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

public class DownloadTask extends CanvasScreen implements ActionListener, FileSelectionListener, Runnable {

	private BrowserScreen page;
	private NoticeBar dialogs;

	/**
	 * True once the shadow band has been drawn for this download; reset clears it.
	 */
	private boolean shaded= false;

	private TransferInfo task;
	/**
	 * -1 when idle, 0 while a transfer runs (set by startThread), 1 after the file was stored;
	 * paint and handleKey act differently on 0.
	 */
	private int state;

	/**
	 * Set by startThread and cleared by reset; transfer checks it between network steps, so
	 * clearing it stops the loop at the next check.
	 */
	private boolean running;

	/**
	 * The folder used last, also kept in Prefs; when null the file browser asks for one.
	 */
	private String savePath= null;

	/**
	 * Counts error retries; after three, the failure dialog is shown. reset sets it back to zero.
	 */
	private int retryCount= 0;

	/**
	 * Each dialog id comes from NoticeBar.nextId, and the soft key handlers compare the current
	 * dialog's id with these ids.
	 */
	private static int continueId= NoticeBar.nextId();

	private static int doneId= NoticeBar.nextId();

	private static int retryId= NoticeBar.nextId();

	private static int cancelId= NoticeBar.nextId();

	/**
	 * Cleared after a 416 answer so later attempts ask for the whole body; reset turns it back on.
	 */
	private boolean useRange= true;

	/**
	 * Mirrored into AccountStore.busyState wherever it changes.
	 */
	private boolean busy;

	/**
	 * False while attach is setting geometry and the save path, true once it is done.
	 */
	private boolean ready;

	/**
	 * Soft key labels drawn by paint, taken from the dialog while one is active.
	 */
	private String leftLabel;

	private String rightLabel;

	private StringBuffer infoBuffer;

	private String userAgent= "KQQ2007_beta2-Nokia6131/01.00.00 TTMobile/01.00.00";

	/**
	 * Records whether the last successful transfer went through the gateway.
	 */
	private boolean succeededViaProxy;

	/**
	 * The progress strip, one font line plus 6 pixels high, placed just above the 24-pixel soft
	 * key bar.
	 */
	private Rect bounds;

	/** The whole canvas area, at the origin. */
	private Rect frame;

	/**
	 * Leaves page, dialogs and bounds unset, so attach must be called before painting or key
	 * handling.
	 */
	public DownloadTask(BrowserScreen front) {
		super(front.canvas);
		shaded= false;
		state= -1;
		running= false;
		leftLabel= UiStrings.getString(30);
		rightLabel= UiStrings.getString(254);
		busy= false;
		ready= false;
		infoBuffer= new StringBuffer();
		savePath= null;
		succeededViaProxy= false;
	}

	public final void attach(BrowserScreen front) {
		this.ready= false;

		this.display= front.canvas;
		// Copies the canvas bounds, then moves the copy to the origin.
		this.frame= new Rect(this.display.getBounds().x, this.display.getBounds().y, this.display.getBounds().width, this.display.getBounds().height);
		this.frame.y= 0;
		this.frame.x= 0;
		this.dialogs= front.dialogs;
		this.page= front;
		// For a canvas 320 high and a 16-pixel font, the strip starts at y = 320 - 24 - 16 - 6 =
		// 274 and is 22 high.
		this.bounds= new Rect(front.canvas.getBounds().x, front.canvas.getBounds().height
			- 24 - TextRenderer.normalFont.getHeight() - 6, front.canvas
			.getBounds().width, TextRenderer.normalFont.getHeight() + 6);

		// A remembered folder lets later downloads skip the folder choice.
		final char[] path= Prefs.loadChars(Config.savePathKey);
		if (path != null) {
			this.savePath= new String(path);
		}

		this.ready= true;
	}

	public final boolean canClose() {
		return true;
	}

	protected final void paint(Graphics g) {
		// Outside a transfer, only an active dialog is drawn, above the soft key bar.
		if (this.state != 0) {
			if (NoticeBar.isActive()) {
				this.leftLabel= this.dialogs.getLeftLabel();
				this.rightLabel= this.dialogs.getRightLabel();
				this.dialogs.paint(this.display.getHeight() - 24,
					g);
			}
		} else {
			// the background is shaded only once per download
			if (!this.shaded) {
				{
					UiPainter.drawShadowBand(g, 0, 0, this.page.canvas.getBounds().width,
						this.page.canvas.getBounds().height
							- 24);
				}
				this.shaded= true;
			}

			// progress panel with rounded top corners
			{
				final int bx= this.bounds.x;
				final int bw= this.bounds.width;
				final int bh= this.bounds.height;
				int by= this.bounds.y;
				by--;
				// The fill starts 4 pixels down, and the four lines above it are inset 4, 2, 1 and
				// 1 pixels to round the top corners.
				g.setColor(this.page.controller.theme.accent);
				g.fillRect(bx, by + 4, bw, bh);
				g.setColor(this.page.controller.theme.accent);
				g.drawLine(bx + 4, by, bx + bw - 5, by);
				g.drawLine(bx + 2, by + 1, bx + bw - 3, by + 1);
				g.drawLine(bx + 1, by + 2, bx + bw - 2, by + 2);
				g.drawLine(bx + 1, by + 3, bx + bw - 2, by + 3);
			}

			this.leftLabel= "";
			this.rightLabel= UiStrings.getString(2);

			this.infoBuffer.setLength(0);
			// Sizes are shown in whole kilobytes, so 5000 bytes shows as 4K.
			this.infoBuffer.append(UiStrings.getString(639)).append(this.task.getProgress() / 1024L);
			this.infoBuffer.append('K').append('/').append(this.task.getTotalSize() / 1024L).append(
				'K');
			{
				final int tx= this.bounds.x + 25;
				int ty= this.bounds.y;
				// Centres the text in the strip: with height 22 and a 16-pixel font, the text sits
				// 3 pixels down.
				ty += (this.bounds.height - TextRenderer.normalFont.getHeight()) / 2;
				g.setColor(this.page.controller.theme.textColor);
				g.setFont(TextRenderer.normalFont);
				TextRenderer.drawText(this.infoBuffer.toString(), tx, ty, Graphics.TOP | Graphics.LEFT, g);
			}
		}
		// The soft key bar is drawn last so it stays on top of the panel and dialogs.
		this.page.controller.drawSoftKeyBar(false, this.leftLabel, this.rightLabel, g);

	}

	/**
	 * Marks the screen busy at once, before the user confirms.
	 */
	public final synchronized void startDownload(HttpRequest request, HttpRequest response) {
		this.busy= true;
		AccountStore.busyState.setBusy(true);

		String name= request.getUrl();
		if (name.lastIndexOf('/') != -1) {
			name= name.substring(name.lastIndexOf('/') + 1);
		}

		if (name.indexOf('?') != -1) {
			name= name.substring(0, name.indexOf('?'));
		}

		// base name is cut to 20 characters, the extension to 8
		{
			int baseLength;
			// The first dot splits base and extension, so "a.b.c" keeps ".b.c" as its extension.
			if ((baseLength= name.indexOf('.')) != -1) {
				final int dot= baseLength;
				if (dot >= 20) {
					baseLength= 20;
				} else {
					baseLength= dot;
				}
				final String base= name.substring(0, baseLength);
				if (name.substring(dot + 1).length() > 8) {
					// The kept part includes the dot, so "a.abcdefghij" becomes "a.abcdefgh".
					name= (name.substring(dot).substring(0, 9));
				} else {
					name= (name.substring(dot));
				}
				name= base + name;
			} else {
				if (name.length() > 20) {
					name= name.substring(0, 20);
				}
			}
		}

		// Holds the name, the URL and the request through the whole download.
		this.task= new TransferInfo(name, request.getUrl(), request);

		// The total is taken from response's content length before any bytes arrive; the transfer may
		// raise it later.
		this.task.setTotalSize(response.getContentLength());

		// The confirm text holds the name and the size in kilobytes, and a media type string
		// picked by a case-insensitive Content-Type prefix.
		String message= UiStrings.getString(644) + this.task.getName() + UiStrings.getString(645)
			+ response.getContentLength() / 1024L + UiStrings.getString(646);
		final String contentType;
		if ((contentType= response.getHeader("Content-Type")) != null) {
			if (contentType.regionMatches(true, 0, "audio", 0, "audio".length())) {
				message= message + UiStrings.getString(641);
			} else if (contentType.regionMatches(true, 0, "image", 0, "image".length())) {
				message= message + UiStrings.getString(642);
			} else if (contentType.regionMatches(true, 0, "video", 0, "video".length())) {
				message= message + UiStrings.getString(643);
			} else {
				message= message + UiStrings.getString(640);
			}
		} else {
			message= message + UiStrings.getString(640);
		}
		// Answered by onLeftSoftKey to go on or by onRightSoftKey to drop the download.
		this.page.controller.showDialog(message, UiStrings.getString(0), UiStrings.getString(1),
			DownloadTask.continueId, this);
	}

	public final void onFire(final Object source) {
	}

	public final void onLeftSoftKey(final Object source) {
		// Done and cancel dialogs close the screen and clear busy. Continue and retry dialogs
		// start saving.
		if (this.dialogs.getDialogId() != DownloadTask.continueId
			&& this.dialogs.getDialogId() != DownloadTask.retryId) {
			if (this.dialogs.getDialogId() == DownloadTask.doneId) {
				this.dialogs.reset();
				this.reset();
				this.busy= false;
				AccountStore.busyState.setBusy(false);
				this.page.canvas.goBack();
			} else {
				if (this.dialogs.getDialogId() == DownloadTask.cancelId) {
					this.dialogs.reset();
					this.reset();
					this.busy= false;
					AccountStore.busyState.setBusy(false);
					this.page.canvas.goBack();
				}
			}
		} else {
			// Continue and retry only act when the task has a non-empty URL.
			if (this.task.getUrl() != null && this.task.getUrl().length() > 0) {
				// With no remembered folder, the file browser picks one and its result arrives in
				// onFileImported.
				if (this.savePath == null) {
					this.page.controller.getFileBrowser().startSave(this, "temp.tc", true,
						"Save");
				} else {
					this.task.setFolder(this.savePath);
					// A temp.tc left from before is deleted, so the new download starts from an
					// empty record.
					if (FileStore.exists("temp.tc", this.savePath)) {
						FileStore.delete("temp.tc", this.savePath);
					}
					final int fd;
					if ((fd= FileStore.open("temp.tc", this.savePath, 3)) != -1) {
						// Returning here also skips the dialog reset below, which would otherwise
						// clear the no-room dialog that hasRoom just showed.
						if (!this.hasRoom(fd)) {
							return;
						}
					}
					// If the record could not be opened, the user picks a folder instead.
					if (fd == -1) {
						this.page.controller.getFileBrowser().startSave(this, "temp.tc", true,
							"Save");
					} else {
						this.task.setFileHandle(fd);
						this.startThread();
					}
				}
			}
			// Clears the answered dialog; the transfer runs on its own thread.
			this.dialogs.reset();
		}

	}

	private boolean hasRoom(final int fd) {
		// A total equal to the free space also counts as no room. The cancel dialog has only a
		// left label.
		if (this.task.getTotalSize() >= FileStore.getFreeSpaceFor(fd)) {
			this.page.controller.showDialog(UiStrings.getString(647), UiStrings.getString(0), "",
				DownloadTask.cancelId, this);
			return false;
		}
		return true;
	}

	/**
	 * Calls itself until the name is free in the folder.
	 */
	private boolean saveToTemp() {
		// For example, an existing "song.mp3" becomes "song_" plus a random number plus ".mp3",
		// and the check repeats with the new name.
		if (FileStore.exists(this.task.getName(), this.task.getFolder())) {
			// name taken: append a random number before the extension and try again
			int baseLength;
			final int dot= this.task.getName().indexOf('.') < 0 ? this.task.getName().length() : this.task.getName().indexOf('.');
			// The base is cut to 17 characters to leave room for the underscore and the number.
			if ((baseLength= dot) > 17) {
				baseLength= 17;
			}
			this.task.setName(this.task.getName().substring(0, baseLength) + '_'
				+ Math.abs(new Random().nextInt()) % 100
				+ this.task.getName().substring(dot));
			return this.saveToTemp();
		}
		// The handle is discarded before the rename; a false result makes transfer show the
		// failure dialog.
		FileStore.discard(this.task.getFileHandle());
		return FileStore.rename("temp.tc", this.task.getFolder(), this.task.getName());
	}

	public final void onRightSoftKey(final Object source) {
		// Only the confirm and retry dialogs answer the right key; the done and cancel dialogs
		// have an empty right label.
		if (this.dialogs.getDialogId() == DownloadTask.continueId
			|| this.dialogs.getDialogId() == DownloadTask.retryId) {
			this.dialogs.reset();
			this.reset();
			this.busy= false;
			AccountStore.busyState.setBusy(false);
			this.page.canvas.goBack();
		}
	}

	/** The folder choice was cancelled: the download is dropped, as on cancelling the confirm. */
	public final void onCancel() {
		this.reset();
		this.page.canvas.goBack();
	}

	public final void onFileImported(final int fd, final int mode) {
		// The file browser gave no file, so a retry dialog is shown.
		if (fd == -1) {
			this.page.controller.showDialog(UiStrings.getString(648), UiStrings.getString(0),
				UiStrings.getString(1), DownloadTask.retryId, this);
		} else {
			// the chosen folder holds temp.tc and, at the end, the file
			this.task.setFolder(FileStore.getDirectory(fd));
			if (fd != -1) {
				if (!this.hasRoom(fd)) {
					return;
				}
			}
			// The handle is stored before the thread starts, because run reads it.
			this.task.setFileHandle(fd);
			this.startThread();
		}
	}

	private void startThread() {
		// running is set before the thread starts so transfer's first check sees it; state 0 makes
		// paint draw the progress strip.
		this.running= true;
		new Thread(this).start();
		this.state= 0;
	}

	public void run() {
		if (this.task != null) {
			// Progress starts at the bytes already in the record, so the range header asks only
			// for the rest.
			this.task.resetProgress(0);
			this.task.addProgress(FileStore.getFileSize(this.task.getFileHandle()));
			this.transfer(this.task.getRequest(), FileStore.openWrite(this.task.getFileHandle()),
				false, false);
		}
	}

	/**
	 * headonly makes the body be stored even when it is a WAP page.
	 */
	private void transfer(final HttpRequest request, final DataOutputStream os,
		final boolean headonly, final boolean canretry) {
		this.busy= true;
		AccountStore.busyState.setBusy(true);

		boolean error= false;
		// Collects only the Content-Type of the answer.
		final HttpRequest response= new HttpRequest(null, null, null);
		DataInputStream in= null;
		HttpConnection conn= null;
		OutputStream out= null;
		// true while requests go through the WAP gateway
		boolean viaProxy= false;
		// set once the gateway switch or a redirect has been used
		boolean retried= false;
		boolean stopped= false;
		boolean rangeAsked= false;
		int responseCode= -1;

		try {
			int redirects= 0;

			// Each pass opens one connection. continue loop retries after a gateway switch or a
			// redirect, and break loop ends once an answer is in or the download was stopped.
			loop: 
			while (true) {
				if (this.running) {
					String url= request.getUrl();

					if (viaProxy) {
						// send to the gateway and pass the real host in a header
						url= "http://" + HttpCommunicator.proxyAddress();

						String host= null;
						String dir= null;

						final String httpColon= "http://";
						final int hostPortionIndex= httpColon.length();
						int hostPortionDone= request.getUrl().indexOf('/', hostPortionIndex);
						if (hostPortionDone < 0) {
							host= request.getUrl().substring(hostPortionIndex);
							dir= "";
						} else {
							host= request.getUrl().substring(hostPortionIndex, hostPortionDone);
							dir= request.getUrl().substring(hostPortionDone);
						}

						url= url + dir;
						conn= (HttpConnection)Connector.open(url);
						conn.setRequestProperty("X-Online-Host", host);
					} else {
						conn= (HttpConnection)Connector.open(url);
					}

					conn.setRequestMethod(request.getMethod());
					// Sent on every request, followed by the request's own headers, which can
					// override it.
					conn.setRequestProperty("Q-UA", this.userAgent);

					{
						final Enumeration keys= request.getHeaderNames();
						while (keys.hasMoreElements()) {
							final String key= (String)keys.nextElement();
							conn.setRequestProperty(key, request.getHeader(key));
						}
					}

					// resume from the bytes already stored
					if (this.useRange) {
						// For example, 5000 stored bytes send "bytes=5000-". rangeAsked records that
						// a range was asked for.
						if (this.task.getProgress() > 0) {
							rangeAsked= true;
							conn.setRequestProperty("RANGE", "bytes=" + this.task.getProgress()
								+ "-");
						}
					} else {
						// Without ranges the server resends everything, so progress starts again
						// at zero.
						this.task.resetProgress(0);
					}

					// running is checked before each network step so a cancel stops before the
					// next step.
					if (!this.running) {
						stopped= true;
					} else {
						if (request.getMethod().equals("POST")) {
							final byte[] postdata= request.getBody();

							conn.setRequestProperty("Content-Length", String.valueOf(postdata.length));
							if (!this.running) {
								stopped= true;
							} else {
								out= conn.openOutputStream();

								if (!this.running) {
									stopped= true;
								} else {
									out.write(postdata);

									if (!this.running) {
										stopped= true;
									}
								}
							}
						}
						try {
							if (!this.running) {
								stopped= true;
							} else {
								// Asking for the code sends the request and waits for the answer.
								responseCode= conn.getResponseCode();
							}
						} catch (final Throwable ex) {
							// first failure: retry once with the gateway setting switched
							if (!retried) {
								viaProxy= !viaProxy;
								retried= true;
								try {
									if (out != null) {
										out.close();
									}
									conn.close();
									Thread.sleep(100);
								} catch (final Throwable ignored) {
								}
								continue loop;
							}
							// A second failure, or a failure after a redirect, goes to the outer
							// catch and counts as an error.
							throw ex;
						}

						if (!this.running) {
							stopped= true;
						} else if ((responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_MOVED_PERM) && redirects < 16) {
							redirects++;

							final String location;
							if ((location= conn.getHeaderField("Location")) != null) {
								try {
									if (out != null) {
										out.close();
									}
									conn.close();
								} catch (final Throwable ignored) {
								}
								// The Location is resolved against the current URL, and the next
								// request is a GET without the body.
								request.setUrl(PayloadDecoder.resolve(location,
									PayloadDecoder.getUrlType(location), request.getUrl()));
								request.setMethod("GET");
								retried= true;
								continue loop;
							}
							if (location == null) {
								// A redirect without a Location counts as an error.
								throw new IOException("Redirect failed!");
							}
						} else {
							break loop;
						}
					}
				} else {
					stopped= true;
				}
				break loop;
			}
			// 416 is not 200 or 206, so it also goes to the error path and uses one of the three
			// retries.
			if (responseCode == HttpConnection.HTTP_UNSUPPORTED_RANGE) {
				this.useRange= false;
				// the retry then writes the whole body from the start of temp.tc
				this.task.resetProgress(0);
			}

			if (responseCode == HttpConnection.HTTP_OK || responseCode == HttpConnection.HTTP_PARTIAL) {
				// the server ignored the range: start over in a fresh record
				if (rangeAsked && responseCode == HttpConnection.HTTP_OK) {
					// The nested call does the rest of the download. The return skips this call's
					// error and success handling, but finally still closes this call's streams and
					// connection.
					this.deleteTemp();
					final int fd= FileStore.open("temp.tc", this.task.getFolder(), 3);
					this.task.setFileHandle(fd);
					this.task.resetProgress(0);
					this.transfer(this.task.getRequest(), FileStore.openWrite(this.task.getFileHandle()),
						false, false);
					return;
				}
				String contentType;
				// Lower-cased so the WAP type test ignores case.
				if ((contentType= conn.getType()) == null) {
					contentType= "";
				} else {
					contentType= contentType.toLowerCase();
				}

				if (headonly || (contentType.indexOf("text/vnd.wap.wml") == -1 && contentType
					.indexOf("application/vnd.wap.wmlc") == -1)) {
					response.setHeader("Content-Type", contentType);

					final long contentLength;

					// getLength gives -1 when the length is unknown, which leaves the total
					// unchanged.
					if ((contentLength= conn.getLength()) > this.task
						.getTotalSize()) {
						this.task.setTotalSize(contentLength);
					}
					in= conn.openDataInputStream();

					final byte chunk[]= new byte[request.getBufferSize()];

					int length= 0;
					int received= 0;
					// Stops at the end of the stream, or when running is cleared by a cancel.
					while ((length= in.read(chunk)) > 0 && this.running) {
						os.write(chunk, 0, length);
						os.flush();
						received+= length;
						this.task.addProgress(length);
						// running total of received bytes
						{
							// Adds each chunk to a lifetime byte counter in Prefs.
							final int total= Prefs.getInt(Config.downloadBytesKey);
							Prefs.putInt(Config.downloadBytesKey, total + length);
						}
					}

					// a body cut short of its Content-Length is an error, so the retry resumes it
					if (this.running && contentLength > 0 && received < contentLength) {
						throw new IOException("body ended at " + received + " of " + contentLength);
					}
					// Raises the total so the progress shown never goes past it.
					if (this.task.getTotalSize() < this.task.getProgress()) {
						this.task.setTotalSize(this.task.getProgress());
					}
				} else {
					// a WAP page came back: request again and take whatever arrives
					this.transfer(request, os, true, false);
					return;
				}
			} else if (!stopped) {
				// Any other code is an error, unless the download was stopped.
				error= true;
			}
		} catch (final IllegalArgumentException e) {
			error= true;
		} catch (final ClassCastException e) {
			error= true;
		} catch (final ConnectionNotFoundException e) {
			error= true;
		} catch (final IOException e) {
			error= true;
		} catch (final SecurityException e) {
			error= true;
		} catch (final Exception e) {
			error= true;
		} catch (final Throwable e) {
			error= true;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (final IOException ignored) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (final IOException ignored) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (final IOException ignored) {
				}
			}
			if (os != null) {
				try {
					os.flush();
					os.close();
				} catch (final IOException ignored) {
				}
			}
		}
		// retryCount++ < 3 allows retries at counts 0, 1 and 2, so the fourth error shows the
		// failure dialog. Each retry is a nested call.
		if (error) {
			if (this.retryCount++ < 3) {
				// openAt writes from the current progress, so the bytes already stored are kept.
				this.transfer(this.task.getRequest(), FileStore.openAt(this.task.getFileHandle(),
					this.task.getProgress()), false, true);
			} else {
				// The folder is remembered even on failure. The failure dialog uses continueId, so
				// its left key starts the download again.
				this.reset();
				this.setSavePath(this.task.getFolder());
				this.page.controller.showDialog(UiStrings.getString(649), UiStrings.getString(0),
					UiStrings.getString(1), DownloadTask.continueId, this, true);
			}
		} else {
			if (this.succeededViaProxy != viaProxy) {
				this.succeededViaProxy= viaProxy;
			}
			this.setSavePath(this.task.getFolder());
			// A cancelled download stops here without renaming or a done dialog.
			if (this.running) {
				if (this.saveToTemp()) {
					// State 1 stops the progress strip from being painted under the done dialog.
					this.state= 1;
					this.page.controller.showDialog(UiStrings.getString(650) + this.task.getFolder()
						+ this.task.getName(), UiStrings.getString(0), "", DownloadTask.doneId, this);
				} else {
					// not copied under its name: shown as a failure, as after the retries
					this.reset();
					this.page.controller.showDialog(UiStrings.getString(649), UiStrings.getString(0),
						UiStrings.getString(1), DownloadTask.continueId, this, true);
				}
			}
		}
		// Every call level that reaches this line discards the handle, including each one that
		// started a nested retry.
		FileStore.discard(this.task.getFileHandle());
	}

	private void reset() {
		// Returns to idle but keeps the task and the remembered folder, and leaves any dialog as
		// it is.
		this.useRange= true;
		this.running= false;
		this.state= -1;
		this.shaded= false;
		this.retryCount= 0;
		this.busy= false;
		AccountStore.busyState.setBusy(false);
	}

	protected final void handleKey(final int code) {
		// The right soft key during a transfer cancels it and deletes the partial record.
		if (code == Platform.rightSoftKey() && this.state == 0) {
			this.reset();
			this.deleteTemp();
			this.page.canvas.goBack();
		} else if (NoticeBar.isActive()) {
			// Without a transfer running, keys go to an active dialog; with no dialog they are
			// ignored.
			this.dialogs.handleKey(code);
		}
	}

	private void deleteTemp() {
		// Does nothing unless "temp.tc" exists in the task's folder.
		if (!FileStore.exists("temp.tc", this.task.getFolder())) {
			return;
		}
		// The handle is discarded before the record is deleted.
		FileStore.discard(this.task.getFileHandle());
		FileStore.delete("temp.tc", this.task.getFolder());
	}

	private void setSavePath(final String path) {
		this.savePath= path;
		// Stored as chars so that attach can reload it.
		Prefs.saveChars(Config.savePathKey, path.toCharArray());
	}

	public final boolean isReady() {
		// True only after attach has finished.
		return this.ready;
	}

	public final boolean isBusy() {
		return this.busy;
	}

	public final void cancel() {
		// Unlike stop, cancel also leaves the screen.
		this.reset();
		this.deleteTemp();
		this.page.canvas.goBack();
	}

	public final void stop() {
		// Clears any dialog and the partial record but stays on the current screen.
		if (NoticeBar.isActive()) {
			this.dialogs.reset();
		}
		this.reset();
		this.deleteTemp();
		this.busy= false;
		AccountStore.busyState.setBusy(false);
	}
}
