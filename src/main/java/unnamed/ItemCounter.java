/*
 * Counts items of type 30 or 10 in each of 16 slots, next to the per-slot totals in
 * AccountStore.folders, and polls for folder names. increment and decrement change both counts,
 * changeType only the local one; null items and slots outside 0 to 15 are ignored. After pause,
 * tick sends a request on every tenth tick until unpause or a successful command 108 reply resets
 * the flag. That reply renames folder slots, refreshes the UI and saves.
 */
package unnamed;

final class ItemCounter implements Callback {
	private int[] counts = new int[16];
	private boolean dirty = true;
	private int ticks = 0;

	public ItemCounter() {
		this.clearCounts();
	}

	private void clearCounts() {
		for (int i = 0; i < 16; ++i) {
			this.counts[i] = 0;
		}
	}

	protected final void tick() {
		if (!this.dirty) {
			if (this.ticks % 10 == 0) {
				AccountStore.client.requestGroupNames((byte) 31, (byte) 2, 0L, this);
			}

			++this.ticks;
		}
	}

	protected final void pause() {
		this.dirty = false;
	}

	private void restoreDefaults() {
		this.dirty = true;
		this.ticks = 0;
	}

	public final void onMessage(Packet message) {
		if (message.status == 1) {
			ErrorReporter.reportError(message.command, message.error);
			return;
		}
		switch (message.command) {
		case 108: {
			switch (message.status) {
			case 0:
				this.restoreDefaults();
				SettingsRecord record = (SettingsRecord) message;
				byte[] header = record.header;
				String[] names = record.names;
				// Names are applied only when at least one exists and their count matches the
				// header's; the save runs either way.
				if (names != null && names.length == header.length && names.length != 0) {
					AccountStore.folders.update(header);

					for (int i = 0; i < names.length; ++i) {
						byte slot = header[i];
						String name = names[i].trim();
						if (slot >= 0 && slot < 16) {
							String[] slotNames = AccountStore.folders.getNames();
							// An all-blank name becomes a single space, so no slot name is stored
							// empty.
							if (name.length() == 0) {
								name = " ";
							}

							slotNames[slot] = name;
						}
					}

					AccountStore.ui.refresh();
				}
				AccountStore.folders.save();
				return;
			default:
				return;
			}
		}
		default:
		}
	}

	protected final void reset() {
		this.clearCounts();
	}

	protected final void unpause() {
		this.restoreDefaults();
	}

	public final void increment(MessageList item) {
		if (item == null) {
			return;
		}

		byte slot = item.getSlot();
		if (slot < 0 || slot >= 16) {
			return;
		}

		if (item.getType() == 30 || item.getType() == 10) {
			++this.counts[slot];
		}

		++AccountStore.folders.getCounts()[slot];
	}

	public final void changeType(short newType, MessageList item) {
		if (item == null) {
			return;
		}

		if (item.getType() == newType) {
			return;
		}

		byte slot = item.getSlot();
		if (slot < 0 || slot >= 16) {
			return;
		}

		// Only a move into or out of {30, 10} changes the count: 30 to 10 leaves it, 30 to 5
		// lowers it. Folder totals stay, as the slot does not change.
		if (newType != 30 && newType != 10 && (item.getType() == 30 || item.getType() == 10)) {
			--this.counts[slot];
		}

		if ((newType == 30 || newType == 10) && item.getType() != 30 && item.getType() != 10) {
			++this.counts[slot];
		}
	}

	public final void decrement(MessageList item) {
		if (item == null) {
			return;
		}

		byte slot = item.getSlot();
		if (slot >= 0 && slot < 16) {
			if (item.getType() == 30 || item.getType() == 10) {
				--this.counts[slot];
			}

			--AccountStore.folders.getCounts()[slot];
			return;
		}
	}

	public final void onCode(short event) {
	}
}
