package unnamed;

/**
 * An mttcopy element (type 304): its text and children's text are offered for copying.
 */
public final class TableNode extends ListNode {
}
