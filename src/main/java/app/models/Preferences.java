/*
 * Mutable holder for one preference entry: key, value, name and label strings, each starting
 * empty, and an enabled flag that starts false.
 */
package app.models;

public class Preferences {

    /**
     * value is a plain string, so any typed setting has to be kept here as text.
     */
    private String value = "";
    private String key = "";
    private String name = "";
    private boolean enabled;
    private String label = "";

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlaceholder(String Placeholder) {

    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
