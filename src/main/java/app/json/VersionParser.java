/*
 * Turns a version string into a Jackson Version. It splits on any of - _ . / ; : and reads up to
 * three numeric parts plus an optional fourth text part.
 */
package app.json;

import java.util.regex.Pattern;

import com.fasterxml.jackson.core.Version;

public class VersionParser
{
    private final static Pattern SEPARATOR_PATTERN = Pattern.compile("[-_./;:]");

    public static Version parseVersion(String versionString, String groupId, String artifactId)
    {
        if (versionString != null) {
            versionString = versionString.trim();
            // A null or blank string gives Version.unknownVersion().
            if (versionString.length() > 0) {
                String[] parts = SEPARATOR_PATTERN.split(versionString);
                // For example, "2.13.4-rc" splits into 2, 13, 4 and "rc". A missing numeric part
                // becomes 0, and a missing fourth part becomes null.
                return new Version(parseIntOrZero(parts[0]),
                        (parts.length > 1) ? parseIntOrZero(parts[1]) : 0,
                        (parts.length > 2) ? parseIntOrZero(parts[2]) : 0,
                        (parts.length > 3) ? parts[3] : null,
                        groupId, artifactId);
            }
        }

        return Version.unknownVersion();
    }

    // reads leading decimal digits, stopping at the first non-digit
    protected static int parseIntOrZero(String partStr)
    {
        int len = partStr.length();
        int number = 0;
        for (int i = 0; i < len; ++i) {
            int ch = partStr.charAt(i);
            // "4b" yields 4, while "b4" yields 0 because its first character already ends the
            // loop.
            if (ch > '9' || ch < '0') {
                break;
            }
            number = (number * 10) + (ch - '0');
        }
        return number;
    }

}
