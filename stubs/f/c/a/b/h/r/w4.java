package f.c.a.b.h.r;

import android.util.Log;

/** Stand-in for ML Kit's event logger (ML Kit bundles it under this internal name, which no served package has): writes each event to the device log. */
public class w4 {

    public void d(q0.a event, f3 type) {
        Log.i("MlKitLogger", type + " " + event);
    }
}
