package f.c.f.b.c;

/** Stand-in for ML Kit's ImageLabel (ML Kit bundles it under this internal name, which no served package has): a label's text, confidence and index in the model's output. */
public class a {

    private final String text;
    private final float confidence;
    private final int index;

    public a(String text, float confidence, int index) {
        this.text = text;
        this.confidence = confidence;
        this.index = index;
    }

    public float a() {
        return confidence;
    }

    @Override
    public String toString() {
        return text + " #" + index + " " + confidence;
    }
}
