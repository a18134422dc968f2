package f.c.f.a.c.p;

import android.content.Context;

import java.nio.MappedByteBuffer;

/** Stand-in for ML Kit's base of local model loaders (ML Kit bundles it under this internal name, which no served package has): loads one local model's buffer. */
public abstract class c {

    public c(Context context, f.c.f.a.b.a localModel) {
    }

    public abstract MappedByteBuffer b() throws f.c.f.a.a;
}
