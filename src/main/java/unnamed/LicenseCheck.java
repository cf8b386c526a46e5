package unnamed;

/**
 * Licence check. This build carries no licence, so the check always refuses.
 */
public final class LicenseCheck {
	private LicenseCheck() {
	}

	public static boolean check() {
		return false;
	}
}
