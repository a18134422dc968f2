/*
 * Handles the stored trip read for EmsTripStart. It hands the row to the screen. If the screen
 * then holds no trip, or a trip without an accountId, it shows a closed-trip toast, opens HomePage
 * and finishes. Otherwise it reads the trip's employee details. A successful, non-empty result
 * sends two count logs to the server, appends the records to employeeDetailsList and turns loading
 * off.
 */
package com.ralvimex.drive.activity

import android.content.Intent
import app.aldetec.DriveDatabase
import app.models.OrderRecord
import app.models.PaymentRequest
import com.ralvimex.drive.services.GPRSService

internal class TripLoadCallback(val start: EmsTripStart) : DriveDatabase.ResultCallback<PaymentRequest> {

    override fun onResult(success: Boolean, trip: PaymentRequest?) {
        start.setTripData(trip)
        val t = start.getTripInfo()
        // Null here covers both a missing trip and a trip whose accountId is null.
        if (t?.accountId == null) {
            start.showToast("Trip is ForceClosed / Completed")
            start.startActivity(Intent(start, HomePage::class.java))
            start.finish()
            return
        }

        start.getTripManager()?.readEmsTripDetailsAsync(start.getTripInfo()?.accountId, object : DriveDatabase.ResultCallback<List<OrderRecord>> {
            override fun onResult(success: Boolean, details: List<OrderRecord>) {
                // A failed or empty read leaves the list unchanged and loading still on.
                if (success && details.size > 0) {
                    GPRSService().sendToServer(EmsTripStart.messageBuilder?.buildErrorLogs("Ems_Emp_fetching_count_" + details.size.toString()));
                    GPRSService().sendToServer(EmsTripStart.messageBuilder?.buildErrorLogs("Ems_Emp_db_count_emspage_" + start.getTripManager()?.countEmsTripDetails().toString()));
                    start.employeeDetailsList.addAll(details)
                    start.setLoading(false)
                }
            }
        })
    }
}
