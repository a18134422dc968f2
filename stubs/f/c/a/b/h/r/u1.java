package f.c.a.b.h.r;

/** Stand-in for the common part of ML Kit's log events (ML Kit bundles it under this internal name, which no served package has): the TensorFlow Lite version. */
public class u1 {

    public static a E() {
        return new a();
    }

    public static class a {
        private String tfliteVersion;

        public a z(String tfliteVersion) {
            this.tfliteVersion = tfliteVersion;
            return this;
        }

        @Override
        public String toString() {
            return "tflite=" + tfliteVersion;
        }
    }
}
