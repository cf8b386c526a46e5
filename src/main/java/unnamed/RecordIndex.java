package unnamed;

/**
 * Owner of RecordKey entries. RecordKey takes it as its parent but keeps no reference to it, and
 * nothing in the app builds one.
 */
public final class RecordIndex
{
}
