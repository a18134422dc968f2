package f.c.f.a;

/** Stand-in for ML Kit's MlKitException (ML Kit bundles it under this internal name, which no served package has). The code is ML Kit's error code. */
public class a extends Exception {

    private final int code;

    public a(String message, int code) {
        this(message, code, null);
    }

    public a(String message, int code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    @Override
    public String toString() {
        return super.toString() + " (code " + code + ")";
    }
}
