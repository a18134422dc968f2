package f.c.a.b.h.r;

/** Stand-in for ML Kit's model-info helper for logs (ML Kit bundles it under this internal name, which no served package has): names the model a load used. */
public class f5 {

    public static String c(f.c.f.a.c.m_2 type, f.c.f.b.c.e.c remoteModel) {
        return type + " remote model " + remoteModel.b();
    }

    public static String b(f.c.f.a.c.m_2 type, f.c.f.a.b.a localModel) {
        return type + " local model " + localModel;
    }
}
