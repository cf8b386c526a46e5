package unnamed;

/**
 * An mttclose element (type 307): a link that asks the host to close the browser.
 */
public final class BreakNode extends ListNode {
}
