package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WmlBrowser implements ActionHost, DelayedEventHandler {
	private static final short CARD_NODE = 201;
	private static final short A_NODE = 202;
	private static final short GO_NODE = 205;
	private static final short SELECT_NODE = 216;
	private static final short MTTMORE_NODE = 301;
	private static final short INPUT_NODE = 207;
	private static final short MTTMMS_NODE = 306;
	private static final short MTTCLOSE_NODE = 307;
	private static final short MTTSMS_NODE = 305;
	private static final short MTTAPP_NODE = 308;
	private static final short MTTTEL_NODE = 309;
	private static final short MTTCOPY_NODE = 304;
	private static final short MTTMARK_NODE = 303;
	private static final short IMG_NODE = 206;
	private static final short ANCHOR_NODE = 203;
	private static final short POSTFIELD_NODE = 213;
	private static final short PREV_NODE = 214;
	private static final short REFRESH_NODE = 215;
	private static final short P_NODE = 212;
	private static final short BR_NODE = 220;
	private static final short ONEVENT_NODE = 210;
	private static final short TEXT_NODE = 218;
	private static final char STATE_INPUT = 'g';
	private static final char STATE_SELECTING = 'f';
	private static final char STATE_EDITING = 'e';
	private static final char STATE_LOADIMAGE = '7';
	private static final char STATE_LOADING = '6';
	private static final char STATE_RENDERING = '5';
	private static final char STATE_COMPLETE = '8';
	private static final short TYPE_UNKNOWN = 253;
	private static final short TYPE_WML = 51;
	private static final short TYPE_IMAGE = 52;
	private Viewport viewport = null;
	private boolean dirty = false;
	private boolean hasPostBody = false;
	private WmlParser parser = null;
	private char loadState = '3';
	private char inputState = STATE_EDITING;
	private HttpCommunicator communicator = null;
	private NetworkListener uiListener = null;
	private WmlDocument document = null;
	private String baseUrl = null;
	private byte[] postBody = null;
	private String lastUrl = null;
	private byte[] lastBody = null;
	private boolean fromHistory = false;
	private short historyMode = 3;
	private boolean bypassImageCache = false;
	private String currentUrl = null;
	private int textHeight = 8;
	private HttpRequest pendingRequest = null;
	private BrowserSettings settings = new BrowserSettings();
	private static DualCache cache = null;
	private static LruCache hitCounts = new LruCache(100);
	private static int totalLoads = 0;
	private static int totalImages = 0;
	private static CookieJar cookies = null;
	private DelayedEventDispatcher timers = new DelayedEventDispatcher();
	private ShortPair scrollPos = new ShortPair();
	private int savedIndex = -1;
	private Vector savedChecks = null;
	private int[] renderLock = new int[0];
	private boolean cancelled = false;
	private boolean reloading = false;
	private History history = null;
	private static KeyFilterCanvas keys = new KeyFilterCanvas();
	private boolean utf8Page = true;
	private boolean suspended = false;
	private String pageContent = null;
	/**
	 * The portal root: the link of the busy card, and of the error cards when no page was shown
	 * before. The host sets it before it creates a browser (the app: the descriptor's Server-Url).
	 */
	public static String portalUrl = "http://3g.qq.com/";
	private String busyPageWml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.xml\">" + "<wml><card id=\"error\" title=\"系统繁忙\"><p>系统繁忙，请稍候再试。<br/>" + "<a href=\"" + portalUrl + "\">返回QQ首页</a><br/></p></card></wml>";
	private int viewId = 0;
	private int maxInput = 0;
	public short keyMask = 0;

	public WmlBrowser(short x, short y, short width, short height, NetworkListener listener, int maxPages, int maxImages, HttpCommunicator communicator, int viewId) {
		if (listener == null) {
			throw new NullPointerException();
		} else {
			uiListener = listener;
			this.viewId = viewId;

			try {
				viewport = new Viewport(x, y, width, height);
				parser = new WmlParser(this);
				this.communicator = communicator;
				// the page cache and the cookies are shared by every view
				if (cache == null) {
					cache = new DualCache(maxPages, maxImages);
				}
				history = new History();
				if (cookies == null) {
					cookies = new CookieJar();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public final boolean handleKey(int keycode) {
		boolean handled = false;
		switch (loadState) {
		case STATE_RENDERING:
		case STATE_LOADING:
		case STATE_LOADIMAGE:
		case STATE_COMPLETE:
			if (document == null) {
				handled = false;
			} else {
				handled = processKey(keycode);
			}
		default:
			return handled;
		}
	}

	public final void stopLoading() {
		int i;
		if (loadState == STATE_LOADIMAGE) {
			communicator.cancelPending();

			for (i = 0; i < document.images.items.size(); ++i) {
				ImageItem img;
				if ((img = (ImageItem) document.images.get(i)).thumbnail == null && img.image == null) {
					img.failed = true;
				}
			}

			loadState = STATE_COMPLETE;
			dirty = true;
			uiListener.onStateChanged(viewId, loadState);
		} else if (loadState == STATE_LOADING) {
			communicator.cancelAll();
			loadState = STATE_COMPLETE;
			uiListener.onStateChanged(viewId, loadState);
		} else if (loadState == STATE_RENDERING) {
			communicator.cancelAll();
			loadState = STATE_COMPLETE;
			uiListener.onStateChanged(viewId, loadState);
		}

		cancelled = true;
	}

	public static void flushCache() {
		cache.clear();
	}

	public final void loadRequest(String url, byte[] postdata, boolean bFromHistory) {
		HttpRequest request = new HttpRequest(url, postdata, this);
		loadPage(request, bFromHistory);
	}

	public final void loadPage(HttpRequest req, boolean bFromHistory) {
		if (bFromHistory && historyMode == 3) {
			bypassImageCache = true;
		} else {
			bypassImageCache = false;
		}

		if (req != null && req.getUrl() != null && req.getUrl().length() > 0) {
			String url = decodeAmp(req.getUrl(), 0);
			req.setUrl(url);
			++totalLoads;
			totalImages += 1;
			String key = UrlHash.encode(url);
			if (!hitCounts.containsKey(key)) {
				CacheCounter c = new CacheCounter();
				c.key = key;
				c.count = 1;
				hitCounts.put(key, c);
			} else {
				CacheCounter c = (CacheCounter) hitCounts.get(key);
				++c.count;
			}

			byte[] body = req.getBody();
			fromHistory = bFromHistory;
			if (!bFromHistory) {
				lastUrl = url;
				lastBody = body;
				scrollPos.x = 0;
				scrollPos.y = 0;
				savedIndex = -1;
				savedChecks = null;
			}

			CacheKey cacheKey = new CacheKey(url, body);
			CacheEntry cached = cache.getByKey(cacheKey);
			// a cached copy is used unless reloading or the URL is the one just requested
			if (!reloading && !StringUtil.same(url, lastUrl) && cached != null && cached.getContent() != null && cached.getContent().length() > 0) {
				loadState = STATE_RENDERING;
				uiListener.onStateChanged(viewId, loadState);
				parser.requestedUrl = cached.getRequestedUrl();
				parser.url = cached.getUrl();
				// the cached page is now the one shown: error cards link back to it, resume() re-parses it
				baseUrl = cached.getUrl();
				postBody = body;
				pageContent = cached.getContent();
				hasPostBody = false;
				cancelled = false;
				parseContent(cached.getContent());
				if (!cancelled) {
					if (bFromHistory) {
						if (historyMode == 2) {
							history.commitForward();
						} else if (historyMode == 1) {
							history.commitBack();
						}

						historyMode = 3;
					} else if (!StringUtil.same(url, lastUrl)) {
						HistoryEntry entry = new HistoryEntry(url, body);
						history.push(entry);
					}
				}

				onPageParsed();
				cancelled = false;
			} else {
				cancelled = false;
				reloading = false;
				short urlType = PayloadDecoder.getUrlType(url);
				switch (urlType) {
				case PayloadDecoder.HTTP:
					// a .jar/.jad link is handed to the platform, not fetched as well
					if (handleJavaDownload(url)) {
						return;
					}
					inputState = STATE_EDITING;
					pendingRequest = req;
					pendingRequest.setType(TYPE_WML);
					communicator.cancelAll();
					loadState = STATE_LOADING;
					uiListener.onStateChanged(viewId, loadState);
					if (body != null && body.length > 0) {
						pendingRequest.setMethod("POST");
						pendingRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
					} else {
						pendingRequest.setMethod("GET");
					}

					StringBuffer accept = new StringBuffer("text/vnd.wap.wml");
					accept.append(",image/gif, image/jpeg, image/jpg, image/bmp, image/png, image/vnd.wap.wbmp");
					accept.append(",audio/midi, audio/mid, audio/x-midi, audio/x-mid, audio/sp-midi");
					accept.append(",text/vnd.sun.j2me.app-descriptor,application/java, application/java-archive, application/x-java-archive");
					pendingRequest.setHeader("Accept", accept.toString());
					pendingRequest.setPriority(5);
					String cookie = cookies.getCookies(PayloadDecoder.getHost(url), true);
					if (cookie != null) {
						pendingRequest.setHeader("Cookie", cookie);
					}

					communicator.enqueue(pendingRequest);
					break;
				case PayloadDecoder.CALL:
					String tel = "tel:" + url.substring("wtai://wp/mc;".length());
					launchExternal(tel, "wtai://wp/mc;");
					break;
				case PayloadDecoder.EMPTY:
				case PayloadDecoder.WTAI:
				case PayloadDecoder.OTHER:
				case PayloadDecoder.RELATIVE:
				default:
					uiListener.onError(viewId, TYPE_UNKNOWN);
				}

				if (handleJavaDownload(url)) {
					return;
				}
			}
		} else {
			// no URL given: show a network error page instead
			req.errorCode = 16842754;
			req.setError("loadUrl: parameter = null");
			loadState = STATE_RENDERING;
			uiListener.onStateChanged(viewId, loadState);
			inputState = STATE_EDITING;
			if (baseUrl == null) {
				baseUrl = portalUrl;
			}

			StringBuffer content = new StringBuffer();
			content.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			content.append("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.xml\">");
			int code = req.errorCode;
			if ((code & 0x1000000) != 0) {
				content.append("<wml><card id=\"error\" title=\"网络错误\"><p>发生了一个网络错误！<br/>");
				content.append("错误原因：<br/>    ");
				content.append(req.getError());
			} else {
				content.append("<wml><card id=\"error\" title=\"网络错误\"><p>发生了一个网络错误！<br/>");
				content.append("错误代码：");
				content.append(code);
				content.append("<br/>");
				content.append("错误原因：");
				content.append(req.getError());
			}
			content.append("<br/>");
			content.append("<a href=\"");
			content.append(encodeAmp(baseUrl, 0));
			content.append("\">返回上一页</a><br/></p></card></wml>");
			pageContent = content.toString();
			if (!suspended) {
				parser.requestedUrl = baseUrl;
				parser.url = baseUrl;
				parseContent(pageContent);
				onPageParsed();
			}
		}

	}

	public final void submitInput(String input) {
		if (document.focused.getType() != INPUT_NODE) {
			throw new IllegalStateException();
		} else {
			InputNode field = (InputNode) document.focused;
			input = input.trim();
			int i = -1;
			if (field.format != null) {
				i = field.format.toLowerCase().indexOf('n');
			}

			if (i != -1 && !isNumeric(input)) {
				return;
			} else {
				int maxsize;
				if (field.maxLength > 0L) {
					maxsize = (int) field.maxLength;
				} else {
					maxsize = 4000;
				}

				if (input.length() > maxsize) {
					input = input.substring(0, maxsize);
				}

				field.value = input;
				uiListener.repaint();
			}
		}
	}

	private static boolean isNumeric(String s) {
		if (s == null) {
			return false;
		} else {
			char[] chars = s.toCharArray();

			for (int i = 0; i < chars.length; ++i) {
				if (chars[i] < 48 || chars[i] > 57) {
					return false;
				}
			}

			return true;
		}
	}

	public final PageInfo getPageInfo() {
		PageInfo info = new PageInfo();
		if (document != null) {
			info.url = document.pageUrl;
			info.title = document.title;
			info.baseUrl = document.baseUrl;
		}

		return info;
	}

	public final void applySettings(BrowserSettings s) {
		if (s == null) {
			return;
		}
		settings = s;
		int oldmode = viewport.getLayoutMode();
		boolean oldShowImages = viewport.isShowImages();
		boolean oldScrollBarLeft = viewport.isScrollBarLeft();
		viewport.setFontSize(settings.fontSize);
		viewport.setTextColor(settings.textColor);
		viewport.setBackgroundColor(settings.backgroundColor);
		viewport.setShowImages(settings.showImages);
		viewport.setScrollBarLeft(settings.scrollBarLeft);
		viewport.setLinkColors(settings.linkColor, settings.focusColor);
		viewport.setScrollBarColors(settings.scrollBarColor, settings.scrollThumbColor);
		viewport.setLayout(settings.layoutMode, settings.layoutWidth);
		if (settings.layoutMode != oldmode || settings.scrollBarLeft != oldScrollBarLeft) {
			dirty = true;
		}

		if (!oldShowImages && settings.showImages && document != null && document.images.items.size() > 0) {
			loadState = STATE_LOADIMAGE;
			loadImages();
		}
		uiListener.repaint();
	}

	public final BrowserSettings getSettings() {
		BrowserSettings s = new BrowserSettings();
		s.fontSize = viewport.getFontSize();
		s.layoutMode = viewport.getLayoutMode();
		s.textColor = viewport.getTextColor();
		s.backgroundColor = viewport.getBackgroundColor();
		s.showImages = viewport.isShowImages();
		s.scrollBarLeft = viewport.isScrollBarLeft();
		return s;
	}

	public final boolean setScrollBarShown(boolean shown) {
		return viewport.setScrollBarShown(shown);
	}

	public final void setViewport(short r1, short c1, short r2, short c2) {
		viewport.setBounds(r1, c1, r2, c2);
	}

	public final void paint(Graphics g) {
		try {
			if (g == null) {
				throw new NullPointerException();
			} else {
				switch (loadState) {
				case STATE_LOADIMAGE:
				case STATE_RENDERING:
				case STATE_LOADING:
				case STATE_COMPLETE:
					if (document != null) {
						synchronized (renderLock) {
							switch (inputState) {
							case STATE_EDITING:
							case STATE_INPUT:
								viewport.setCursorVisible(!viewport.isCursorVisible());
								viewport.paint(g, document, dirty);
								break;
							case STATE_SELECTING:
								viewport.paint(g, document, dirty);
								viewport.paintOverlay(g, document, textHeight);
								break;
							default:
								break;
							}
							dirty = false;
						}
						return;
					}
				default:
					;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onPageParsed() {
		if (!cancelled) {
			try {
				int i;
				if (document != null && document.eventNodes != null && document.eventNodes.items.size() > 0) {
					for (i = 0; i < document.eventNodes.items.size(); ++i) {
						TreeNode n;
						switch ((n = document.eventNodes.get(i)).getType()) {
						case CARD_NODE:
							AnchorNode anc;
							if ((anc = (AnchorNode) n).targetUrl != null && anc.targetUrl.trim().length() > 0 && document.timerNodes != null && document.timerNodes.items.size() > 0) {
								TextNode time = (TextNode) document.timerNodes.get(0);
								timers.schedule(Integer.parseInt(time.value) * 100, anc.hashCode(), '\u0001', this);
							}
							break;
						case ONEVENT_NODE:
							TextItem item;
							if (StringUtil.same((item = (TextItem) n).eventType.trim(), "ontimer")) {
								if (document.timerNodes != null && document.timerNodes.items.size() > 0) {
									TextNode time = (TextNode) document.timerNodes.get(0);
									timers.schedule(Integer.parseInt(time.value) * 100, item.hashCode(), '\u0001', this);
								}
							} else if (StringUtil.same(item.eventType.trim(), "onenterforward")) {
								timers.schedule(500, item.hashCode(), '\u0001', this);
							}
						}
					}
				}

				dirty = true;
				document.changed = false;
				viewport.scrollTo((short) 0, (short) 0);
				viewport.savedFocus = savedIndex;
				viewport.savedChecks = savedChecks;
				viewport.savedScroll = scrollPos;
				if (viewport.isShowImages() && document.images.items.size() > 0) {
					loadState = STATE_LOADIMAGE;
					inputState = STATE_EDITING;
					uiListener.onStateChanged(viewId, loadState);
					timers.schedule(500, 1, '\u0003', this);
					return;
				}

				loadState = STATE_COMPLETE;
				inputState = STATE_EDITING;
				uiListener.onStateChanged(viewId, loadState);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void performAction(int eventID) {
		if (suspended) {
			return;
		}
		int i;
		if (document.eventNodes != null && document.eventNodes.items.size() > 0) {
			for (i = 0; i < document.eventNodes.items.size(); ++i) {
				TreeNode node = document.eventNodes.get(i);
				switch (node.getType()) {
				case CARD_NODE:
					AnchorNode anchor;
					if ((anchor = (AnchorNode) document.eventNodes.get(i)).hashCode() == eventID && anchor.targetUrl != null && anchor.targetUrl.trim().length() > 0) {
						followLink(anchor.targetUrl, false);
					}
					break;
				case ONEVENT_NODE:
					TextItem ti;
					if ((ti = (TextItem) document.eventNodes.get(i)).hashCode() == eventID) {
						if (ti.children.size() > 0) {
							TreeNode first;
							switch ((first = ti.getChild(0)).getType()) {
							case GO_NODE:
								activate(first);
							}
						}
					}
				}
			}
		}

	}

	public final void performUpdate(int keyAction) {
		if (suspended) {
			return;
		}
		switch (keyAction) {
		case 1:
			uiListener.repaint();
			break;
		case 2:
			dirty = true;
			uiListener.repaint();
			break;
		case 3:
			onPageParsed();
			break;
		default:
			navigateKey(keyAction);
		}
	}

	private void parseContent(String content) {
		parser.parse(content);
	}

	private void loadImages() {
		int i = 0;
		NodeList images = document.images;
		int n = images.items.size();
		totalImages += n;

		for (i = 0; i < n; ++i) {
			ImageItem item;
			if ((item = (ImageItem) images.get(i)) == null) {
				return;
			}

			String src;
			if ((src = item.src.trim()) != null && src.length() > 0) {
				ImageData cached = cache.getByName(src);
				if (!bypassImageCache && cached != null) {
					try {
						byte[] data = cached.data;
						item.image = Image.createImage(data, 0, data.length);
					} catch (NullPointerException e) {
						e.printStackTrace();
					}

					if (++document.loadedImages == document.images.items.size()) {
						synchronized (renderLock) {
							loadState = STATE_COMPLETE;
							dirty = true;
						}

						uiListener.onStateChanged(viewId, loadState);
						uiListener.repaint();
					}
				} else {
					short type = PayloadDecoder.getUrlType(item.src);
					String ref = document != null && document.baseUrl != null ? document.baseUrl : "http://3g.qq.com/";
					HttpRequest req = new HttpRequest(PayloadDecoder.resolve(item.src, type, ref), null, this);
					req.setMethod("GET");
					req.setType(TYPE_IMAGE);
					req.setPriority(1);
					int requestId;
					if ((requestId = communicator.enqueue(req)) >= 0) {
						item.requestId = requestId;
					}
				}
			} else {
				item.failed = true;
				if (++document.loadedImages == document.images.items.size()) {
					synchronized (renderLock) {
						loadState = STATE_COMPLETE;
						dirty = true;
					}

					uiListener.onStateChanged(viewId, loadState);
					uiListener.repaint();
				}
			}
		}

	}

	private boolean processKey(int keycode) {
		switch (inputState) {
		case STATE_EDITING:
			return navigateKey(keycode);

		case STATE_SELECTING:
			if (document.focused.getType() == SELECT_NODE) {
				boolean handled = false;
				int gameAct = keys.getGameAction(keycode);
				switch (gameAct) {
				case Canvas.UP:
					handled = viewport.selectPrevious();
					uiListener.repaint();
					break;
				case Canvas.DOWN:
					handled = viewport.selectNext();
					uiListener.repaint();
					break;
				case Canvas.FIRE:
					inputState = STATE_EDITING;
					handled = true;
					uiListener.repaint();
				}

				return handled;
			}

			inputState = STATE_EDITING;
			return processKey(keycode);
		case STATE_INPUT:

			int gameAction = keys.getGameAction(keycode);
			InputNode field = null;
			if (document.focused.getType() == INPUT_NODE) {
				field = (InputNode) document.focused;
				if (field.value == null) {
					field.value = "";
				}

				if (keycode >= Canvas.KEY_NUM0 && keycode <= Canvas.KEY_NUM9) {
					if (field.value.length() < maxInput) {
						field.value += keycode - Canvas.KEY_NUM0;
					}

					uiListener.repaint();
				} else {
					boolean leftSoftKey = keycode == keys.leftSoftKey;
					boolean clearKey = keycode == keys.clearKey;
					if (!leftSoftKey && !clearKey) {
						if (gameAction != Canvas.UP && gameAction != Canvas.DOWN && gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT) {
							if (gameAction == Canvas.FIRE || keycode == keys.rightSoftKey) {
								inputState = STATE_EDITING;
								field.editing = false;
								uiListener.repaint();
							}
						} else {
							inputState = STATE_EDITING;
							field.editing = false;
							navigateKey(keycode);
						}
					} else {
						if (document.focused.getType() == INPUT_NODE && field.value.length() > 0) {
							field.value = field.value.substring(0, field.value.length() - 1);
						}

						uiListener.repaint();
					}
				}

				return true;
			}
			return false;
		default:
			return false;
		}
	}

	public final boolean isTyping() {
		return inputState == STATE_INPUT;
	}

	private boolean navigateKey(int keycode) {
		boolean handled = false;
		if (KeyFilterCanvas.isNumericKey(keycode)) {
			switch (keycode) {
			case Canvas.KEY_NUM1:
				handled = viewport.pageUp();
				uiListener.repaint();
				break;
			case Canvas.KEY_NUM3:
				handled = viewport.pageDown();
				uiListener.repaint();
				break;
			case Canvas.KEY_NUM4:
				handled = viewport.previousLink();
				uiListener.repaint();
				break;
			case Canvas.KEY_NUM6:
				handled = viewport.nextLink();
				uiListener.repaint();

			}
		} else {
			switch (keys.getGameAction(keycode)) {
			case Canvas.UP:
				handled = viewport.moveUp();
				uiListener.repaint();
				break;
			case Canvas.LEFT:
				handled = viewport.moveLeft();
				uiListener.repaint();
				break;
			case Canvas.RIGHT:
				handled = viewport.moveRight();
				uiListener.repaint();
				break;
			case Canvas.DOWN:
				handled = viewport.moveDown();
				uiListener.repaint();
				break;
			case Canvas.FIRE:
				activate(document.focused);
				handled = true;

			}
		}

		return handled;
	}

	private void activate(TreeNode n) {
		if (n == null) {
			return;
		}

		switch (n.getType()) {
		case A_NODE: {
			String href;
			if ((href = ((FileRequest) n).href.trim()) != null && href.length() > 0) {
				followLink(href, false);
			} else {
				showErrorPage(83886080, "找不到您所要访问的页面，页面链接地址为空；元素A!" + focusedText());
			}
			break;
		}
		case ANCHOR_NODE:
			submitForm();
			break;
		case GO_NODE: {
			String href;
			if ((href = ((GoNode) n).href.trim()) != null && href.length() > 0) {
				followLink(href, ((GoNode) n).sendReferer);
			} else {
				showErrorPage(83886080, "找不到您所要访问的页面，页面链接地址为空；元素GO!" + focusedText());
			}
			break;
		}
		case IMG_NODE:
			uiListener.repaint();
			break;
		case INPUT_NODE: {
			String title = "";
			InputNode input = (InputNode) document.focused;
			int i = -1;
			if (input.format != null) {
				i = input.format.toLowerCase().indexOf('n');
			}
			if (i != -1) {
				String digits;
				if ((digits = input.format.substring(0, i)).equals("*")) {
					maxInput = 4000;
				} else {
					try {
						maxInput = Integer.parseInt(digits);
					} catch (Exception e) {
						maxInput = 1;
					}
				}
				if (input.maxLength > 0L) {
					maxInput = (int) input.maxLength;
				}

				if (document.focused.getType() == INPUT_NODE) {
					((InputNode) document.focused).editing = true;
					inputState = STATE_INPUT;
					uiListener.repaint();
				}
				return;
			}
			boolean password = false;
			if (input.type != null && input.type.toLowerCase().equals("password")) {
				password = true;
			}
			String option = input.value != null && input.value.length() != 0 ? input.value : input.defaultValue;
			uiListener.editText(viewId, title, option, password, input.format, (int) input.maxLength);
			break;
		}
		case SELECT_NODE:
			inputState = STATE_SELECTING;
			uiListener.repaint();
			break;
		case MTTMORE_NODE: {
			CheckNode cn = (CheckNode) n;
			cn.previousChecked = cn.checked;
			cn.checked = !cn.checked;
			uiListener.repaint();
			break;
		}
		case MTTMARK_NODE: {
			NamedValue mark = (NamedValue) n;
			uiListener.showItem(MTTMARK_NODE, mark.title, mark.href);
			break;
		}
		case MTTCOPY_NODE: {
			ListNode copy = (TableNode) n;
			StringBuffer text = new StringBuffer();
			collectText(text, copy);
			uiListener.showItem(MTTCOPY_NODE, copy.text, text.toString());
			break;
		}
		case MTTSMS_NODE: {
			TitledRecord sms = (TitledRecord) n;
			uiListener.showItem(MTTSMS_NODE, sms.value, sms.href);
			break;
		}
		case MTTMMS_NODE: {
			AudioNode mms = (AudioNode) n;
			uiListener.showItem(MTTMMS_NODE, mms.value, mms.href);
			break;
		}
		case MTTCLOSE_NODE: {
			ListNode close = (BreakNode) n;
			uiListener.showItem(MTTCLOSE_NODE, close.text, "");
			break;
		}
		case MTTAPP_NODE: {
			ShortTitledRecord record = (ShortTitledRecord) n;
			uiListener.showItem(record.app, record.value, record.cmd);
			break;
		}
		case MTTTEL_NODE: {
			UrlEntry tel = (UrlEntry) n;
			uiListener.showItem(MTTTEL_NODE, tel.value, tel.href);
			break;
		}
		default:
			break;
		}

	}

	private void followLink(String url, boolean referer) {
		try {
			short urlType = PayloadDecoder.getUrlType(url);
			String base = document == null || document.baseUrl == null ? "http://3g.qq.com/" : document.baseUrl;
			url = PayloadDecoder.resolve(url, urlType, base);
			url = url.replace(' ', '+');
			if (urlType == PayloadDecoder.CALL) {
				String ext = "tel:" + url.substring("wtai://wp/mc;".length());
				launchExternal(ext, "wtai://wp/mc;");
				return;
			}

			int index;
			if ((index = url.indexOf('?')) > 0) {
				String path;
				int extStart = (path = url.substring(0, index)).lastIndexOf('.') + 1;
				if (StringUtil.same(path.substring(extStart, path.length()), "jar")) {
					launchExternal(path, "jar");
					return;
				}
			}

			HttpRequest req;
			if (hasPostBody) {
				req = new HttpRequest(url, postBody, this);
			} else {
				req = new HttpRequest(url, null, this);
			}

			if (referer) {
				req.setHeader("REFERER", base);
			}

			uiListener.load(viewId, req);
		} catch (Exception e) {
			e.printStackTrace();
			showErrorPage(83886080, "打开新页面错误，错误原因为：" + e.getMessage());
		}

	}

	private void submitForm() {
		try {
			TreeNode form = (CardNode) document.focused;
			String query = "";
			int post = 1;
			boolean referer = false;
			String action = null;
			for (int i = 0; i < form.children.size(); ++i) {
				if (form.getChild(i).getType() == GO_NODE) {
					GoNode go = (GoNode) form.getChild(i);
					referer = go.sendReferer;
					short type = PayloadDecoder.getUrlType(go.href);
					String base = document != null && document.baseUrl != null ? document.baseUrl : "http://3g.qq.com/";
					action = PayloadDecoder.resolve(go.href, type, base);
					if (go.method.trim().toUpperCase().compareTo("POST") == 0) {
						post = 1;
					} else {
						post = 0;
					}

					for (int j = 0; j < go.children.size(); ++j) {
						if (go.getChild(j).getType() == POSTFIELD_NODE) {
							PostFieldNode ps = (PostFieldNode) go.getChild(j);
							String value;
							// "$name" refers to the value of a form field
							if ((value = ps.value.trim()) != null && value.length() > 0 && value.charAt(0) == '$') {
								boolean found = false;

								for (int k = 0; k < document.formFields.items.size(); ++k) {
									switch (document.formFields.get(k).getType()) {
									case INPUT_NODE:
										InputNode field;
										if ((field = (InputNode) document.formFields.get(k)).name != null && field.name.length() > 0 && matchesCallName(field.name, value.substring(1))) {
											if (field.value != null && field.value.length() != 0) {
												value = PayloadDecoder.escape(field.value, utf8Page);
											} else if (field.defaultValue != null && field.defaultValue.length() != 0) {
												value = PayloadDecoder.escape(field.defaultValue, utf8Page);
											} else {
												value = "";
											}

											found = true;
										}
										break;
									case SELECT_NODE:
										TextValueItem choice;
										if ((choice = (TextValueItem) document.formFields.get(k)).name != null && choice.name.length() > 0 && matchesCallName(choice.name, value.substring(1))) {
											if (choice.selectedIndex >= 0) {
												value = PayloadDecoder.escape(((OptionNode) choice.getChild(choice.selectedIndex)).value, utf8Page);
											} else {
												value = PayloadDecoder.escape(choice.value, utf8Page);
											}

											found = true;
										}
										break;
									default:
										break;
									}

									if (found) {
										break;
									}
								}

								if (!found) {
									value = "";
								}
							} else if ((value = PayloadDecoder.escape(value, utf8Page)) == null) {
								value = "";
							}

							query = query + ps.name + '=' + value + '&';
						}
					}
					break;
				}

				if (form.getChild(i).getType() == PREV_NODE) {
					goBack();
					return;
				}

				if (form.getChild(i).getType() == REFRESH_NODE) {
					reload();
					return;
				}
			}

			if (query.length() >= 1 && query.charAt(query.length() - 1) == '&') {
				query = query.substring(0, query.length() - 1);
			} else if (query.length() >= 5 && query.substring(query.length() - 5, query.length()).compareTo("&amp;") == 0) {
				query = query.substring(0, query.length() - 5);
			}

			HttpRequest req;
			if (post != 0) {
				if (utf8Page) {
					req = new HttpRequest(action, Codec.toBytes(query), this);
				} else {
					req = new HttpRequest(action, query.getBytes(), this);
				}
			} else {
				String url;
				if (action.indexOf('?') < 0) {
					url = action + '?' + query;
				} else {
					url = action + '&' + query;
				}

				req = new HttpRequest(url, null, this);
			}

			String base = document != null && document.baseUrl != null ? document.baseUrl : "http://3g.qq.com/";
			if (referer) {
				req.setHeader("REFERER", base);
			}

			uiListener.load(viewId, req);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static boolean matchesCallName(String s1, String s2) {
		if (s1 != null && s2 != null) {
			int idx1 = s1.indexOf('(');
			int idx2 = s1.indexOf(')');
			if (idx1 >= 0 && idx2 > idx1) {
				s1 = s1.substring(idx1 + 1, idx2);
			}

			int idx3 = s2.indexOf('(');
			int idx4 = s2.indexOf(')');
			if (idx3 >= 0 && idx4 > idx3) {
				s2 = s2.substring(idx3 + 1, idx4);
			}

			return s1.trim().equals(s2.trim());
		} else {
			return false;
		}
	}

	private void showBusyPage() {
		loadState = STATE_RENDERING;
		uiListener.onStateChanged(viewId, loadState);
		inputState = STATE_EDITING;
		pageContent = busyPageWml;
		if (!suspended) {
			parser.requestedUrl = portalUrl;
			parser.url = portalUrl;
			parseContent(pageContent);
			onPageParsed();
		}
	}

	private void showErrorPage(int errorCode, String errorMsg) {
		loadState = STATE_RENDERING;
		uiListener.onStateChanged(viewId, loadState);
		inputState = STATE_EDITING;
		if (baseUrl == null) {
			baseUrl = portalUrl;
		}

		StringBuffer content = new StringBuffer();
		content.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		content.append("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.xml\">");
		content.append("<wml><card id=\"error\" title=\"网络错误\"><p>发生了一个网络错误！<br/>");
		content.append("错误代码：");
		content.append(errorCode);
		content.append("<br/>");
		content.append("错误原因：");
		content.append(errorMsg);
		content.append("<br/>");
		content.append("<a href=\"");
		content.append(encodeAmp(baseUrl, 0));
		content.append("\">返回上一页</a><br/></p></card></wml>");
		pageContent = content.toString();
		if (!suspended) {
			parser.requestedUrl = baseUrl;
			parser.url = baseUrl;
			parseContent(pageContent);
			onPageParsed();
		}
	}

	private void showUnsupportedPage(String contentType) {
		hasPostBody = true;
		loadState = STATE_RENDERING;
		uiListener.onStateChanged(viewId, loadState);
		inputState = STATE_EDITING;
		if (baseUrl == null) {
			baseUrl = portalUrl;
		}

		pageContent = "<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.xml\"><wml>" + "<card id=\"error\" title=\"不支持网页类型\"><p>此版本不支持" + contentType + "网页!<br/>" + "<a href=\"" + encodeAmp(baseUrl, 0) + "\">返回上一页</a><br/>" + "</p>" + "</card>" + "</wml>";
		if (!suspended) {
			parser.requestedUrl = baseUrl;
			parser.url = baseUrl;
			parseContent(pageContent);
			onPageParsed();
		}
	}

	private String encodeAmp(String s, int start) {
		int pos;
		// skip ampersands that already start "&amp;"
		for (pos = s.indexOf('&', start); pos > 0 && s.length() - pos >= "&amp;".length() && s.substring(pos, pos + "&amp;".length()).equals("&amp;"); pos = s.indexOf('&', pos + 1)) {
			;
		}

		if (pos <= 0) {
			return s;
		}

		if (s.length() == pos + 1) {
			return s.substring(0, pos) + "&amp;";
		} else {
			return encodeAmp(s.substring(0, pos) + "&amp;" + s.substring(pos + 1, s.length()), pos + 1);
		}
	}

	private String decodeAmp(String s, int start) {
		if (s == null) {
			return null;
		} else {
			int pos = s.indexOf("&amp;", start);
			if (pos > 0) {
				if (s.length() == pos + "&amp;".length()) {
					return s.substring(0, pos) + '&';
				} else {
					return decodeAmp(s.substring(0, pos) + '&' + s.substring(pos + "&amp;".length(), s.length()), pos + 1);
				}
			} else {
				return s;
			}
		}
	}

	private void launchExternal(String url, String kind) {
		uiListener.openUrl(viewId, url);
	}

	public final void performExpire(int code) {
		if (!suspended) {
			if (code == 1) {
				loadImages();
			}

		}
	}

	public final void onSuccess(HttpRequest request, HttpRequest response) {
		String mimeType = response.getHeader("Content-Type");
		String charset = "charset=UTF-8";
		if (mimeType != null && mimeType.length() > 0) {
			int pos = 0;
			if ((pos = mimeType.indexOf(';')) > 0) {
				charset = mimeType.substring(pos + 1, mimeType.length()).trim();
				mimeType = mimeType.substring(0, pos);
			}

			if (StringUtil.same(mimeType, "text/vnd.wap.wml")) {
				if (request.getUrl() != null && pendingRequest.getUrl() != null && request.getUrl().equals(pendingRequest.getRequestedUrl())) {
					cancelled = false;
				}

				if (cancelled || !request.getUrl().trim().equals(pendingRequest.getUrl().trim())) {
					return;
				}

				loadState = STATE_RENDERING;
				uiListener.onStateChanged(viewId, loadState);
				inputState = STATE_EDITING;
				pageContent = null;
				byte[] body;
				String declaration;
				if (isUtf8Charset(charset)) {
					if ((declaration = xmlDeclaration(body = response.getBody())) != null && isGb2312(declaration)) {
						utf8Page = false;
						pageContent = new String(response.getBody());
					} else {
						utf8Page = true;
						pageContent = decodeUtf8Body(body);
					}
				} else {
					boolean utf8 = false;
					if ((declaration = xmlDeclaration(body = response.getBody())) != null) {
						int at;
						if ((at = declaration.indexOf("encoding")) < 0) {
							utf8 = false;
						} else if ((at = declaration.indexOf('=', at)) < 0) {
							utf8 = false;
						} else {
							String encoding = declaration.substring(at + 1, declaration.length()).trim();
							int end;
							if ((end = encoding.indexOf(' ')) > 0) {
								encoding = encoding.substring(0, end);
							}

							if ((end = encoding.indexOf('"')) >= 0) {
								encoding = encoding.substring(end + 1, encoding.length() - 1);
							}

							utf8 = StringUtil.same(encoding, "utf-8");
						}
					}

					if (utf8) {
						utf8Page = true;
						pageContent = decodeUtf8Body(body);
					} else {
						utf8Page = false;
						pageContent = new String(response.getBody());
					}
				}

				if (pageContent == null) {
					return;
				}
				String cacheControl = response.getHeader("cache-control");
				if (cacheMaxAge(cacheControl) > 0L) {
					CacheKey key = new CacheKey(request.getRequestedUrl(), request.getBody());
					CacheEntry entry = new CacheEntry(pageContent, request.getUrl(), request.getRequestedUrl());
					cache.putByKey(key, entry);
				}

				String setCookie = response.getHeader("Set-Cookie");
				if (setCookie != null) {
					cookies.store(request.getRequestedUrl(), setCookie, false);
				}

				if (suspended) {
					return;
				}

				parser.requestedUrl = request.getRequestedUrl();
				parser.url = request.getUrl();
				parser.postData = request.getBody();
				parseContent(pageContent);

				if (!cancelled) {
					if (fromHistory) {
						if (historyMode == 2) {
							history.commitForward();
						} else if (historyMode == 1) {
							history.commitBack();
						}

						historyMode = 3;
					} else {
						if (lastUrl != null && !StringUtil.same(baseUrl, lastUrl)) {
							HistoryEntry entry = new HistoryEntry(lastUrl, lastBody);
							history.push(entry);
						}

						lastUrl = null;
						lastBody = null;
					}
				}
				baseUrl = request.getUrl();
				postBody = request.getBody();
				currentUrl = request.getRequestedUrl();
				hasPostBody = false;
				onPageParsed();
				cancelled = false;
			} else if (mimeType.startsWith("image")) {
				if (request.getType() == TYPE_WML) {
					loadState = STATE_COMPLETE;
					uiListener.onStateChanged(viewId, loadState);
					response.setError("unknown");
					uiListener.onUnsupported(viewId, request, response);
					uiListener.repaint();
					return;
				}

				if (suspended) {
					return;
				}

				try {
					NodeList images = document.images;
					if (document.loadedImages < images.items.size()) {
						for (int i = 0; i < images.items.size(); ++i) {
							ImageItem item;
							if ((item = (ImageItem) images.get(i)).requestId == request.getId()) {
								byte[] data = response.getBody();

								try {
									item.image = Image.createImage(data, 0, data.length);
								} catch (Exception e) {
									item.image = null;
									item.failed = true;
								}

								String cacheControl = response.getHeader("cache-control");
								if (cacheMaxAge(cacheControl) > 0L) {
									ImageData image = new ImageData(data);
									cache.putByName(item.src, image);
								}
								break;
							}
						}

						++document.loadedImages;
					}

					if (document.loadedImages != document.images.items.size() && !settings.completeEarly) {
						return;
					}

					loadState = STATE_COMPLETE;
					dirty = true;
					uiListener.onStateChanged(viewId, loadState);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (StringUtil.same(mimeType, "text/html")) {
				showUnsupportedPage("text/html");
			} else if (StringUtil.same(mimeType, "text/plain")) {
				showUnsupportedPage("text/plain");
			} else if (!handleJavaDownload(request.getRequestedUrl())) {
				loadState = STATE_COMPLETE;
				uiListener.onStateChanged(viewId, loadState);
				inputState = STATE_EDITING;
				response.setError("unknown");
				uiListener.onUnsupported(viewId, request, response);
			}
		}
	}

	public final void onError(HttpRequest request, HttpRequest response) {
		switch (request.getType()) {
		case TYPE_IMAGE:
			if (suspended) {
				return;
			}

			NodeList images = document.images;
			if (document.loadedImages < images.items.size()) {
				for (int i = 0; i < images.items.size(); ++i) {
					ImageItem item;
					if ((item = (ImageItem) images.get(i)).requestId == request.getId()) {
						item.failed = true;
					}
				}
			}

			if (++document.loadedImages == document.images.items.size()) {
				loadState = STATE_COMPLETE;
				uiListener.onStateChanged(viewId, loadState);
				dirty = true;
				uiListener.repaint();
			}
			break;
		case TYPE_WML:
			String mimeType = response.getHeader("Content-Type");
			String charset = "charset=UTF-8";
			if (mimeType != null && mimeType.length() > 0) {
				int pos;
				if ((pos = mimeType.indexOf(';')) > 0) {
					charset = mimeType.substring(pos + 1, mimeType.length()).trim();
					mimeType = mimeType.substring(0, pos);
				}

				if (!StringUtil.same(mimeType, "text/vnd.wap.wml")) {
					loadState = STATE_COMPLETE;
					uiListener.onStateChanged(viewId, loadState);
					response.setError("unknown");
					uiListener.onUnsupported(viewId, request, response);
					uiListener.repaint();
					break;
				}

				if (response.getError().equals("the package is over max limit")) {
					this.showBusyPage();
					return;
				}

				byte[] content;
				if ((content = response.getBody()) == null || content.length <= 0) {
					break;
				}
				loadState = STATE_RENDERING;
				uiListener.onStateChanged(viewId, loadState);
				inputState = STATE_EDITING;
				String page;
				byte[] body;
				if (isUtf8Charset(charset)) {
					if ((page = xmlDeclaration(body = response.getBody())) != null && !isGb2312(page)) {
						page = decodeUtf8Body(body);
					} else {
						page = new String(response.getBody());
					}
				} else {
					page = new String(response.getBody());
				}

				if (page == null) {
					loadState = STATE_COMPLETE;
					uiListener.onStateChanged(viewId, loadState);
					uiListener.repaint();
					return;
				}

				parser.requestedUrl = request.getRequestedUrl();
				parser.url = request.getUrl();
				parseContent(page);
				if (fromHistory) {
					if (historyMode == 2) {
						history.commitForward();
					} else if (historyMode == 1) {
						history.commitBack();
					}

					historyMode = 3;
				} else {
					if (lastUrl != null) {
						HistoryEntry entry = new HistoryEntry(lastUrl, lastBody);
						history.push(entry);
					}

					lastUrl = null;
					lastBody = null;
				}

				onPageParsed();
			} else {
				this.showBusyPage();
			}
		}

	}

	public final boolean onStep(HttpRequest request, HttpRequest response, int stage) {
		if (stage == 3 && request.getType() == TYPE_WML && response != null) {
			String contentType;
			int pos;
			if ((contentType = response.getHeader("Content-Type")) != null && contentType.length() > 0 && (pos = contentType.indexOf(';')) > 0) {
				contentType = contentType.substring(0, pos);
			}

			if (!StringUtil.same(contentType, "text/vnd.wap.wml")) {
				return false;
			}
		}

		return true;
	}

	private static boolean isUtf8Charset(String contentType) {
		String charset = "utf-8";
		if (contentType != null) {
			if (StringUtil.same(contentType.substring(0, "charset".length()).trim(), "charset") && contentType.indexOf('=') > 0) {
				charset = contentType.substring(contentType.indexOf('=') + 1, contentType.length()).trim();
			} else {
				charset = "utf-8";
			}
		}

		if (!StringUtil.same(charset, "utf-8")) {
			return false;
		} else {
			return true;
		}
	}

	private static boolean isGb2312(String declaration) {
		int pos = declaration.indexOf("encoding");
		if (pos < 0) {
			return false;
		} else if ((pos = declaration.indexOf('=', pos)) < 0) {
			return false;
		} else {
			String encoding = declaration.substring(pos + 1, declaration.length()).trim();
			int end;
			if ((end = encoding.indexOf(' ')) > 0) {
				encoding = encoding.substring(0, end);
			}

			if ((end = encoding.indexOf('\"')) >= 0) {
				encoding = encoding.substring(end + 1, encoding.length() - 1);
			}

			return StringUtil.same(encoding, "GB2312");
		}
	}

	// text between "<?" and "?>", or null
	private static String xmlDeclaration(byte[] p) {
		int length = p.length;
		int pos = 0;

		while (pos < length && (p[pos] != '<' || ++pos >= length || p[pos] != '?')) {
			++pos;
		}

		int start = pos + 1;

		while (pos < length && (p[pos] != '?' || ++pos >= length || p[pos] != '>')) {
			++pos;
		}

		int end = pos - 1;
		if (start >= 0 && start < length && end > 0 && end < length) {
			byte[] out = new byte[end - start];
			System.arraycopy(p, start, out, 0, out.length);
			return new String(out);
		} else {
			return null;
		}
	}

	private String decodeUtf8Body(byte[] p) {
		try {
			return new String(p, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			showErrorPage(83886080, "UFT转码失败，错误原因为：" + e.getMessage());
			return null;
		}
	}

	private boolean handleJavaDownload(String url) {
		int index;
		if ((index = url.indexOf('?')) < 0) {
			index = url.length();
		}

		if (index > 0) {
			String path = url.substring(0, index);
			int extStart = path.lastIndexOf('.') + 1;
			String ext = path.substring(extStart, path.length());
			if (StringUtil.same(ext, "jar") || StringUtil.same(ext, "jad")) {
				launchExternal(path, "jar");
				return true;
			}
		}

		return false;
	}

	private String focusedText() {
		TreeNode n = document.focused;
		StringBuffer title = new StringBuffer();
		switch (n.getType()) {
		case A_NODE:
		case ANCHOR_NODE:
			for (int i = 0; i < n.children.size(); ++i) {
				if (n.getChild(i).getType() == TEXT_NODE) {
					title.append(((ListNode) n.getChild(i)).text);
				}
			}

			return title.toString();
		default:
			break;
		}

		return title.toString();
	}

	public final PageInfo getFocusInfo() {
		PageInfo info = new PageInfo();
		if (document == null) {
			return info;
		} else if (document.focused == null) {
			return info;
		} else {
			TreeNode n = document.focused;
			StringBuffer title = new StringBuffer();
			switch (n.getType()) {
			case A_NODE: {
				for (int i = 0; i < n.children.size(); ++i) {
					if (n.getChild(i).getType() == TEXT_NODE) {
						title.append(((ListNode) n.getChild(i)).text);
					}
				}

				info.title = title.toString();
				short type = PayloadDecoder.getUrlType(((FileRequest) n).href);
				String base = document != null && document.baseUrl != null ? document.baseUrl : "http://3g.qq.com/";
				info.url = info.baseUrl = PayloadDecoder.resolve(((FileRequest) n).href, type, base);
				break;
			}
			case ANCHOR_NODE: {
				for (int i = 0; i < n.children.size(); ++i) {
					if (n.getChild(i).getType() == TEXT_NODE) {
						title.append(((ListNode) n.getChild(i)).text);
					} else if (n.getChild(i).getType() == GO_NODE) {
						short type = PayloadDecoder.getUrlType(((GoNode) n.getChild(i)).href);
						String base = document != null && document.baseUrl != null ? document.baseUrl : "http://3g.qq.com/";
						info.url = info.baseUrl = PayloadDecoder.resolve(((GoNode) n.getChild(i)).href, type, base);
					}
				}

				info.title = title.toString();
				break;
			}
			default:
				break;
			}

			return info;
		}
	}

	public final String getPageText() {
		StringBuffer text = new StringBuffer();
		if (document != null && document.root() != null) {
			collectText(text, document.root());
			return text.toString();
		} else {
			return null;
		}
	}

	private void collectText(StringBuffer text, TreeNode n) {
		if (n.getType() == TEXT_NODE) {
			text.append(((ListNode) n).text);
			text.append(" ");
		} else {
			if (n.getType() == P_NODE || n.getType() == BR_NODE) {
				text.append("\r\n");
			}

			for (int i = 0; i < n.children.size(); ++i) {
				collectText(text, n.getChild(i));
			}

		}
	}

	private static long cacheMaxAge(String cacheControl) {
		if (cacheControl != null && cacheControl.length() > 0) {
			int pos = 0;
			if (cacheControl.indexOf("max-age") >= 0) {
				if ((pos = cacheControl.indexOf('=')) >= 0) {
					try {
						String maxAge = cacheControl.substring(pos + 1);
						return Long.parseLong(maxAge);
					} catch (Exception e) {
						e.printStackTrace();
						return 65535L;
					}
				}
			} else if (cacheControl.indexOf("no-cache") >= 0) {
				return 0L;
			}
		}

		return 65535L;
	}

	private void saveHistoryEntry() {
		if (document != null && document.pageUrl != null) {
			history.savePosition(document.pageUrl, document.postData, viewport.getScrollPos());
		}
	}

	private void saveFormState() {
		if (document != null && document.pageUrl != null) {
			Vector vars = new Vector();
			for (int i = 0; i < document.checkBoxes.size(); ++i) {
				if (((CheckNode) document.checkBoxes.elementAt(i)).checked) {
					vars.addElement(new Integer(1));
				} else {
					vars.addElement(new Integer(0));
				}
			}

			history.saveFormState(document.pageUrl, document.postData, document.focusIndex, vars);
		}
	}

	public final boolean reload() {
		reloading = true;
		HistoryEntry e;
		if ((e = history.current()) == null) {
			historyMode = 3;
			return false;
		} else {
			historyMode = 3;
			scrollPos.x = 0;
			scrollPos.y = 0;
			loadRequest(e.url, e.body, true);
			return true;
		}
	}

	public final boolean goBack() {
		HistoryEntry e;
		if ((e = history.back()) == null) {
			historyMode = 1;
			return false;
		} else {
			historyMode = 1;
			saveHistoryEntry();
			saveFormState();
			scrollPos.x = e.scroll.x;
			scrollPos.y = e.scroll.y;
			savedIndex = e.focusIndex;
			savedChecks = e.checkStates;
			loadRequest(e.url, e.body, true);
			return true;
		}
	}

	public final boolean goForward() {
		HistoryEntry e;
		if ((e = history.forward()) == null) {
			historyMode = 2;
			return false;
		} else {
			historyMode = 2;
			saveHistoryEntry();
			saveFormState();
			scrollPos.x = e.scroll.x;
			scrollPos.y = e.scroll.y;
			savedIndex = e.focusIndex;
			savedChecks = e.checkStates;
			loadRequest(e.url, e.body, true);
			return true;
		}
	}

	public final boolean canGoBack() {
		return history.canGoBack();
	}

	public final boolean canGoForward() {
		return history.canGoForward();
	}

	public final void setDocument(WmlDocument d) {
		if (d == null) {
			return;
		} else {
			if (!cancelled) {
				try {
					TreeNode n = d.root();
					String url = null;

					// a card of the deck root with an onenterforward target: that page is loaded at once
					for (int i = 0; i < n.children.size(); ++i) {
						if (n.getChild(i).getType() == CARD_NODE && (url = ((AnchorNode) n.getChild(i)).onEnterForward) != null && url.length() > 0) {
							url = PayloadDecoder.resolve(url, PayloadDecoder.getUrlType(url), d.baseUrl != null ? d.baseUrl : "http://3g.qq.com/");
							if (url != null && url.length() > 0) {
								HttpRequest req = new HttpRequest(url, null, this);
								uiListener.load(viewId, req);
							}
						}
					}

					if (suspended) {
						return;
					}

					synchronized (renderLock) {
						if (document != null) {
							document.release();
							document = null;
						}

						System.gc();
						document = d;
					}
					return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}

			loadState = STATE_COMPLETE;
			uiListener.onStateChanged(viewId, loadState);
		}
	}

	public final boolean suspend() {
		if (!suspended && document != null) {
			synchronized (renderLock) {
				suspended = true;
				if (document != null) {
					document.release();
					document = null;
				}

				System.gc();
				return true;
			}
		} else {
			return false;
		}
	}

	public final boolean resume() {
		if (suspended && pageContent != null && pageContent.length() > 0) {
			synchronized (renderLock) {
				suspended = false;
				parser.requestedUrl = currentUrl;
				parser.url = baseUrl;
				parser.postData = postBody;
				parseContent(pageContent);
			}
			onPageParsed();
			return true;
		}
		return false;
	}

	public final boolean isSuspended() {
		return suspended;
	}

	public final void setBusyPage(String wml) {
		busyPageWml = wml;
	}

	public static void setKeyCodes(int rightSoftKey, int clearKey, int leftSoftKey) {
		keys.leftSoftKey = leftSoftKey;
		keys.rightSoftKey = rightSoftKey;
		keys.clearKey = clearKey;
	}

	public final boolean isInputFocused() {
		if (document == null) {
			return false;
		} else if (document.focused == null) {
			return false;
		} else if (document.focused.getType() == INPUT_NODE) {
			return true;
		} else {
			return false;
		}
	}

	public final String getInputValue() {
		if (document.focused.getType() != INPUT_NODE) {
			return null;
		} else {
			InputNode field;
			if ((field = (InputNode) document.focused).value != null && field.value.length() > 0) {
				return field.value;
			} else {
				return field.defaultValue != null && field.defaultValue.length() > 0 ? field.defaultValue : "";
			}
		}
	}

	public final boolean loadCached(String base, byte[] postData, String content) {
		if (!suspended) {
			lastUrl = base;
			lastBody = postData;
			pageContent = content;
			parser.requestedUrl = lastUrl;
			parser.url = lastUrl;
			parser.postData = lastBody;
			parseContent(pageContent);
			if (!cancelled) {
				if (fromHistory) {
					if (historyMode == 2) {
						history.commitForward();
					} else if (historyMode == 1) {
						history.commitBack();
					}

					historyMode = 3;
				} else {
					if (lastUrl != null && !StringUtil.same(baseUrl, lastUrl)) {
						HistoryEntry entry = new HistoryEntry(lastUrl, lastBody);
						history.push(entry);
					}

					lastUrl = null;
					lastBody = null;
				}
			}

			baseUrl = base;
			postBody = postData;
			currentUrl = base;
			hasPostBody = false;
			onPageParsed();
			cancelled = false;
		}

		return true;
	}

	public final void addKeyMask(short mask) {
		keyMask |= mask;
	}

	public static Vector getCache(int count) {
		return hitCounts.entries(count);
	}

	public final boolean isScrollable() {
		return viewport.isScrollable();
	}
}
