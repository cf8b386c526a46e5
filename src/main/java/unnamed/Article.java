/*
 * Article record fields; the constructor ignores its syncer and sets kind to 3.
 */
package unnamed;

class Article
{
	protected long id = 0;
	protected String title = null;
	protected String author = null;
	protected byte[] data = null;
	protected String url = null;
	protected byte kind;

	Article(ArticleSyncer syncer)
	{
		this.kind = 3;
	}
}
