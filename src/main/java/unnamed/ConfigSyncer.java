package unnamed;

/**
 * Owner of Setting entries. Setting takes it in its constructor but does not store it, and nothing
 * in the app builds one.
 */
public final class ConfigSyncer
{
}
