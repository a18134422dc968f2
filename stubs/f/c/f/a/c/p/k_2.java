package f.c.f.a.c.p;

import java.io.File;
import java.nio.MappedByteBuffer;

/**
 * Stand-in for ML Kit's RemoteModelLoader (ML Kit bundles it under this internal name, which no served package has): loads the newest downloaded version of a remote
 * model once it is in place and checked.
 */
public class k_2 {

    /** Checks a downloaded model file before it is used. */
    public interface Validator {
        boolean a(File modelFile);
    }

    /** Moves a finished download into place and names the newest version's directory, or null. */
    public interface FileMover {
        File a() throws f.c.f.a.a;
    }

    private final f.c.f.b.c.e.c remoteModel;
    private final Validator validator;
    private final l_2 helper;
    private final FileMover mover;

    private k_2(f.c.f.b.c.e.c remoteModel, Validator validator, l_2 helper, FileMover mover) {
        this.remoteModel = remoteModel;
        this.validator = validator;
        this.helper = helper;
        this.mover = mover;
    }

    /**
     * The context is ignored here, unlike ML Kit's loader.
     */
    public static k_2 a(f.c.f.a.c.j_2 context, f.c.f.b.c.e.c remoteModel, Validator validator, l_2 helper,
            FileMover mover) {
        return new k_2(remoteModel, validator, helper, mover);
    }

    /** The newest downloaded model, or null when none has been downloaded. */
    public MappedByteBuffer b() throws f.c.f.a.a {
        File directory = mover.a();
        if (directory == null) {
            return null;
        }
        if (!validator.a(new File(directory, "model.tflite"))) {
            throw new f.c.f.a.a("The downloaded model " + remoteModel.b() + " is not valid", 13);
        }
        return helper.a(directory.getAbsolutePath());
    }
}
