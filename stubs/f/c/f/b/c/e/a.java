package f.c.f.b.c.e;

/**
 * Stand-in for ML Kit's AutoMLImageLabelerLocalModel (ML Kit bundles it under this internal name, which no served package has): the manifest of a local AutoML model,
 * by absolute path or by asset path.
 */
public class a {

    private final String absoluteFilePath;
    private final String assetFilePath;

    private a(String absoluteFilePath, String assetFilePath) {
        this.absoluteFilePath = absoluteFilePath;
        this.assetFilePath = assetFilePath;
    }

    public String a() {
        return absoluteFilePath;
    }

    public String b() {
        return assetFilePath;
    }

    public static class a_2 {
        private String absoluteFilePath;
        private String assetFilePath;

        public a_2 b(String absoluteFilePath) {
            this.absoluteFilePath = absoluteFilePath;
            return this;
        }

        public a_2 c(String assetFilePath) {
            this.assetFilePath = assetFilePath;
            return this;
        }

        public a a() {
            // ML Kit requires exactly one path; this builder checks none.
            return new a(absoluteFilePath, assetFilePath);
        }
    }
}
