package f.c.f.b.c.e;

/**
 * Stand-in for ML Kit's AutoMLImageLabelerOptions (ML Kit bundles it under this internal name, which no served package has): the confidence threshold and the model, a
 * remote one or else a local one.
 */
public class b {

    private final float confidenceThreshold;
    private final a localModel;
    private final c remoteModel;

    public b(float confidenceThreshold, a localModel, c remoteModel) {
        this.confidenceThreshold = confidenceThreshold;
        this.localModel = localModel;
        this.remoteModel = remoteModel;
    }

    public float a() {
        return confidenceThreshold;
    }

    public a b() {
        return localModel;
    }

    public c c() {
        return remoteModel;
    }
}
