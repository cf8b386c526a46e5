package unnamed;

/**
 * Source of ids unique within one run: 1, 2, 3 and so on.
 */
public final class IdGenerator {
	private static int last;

	private IdGenerator() {
	}

	public static synchronized int nextId() {
		return ++last;
	}
}
