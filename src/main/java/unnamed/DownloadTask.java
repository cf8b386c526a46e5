package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Graphics;

/**
 * Confirms a download, streams the response into the record chosen for "temp.tc", resumes with a
 * Range header after errors, then copies the finished record under the task's name. state is -1
 * when idle, 0 while transferring and 1 when done.
 */
public class DownloadTask extends CanvasScreen implements ActionListener, FileSelectionListener, Runnable {

	private BrowserScreen page;
	private NoticeBar controller;

	private boolean drawn= false;

	private TransferInfo task;
	private int state;

	private boolean running;

	private String savePath= null;

	private int retryCount= 0;

	/**
	 * Dialog ids are taken once per class, so onCommand and onCancel can tell which dialog a key
	 * came from.
	 */
	private static int continueId= NoticeBar.nextId();

	private static int doneId= NoticeBar.nextId();

	private static int retryId= NoticeBar.nextId();

	private static int cancelId= NoticeBar.nextId();

	/**
	 * Cleared after a 416 reply so the next attempt sends no range and counts from zero; reset()
	 * turns it back on.
	 */
	private boolean useRange= true;

	private boolean busy;

	private boolean ready;

	private String title;

	private String detailText;

	private StringBuffer infoBuffer;

	private String userAgent= "KQQ2007_beta2-Nokia6131/01.00.00 TTMobile/01.00.00";

	private boolean switchedProtocol;

	private Rect bounds;

	/** The whole canvas area, at the origin. */
	private Rect frame;

	public DownloadTask(BrowserScreen front) {
		super(front.canvas);
		drawn= false;
		state= -1;
		running= false;
		title= UiStrings.getString(30);
		detailText= UiStrings.getString(254);
		busy= false;
		ready= false;
		infoBuffer= new StringBuffer();
		savePath= null;
		switchedProtocol= false;
	}

	/**
	 * bounds is a strip one font height plus 6 tall, just above the 24-pixel bottom bar. For
	 * example, a 320-pixel screen and a 16-pixel font give y = 320 - 24 - 16 - 6 = 274 and height
	 * 22.
	 */
	public final void attach(BrowserScreen front) {
		this.ready= false;

		this.display= front.canvas;
		this.frame= new Rect(this.display.getBounds().x, this.display.getBounds().y, this.display.getBounds().width, this.display.getBounds().height);
		this.frame.y= 0;
		this.frame.x= 0;
		this.controller= front.dialogs;
		this.page= front;
		this.bounds= new Rect(front.canvas.getBounds().x, front.canvas.getBounds().height
			- 24 - TextRenderer.normalFont.getHeight() - 6, front.canvas
			.getBounds().width, TextRenderer.normalFont.getHeight() + 6);

		final char[] sp= Prefs.loadChars(Config.savePathKey);
		if (sp != null) {
			this.savePath= new String(sp);
		}

		this.ready= true;
	}

	public final boolean canClose() {
		return true;
	}

	/**
	 * Only state 0 draws the progress panel; in other states the notice bar paints itself and
	 * supplies the status bar texts.
	 */
	protected final void paint(Graphics g) {
		if (this.state != 0) {
			if (NoticeBar.isActive()) {
				this.title= this.controller.getLeftLabel();
				this.detailText= this.controller.getRightLabel();
				this.controller.paint(this.display.getHeight() - 24,
					g);
			}
		} else {
			// the background is shaded only once per download
			if (!this.drawn) {
				{
					UiPainter.drawShadowBand(g, 0, 0, this.page.canvas.getBounds().width,
						this.page.canvas.getBounds().height
							- 24);
				}
				this.drawn= true;
			}

			// progress panel with rounded top corners
			{
				final int bx= this.bounds.x;
				final int bw= this.bounds.width;
				final int bh= this.bounds.height;
				int by= this.bounds.y;
				by--;
				g.setColor(this.page.controller.theme.accent);
				g.fillRect(bx, by + 4, bw, bh);
				g.setColor(this.page.controller.theme.accent);
				g.drawLine(bx + 4, by, bx + bw - 5, by);
				g.drawLine(bx + 2, by + 1, bx + bw - 3, by + 1);
				g.drawLine(bx + 1, by + 2, bx + bw - 2, by + 2);
				g.drawLine(bx + 1, by + 3, bx + bw - 2, by + 3);
			}

			this.title= "";
			this.detailText= UiStrings.getString(2);

			this.infoBuffer.setLength(0);
			// Received and total are shown in whole kilobytes, e.g. 150000 of 300000 bytes prints
			// 146K/292K.
			this.infoBuffer.append(UiStrings.getString(639)).append(this.task.getProgress() / 1024L);
			this.infoBuffer.append('K').append('/').append(this.task.getTotalSize() / 1024L).append(
				'K');
			{
				final int tx= this.bounds.x + 25;
				int ty= this.bounds.y;
				// Centres the text vertically inside the strip.
				ty += (this.bounds.height - TextRenderer.normalFont.getHeight()) / 2;
				g.setColor(this.page.controller.theme.textColor);
				g.setFont(TextRenderer.normalFont);
				TextRenderer.drawText(this.infoBuffer.toString(), tx, ty, 20, g);
			}
		}
		this.page.controller.drawSoftKeyBar(false, this.title, this.detailText, g);

	}

	/**
	 * The file name is the last path segment of the URL with any query dropped.
	 */
	public final synchronized void startDownload(HttpRequest request, HttpRequest cr) {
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
			// Only the first dot counts, so "a.tar.gz" keeps ".tar.gz" as its extension. The
			// substring taken includes the dot, so the 9 characters are the dot plus 8. For
			// example, a 27-character base with ".mp3" becomes its first 20 characters plus
			// ".mp3".
			int ext;
			if ((ext= name.indexOf('.')) != -1) {
				final int bx= ext;
				if (bx >= 20) {
					ext= 20;
				} else {
					ext= bx;
				}
				final String n1= name.substring(0, ext);
				if (name.substring(bx + 1).length() > 8) {
					name= (name.substring(bx).substring(0, 9));
				} else {
					name= (name.substring(bx));
				}
				name= n1 + name;
			} else {
				if (name.length() > 20) {
					name= name.substring(0, 20);
				}
			}
		}

		this.task= new TransferInfo(name, request.getUrl(), request);

		// The total is taken from cr's content length before any bytes arrive; the transfer may
		// raise it later.
		this.task.setTotalSize(cr.getContentLength());

		String mt= UiStrings.getString(644) + this.task.getName() + UiStrings.getString(645)
			+ cr.getContentLength() / 1024L + UiStrings.getString(646);
		final String ct;
		if ((ct= cr.getHeader("Content-Type")) != null) {
			if (ct.regionMatches(true, 0, "audio", 0, "audio".length())) {
				mt= mt + UiStrings.getString(641);
			} else if (ct.regionMatches(true, 0, "image", 0, "image".length())) {
				mt= mt + UiStrings.getString(642);
			} else if (ct.regionMatches(true, 0, "video", 0, "video".length())) {
				mt= mt + UiStrings.getString(643);
			} else {
				mt= mt + UiStrings.getString(640);
			}
		} else {
			mt= mt + UiStrings.getString(640);
		}
		this.page.controller.showDialog(mt, UiStrings.getString(0), UiStrings.getString(1),
			DownloadTask.continueId, this);
	}

	public final void onFire(final Object source) {
	}

	public final void onLeftSoftKey(final Object source) {
		if (this.controller.getDialogId() != DownloadTask.continueId
			&& this.controller.getDialogId() != DownloadTask.retryId) {
			if (this.controller.getDialogId() == DownloadTask.doneId) {
				this.controller.reset();
				this.reset();
				this.busy= false;
				AccountStore.busyState.setBusy(false);
				this.page.canvas.goBack();
			} else {
				if (this.controller.getDialogId() == DownloadTask.cancelId) {
					this.controller.reset();
					this.reset();
					this.busy= false;
					AccountStore.busyState.setBusy(false);
					this.page.canvas.goBack();
				}
			}
		} else {
			// Continue and retry only act when the task has a non-empty URL.
			if (this.task.getUrl() != null && this.task.getUrl().length() > 0) {
				if (this.savePath == null) {
					this.page.controller.getFileBrowser().startSave(this, "temp.tc", true,
						"Save");
				} else {
					this.task.setFolder(this.savePath);
					// A leftover "temp.tc" under the save path is removed so that a fresh record
					// is found.
					if (FileStore.exists("temp.tc", this.savePath)) {
						FileStore.delete("temp.tc", this.savePath);
					}
					final int nr;
					if ((nr= FileStore.open("temp.tc", this.savePath, 3)) != -1) {
						if (!this.hasRoom(nr)) {
							return;
						}
					}
					if (nr == -1) {
						this.page.controller.getFileBrowser().startSave(this, "temp.tc", true,
							"Save");
					} else {
						this.task.setFileHandle(nr);
						this.startThread();
					}
				}
			}
			this.controller.reset();
		}

	}

	/**
	 * The record fits only if the expected length is below its size; an equal size counts as too
	 * small and shows the cancel dialog.
	 */
	private boolean hasRoom(final int nr) {
		if (this.task.getTotalSize() >= FileStore.getFreeSpaceFor(nr)) {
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
		if (FileStore.exists(this.task.getName(), this.task.getFolder())) {
			// name taken: append a random number before the extension and try again
			int ext;
			final int dot= this.task.getName().indexOf('.') < 0 ? this.task.getName().length() : this.task.getName().indexOf('.');
			if ((ext= dot) > 17) {
				ext= 17;
			}
			this.task.setName(this.task.getName().substring(0, ext) + '_'
				+ Math.abs(new Random().nextInt()) % 100
				+ this.task.getName().substring(dot));
			return this.saveToTemp();
		}
		// The record is released before it is copied under the new name.
		FileStore.discard(this.task.getFileHandle());
		return FileStore.rename("temp.tc", this.task.getFolder(), this.task.getName());
	}

	public final void onRightSoftKey(final Object source) {
		if (this.controller.getDialogId() == DownloadTask.continueId
			|| this.controller.getDialogId() == DownloadTask.retryId) {
			this.controller.reset();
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

	public final void onFileImported(final int nr, final int rc) {
		// -1 means no record was chosen, so the user is asked whether to retry.
		if (nr == -1) {
			this.page.controller.showDialog(UiStrings.getString(648), UiStrings.getString(0),
				UiStrings.getString(1), DownloadTask.retryId, this);
		} else {
			// the chosen folder holds temp.tc and, at the end, the file
			this.task.setFolder(FileStore.getDirectory(nr));
			if (nr != -1) {
				if (!this.hasRoom(nr)) {
					return;
				}
			}
			this.task.setFileHandle(nr);
			this.startThread();
		}
	}

	private void startThread() {
		// running is set before the thread starts, because transfer stops at the first check that
		// finds it false.
		this.running= true;
		new Thread(this).start();
		this.state= 0;
	}

	public void run() {
		if (this.task != null) {
			// Progress starts at the bytes already stored, so the range request resumes from
			// there.
			this.task.resetProgress(0);
			this.task.addProgress(FileStore.getFileSize(this.task.getFileHandle()));
			this.transfer(this.task.getRequest(), FileStore.openWrite(this.task.getFileHandle()),
				false, false);
		}
	}

	/**
	 * Opens the connection, switches the gateway setting once on failure, follows up to 16
	 * redirects, then streams the body into os. headonly skips the WAP page check. After an error
	 * it calls itself again, at most 3 times in a row.
	 */
	private void transfer(final HttpRequest curRequest, final DataOutputStream os,
		final boolean headonly, final boolean canretry) {
		this.busy= true;
		AccountStore.busyState.setBusy(true);

		boolean error= false;
		final HttpRequest resources= new HttpRequest(null, null, null);
		DataInputStream in= null;
		HttpConnection conn= null;
		OutputStream out= null;
		// true while requests go through the WAP gateway
		boolean triedContent= false;
		// set once the gateway switch or a redirect has been used
		boolean retried= false;
		boolean stopped= false;
		boolean hasCache= false;
		int responseCode= -1;

		try {
			int redirects= 0;

			loop: 
			while (true) {
				if (this.running) {
					String urlToWriteTo= curRequest.getUrl();

					if (triedContent) {
						// send to the gateway and pass the real host in a header
						urlToWriteTo= "http://" + HttpCommunicator.proxyAddress();

						String host= null;
						String dir= null;

						final String httpColon= "http://";
						final int hostPortionIndex= httpColon.length();
						int hostPortionDone= curRequest.getUrl().indexOf('/', hostPortionIndex);
						if (hostPortionDone < 0) {
							host= curRequest.getUrl().substring(hostPortionIndex);
							dir= "";
						} else {
							host= curRequest.getUrl().substring(hostPortionIndex, hostPortionDone);
							dir= curRequest.getUrl().substring(hostPortionDone);
						}

						urlToWriteTo= urlToWriteTo + dir;
						conn= (HttpConnection)Connector.open(urlToWriteTo);
						conn.setRequestProperty("X-Online-Host", host);
					} else {
						conn= (HttpConnection)Connector.open(urlToWriteTo);
					}

					conn.setRequestMethod(curRequest.getMethod());
					conn.setRequestProperty("Q-UA", this.userAgent);

					{
						final Enumeration keys= curRequest.getHeaderNames();
						while (keys.hasMoreElements()) {
							final String key= (String)keys.nextElement();
							conn.setRequestProperty(key, curRequest.getHeader(key));
						}
					}

					// resume from the bytes already stored
					if (this.useRange) {
						// For example, 5000 stored bytes send "bytes=5000-". hasCache records that
						// a range was asked for.
						if (this.task.getProgress() > 0) {
							hasCache= true;
							conn.setRequestProperty("RANGE", "bytes=" + this.task.getProgress()
								+ "-");
						}
					} else {
						this.task.resetProgress(0);
					}

					// running is checked between blocking steps, so a stop ends the attempt as
					// stopped rather than as an error.
					if (!this.running) {
						stopped= true;
					} else {
						if (curRequest.getMethod().equals("POST")) {
							final byte[] postdata= curRequest.getBody();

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
								responseCode= conn.getResponseCode();
							}
						} catch (final Throwable ex) {
							// first failure: retry once with the gateway setting switched
							if (!retried) {
								// retried is also set by a redirect, so after one redirect a
								// failure is no longer retried through the other route.
								triedContent= !triedContent;
								retried= true;
								try {
									if (out != null) {
										out.close();
									}
									conn.close();
									Thread.sleep(100);
								} catch (final Throwable ignor) {
								}
								continue loop;
							}
							throw ex;
						}

						if (!this.running) {
							stopped= true;
						} else if ((responseCode == 302 || responseCode == 301) && redirects < 16) {
							redirects++;

							final String newURL;
							if ((newURL= conn.getHeaderField("Location")) != null) {
								try {
									if (out != null) {
										out.close();
									}
									conn.close();
								} catch (final Throwable ignor) {
								}
								curRequest.setUrl(PayloadDecoder.resolve(newURL,
									PayloadDecoder.getUrlType(newURL), curRequest.getUrl()));
								curRequest.setMethod("GET");
								retried= true;
								continue loop;
							}
							// A redirect without a Location header is an error and feeds the retry
							// count.
							if (newURL == null) {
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
			// 416 means the range could not be met: later attempts ask for the whole body.
			if (responseCode == 416) {
				this.useRange= false;
				// the retry then writes the whole body from the start of temp.tc
				this.task.resetProgress(0);
			}

			if (responseCode == 200 || responseCode == 206) {
				// the server ignored the range: start over in a fresh record
				if (hasCache && responseCode == 200) {
					this.deleteTemp();
					final int storeNumber= FileStore.open("temp.tc", this.task.getFolder(), 3);
					this.task.setFileHandle(storeNumber);
					this.task.resetProgress(0);
					this.transfer(this.task.getRequest(), FileStore.openWrite(this.task.getFileHandle()),
						false, false);
					return;
				}
				String contentType;
				if ((contentType= ((ContentConnection)conn).getType()) == null) {
					contentType= "";
				} else {
					contentType= contentType.toLowerCase();
				}

				// A WAP page is requested again with headonly set, so the second reply is stored
				// whatever its type.
				if (headonly || (contentType.indexOf("text/vnd.wap.wml") == -1 && contentType
					.indexOf("application/vnd.wap.wmlc") == -1)) {
					resources.setHeader("Content-Type", contentType);

					final long contentLength;

					// The total only grows here, and only when the server reports more than
					// expected.
					if ((contentLength= ((ContentConnection)conn).getLength()) > this.task
						.getTotalSize()) {
						this.task.setTotalSize(contentLength);
					}
					in= ((InputConnection)conn).openDataInputStream();

					final byte read[]= new byte[curRequest.getBufferSize()];

					int dataLen= 0;
					int data_trans= 0;
					// Every chunk is flushed so the stored bytes match the counted progress, which
					// a resume depends on. The loop ends on a read of 0 or less, or on a stop.
					while ((dataLen= in.read(read)) > 0 && this.running) {
						os.write(read, 0, dataLen);
						os.flush();
						data_trans+= dataLen;
						this.task.addProgress(dataLen);
						// running total of received bytes
						{
							final int bytesOut= Prefs.getInt(Config.downloadBytesKey);
							// A running total of received bytes kept across sessions.
							Prefs.putInt(Config.downloadBytesKey, bytesOut + dataLen);
						}
					}

					// a body cut short of its Content-Length is an error, so the retry resumes it
					if (this.running && contentLength > 0 && data_trans < contentLength) {
						throw new IOException("body ended at " + data_trans + " of " + contentLength);
					}
					if (this.task.getTotalSize() < this.task.getProgress()) {
						this.task.setTotalSize(this.task.getProgress());
					}
				} else {
					// a WAP page came back: request again and take whatever arrives
					this.transfer(curRequest, os, true, false);
					return;
				}
			} else if (!stopped) {
				error= true;
				final String msg= "Response code: " + responseCode + " "
					+ conn.getResponseMessage();
			}
		} catch (final IllegalArgumentException e) {
			error= true;
			final String msg= "IllegalArgumentException: " + e.getMessage();
		} catch (final ClassCastException e) {
			error= true;
			final String msg= "ClassCastException: " + e.getMessage();
		} catch (final ConnectionNotFoundException e) {
			error= true;
			final String msg= "ConnectionNotFoundException: " + e.getMessage();
		} catch (final IOException e) {
			error= true;
			final String msg= "IOException: " + e.getMessage();
		} catch (final SecurityException e) {
			error= true;
			final String msg= "SecurityException: " + e.getMessage();
		} catch (final Exception e) {
			error= true;
			final String msg= "Exception: " + e.getMessage();
		} catch (final Throwable e) {
			error= true;
			final String msg= "Throwable: " + e.getMessage();
		} finally {
			// os is closed too, so every retry opens its own stream at the current progress.
			if (in != null) {
				try {
					in.close();
				} catch (final IOException ignor) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (final IOException ignor) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (final IOException ignor) {
				}
			}
			if (os != null) {
				try {
					os.flush();
					os.close();
				} catch (final IOException ignor) {
				}
			}
		}
		if (error) {
			// retryCount is 0, 1 and 2 for the three retries; the fourth error shows the continue
			// dialog. Only reset() clears the count.
			if (this.retryCount++ < 3) {
				this.transfer(this.task.getRequest(), FileStore.openAt(this.task.getFileHandle(),
					this.task.getProgress()), false, true);
			} else {
				this.reset();
				this.setSavePath(this.task.getFolder());
				this.page.controller.showDialog(UiStrings.getString(649), UiStrings.getString(0),
					UiStrings.getString(1), DownloadTask.continueId, this, true);
			}
		} else {
			// Remembers whether the gateway route was in use when the download succeeded.
			if (this.switchedProtocol != triedContent) {
				this.switchedProtocol= triedContent;
			}
			this.setSavePath(this.task.getFolder());
			// If the user stopped meanwhile, nothing is copied and no dialog is shown.
			if (this.running) {
				if (this.saveToTemp()) {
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
		// The record is released whatever the outcome.
		FileStore.discard(this.task.getFileHandle());
	}

	/**
	 * Returns to idle without deleting any stored record; cancel and stop also call deleteTemp.
	 */
	private void reset() {
		this.useRange= true;
		this.running= false;
		this.state= -1;
		this.drawn= false;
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
			this.controller.handleKey(code);
		}
	}

	private void deleteTemp() {
		// Does nothing unless "temp.tc" exists in the task's folder.
		if (!FileStore.exists("temp.tc", this.task.getFolder())) {
			return;
		}
		FileStore.discard(this.task.getFileHandle());
		FileStore.delete("temp.tc", this.task.getFolder());
	}

	private void setSavePath(final String path) {
		// Also stored in Prefs, so attach picks it up next time.
		this.savePath= path;
		Prefs.saveChars(Config.savePathKey, path.toCharArray());
	}

	public final boolean isReady() {
		return this.ready;
	}

	public final boolean isBusy() {
		return this.busy;
	}

	public final void cancel() {
		this.reset();
		this.deleteTemp();
		this.page.canvas.goBack();
	}

	public final void stop() {
		if (NoticeBar.isActive()) {
			this.controller.reset();
		}
		this.reset();
		this.deleteTemp();
		this.busy= false;
		AccountStore.busyState.setBusy(false);
	}
}
