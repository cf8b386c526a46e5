package unnamed;

/**
 * A state change of one transfer, as the transfer engine reports it to its handleEvent: the
 * transfer (already in its new state) and the state it left.
 */
public final class EventState {

	public final Badge transfer;
	public final int previous;

	public EventState(Badge transfer, int previous) {
		this.transfer = transfer;
		this.previous = previous;
	}
}
