/*
 * Trip-end screen for an EMS trip. On create it binds the summary views, writes DEVICESTATUS "6"
 * to the session and starts a background loader. The loader shows a wait indicator, asks the
 * repository to read the stored EMS trip master and fills the views from that row, then dismisses
 * the indicator. Tapping the finish area clears the reached-pickup and feedback session values,
 * deletes the stored trip master and opens HomePage, finishing this screen. Back presses do
 * nothing.
 */
package com.ralvimex.drive.activity

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import app.aldetec.DriveDatabase
import app.models.PaymentRequest
import com.ralvimex.drive.R
import com.ralvimex.drive.utilities.PreferenceStore
import java.util.Locale

class EmsTripEnd : BaseActivity() {

    private lateinit var tripIdView: TextView
    private lateinit var tripTypeView: TextView
    private lateinit var startTimeView: TextView
    private lateinit var loginCountView: TextView
    private lateinit var logoutCountView: TextView
    private lateinit var noShowCountView: TextView
    private lateinit var cancelCountView: TextView
    private lateinit var odometerView: TextView
    private lateinit var finishLayout: RelativeLayout
    private lateinit var tripRepository: DriveDatabase

    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ems_trip_end)

        // The repository must exist before the loader starts below, because doInBackground reads
        // through it.
        tripRepository = DriveDatabase(this)

        // Views are bound before the loader runs, since its callback writes into these lateinit
        // fields.
        bindViews()
        session!!.putString("DEVICESTATUS", "6")

        TripDetailsLoader().execute()
    }

    override fun onServerMessage(message: String) {
        // Messages are not shown on this screen
    }

    override fun initSession(preference: PreferenceStore) {
        preference.putString("LASTACTIVITY", EmsTripEnd::class.java.name)
    }

    private fun bindViews() {
        // A failure here is only printed. Any field left unset then throws
        // UninitializedPropertyAccessException when it is first used.
        try {
            odometerView = findViewById(R.id.ingpsodometer)
            cancelCountView = findViewById(R.id.incancelcount)
            noShowCountView = findViewById(R.id.inNoOfNoShow)
            logoutCountView = findViewById(R.id.inNoOfLogout)
            loginCountView = findViewById(R.id.inNoOfLogin)
            startTimeView = findViewById(R.id.inStartTime)
            tripTypeView = findViewById(R.id.inTripType)
            tripIdView = findViewById(R.id.inTripid)

            finishLayout = findViewById(R.id.rl_finish)
            finishLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Resets the reached-pickup flag, the reached-location duration ("0") and the
                    // feedback flag before the trip record is removed.
                    session!!.putBoolean("show_ems_reached_pickup", false)
                    session!!.putString("ReachedLocationDuration", "0")
                    session!!.putBoolean("show_ems_feedback", false)

                    tripRepository.deleteEmsTripMaster()
                    tripRepository.deleteEmsTripMaster()

                    // finish() takes this screen off the back stack, so the user cannot return to
                    // the ended trip from HomePage.
                    val intent = Intent(this@EmsTripEnd, HomePage::class.java)
                    this@EmsTripEnd.startActivity(intent)
                    this@EmsTripEnd.finish()
                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Inner class so the repository callback can reach the activity's views and repository.
     */
    inner class TripDetailsLoader : AsyncTask<String, Void, String>() {

        override fun onPreExecute() {
            // Paired with dismissProgress in onPostExecute.
            showPleaseWait()
        }

        /**
         * The work happens in the repository callback, which shows the trip master's columns (no row,
         * nothing shown). The value returned here is always "" and only triggers the dismiss step.
         */
        override fun doInBackground(vararg params: String): String {
            try {
                tripRepository.readEmsTripMasterAsync(object : DriveDatabase.ResultCallback<PaymentRequest> {
                    override fun onResult(success: Boolean, result: PaymentRequest?) {
                        if (result == null) return
                        tripIdView.text = result.accountId
                        tripTypeView.text = result.clientId
                        startTimeView.text = result.reference
                        loginCountView.text = result.discount
                        logoutCountView.text = result.surcharge
                        noShowCountView.text = result.balance
                        cancelCountView.text = result.deposit
                        // Removes any unit from the stored distance and adds its own. For example,
                        // "12.5 KM" is lowercased to "12.5 km", stripped to "12.5 " and trimmed to
                        // "12.5", which is shown as "12.5 Km". Each character up to a space,
                        // control characters included, is trimmed from both ends.
                        val rawKm = result.refund.lowercase(Locale.getDefault()).replace("km", "").trim { it <= ' ' }
                        odometerView.text = "$rawKm Km"
                    }
                })
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return ""
        }

        override fun onPostExecute(result: String) {
            dismissProgress()
        }
    }
}
