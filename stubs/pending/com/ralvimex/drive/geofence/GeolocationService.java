package com.ralvimex.drive.geofence;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Temporary: stands in for the app's GeolocationService (issue 6 joins the real one) so that
 * PlannedEmsDriveTripStart builds on this branch. Delete this file when the real service is in the build.
 */
public class GeolocationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
