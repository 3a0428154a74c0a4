package app.useragent;

import kotlin.KotlinVersion;

public final class VersionLookup {

	/**
	 * Returns null instead of failing when KotlinVersion cannot be loaded at runtime.
	 */
	public static String getVersionOrNull() {
		try {
			return KotlinVersion.CURRENT.toString();
		} catch (NoClassDefFoundError e) {
			return null;
		}
	}

}
