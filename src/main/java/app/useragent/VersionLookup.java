package app.useragent;

import runtime.RuntimeVersion;

public final class VersionLookup {

	/**
	 * Returns null instead of failing when RuntimeVersion cannot be loaded at runtime.
	 */
	public static String getVersionOrNull() {
		try {
			return RuntimeVersion.CURRENT.toString();
		} catch (NoClassDefFoundError e) {
			return null;
		}
	}

}
