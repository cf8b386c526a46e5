package unnamed;

/**
 * Shows a text packet handed to the messaging panel (MenuScreen.onPacket) in the status line: its
 * sender and its UTF-8 text.
 */
public final class PacketSender {
	private PacketSender() {
	}

	public static void showPacket(GameContext app, byte to, byte kind, String who, byte[] data) {
		String text;
		try {
			text = data == null ? "" : new String(data, "UTF-8");
		} catch (Exception e) {
			text = new String(data);
		}
		app.setStatusText(who == null || who.length() == 0 ? text : who + " " + text, 3000L);
	}
}
