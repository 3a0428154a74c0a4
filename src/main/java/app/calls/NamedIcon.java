/*
 * Pairs a text label with a drawable as an immutable value, both fixed at construction and read
 * back through getters.
 */
package app.calls;

import android.graphics.drawable.Drawable;

public class NamedIcon {
    private final Drawable icon;
    private final String label;

    public NamedIcon(String label, Drawable icon) {
        this.label = label;
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }
}
