package f.c.f.a.c.p;

import java.nio.MappedByteBuffer;

/** Stand-in for ML Kit's remote model loader helper (ML Kit bundles it under this internal name, which no served package has): loads a downloaded model's directory. */
public interface l_2 {

    MappedByteBuffer a(String modelDir) throws f.c.f.a.a;
}
