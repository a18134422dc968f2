/*
 * Mutable holder for a title, a subtitle and a footer, each starting as an empty string; the
 * fields are declared after their accessors, which Java allows.
 */
package app.models;

public class TextBlock {

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    private String subtitle = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    private String title = "";
    private String footer = "";

}
