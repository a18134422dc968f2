package f.c.f.a.c.p;

import android.content.Context;
import android.util.Base64;

import java.io.File;

/**
 * Stand-in for ML Kit's base of model-directory migrators (ML Kit bundles it under this internal name, which no served package has): the directory steps a migrator
 * uses on the old layout, &lt;files&gt;/&lt;old dir b()&gt;/&lt;app persistence key&gt;/&lt;model&gt;/&lt;version&gt;/.
 */
public abstract class b {

    /**
     * Both arguments are dropped here; ML Kit's migrator keeps them.
     */
    public b(Context context, d_2 fileLock) {
    }

    /** The old layout's directory name. */
    protected abstract String b();

    /** Migrates one app directory of the old layout. */
    protected abstract void e(File oldDirectory);

    /** Whether an old-layout directory is the default app's (named by its persistence key). */
    public static boolean d(String name) {
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        return name.startsWith(Base64.encodeToString("[DEFAULT]".getBytes(), flags) + "+");
    }

    /** Moves a file; a missing one is skipped. */
    public static boolean f(File from, File to) {
        return from.exists() && from.renameTo(to);
    }

    /** Removes an old-layout directory once nothing is left in it. */
    public static boolean a(File directory) {
        return directory.delete();
    }
}
