/*
 * Immutable trio of separator characters for key-value pairs, object entries and array values.
 * They default to ':', ',' and ',', and only the key-value one has a getter.
 */
package app.json;

import java.io.Serializable;

public class Separators implements Serializable {

    private final char keyValueSeparator;

    private final char objectEntrySeparator;

    private final char arrayValueSeparator;

    public Separators() {
        this(':', ',', ',');
    }

    public static Separators defaults() {
        return new Separators();
    }

    public char getKeyValueSeparator() {
        return keyValueSeparator;
    }


    public Separators(char keyValueSeparator, char objectEntrySeparator, char arrayValueSeparator) {
        this.keyValueSeparator = keyValueSeparator;
        this.objectEntrySeparator = objectEntrySeparator;
        this.arrayValueSeparator = arrayValueSeparator;
    }

}
