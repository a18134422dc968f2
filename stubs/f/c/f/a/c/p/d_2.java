package f.c.f.a.c.p;

/** Stand-in for ML Kit's model file lock (ML Kit bundles it under this internal name, which no served package has); migrators are only handed it. */
public class d_2 {
}
