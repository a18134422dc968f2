package f.c.f.a.c;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for ML Kit's MlKitContext (ML Kit bundles it under this internal name, which no served package has): the app context and the components built on it, one of
 * each kind, made on first use.
 */
public class j_2 {

    private static j_2 instance;
    private final Context context;
    private final Map<Class<?>, Object> components = new HashMap<>();

    public j_2(Context context) {
        this.context = context;
        instance = this;
    }

    public static j_2 c() {
        if (instance == null) {
            throw new IllegalStateException("MlKitContext has not been initialized");
        }
        return instance;
    }

    public Context b() {
        return context;
    }

    public synchronized <T> T a(Class<T> type) {
        Object component = components.get(type);
        if (component == null) {
            try {
                // Built by reflection here, unlike ML Kit's registered components.
                component = type.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No component " + type.getName(), e);
            }
            components.put(type, component);
        }
        return type.cast(component);
    }
}
