package f.c.a.b.h.r;

/** Stand-in for ML Kit's log event (ML Kit bundles it under this internal name, which no served package has): the common details and one model load. */
public class q0 {

    public static a N() {
        return new a();
    }

    public static class a {
        private u1.a common;
        private f2.a load;

        public a s(u1.a common) {
            this.common = common;
            return this;
        }

        public a y(f2.a load) {
            this.load = load;
            return this;
        }

        @Override
        public String toString() {
            return common + " " + load;
        }
    }
}
