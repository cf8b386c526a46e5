package unnamed;

/**
 * A card element (type 201): its title, the onenterforward URL (requested as soon as the
 * deck is shown) and the ontimer URL (followed when the card's timer runs out).
 */
public final class AnchorNode extends TreeNode {
	public String title = null;

	public String onEnterForward = null;

	public String targetUrl = null;
}
