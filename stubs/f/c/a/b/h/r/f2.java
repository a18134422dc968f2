package f.c.a.b.h.r;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for ML Kit's model-load log record (ML Kit bundles it under this internal name, which no served package has): latency, error codes and the model loaded. */
public class f2 {

    public static a w() {
        return new a();
    }

    public static class a {
        private long latencyMs;
        private final List<c3> errorCodes = new ArrayList<>();
        private String model;

        public a p(long latencyMs) {
            this.latencyMs = latencyMs;
            return this;
        }

        public a s(c3 errorCode) {
            errorCodes.add(errorCode);
            return this;
        }

        public a q(String remoteModel) {
            model = remoteModel;
            return this;
        }

        public a t(String localModel) {
            model = localModel;
            return this;
        }

        @Override
        public String toString() {
            return "load{latencyMs=" + latencyMs + ", errors=" + errorCodes + ", model=" + model + "}";
        }
    }
}
