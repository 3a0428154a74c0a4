package app.json;

import java.io.Serializable;

import app.core.JsonPrinter;
import app.core.SerializableText;
import app.io.SerializedText;

public class DefaultPrettyPrinter implements JsonPrinter, Serializable
{

    public static final SerializedText DEFAULT_ROOT_VALUE_SEPARATOR = new SerializedText(" ");
    protected final SerializableText _rootSeparator;
    protected Separators separators;
    protected String separatorWithSpaces;
    /**
     * Objects print inline by default, while arrays indent with two spaces and the platform line
     * separator.
     */
    protected Indenter objectIndenter = InlineIndenter.INSTANCE;
    protected Indenter arrayIndenter = WhitespaceIndenter.twoSpaceInstance;

    protected boolean spacesInsideObjects = true;



    public DefaultPrettyPrinter withSeparators(Separators separators) {
        this.separators = separators;
        // Recomputed whenever the separators change; a ':' key-value separator gives " : ".
        this.separatorWithSpaces = " " + separators.getKeyValueSeparator() + " ";
        return this;
    }
    public DefaultPrettyPrinter() {
        this(DEFAULT_ROOT_VALUE_SEPARATOR);
    }

    public DefaultPrettyPrinter(SerializableText rootSeparator) {
        _rootSeparator = rootSeparator;
        // Going through withSeparators ensures separatorWithSpaces is set before the constructor
        // returns.
        withSeparators(JsonPrinter.DEFAULT_SEPARATORS);
    }


    public static interface Indenter {
    }

    public static class BaseIndenter
            implements Indenter, Serializable
    {
        public static final BaseIndenter INSTANCE = new BaseIndenter();
        public BaseIndenter() { }
    }

    public static class InlineIndenter extends BaseIndenter {
        public static final InlineIndenter INSTANCE = new InlineIndenter();

        public InlineIndenter() {
        }
    }



}
