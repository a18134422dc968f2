/*
 * Robolectric test of DriveDatabase's raw-packet queue through its async API. The await helper
 * turns each call into a blocking one by pumping the main looper until its callback fires. The
 * test checks the order in which queued rows come back and that deleted rows no longer appear.
 */
package app.aldetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.models.RawDataRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class DriveDatabaseTest {

    /** Runs one async DriveDatabase call and waits for its callback on the main looper. */
    static <T> T await(Consumer<DriveDatabase.ResultCallback<T>> call) {
        // Holds {success, result}; stays null until the callback runs.
        AtomicReference<Object[]> done = new AtomicReference<>();
        call.accept((success, result) -> done.set(new Object[]{success, result}));
        // Gives up after 10 seconds so a callback that never fires fails the assert.
        long end = System.currentTimeMillis() + 10000;
        while (done.get() == null && System.currentTimeMillis() < end) {
            // Runs callbacks posted to the main looper, which otherwise never run in the test
            // thread.
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        // Fails on a timeout as well as on a reported failure.
        assertTrue("callback ran and reported success", done.get() != null && (Boolean) done.get()[0]);
        @SuppressWarnings("unchecked") T result = (T) done.get()[1];
        return result;
    }

    @Test
    public void queueReturnsPollsBeforeEventsInInsertOrderAndForgetsDeletedRows() {
        Context context = RuntimeEnvironment.getApplication();
        DriveDatabase db = new DriveDatabase(context);
        // Inserted ALERT first, yet the two POLL rows must come back before it.
        DriveDatabaseTest.<Void>await(cb -> db.insertRawDataAsync("$SUNALERT|1|$", "1", cb));
        DriveDatabaseTest.<Void>await(cb -> db.insertRawDataAsync("$SUNPOLL|2|$", "2", cb));
        DriveDatabaseTest.<Void>await(cb -> db.insertRawDataAsync("$SUNPOLL|3|$", "2", cb));

        // The POLL rows keep their insert order, 2 before 3.
        String[] expected = {"$SUNPOLL|2|$", "$SUNPOLL|3|$", "$SUNALERT|1|$"};
        for (String packet : expected) {
            // Each read returns the head row with status "0"; deleting it by id exposes the next.
            RawDataRecord row = await(db::getRawDataAsync);
            assertEquals(packet, row.getPayload());
            assertEquals("0", row.getStatus());
            DriveDatabaseTest.<Void>await(cb -> db.deleteRawDataAsync(row.getId(), cb));
        }
        // With all three rows deleted, the read yields null.
        RawDataRecord empty = await(db::getRawDataAsync);
        assertNull(empty);
    }
}
