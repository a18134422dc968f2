package f.c.a.b.h.r;

import java.util.Locale;

/** Stand-in for ML Kit's message formatter (ML Kit bundles it under this internal name, which no served package has): fills each %s of a template. */
public class e3 {

    public static String b(String template, Object... args) {
        return String.format(Locale.ROOT, template, args);
    }
}
