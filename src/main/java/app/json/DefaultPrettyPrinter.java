/*
 * Holds pretty-printing settings for Jackson output: a root value separator, a Separators instance
 * with a precomputed spaced key-value string, an inline indenter for objects and a two-space
 * whitespace indenter for arrays. Both constructors go through the one taking the root separator,
 * which also applies the default separators.
 */
package app.json;

import java.io.Serializable;

import com.fasterxml.jackson.core.PrettyPrinter;
import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.io.SerializedString;

public class DefaultPrettyPrinter implements PrettyPrinter, Serializable
{

    /**
     * A single space, used by the no-arg constructor.
     */
    public static final SerializedString DEFAULT_ROOT_VALUE_SEPARATOR = new SerializedString(" ");
    protected final SerializableString _rootSeparator;
    protected Separators separators;
    protected String separatorWithSpaces;
    protected Indenter objectIndenter = InlineIndenter.INSTANCE;
    protected com.fasterxml.jackson.core.util.DefaultPrettyPrinter.Indenter arrayIndenter = WhitespaceIndenter.twoSpaceInstance;

    protected boolean spacesInsideObjects = true;



    /**
     * Mutates this instance and returns it rather than a copy. For example, a key-value separator
     * of ':' sets separatorWithSpaces to " : ".
     */
    public DefaultPrettyPrinter withSeparators(Separators separators) {
        this.separators = separators;
        this.separatorWithSpaces = " " + separators.getKeyValueSeparator() + " ";
        return this;
    }
    public DefaultPrettyPrinter() {
        this(DEFAULT_ROOT_VALUE_SEPARATOR);
    }

    public DefaultPrettyPrinter(SerializableString rootSeparator) {
        _rootSeparator = rootSeparator;
        withSeparators(PrettyPrinter.DEFAULT_SEPARATORS);
    }


    /**
     * Empty marker type implemented by the indenters below.
     */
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
