package unnamed;

/**
 * Callbacks by which the account store hands data pushed by the server on to the chat panel
 * (MenuScreen): remote task updates for the SMS/message router, and raw packets for the backend.
 */
public interface TransferListener
{
	void onRemoteUpdate(byte taskType, long urlNum, byte request, String msg, byte taskCode, byte initialBoxState, String urlStr, long timestamp, byte mode, byte status);

	void onPacket(byte to, byte kind, String who, byte[] data);
}
