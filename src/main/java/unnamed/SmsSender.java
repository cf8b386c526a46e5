package unnamed;

/**
 * The chat's per-message SMS action: send a message's text as an SMS through the SMS screen
 * (MessageRouter, send type 102: the number is typed there, the service's signature is added).
 * convert gives the SMS form of a chat text: its emoticons as their text codes.
 */
public final class SmsSender {

	private SmsSender() {
	}

	public static String convert(GameContext app, String text) {
		return EmojiRenderer.decode(text);
	}

	public static void send(GameContext app, String text) {
		app.messageRouter.compose(app, 0, null, 102, convert(app, text), true);
	}
}
