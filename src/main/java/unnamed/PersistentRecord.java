package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A saved account (one of ContactStore's three slots) and, as AccountStore.account, the account
 * logged in: id = uin, the password (stored through ContactStore.encodeKey), the login
 * optionBits, the gender (face column), the nickname and timestamp its stamp, the avatar and
 * avatarId its image id, lastUsed = the last login, hasExtra = the account check was done
 * (hasGroup). The session and the own contact row live in memory only.
 */
final class PersistentRecord implements Identifiable
{
	private long id                = 0;
	private String password        = "";
	private boolean locked         = false;
	private short optionBits       = 0;
	private boolean enabled        = true;
	private String nickname        = "";
	private short cost             = 0;
	private short rarity           = 0;
	private byte gender            = 0;
	private String iconName        = "";
	private String soundName       = "";
	private long timestamp         = 0;
	private byte[] avatar          = null;
	private long avatarId          = 0;
	private String owner           = "";
	private long lastUsed          = 0;
	private boolean visited        = false;
	private boolean rewarded       = false;
	private boolean favorite       = false;
	private boolean hasExtra       = false;
	private boolean muted          = false;
	private boolean pinned         = false;
	private boolean pending        = false;
	private boolean dirty          = false;
	private long expires           = 0;

	// 由ContactStore创建。
	PersistentRecord(final ContactStore store)
	{
	}
	
	/**
	 * Restores the field defaults, except visited, rewarded, favorite, hasExtra, muted and pinned,
	 * which keep their current values.
	 */
	public final void clear()
	{
		id = 0;
		password = "";
		locked = false;
		optionBits = 0;
		enabled = true;
		nickname = "";
		cost = 0;
		rarity = 0;
		gender = 0;
		iconName = "";
		soundName = "";
		timestamp = 0;
		avatar = null;
		avatarId = 0;
		owner = "";
		lastUsed = 0;
		expires = 0;
		pending = false;
		dirty = false;
	}
	
	/**
	 * 写。
	 * @param out
	 * @throws IOException
	 */
	public final void write(final DataOutputStream out) throws IOException
	{
		byte[] key;
		
		// Field order here is the stream format. read must take the same fields in the same order,
		// so change both methods together.
		out.writeLong(id);
		// The key length goes out as one byte and read takes it back unsigned, so a password survives
		// when its key is 1 to 255 bytes. A null or empty key writes 0 and reads back as "".
		if ((key = ContactStore.encodeKey(password)) != null && key.length > 0)
		{
			out.writeByte(key.length);
			out.write(key);
		}
		else
			out.writeByte(0);
		out.writeBoolean(locked);
		out.writeShort(optionBits);
		out.writeBoolean(enabled);
		Prefs.writeString(nickname, out);
		out.writeShort(cost);
		out.writeShort(rarity);
		out.writeByte(gender);
		Prefs.writeString(iconName, out);
		Prefs.writeString(soundName, out);
		out.writeLong(timestamp);
		// avatarId is stored only next to a non-empty image. Without one, read sets avatarId to
		// 0, so a time set with no image is lost on a round trip.
		if (avatar != null && avatar.length > 0)
		{
			out.writeInt(avatar.length);
			out.write(avatar);
			out.writeLong(avatarId);
		}
		else
			out.writeInt(0);
		// writeUTF throws NullPointerException on a null owner and UTFDataFormatException past
		// 65535 encoded bytes, which aborts the rest of the record.
		out.writeUTF(owner);
		out.writeLong(lastUsed);
		out.writeBoolean(visited);
		out.writeBoolean(rewarded);
		out.writeBoolean(favorite);
		out.writeBoolean(hasExtra);
		out.writeBoolean(muted);
		// expires sits between muted and pinned, not at the end; read takes it at the same place.
		out.writeLong(expires);
		out.writeBoolean(pinned);
		out.writeBoolean(pending);
		out.writeBoolean(dirty);
	}

	/**
	 * 读。
	 * @param in
	 * @throws IOException
	 */
	public final void read(final DataInputStream in) throws IOException
	{
		int size;
		
		id = in.readLong();
		// A zero length byte gives an empty password and reads no key bytes.
		if ((size = in.readUnsignedByte()) > 0)
		{
			final byte[] keyData = new byte[size];
			in.readFully(keyData);
			password = ContactStore.decodeKey(keyData);
		}
		else password = "";
		locked = in.readBoolean();
		optionBits = in.readShort();
		enabled = in.readBoolean();
		nickname = Prefs.readString(in);
		cost = in.readShort();
		rarity = in.readShort();
		gender = in.readByte();
		iconName = Prefs.readString(in);
		soundName = Prefs.readString(in);
		timestamp = in.readLong();
		// Length 0 means no image bytes and no avatarId field follow.
		if ((size = in.readInt()) > 0)
		{
			avatar = new byte[size];
			in.readFully(avatar);
			avatarId = in.readLong();
		}
		else
		{
			avatar = null;
			avatarId = 0;
		}
		owner = in.readUTF();
		lastUsed = in.readLong();
		visited = in.readBoolean();
		rewarded = in.readBoolean();
		favorite = in.readBoolean();
		hasExtra = in.readBoolean();
		muted = in.readBoolean();
		expires = in.readLong();
		pinned = in.readBoolean();
		pending = in.readBoolean();
		dirty = in.readBoolean();
	}

	
	//////////////////////////////////////////////////////////////////////////
	// getX
	
	final long getId()
	{
		return id;
	}

	final String getPassword()
	{
		return password;
	}

	final short getOptionBits()
	{
		return optionBits;
	}
	
	final boolean isLocked()
	{
		return locked;
	}

	final boolean isEnabled()
	{
		return enabled;
	}

	final boolean isVisited()
	{
		return visited;
	}
	
	final boolean isRewarded()
	{
		return rewarded;
	}

	final boolean isFavorite()
	{
		return favorite;
	}

	final boolean hasExtra()
	{
		return hasExtra;
	}
	
	final boolean isMuted()
	{
		return muted;
	}

	final boolean isPinned()
	{
		return pinned;
	}

	final byte getGender()
	{
		return gender;
	}

	final byte[] getAvatar()
	{
		return avatar;
	}

	
	//////////////////////////////////////////////////////////////////////////
	// setX

	final void setId(final long value)
	{
		id = value;
	}

	final void setPassword(final String value)
	{
		password = value;
	}
	
	final void setLocked(final boolean value)
	{
		locked = value;
	}

	final void setOwner(final String value)
	{
		owner = value;
	}


	final void setLastUsed(final long value)
	{
		lastUsed = value;
	}

	final void setVisited(final boolean value)
	{
		visited = value;
	}

	final void setRewarded(final boolean value)
	{
		rewarded = value;
	}
	
	final void setFavorite(final boolean value)
	{
		favorite = value;
	}

	final void setHasExtra(final boolean value)
	{
		hasExtra = value;
	}

	final void setMuted(final boolean value)
	{
		muted = value;
	}
	
	final void setPinned(final boolean value)
	{
		pinned = value;
	}
	
	final String getNickname()
	{
		return nickname;
	}

	final long getAvatarId()
	{
		return avatarId;
	}

	final long getLastUsed()
	{
		return lastUsed;
	}

	final String getOwner()
	{
		return owner;
	}

	final long getExpires()
	{
		return expires;
	}

	final boolean isPending()
	{
		return pending;
	}

	final boolean isDirty()
	{
		return dirty;
	}

	final void setExpires(final long value)
	{
		expires = value;
	}

	final void setPending(final boolean value)
	{
		pending = value;
	}

	final void setDirty(final boolean value)
	{
		dirty = value;
	}
	
	final void setAvatar(final byte[] value)
	{
		avatar = value;
	}
	
	final void setAvatarId(final long value)
	{
		avatarId = value;
	}

	final short getCost()
	{
		return cost;
	}
	
	final String getSoundName()
	{
		return soundName;
	}
	
	final void setOptionBits(final short value)
	{
		optionBits = value;
	}

	final void setNickname(final String value)
	{
		nickname = value;
	}
	
	final void setCost(final short value)
	{
		cost = value;
	}
	
	final void setRarity(final short value)
	{
		rarity = value;
	}
	
	final void setGender(final byte value)
	{
		gender = value;
	}

	final void setIconName(final String value)
	{
		iconName = value;
	}
	
	final void setEnabled(final boolean value)
	{
		enabled = value;
	}

	final long getTimestamp()
	{
		return timestamp;
	}
	
	final void setSoundName(final String value)
	{
		soundName = value;
	}

	final void setTimestamp(final long value)
	{
		timestamp = value;
	}

	//////////////////////////////////////////////////////////////////////////
	// the account logged in (AccountStore.account)

	private SessionMessage session = null;
	private MessageList self = null;
	private int sessionId = 0;

	/** True once the account check and version request were answered (confirmId). */
	final boolean hasGroup()
	{
		return hasExtra;
	}

	/** The stamp of the stored nickname. */
	final long getStamp()
	{
		return timestamp;
	}

	final void setNickname(final String name, final long stamp)
	{
		nickname = name == null ? "" : name;
		timestamp = stamp;
		getMessageList().setNickname(nickname);
	}

	/** Stores the avatar bytes with their image id and shows them. */
	final void setImage(final byte[] data, final long imageId)
	{
		avatar = data;
		avatarId = imageId;
		AccountStore.onAvatar();
	}

	final long getLastImageId()
	{
		return avatarId;
	}

	/** The reply to the version request names the own uin: the account check is done. */
	final void confirmId(final long uin)
	{
		if (uin == id)
		{
			hasExtra = true;
			AccountStore.saveAccount();
		}
	}

	final void setSession(final SessionMessage value)
	{
		session = value;
	}

	final SessionMessage getSession()
	{
		return session;
	}

	/** The session id of the LOGIN reply, 0 when logged out. */
	final int getSessionId()
	{
		return sessionId;
	}

	final void setSessionId(final int value)
	{
		sessionId = value;
	}

	/** The own contact row (uin, nickname, face). */
	final MessageList getMessageList()
	{
		if (self == null || self.getId() != id)
		{
			self = new MessageList(id, (short) 0, nickname, (short) 1);
		}
		return self;
	}
}
