package app.call;

/**
 * Wraps one string. There is no setter, so the value is fixed once constructed.
 */
public class Label {

    private String value;


    public Label(String value) {
        this.value = value;
    }


    public String getValue() {
        return value;
    }
}
