package f.c.f.b.c.e;

/** Stand-in for ML Kit's AutoMLImageLabelerRemoteModel (ML Kit bundles it under this internal name, which no served package has): a downloadable model by name. */
public class c {

    private final String name;

    private c(String name) {
        this.name = name;
    }

    public String b() {
        return name;
    }

    /** The name the model is kept under on the device. */
    public String e() {
        return name;
    }

    public static class a {
        private final String name;

        public a(String name) {
            this.name = name;
        }

        public c a() {
            return new c(name);
        }
    }
}
