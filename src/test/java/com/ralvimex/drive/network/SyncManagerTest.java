/*
 * Checks SyncManager's upload queue against the local backend. Each packet goes to the endpoint
 * chosen by its leading tag, under the JSON key that endpoint expects, with the SHIFTID preference
 * attached. A refused packet or a reply without a status stays queued and is retried 30 seconds
 * later on the main looper. Going offline and back online sends one GeneralService packet per
 * change. pendingRow reads the head of the queue to prove a packet was kept or removed. The last
 * test covers ApiRequester.postJson reporting either the reply or the failure message.
 */
package com.ralvimex.drive.network;

import static com.ralvimex.drive.support.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import app.aldetec.DriveDatabase;
import app.models.RawDataRecord;

import com.google.gson.JsonObject;
import com.ralvimex.drive.support.TestSupport;
import com.ralvimex.drive.utilities.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    private Context context;
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        backend = TestSupport.backend(context);
        // Read when packets are sent; the GeneralService body must carry this value as ShiftID.
        new PreferenceStore(context).putString("SHIFTID", "77");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private RawDataRecord pendingRow() {
        AtomicReference<Object[]> row = new AtomicReference<>();
        // The record is wrapped in an array so a null result, meaning an empty queue, still marks
        // the read as finished.
        new DriveDatabase(context).getRawDataAsync((ok, r) -> row.set(new Object[]{r}));
        waitUntil("queue read", () -> row.get() != null);
        return (RawDataRecord) row.get()[0];
    }

    @Test
    public void queuedPacketsReachTheEndpointTheirTagNamesAndLeaveTheQueue() {
        SyncManager sync = new SyncManager(context);
        sync.startMonitoring();
        // Each row holds a packet, the endpoint it must reach and the body key it must sit under,
        // e.g. "$SUNPOLL|…" goes to PollingProcess as PollingCMD.
        String[][] routes = {
                {"$SUNPOLL|1|12.9|$", "PollingProcess", "PollingCMD"},
                {"$SUNFCMREG|2|token|$", "FireBaseAppRegistration", "RegCMD"},
                {"$SUNSERVERRES|ack|$", "UpdateMobileJobDispatcherStatus", "UpdateJobRecStatusCMD"},
                {"$SUNGEOFENCEALERT|3|1|$", "DriverappSendAlerts", "Packet"},
                {"$SUNFUELIMGULOAD|4|11|$", "DriverAppUploadImages", "PODImageUploadCMD"},
                {"$SUNDRIVENETCHG|5|1|$", "GeneralService", "Packet"},
        };
        // Packets are sent one at a time, each waiting for its arrival, which keeps the received
        // list in route order.
        for (String[] route : routes) {
            sync.startUpload(route[0]);
            waitUntil(route[0] + " reached " + route[1], () -> backend.packetsAt(route[1]).contains(route[0]));
        }
        for (BackendServer.Request r : backend.received) {
            // In this overload the endpoint is only the failure message; the value checked for
            // null is the body.
            assertNotNull(r.endpoint, r.body);
        }
        // The last request is the GeneralService packet, the final route in the table.
        BackendServer.Request general = backend.received.get(backend.received.size() - 1);
        assertEquals("77", general.body.get("ShiftID").getAsString());
        for (String[] route : routes) {
            // A packet only counts if it appears under the expected key at the expected endpoint.
            boolean underKey = backend.received.stream().anyMatch(r -> r.endpoint.equals(route[1])
                    && r.body.has(route[2]) && r.body.get(route[2]).getAsString().equals(route[0]));
            assertEquals(route[0] + " under " + route[2], true, underKey);
        }
        // An image record queued after the started packets is sent as itself.
        sync.queueUpload("$SUNGOSAFEIMGUPLOAD|6|11|$");
        waitUntil("queued image reached DriverAppUploadImages", () -> backend.packetsAt("DriverAppUploadImages").contains("$SUNGOSAFEIMGUPLOAD|6|11|$"));
        // The queue is empty once every packet has been accepted.
        waitUntil("queue drained", () -> pendingRow() == null);
    }

    @Test
    public void refusedPacketStaysQueuedAndIsSentAgainAfterThirtySeconds() {
        SyncManager sync = new SyncManager(context);
        sync.startMonitoring();
        sync.queueUpload("$SUNPOLL|broken");
        // The retry shows up as a task delayed past the present on the main looper, after exactly
        // one answered request.
        waitUntil("first try answered and a retry scheduled", () -> backend.received.size() == 1
                && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().compareTo(Duration.ZERO) > 0);
        assertEquals("$SUNPOLL|broken", pendingRow().getPayload());

        // At 29 seconds the retry has not fired; the next second reaches 30 and sends it.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertEquals(1, backend.received.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitUntil("retried", () -> backend.received.size() == 2);
        // The packet is still at the head of the queue after the second refusal.
        assertEquals("$SUNPOLL|broken", pendingRow().getPayload());
    }

    @Test
    public void aReplyWithoutStatusKeepsThePacketAndIsSentAgain() {
        // An empty JSON reply carries no Status field, and the packet is expected to be kept and
        // retried like a refused one.
        backend.handle("PollingProcess", r -> new JsonObject());
        SyncManager sync = new SyncManager(context);
        sync.startMonitoring();
        sync.queueUpload("$SUNPOLL|1|$");
        waitUntil("first try answered and a retry scheduled", () -> backend.received.size() == 1
                && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().compareTo(Duration.ZERO) > 0);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        waitUntil("retried", () -> backend.received.size() == 2);
        assertEquals("$SUNPOLL|1|$", pendingRow().getPayload());
    }

    @Test
    public void backOnlineAfterAnEmptyQueueSendsEachNetworkChangeOnce() {
        SyncManager sync = new SyncManager(context);
        sync.startMonitoring();
        // The queue must be empty before the network changes, so any GeneralService packet comes
        // from the changes themselves.
        assertNull("the first drain found the queue empty", pendingRow());
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = cm.getActiveNetworkInfo();
        // Dropping the active network and then restoring it, with a broadcast each time, produces
        // two changes.
        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        shadowOf(cm).setActiveNetworkInfo(up);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil("both changes sent and the queue drained",
                () -> backend.packetsAt("GeneralService").size() >= 2 && pendingRow() == null);
        // An extra half second lets a duplicate send arrive before the count is checked for
        // exactly two.
        long settled = System.currentTimeMillis() + 500;
        waitUntil("a late second send had time to arrive", () -> System.currentTimeMillis() > settled);
        assertEquals(2, backend.packetsAt("GeneralService").size());
    }

    @Test
    public void jsonPostReportsTheReplyOrTheFailure() throws Exception {
        AtomicReference<String> outcome = new AtomicReference<>();
        core.base.app.network.ResponseCallback callback = new core.base.app.network.ResponseCallback() {
            @Override
            public void onSuccess(org.json.JSONObject response) {
                outcome.set("ok " + response.optBoolean("Status"));
            }

            @Override
            public void onFailure(String message) {
                // compareAndSet keeps the first outcome, so a failure reported after a reply
                // cannot overwrite it.
                outcome.compareAndSet(null, "failed " + message);
            }
        };
        new ApiRequester(context, callback).postJson("PollingProcess", new org.json.JSONObject().put("PollingCMD", "$SUNPOLL|1|$"));
        waitUntil("answered", () -> outcome.get() != null);
        assertEquals("ok true", outcome.get());

        outcome.set(null);
        // An endpoint the backend does not serve ends in onFailure with "Not Found" as the
        // message.
        new ApiRequester(context, callback).postJson("NoSuchService", new org.json.JSONObject());
        waitUntil("failed", () -> outcome.get() != null);
        assertEquals("failed Not Found", outcome.get());
    }
}
