/*
 * Issues contact commands through AccountStore.client, passing itself as the callback, and routes
 * each reply in onMessage by command number to AccountStore.contacts and AccountStore.ui.
 * addFriend claims activeId. The slot is freed by a command 92 reply, an error on command 92,
 * onCode(92), or tick once the request has gone unanswered too long. startItem records the item
 * and profile that later status replies refresh. loadItems fills pending, and a command 90 action
 * 2 reply updates its first item.
 */
package unnamed;

import java.util.Vector;

/**
 * Sends contact and room commands through AccountStore.client and handles their replies. At most
 * one contact lookup, tracked by activeId, runs at a time.
 */
final class EventDispatcher implements Callback {
	/**
	 * Holds only the placeholder built by loadItems. The same Vector is returned to the caller and
	 * emptied on the next loadItems call.
	 */
	private Vector pending = new Vector();

	/**
	 * Zero means no add request is in flight. Any other value is the contact being added, and it
	 * is read when the command 92 reply arrives.
	 */
	private long activeId = 0;

	/**
	 * Set false by addFriend and true by markIdle; while it is false, tick counts toward the
	 * timeout.
	 */
	private boolean idle = true;

	private int idleTicks = 0;

	/**
	 * Set together with currentProfile by startItem. onMessage touches the profile only after
	 * checking that this item is non-null and matches the reply's id.
	 */
	private MessageList currentItem = null;

	private ProfileView currentProfile = null;

	protected final void search(short gender, short age, short area, boolean onlineOnly) {
		if (onlineOnly) {

			// The online-only form orders its arguments as age, gender, area. It adds 1, 1
			// and 2 before narrowing to a byte, so an age of 127 wraps to -128.
			AccountStore.client.searchOnline((byte) 10, (byte) (age + 1), (byte) (gender + 1),
					(byte) (area + 2), this);
		}
		else {
			AccountStore.client.search(gender, age, area, this);
		}
	}

	protected final void searchByNickname(String nickname) {
		AccountStore.client.searchByNickname(nickname, this);
	}

	/**
	 * Returns 0 when the request is sent, 2 while another add is in flight, 4 for the account's
	 * own id, and 3 when FriendIndex already holds the target. A target that fails isValidId also
	 * returns 0, but nothing is sent.
	 */
	protected final short addFriend(long targetId) {
		short status = 0;
		if (activeId != 0) {
			status = 2;
		}
		else if (targetId == AccountStore.account.getId()) {
			status = 4;
		}
		else if (AccountStore.isValidId(targetId)) {
			MessageList item = FriendIndex.find(targetId);
			if (item == null) {

				// Stored before sending, so the reply handler for command 92 knows which contact
				// to add and report.
				activeId = targetId;

				AccountStore.client.addFriend(targetId, this);

				// Starts the timeout. tick increments before comparing with 20, so the 21st tick
				// without a reply calls markIdle.
				idleTicks = 0;
				idle = false;
			}
			else {
				status = 3;
			}
		}
		return status;
	}

	/**
	 * askToAdd, acceptFriend and refuseFriend differ only in the short they send (2, 0 or 1) and
	 * the accompanying text. Each does nothing for an id that fails isValidId.
	 */
	protected final void askToAdd(long uin, String text) {
		if (AccountStore.isValidId(uin)) {

			AccountStore.client.sendFriendRequest(uin, (short) 2, text, this);
		}
	}

	protected final void acceptFriend(long uin) {
		if (AccountStore.isValidId(uin)) {

			AccountStore.client.sendFriendRequest(uin, (short) 0, null, this);
		}
	}

	protected final void refuseFriend(long uin, String reason) {
		if (AccountStore.isValidId(uin)) {

			AccountStore.client.sendFriendRequest(uin, (short) 1, reason, this);
		}
	}

	/**
	 * Items of kind 1 are also removed from groups, and a removal is sent for them. Always returns
	 * 0.
	 */
	public final short removeItem(MessageList item) {
		AccountStore.contacts.remove(item);
		if (item.getType() == 1) {

			AccountStore.contacts.removeGroup(item);

			AccountStore.client.removeFriend(item.getId(), false, this);
		}
		item.release();

		AccountStore.history.remove(item);

		return 0;
	}

	/**
	 * Builds one item per index with status 10. It returns an empty Vector when uins is null or
	 * empty, or when the three arrays differ in length, so it never returns a partial list.
	 */
	private static Vector buildItems(long[] uins, short[] faces, String[] nicknames) {
		Vector items = new Vector();
		if ((uins != null) && (uins.length != 0) && (uins.length == faces.length)
				&& (uins.length == nicknames.length)) {
			for (int k = 0; k < uins.length; k++) {

				MessageList item = new MessageList(uins[k], faces[k], nicknames[k]);

				item.setStatus((short) 10);
				items.addElement(item);
			}
		}
		return items;
	}

	/**
	 * Same as buildItems, except that each item is built with the extra constructor argument 3.
	 * Used for command 111 replies.
	 */
	private static Vector buildPriorityItems(long[] uins, short[] faces, String[] nicknames) {
		Vector items = new Vector();
		if ((uins != null) && (uins.length != 0) && (uins.length == faces.length)
				&& (uins.length == nicknames.length)) {
			for (int k = 0; k < uins.length; k++) {

				MessageList item = new MessageList(uins[k], faces[k], nicknames[k], (short) 3);

				item.setStatus((short) 10);
				items.addElement(item);
			}
		}
		return items;
	}

	/**
	 * Sets the profile before sending the three requests (info of kind 1, subscribe, and updates
	 * for one id with its current version), so replies arriving for this item find currentProfile
	 * ready.
	 */
	protected final void startItem(MessageList item) {
		currentItem = null;
		currentProfile = null;

		currentItem = item;

		currentProfile = new ProfileView(item, null);

		AccountStore.client.requestInfo(item.getId(), (short) 1, this);

		AccountStore.client.subscribe(item.getId(), this);

		AccountStore.client.requestUpdates(new long[] { item.getId() }, new long[] { item.getVersion() }, this);
	}

	/**
	 * Sends item.getRemark() read back after setRemark, so the text sent is whatever the item
	 * stored. Always returns 0.
	 */
	public final short setItemText(MessageList item, String text) {
		item.setRemark(text);

		AccountStore.client.sendRemark((byte) 0, item.getId(), item.getRemark(), this);

		return 0;
	}

	/**
	 * Leaves idle untouched. After a reply or error on command 92, tick keeps counting until
	 * markIdle sets idle.
	 */
	private void reset() {
		activeId = 0;
		idleTicks = 0;
	}

	protected final void release() {
		markIdle();
	}

	/**
	 * The short-circuit means idleTicks is incremented only while a request is outstanding.
	 */
	public final void tick() {
		if ((!idle) && (++idleTicks > 20)) {
			markIdle();
		}
	}

	private void markIdle() {
		reset();

		idle = true;
	}

	public final void onMessage(Packet packet) {
		// State 1 marks an error reply. It is reported, and for command 92 activeId is freed so
		// another addFriend can proceed.
		if (packet.state == 1) {
			ErrorReporter.reportError(packet.command, packet.errorCode);
			if (packet.command == 92) {
				reset();
			}
			return;
		}

		switch (packet.command) {
		case 93:

			break;
		case 120:

			ListReplyMessage reply = (ListReplyMessage) packet;
			AccountStore.ui.setItems(buildItems(reply.uins, reply.faces, reply.nicknames));
			break;
		case 106:

			switch (packet.state) {
			case 0:

				ListMessage listMsg = (ListMessage) packet;
				switch (listMsg.action) {
				case 1:

					break;
				case 3:

					// The open profile's details are refreshed only when updateStatuses returns
					// true and the first id in the list is the current item.
					if (AccountStore.contacts.updateStatuses(listMsg.ids, listMsg.statuses, listMsg.modes)) {
						if ((currentItem != null) && (listMsg.ids.length > 0)
								&& (listMsg.ids[0] == currentItem.getId())) {
							currentProfile.details = currentItem.getDetails();
						}
					}

					break;
				}
			}

			break;
		case 111:

			switch (packet.state) {
			case 0:

				ListUpdateMessage onlineReply = (ListUpdateMessage) packet;
				AccountStore.ui.setItems(buildPriorityItems(onlineReply.uins, onlineReply.faces, onlineReply.nicknames));
			}

			break;
		case 107:

			switch (packet.state) {
			case 0:

				UpdateMessage update = (UpdateMessage) packet;
				switch (update.action) {
				case 0:

					break;
				case 1:
					break;
				case 3:

					boolean ok = AccountStore.contacts.applyUpdates(update.ids, update.statuses);
					if (ok) {
						if ((currentItem == null) || (update.ids[0] != currentItem.getId()))
							break;
					}
					break;
				case 2:
				}
			}
			break;
		case 92:

			// A command 92 reply that arrives after a timeout or reset has cleared activeId is
			// ignored.
			if (activeId == 0) {
				break;
			}
			switch (packet.state) {
			case 0:

				StatusMessage sub = (StatusMessage) packet;
				// Maps the result to a UI state for activeId: 0 adds the contact and shows state
				// 2, 1 shows 4, 2 shows 3, and anything else shows 5. Every path then frees
				// activeId.
				switch (sub.result) {
				case 0:

					AccountStore.contacts.addContact(activeId);

					AccountStore.ui.setStateWithTime((short) 2, activeId);
					break;
				case 1:
					AccountStore.ui.setStateWithTime((short) 4, activeId);

					break;
				case 2:

					AccountStore.ui.setStateWithTime((short) 3, activeId);
					break;
				default:
					AccountStore.ui.setStateWithTime((short) 5, activeId);
				}
				reset();
			}

			break;
		case 90:

			switch (packet.state) {
			case 0:

				SessionMessage feed = (SessionMessage) packet;
				switch (feed.action) {
				case 1:

					AccountStore.contacts.updateStatus(feed.targetId, feed.status, (short) -1);
					break;
				case 2:

					// Applies mode and status only to the loadItems placeholder, and only when the
					// feed's target matches it.
					if ((pending != null) && (pending.size() > 0)) {

						MessageList item = (MessageList) pending.elementAt(0);
						if ((item != null) && (feed != null) && (feed.targetId == item.getId())) {

							item.setMode(feed.mode);

							item.setStatus(feed.status);


							AccountStore.ui.clearSelection();
						}
					}
					break;
				case 3:
					AccountStore.contacts.updateStatus(feed.targetId, feed.status, feed.mode);
					// Besides updating the contact list, pushes the feed into the open profile
					// when it concerns the current item.
					if ((currentItem != null) && (feed.targetId == currentItem.getId())) {

						currentProfile.update(feed);

						AccountStore.ui.clearSelection();
					}
					break;
				}
			}

			break;
		case 91:

			switch (packet.state) {
			case 0:

				IdsMessage ids = (IdsMessage) packet;
				AccountStore.ui.setItems(buildItems(ids.uins, ids.faces, ids.nicknames));
			}

			break;
		case 94:

			switch (packet.state) {
			case 0:

			}

			break;
		case 133:

			AccountStore.ui.updateView();
			break;
		}
		return;
	}

	/**
	 * Event 92 frees activeId the same way an error reply to command 92 does.
	 */
	public final void onCode(short eventCode) {
		switch (eventCode) {
		case 92:
			reset();
			break;
		default:
		}
	}

	public final Vector loadItems(long targetId) {
		pending.removeAllElements();
		MessageList item = new MessageList(targetId);
		pending.addElement(item);

		// Info kind 2 differs from the kind 1 that startItem requests. The reply is matched
		// against pending in the command 90 action 2 handler.
		AccountStore.client.requestInfo(targetId, (short) 2, this);

		return pending;
	}

	public final void sendPayload(int command, byte[] data, long localId,
			String[] texts) {
		AccountStore.client.sendPayload(command, data, localId, texts, this);
	}
}
