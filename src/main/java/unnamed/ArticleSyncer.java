package unnamed;

/**
 * The type of Article's constructor argument, which Article does not keep; it declares nothing.
 */
public interface ArticleSyncer {
}
