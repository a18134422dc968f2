package f.c.f.a.b;

/** Stand-in for ML Kit's LocalModel (ML Kit bundles it under this internal name, which no served package has): a model file given by an absolute path or an asset path. */
public class a {

    private final String path;

    private a(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }

    public static class a_2 {
        private String path;

        public a_2 b(String absoluteFilePath) {
            path = absoluteFilePath;
            return this;
        }

        public a_2 c(String assetFilePath) {
            path = "asset:" + assetFilePath;
            return this;
        }

        public a a() {
            // No one-path check, unlike ML Kit.
            return new a(path);
        }
    }
}
