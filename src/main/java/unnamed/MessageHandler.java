/*
 * Handles account traffic as the callback for every client request it sends, dispatching replies
 * in onMessage by packet command. A matching reply of command 90 applies a new session, which
 * resets the ready state, may request the default group and version, asks for the nickname, and
 * creates or updates the profile view. While not ready, tick sends periodic keep-alives. Avatar
 * updates run in steps: a command 114 acknowledgement requests avatars, a command 130 reply
 * records lastId and posts an HTTP form request through the sender given by setSender, and
 * onSuccess stores the returned bytes under lastId.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Image;

final class MessageHandler implements ActionHost, Callback {
	/**
	 * 会话
	 */
	private SessionMessage		session		= null;
	/**
	 * 档案
	 */
	private ProfileView			profile		= null;
	/**
	 * 是否会话就绪
	 */
	private boolean				ready		= true;

	/**
	 * 重试计数器
	 */
	private int					retries		= 0;
	/**
	 * HTTP通信器
	 */
	private HttpCommunicator	sender		= null;

	/**
	 * 上一同步的图片对应消息
	 */
	private long				lastId		= 0;
	/**
	 * 昵称
	 */
	private String				nick		= "";

	/**
	 * 应用会话
	 * 
	 * @param session
	 *            SESSION
	 */
	private synchronized void applySession( SessionMessage session ) {
		// 应用会话
		// The default group and version requests are sent only when the account has no group yet.
		boolean defaultGroup = !AccountStore.account.hasGroup();

		// Resetting first sets ready back to true and retries to zero, so tick stops sending
		// keep-alives once a session is applied.
		reset();

		if ( defaultGroup ) {
			// 检查和设定默认组
			long[] ids = { AccountStore.account.getId() };
			long[] stamps = { AccountStore.account.getStamp() };
			AccountStore.client.sendAccountCheck( ids, stamps, this );
			// 申请群组版本号
			AccountStore.client.requestVersion( ( byte ) 2, ( short ) 0, AccountStore.timestamp(),
					this );
		}

		// 申请昵称
		AccountStore.client.requestNicknames( new long[]{ AccountStore.account.getId() }, this );

		// 设置会话
		this.session = session;
		AccountStore.account.setSession( session );

		// The profile is built only on the first session, from the account's own message list;
		// later sessions just replace its session.
		if ( profile == null ) {
			MessageList own = AccountStore.account.getMessageList();
			profile = new ProfileView( own, session );
		} else {
			profile.setSession( session );
		}
		
		AccountStore.ui.scrollDown();

		AccountStore.ui.refresh();
	}

	/**
	 * 发送子命令
	 * 
	 * @param subcode
	 *            short
	 */
	public final void sendCode( short subcode ) {
		AccountStore.client.sendCode( subcode, this );
	}

	/**
	 * 更新档案
	 */
	public final void requestProfile() {
		// Sends the nickname already held by the profile, so profile must have been built by
		// applySession or getProfile beforehand.
		AccountStore.client.sendNickname( profile.nickname, this );
	}

	/**
	 * 更新昵称
	 */
	public final void sendNickRequest( final String nick ) {
		// The nickname is kept so that a successful command 106 action 1 reply can save it to the
		// account with stamp 0.
		this.nick = nick;
		AccountStore.client.sendNickname( nick, this );
	}

	public final void clearReady( boolean isFull ) {
		// 设置为会话未就绪
		if ( ready ) {
			// isFull has no effect; the method only clears the ready flag.
			ready = false;
		}
	}

	private void reset() {
		ready = true;
		retries = 0;
	}

	/**
	 * 检查会话就绪状态并尝试维持
	 */
	public final void tick() {
		// The counter is read before it increments, so after reset the first tick sends at once,
		// and then the 11th, 21st and so on.
		if ( !ready ) {
			// A keep-alive goes out every tenth tick until the session is ready.
			if ( retries++ % 10 == 0 ) {
				// 发送保持在线信号
				long uin = AccountStore.account.getId();
				// Kind 2 when the account has a group, else 3.
				short kind = AccountStore.account.hasGroup() ? ( short ) 2
						: ( short ) 3;
				AccountStore.client.sendKeepAlive( uin, kind, this );
			}
		}
	}

	/**
	 * After release, getProfile finds no profile and builds a new one without a session.
	 */
	protected final void release() {
		profile = null;
		session = null;
		lastId = 0;
	}

	protected final void restart() {
		reset();
	}

	public final void onMessage( Packet packet ) {
		// A status of 1 is reported as an error for that command and is never dispatched further.
		if ( packet.status == 1 ) {

			ErrorReporter.reportError( packet.command, packet.error );
			return;
		}

		switch ( packet.command ) {
			case 90 : {
				switch ( packet.status ) {
					case 0 : {
						SessionMessage reply = ( SessionMessage ) packet;

						// Action 1 is ignored, and actions 2 and 3 are applied only when the uin
						// is the logged-in account; other uins fall through to the break.
						switch ( reply.action ) {
							case 1 : {
								return;
							}
							case 2 :
							case 3 : {
								if ( reply.uin == AccountStore.account
										.getId() ) {
									applySession( reply );
									return;
								}

							}
						}
					}

				}

				break;
			}
			case 106 : {
				switch ( packet.status ) {
					case 0 : {
						ListMessage response = ( ListMessage ) packet;

						switch ( response.action ) {

							case 1 : {
								boolean success;
								// Only result 0 stores the pending nickname; the UI is set busy on
								// any other result and not busy on success.
								if ( response.result == 0 ) {
									success = true;
									AccountStore.account.setNickname( nick, 0 );
								} else {
									success = false;
								}
								AccountStore.ui.setBusy( !success );
								return;
							}
							
							case 3 : {
								long[] ids = response.ids;
								long[] stamps = response.stamps;
								String[] names = response.names;
								// The three arrays must have equal, non-zero length and the first
								// id must be the account's own, or the reply is dropped.
								if ( ids.length != stamps.length
										|| ids.length != names.length
										|| ids.length <= 0
										|| ids[0] != AccountStore.account.getId() ) {
									return;
								}
								
								// 更新档案
								if ( profile != null ) {
									profile.nickname = names[0];
								}
								AccountStore.account.setNickname(
										names[0], stamps[0] );
								return;
							}

						}

						break;
					}
				}

				break;
			}
			case 114 : {
				AckMessage response = ( AckMessage ) packet;

				if ( response.action == 2 ) {
					// With flag 12 set, one avatar entry is requested and stamped with the current
					// time; otherwise the stored image is cleared and the UI redrawn.
					if ( MessageList.hasFlag( response.flags,
							( byte ) 12 ) ) {
						byte[] keys = { 1 };
						long[] stamps = { 1 };
						byte[] actions = { 1 };
						stamps[0] = AccountStore.timestamp();
						AccountStore.client.requestAvatars( keys, stamps,
								actions, this );
					} else {
						AccountStore.account.setImage(
								null, 0 );
						AccountStore.ui.refresh();
					}
					return;
				}
				break;
			}
			case 131 : {
				switch ( packet.status ) {
					case 0 : {
						IdListMessage idList = ( IdListMessage ) packet;

						// Only the first id of the list is confirmed.
						long uin = idList.ids[0];

						AccountStore.account.confirmId( uin );

					}

				}
				break;
			}
			case 130 : {
				Response avatar = ( Response ) packet;
				if ( avatar.result == 0 ) {
					if ( avatar.count > 0 ) {
						long id = avatar.imageIds[0];
						// Only an image newer than the stored one is fetched. Its id is kept in
						// lastId for onSuccess.
						if ( id <= AccountStore.account.getLastImageId() )
							return;
						lastId = id;
					} else {
						return;
					}
				} else {
					return;
				}
				// A request is built only when a primary server is given and at least one uin is
				// present.
				if ( avatar.primaryServer > 0 && avatar.uins != null && avatar.count > 0 ) {
					if ( AccountStore.isValidId( avatar.uins[0] ) ) {
						try {
							String server;
							Random r = new Random();
							// When a backup server exists, the random draw picks it about half the
							// time; otherwise the primary is used.
							if ( Math.abs( r.nextInt( ) ) % 2 != 0 && avatar.backupServer > 0 ) {
								server = Base64.toHostAddress( avatar.backupServer );
							} else {
								server = Base64.toHostAddress( avatar.primaryServer );
							}
							// A null or empty host address drops the request.
							if ( server != null && server.length() != 0 ) {
								
								// 连接
								String targetUrl = "http://" + server
										+ ":80/GetFile";

								// 请求
								StringBuffer query = new StringBuffer();
								long from = AccountStore.account
										.getId();
								// The form body names the own uin as source and uins[0] as
								// destination, carries the signature and the source image type
								// looked up from imageTypes[0], and asks for PNG output.
								query.append( "VERSION=" ).append(
										1 ).append(
										"&SRCUSERTYPE=" ).append(
										1 ).append(
										"&SRCUIN=" ).append( from ).append(
										"&DSTUSERTYPE=" ).append(
										1 ).append(
										"&DSTUIN=" ).append(
										avatar.uins[0] ).append(
										"&IMAGETYPE=" ).append(
										1 ).append(
										"&SIGNSTRING=" ).append(
										avatar.signature ).append( "&SRC-IMAGE-TYPE=" ).append(
										Response.imageTypeNames[avatar.imageTypes[0]] ).append(
										"&TO-IMAGE-TYPE=" ).append( "PNG" );

								byte[] data = Codec.toBytes( query.toString() );
								HttpRequest req = new HttpRequest( targetUrl,
										data, this, true );
								req.setMethod( "POST" );
								// Content-Length is the byte length of the encoded body, not its
								// character count.
								req.setHeader( "Content-Length", data.length + "" );
								req.setHeader( "Content-Type",
										"application/x-www-form-urlencoded" );
								sender.enqueue( req );
							}
						} catch ( Exception e ) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
			default : {
				return;
			}

		}
	}

	/**
	 * Returns true only when the account's session id is positive.
	 */
	public static boolean hasSession() {
		return AccountStore.account.getSessionId() > 0;
	}
	
	public final void onSuccess( HttpRequest req, HttpRequest resp ) {
		byte[] data = resp.getBody();
		if ( data == null )
			return;
		// A 4-byte body is a status code rather than an image; every code, listed or not, returns
		// without storing anything.
		if ( data.length == 4 ) {
			long code = Base64.readUnsignedInt( data, 0 );
			switch ( ( int ) code ) {
				case 10000 : {
					// 有错误，没有图片
					return;
				}
				case 10001 : {
					// 有错误，没有图片
					return;
				}
				case 10002 : {
					// 有错误，没有图片
					return;
				}
				case 10003 : {
					// 有错误，没有图片
					return;
				}
				case 10004 : {
					// 有错误，没有图片
					return;
				}
				default : {
					return;
				}
			}
		}

		try {
			// The decoded image is used only as a check; the raw bytes are stored under lastId,
			// and a decode failure leaves the stored image unchanged.
			Image.createImage( data, 0, data.length );
			AccountStore.account.setImage( data, lastId );

			// 刷新界面
			AccountStore.ui.refresh();
		} catch ( Exception e ) {
			// 无法解析的图片
			return;
		}
	}

	public final void onError( HttpRequest req, HttpRequest resp ) {
	}

	/**
	 * Returning true for every step lets each transfer continue.
	 */
	public final boolean onStep( HttpRequest req, HttpRequest resp, int count ) {
		return true;
	}

	public final void setSender( HttpCommunicator sender ) {
		this.sender = sender;
	}

	public final void sendData( byte[] data ) {
		AccountStore.client.sendRaw( data, this );
	}

	public final synchronized ProfileView getProfile() {
		// Without a profile or session, the handler is marked not ready, so tick starts
		// keep-alives, and a profile with a null session is returned.
		if ( profile == null || session == null ) {
			clearReady( false );
			MessageList own = AccountStore.account.getMessageList();
			profile = new ProfileView( own, null );
		}
		return profile;
	}

	/**
	 * Code notifications are ignored.
	 */
	public final void onCode( short code ) {

	}
}
