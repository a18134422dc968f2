package f.c.f.a.c;

/** Stand-in for ML Kit's model types (ML Kit bundles it under this internal name, which no served package has). */
public enum m_2 {
    AUTOML
}
