package app.core.shared.ids;

/** Hands one chosen value back to whoever asked for it. */
public interface Callback<T> {
    /**
     * One method only, so a lambda can serve as the callback.
     */
    void onResult(T value);
}
