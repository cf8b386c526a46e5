package unnamed;

/**
 * A contact's info as the protocol client keeps it: the contact, the last session reply about it
 * (command 90), its nickname and its details text.
 */
public final class ProfileView
{
	public final MessageList contact;
	public SessionMessage session;
	public String nickname;
	public String details;

	public ProfileView(MessageList contact, SessionMessage session)
	{
		this.contact = contact;
		this.session = session;
		this.nickname = "";
		if (contact != null) {
			this.nickname = contact.getNickname();
			this.details = contact.getDetails();
		}
	}

	/**
	 * Swaps the session reply and keeps the rest.
	 */
	public final void setSession(SessionMessage session)
	{
		this.session = session;
	}

	/**
	 * Takes a fresh reply about the contact and re-reads its details.
	 */
	public final void update(SessionMessage feed)
	{
		this.session = feed;
		if (this.contact != null) {
			this.details = this.contact.getDetails();
		}
	}
}
