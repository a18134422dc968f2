package f.c.a.b.h.r;

/** Stand-in for ML Kit's logged event types (ML Kit bundles it under this internal name, which no served package has). */
public enum f3 {
    AUTOML_IMAGE_LABELING_LOAD
}
