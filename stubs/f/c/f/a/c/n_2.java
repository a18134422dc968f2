package f.c.f.a.c;

import android.content.Context;

/** Stand-in for ML Kit's shared preference store (ML Kit bundles it under this internal name, which no served package has): keeps each remote model's hash. */
public class n_2 {

    public void j(f.c.f.b.c.e.c remoteModel, String hash) {
        j_2.c().b().getSharedPreferences("com.google.mlkit.internal", Context.MODE_PRIVATE).edit()
                .putString("model_hash_" + remoteModel.e(), hash).apply();
    }
}
