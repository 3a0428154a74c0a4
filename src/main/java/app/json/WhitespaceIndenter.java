/*
 * Jackson indenter holding a newline string and a buffer of repeated indent characters.
 * twoSpaceInstance uses two spaces and the platform line separator.
 */
package app.json;

public class WhitespaceIndenter extends com.fasterxml.jackson.core.util.DefaultPrettyPrinter.NopIndenter
{
    private final String eol;

    private final char[] indentChars;

    private final int indentLength;

    public static final String lineSeparator;
    static {
        String lf = "\n";
        // Falls back to "\n" if reading the system property throws, for example a
        // SecurityException.
        try {
            lf = System.getProperty("line.separator");
        } catch (Throwable t) {   }
        lineSeparator = lf;
    }

    public static final WhitespaceIndenter twoSpaceInstance = new WhitespaceIndenter("  ", lineSeparator);

    public WhitespaceIndenter(String indent, String newline) {
        indentLength = indent.length();
        // pre-fills 16 repetitions of the indent
        indentChars = new char[indent.length() * 16];
        int offset = 0;
        for (int i=0; i<16; ++i) {
            indent.getChars(0, indent.length(), indentChars, offset);
            offset += indent.length();
        }
        eol = newline;
    }

}
