/*
 * Runs the pickup-reached step of a trip. Trip data is rebuilt from the pipe-delimited TRIPPACKET
 * session string: pickupTrip in onCreate and currentTrip in onResume, and handlers read both. A
 * PICKUP tap takes a fresh location, may ask for an OTP and a manual odometer and time, and writes
 * the B-stage odometer, time and position to DriveDatabase RAC fields and the session. It then
 * posts UpdateJobStatusV2 and, on success, opens RACTripStart. Server messages can cancel or close
 * the trip, or start it from a meter packet that brings its own odometer, time and coordinates.
 */
package com.ralvimex.drive.activity

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.core.shared.ids.ApiConstants
import core.base.app.network.ResponseCallback
import app.aldetec.DriveDatabase
import app.aldetec.ServerMessageBuilder
import app.models.LocationHolder
import app.models.StopoverDataModel
import app.models.TripRecord
import com.google.firebase.analytics.FirebaseAnalytics
import com.ralvimex.drive.R
import com.ralvimex.drive.network.ApiRequester
import com.ralvimex.drive.network.LocationHelper
import com.ralvimex.drive.services.ChatHeadService
import com.ralvimex.drive.services.GPRSService
import com.ralvimex.drive.utilities.DateTimePickerDialog
import com.ralvimex.drive.utilities.DateUtils
import com.ralvimex.drive.utilities.ErrorLogger
import com.ralvimex.drive.utilities.NetworkErrorDialog
import com.ralvimex.drive.utilities.PreferenceStore
import com.ralvimex.drive.workmanager.SendLogData
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * Implements View.OnClickListener itself, so every button registered with `this` is dispatched by
 * view id in onClick. session and settingsStore are not declared here; onCreate assigns them, and
 * they must be set before any other method here runs.
 */
class ReachedPickup : BaseActivity(), View.OnClickListener {

    /**
     * Built from TRIPPACKET in populateTripDetails during onCreate. Used for the displayed trip
     * details, the meter type in the manual dialog, the customer number, the chat job number and
     * as the fallback trip id when TRIPID is absent.
     */
    lateinit var  pickupTrip: TripRecord;

    /**
     * Rebuilt from the same TRIPPACKET in every onResume, so it reflects packet changes made while
     * the screen was paused. Most RAC field writes are keyed on its tripId. Reading it before the
     * first onResume throws UninitializedPropertyAccessException.
     */
    lateinit var  currentTrip: TripRecord;

    /**
     * Assigned in onCreate and dereferenced with !! in onBackPressed, so it must be found in the
     * layout.
     */
    private var chatWebView: WebView? = null
    private lateinit var  analytics: FirebaseAnalytics
    private lateinit var  tripStore: DriveDatabase;
    /**
     * Ties the battery-optimization settings screen launched from updateJobStatusReached to its
     * result in onActivityResult, which then clicks PICKUP again.
     */
    private val batteryOptRequestCode= 7
    /**
     * Shared by every playNotificationSound call and not reset in this class. With maxRepeat at 1,
     * only the first sound gets its one extra replay; later sounds play once.
     */
    private var repeatCount = 0

    /**
     * Asks for the OTP and compares it with RACCRNVAL. The emptiness check uses trimmed text but
     * the equality check does not, so " 1234" passes the first and fails the second. The dialog is
     * dismissed before validation, so a wrong entry means tapping PICKUP again. A match clears
     * OtpVerification, so later taps skip this dialog, and then picks the manual dialog or a
     * direct submit with odometer "0".
     */
    private fun showCRNDialog() {
        try {
            val dialog: View = View.inflate(this, R.layout.dialog_crnalert,  null)
            val alertDialog = AlertDialog.Builder(this).create()
            alertDialog.setView(dialog)
            alertDialog.setCancelable(true)
            alertDialog.show()
            val edittext_crnvalue = dialog.findViewById<EditText>(R.id.txt_crnvalue)
            val btn_ok = dialog.findViewById<Button>(R.id.btn_ok)
            btn_ok.setOnClickListener(View.OnClickListener {
                alertDialog.dismiss()
                if (!edittext_crnvalue.getText().toString().trim { it <= ' ' }.isEmpty()) {
                    if (session.getString("RACCRNVAL", "") == edittext_crnvalue.getText().toString()) {
                        session.putBoolean("OtpVerification", false)
                        Log.e("Reachedpickup-->" + pickupTrip.getPickupType(), "showCRNDialog->" + currentTrip.getBtocType() + "")
                        // Here a trip counts as manual if currentTrip's BtoC type or pickupTrip's
                        // pickup type is "Manual". equals on a null left side returns false, so a
                        // null type falls to the automatic branch.
                        if (currentTrip.getBtocType().equals("Manual") || pickupTrip.getPickupType().equals("Manual")) {
                            showManualOdometerDialog()
                        } else {
                            Log.e("Reachedpickup-->else", "showCRNDialog->" + currentTrip.getBtocType() + "")
                            submitOdometer("0", settingsStore.getCurrentDateTime())
                        }
                    } else {
                        Toast.makeText(applicationContext, "Please enter a valid OTP", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(applicationContext, "Please enter a valid OTP", Toast.LENGTH_LONG).show()
                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    /**
     * reqno can be null or empty and is passed on as it is. onCreate uses MMTREQUESTNO, and a
     * successful job update uses the server's RequestNo.
     */
    private fun callStopoverUrl(reqno: String?){
        val i = Intent(this, MulticityStopoverActivity::class.java)
        i.putExtra("REQUESTNO", reqno)
        startActivity(i)
    }
    // region OdometerDialog

    fun createRadioButton(reason: String, id: Int):View {

        // Builds one option for cancelReason. The id is the index plus one, so index 0 gets id 1.
        // The group's checked listener looks the button up by that id.
        val  radioButton = RadioButton(this)
        radioButton.setId(id + 1)
        radioButton.setText(reason)
        radioButton.setPadding(16, 16, 16, 16)
        // Only the first reason starts checked, matching cancelReason's default of listItems[0],
        // so OK without a tap sends the first reason.
        if (id == 0) {
            radioButton.setChecked(true)
        }
        return radioButton
    }

    /**
     * Splits TRIPPACKET on "|" and lets dropLastWhile strip trailing empty fields, so "a|b||"
     * becomes ["a","b"]. An empty packet gives an empty array. onCreate must call this before
     * analyticsData, which reads pickupTrip.tripId.
     */
    private fun populateTripDetails(){
        val pickupTripPacket  = session.getString("TRIPPACKET", "")!!
        val data = pickupTripPacket.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        pickupTrip = TripRecord(data)

        (findViewById<View>(R.id.txt_pickuploc) as TextView).text = pickupTrip.getPickUpLoc()
        (findViewById<View>(R.id.txt_pickuptime) as TextView).text = pickupTrip.getPickUpDate()
        (findViewById<View>(R.id.txt_customerName) as TextView).text = pickupTrip.getCustomeName()
    }

    /**
     * Writes the B (pickup) odometer and time into the RAC fields for currentTrip's id. The case
     * comes from the meter type, and a null type returns without writing. Manual stores the given
     * arguments. Auto ignores them and reads the GPS odometer and the current time. Fixed stores
     * only the time, and Google stores the time without deriving a duration. An unknown type
     * writes nothing.
     */
    private fun updateRacFieldB(odometer: String, time: String) {
         val  meterType: String = currentTrip.getMeterType()?:return
        when (meterType) {
            "Manual" -> {
                tripStore.setRacFieldRaw("RACBVALUE", odometer,  currentTrip.tripId)
                tripStore.setRacFieldRaw("RACBDURATION", time, currentTrip.tripId)
                // The A-to-B value and duration are derived from the A and B fields, so the B
                // fields must be written before these two calls.
                tripStore.subtractRacField("RACATOBVALUE", "RACAVALUE", "RACBVALUE", currentTrip.tripId)
                tripStore.updateRacDurationMinutes("RACATOBDURATION", "RACADURATION", "RACBDURATION", currentTrip.tripId)
            }
            "Auto" -> {
                tripStore.setRacFieldRaw("RACBVALUE", settingsStore.getGpsOdometer(), currentTrip.tripId)
                tripStore.setRacFieldRaw("RACBDURATION", settingsStore.getCurrentDateTime(), currentTrip.tripId)
                tripStore.subtractRacField("RACATOBVALUE", "RACAVALUE", "RACBVALUE", currentTrip.tripId)
                tripStore.updateRacDurationMinutes("RACATOBDURATION", "RACADURATION", "RACBDURATION", currentTrip.tripId)
            }
            "Fixed" -> {
                tripStore.setRacFieldRaw("RACBDURATION", settingsStore.getCurrentDateTime(), currentTrip.tripId)
                tripStore.updateRacDurationMinutes("RACATOBDURATION", "RACADURATION", "RACBDURATION", currentTrip.tripId)
            }
            "Google" -> tripStore.setRacFieldRaw("RACBDURATION", settingsStore.getCurrentDateTime(), currentTrip.tripId)
        }
    }
    /**
     * Runs after the server accepts the pickup. The case comes from the BtoC type, not the meter
     * type. Manual and unknown types write nothing, so the values stored by the manual dialog are
     * kept.
     */
    private fun updateRacFieldBDuration() {
         val  btocType: String = currentTrip.getBtocType()?:return
         when (btocType) {
            "Auto" -> {
                tripStore.setRacFieldRaw("RACBVALUE", settingsStore.getGpsOdometer(), currentTrip.tripId)
                tripStore.setRacFieldRaw("RACBDURATION", settingsStore.getCurrentDateTime(), currentTrip.tripId)
            }
            "Fixed", "Google" -> tripStore.setRacFieldRaw("RACBDURATION", settingsStore.getCurrentDateTime(), currentTrip.tripId)
        }
    }
   /**
    * Refreshes LocationHolder when there is no fix (latitude 0.0) or the fix is 60000 ms or more
    * old. For example, a fix taken 90 s before the tap triggers getLastLocation. The last known
    * location is used as returned, even if it is also old. PICKUP continues only when this returns
    * true, after the "lat,lon" pair is saved as RACBLATLON in the session and the database.
    */
   private fun setCurrentlocationB():Boolean {
        if (LocationHolder.latitude == 0.0 || LocationHolder.time <= Calendar.getInstance().timeInMillis - 60000) {
            val loc: Location? = LocationHelper.getLastLocation(this)
            if (loc == null) {
                showToast(resources.getString(R.string.error_location))
                return false
            }
            LocationHolder.latitude = loc.latitude
            LocationHolder.longitude = loc.longitude
            LocationHolder.time = loc.time
        }
        if(LocationHolder.latitude != 0.0)
        {
            session.putString("RACBLATLON", LocationHolder.latitude.toString() + "," + LocationHolder.longitude)
           tripStore.setRacFieldRaw("RACBLATLON", LocationHolder.latitude.toString() + "," + LocationHolder.longitude,  currentTrip.tripId)
            return true

        }
        else
        {
            showToast("Unable to fetch current Location")
            return  false
        }
    }

    /**
     * Returns silently unless fine or coarse location permission is held. For job type 2 it goes
     * straight to updateJobStatusReached. Otherwise it asks LocationHelper for the distance from
     * RACALATLON (default "0,0") to the current LocationHolder position, and the job update
     * happens only in that callback.
     */
    private fun submitOdometer(pickupOdometer: String, pickupTime: String) {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            Log.e("Reachedpickup-->","odometer--->"+pickupOdometer)
            if(session.getInt("JOBTYPEVAL",0)!=2) {
                try {
                    val helper = LocationHelper(this, true, object : LocationHelper.DistanceCallback {
                        // The callback ignores success, distance and duration. It continues with
                        // the odometer and time captured when submitOdometer was called.
                        override fun onDistanceResult(success: Boolean, distance: Float, duration: Float) {
                            try {
                                updateJobStatusReached(pickupOdometer, pickupTime, session.getBoolean("MDTIntegration", false), currentTrip.tripId)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    })
                    val src = session.getString("RACALATLON", "0,0")
                    val dest = LocationHolder.latitude.toString() + "," + LocationHolder.longitude
                    helper.fetchDistance(src, dest)
                }catch (e: Exception) {
                    e.printStackTrace()
                }
            }else{
                val mdtIntegration = session.getBoolean("MDTIntegration", false)
                updateJobStatusReached(pickupOdometer, pickupTime, mdtIntegration, currentTrip.tripId)
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    /**
     * Sends CancelJob with the chosen reason. The order id comes from TRIPID, or pickupTrip.tripId
     * when that key is absent. On Status true it deletes the RAC trip details, clears
     * TRIPAVAILABLE, sets TRIPID to "N/A" and returns to HomePage. On Status false it only shows
     * the server text.
     */
    private fun cancelJobCMD(sText: String) {
        try {
            val orderid = session.getString("TRIPID", pickupTrip.tripId)
            val mobileno = session.getValue("DRIVERMOBILE")
            val vendorId = session.getValue("VendorId")
            val jsonObject1: JSONObject = JSONObject()
            jsonObject1.put("CancleJobCMD",settingsStore.buildCancelJob(orderid,sText,mobileno,vendorId))

            val requester = ApiRequester(this, true, "PLease Wait..", object : ResponseCallback {
                override fun onSuccess(response: JSONObject) {
                    try{
                        if (response.getBoolean("Status")) {
                            showToast(response.getString("Response"))
                            tripStore.deleteRacTripDetails()
                            session.putBoolean("TRIPAVAILABLE", false)
                            session.putString("TRIPID", "N/A")
                            val intent: Intent = Intent(this@ReachedPickup, HomePage::class.java)
                            startActivity(intent)
                            finish()
                        } else {
                            showToast(response.getString("Response"))
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                // A failure is logged under the tag "PickupDone" with the current TRIPID before it
                // is shown.
                override fun onFailure(errorString: String) {
                    ErrorLogger.logError("PickupDone",session.getString("TRIPID", ""),errorString)
                    showToast(errorString)
                }
            })
            requester.postJson("CancelJob", jsonObject1)
        }catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    //endregion
    private fun updateJobStatusReached(pickupOdometer: String, pickupTime: String, mdtIntegration: Boolean, tripId: String?) {


        // Three checks run in order, and each returns before any request is sent: the MDT meter
        // marker, power saver mode on API 21+, and battery optimization on API 23+. In the battery
        // case the settings screen opens, and onActivityResult re-clicks PICKUP. That reruns the
        // whole PICKUP path, including the location refresh and the OTP check.
        try {
            if(mdtIntegration) {
                val str1: String = session.getString("TRIPPACKET", "")!!
                // The escaped "\$" is a literal dollar sign, so the packet must contain the text
                // "$SUNRACTRIP". onServerMessage passes false and skips this check.
                if (!str1.contains("\$SUNRACTRIP")) {
                    showToast("Start The Meter To Continue..")
                    return
                }
            }


            val pm: PowerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (pm.isPowerSaveMode) {
                    showToast("Disable power saver mode from settings")
                    // The refusal is queued as a log upload tagged with the trip id, so it is sent
                    // once the network is available.
                    enqueueLogUpload("PowerSaverModeisOn" + "-Tripid:" + session.getString("TRIPID", pickupTrip.tripId))
                    return
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val intent = Intent()
                val packageName = packageName
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    showToast("Battery optimization -> All apps -> Drive -> Don't optimize")
                    enqueueLogUpload("Battery optimization is enabled" + "-Tripid:" + session.getString("TRIPID", pickupTrip.tripId))
                    intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    intent.data = Uri.parse("package:$packageName")
                    startActivityForResult(intent, batteryOptRequestCode)
                    return
                }
            }


            val mdtEnabled:Boolean = session.getBoolean("MDTIntegration",false)
            // With MDT on and the marker present, or with MDT off, the GPS odometer and current
            // time are used. Only MDT on without the marker uses the given values. Because
            // submitOdometer passes the session flag, that case is reached only from
            // onServerMessage.
            var gpsOdometer = if (mdtEnabled) if (session.getString("TRIPPACKET", "")!!.contains("\$SUNRACTRIP")) settingsStore.getGpsOdometer() else pickupOdometer else settingsStore.getGpsOdometer()
            var gpsDateTime = if (mdtEnabled) if (session.getString("TRIPPACKET", "")!!.contains("\$SUNRACTRIP")) settingsStore.getCurrentDateTime() else pickupTime else settingsStore.getCurrentDateTime()


            val jsonObject1: JSONObject = JSONObject()

            // The payload carries both the given pickup values and the GPS values chosen above.
            // From a plain PICKUP the given odometer is "0".
            jsonObject1.put("JobStatusCMD", settingsStore.buildTripStartJob(pickupOdometer, pickupTime,gpsOdometer,gpsDateTime))
            var requester:ApiRequester? = null
            requester = ApiRequester(this, true, "Please Wait...", object : ResponseCallback {
                override fun onSuccess(response: JSONObject) {

                    try {
                        // A forced close starts HomePage and finishes this screen; nothing else
                        // of the response is used.
                        if (response.getBoolean("ForceCloseStatus")) {
                            showToast(response.getString("Response"))
                            tripStore.deleteRacTripDetails()
                            val intent: Intent = Intent(this@ReachedPickup, HomePage::class.java)
                            startActivity(intent)
                            finish()
                            return
                        }

                        // A missing ForceCloseStatus or Status key makes getBoolean throw. The
                        // catch below then drops the response without a toast.
                        if (response.getBoolean("Status")) {

                            // The chat flag changes only when the key is present and its text is
                            // not "NA", empty or "null". optBoolean gives false for any value that
                            // is not a boolean or "true"/"false", so such a value hides the chat
                            // icon.
                            if(response.has("ChatIconShow") && !response.getString("ChatIconShow").toString().equals("NA") && !response.getString("ChatIconShow").toString().equals("") && !response.getString("ChatIconShow").toString().equals("null")){
                                session.putBoolean("ChatIconShow", response.optBoolean("ChatIconShow"))
                                try {
                                    if (session.getBoolean("ChatIconShow", true)) {
                                        findViewById<View>(R.id.fab_chatimage).visibility = View.VISIBLE
                                    } else {
                                        findViewById<View>(R.id.fab_chatimage).visibility = View.GONE
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                            // Replaces the stopover listeners set in onCreate from MMTREQUESTNO
                            // with the server's request number.
                            if (response.has("RequestNo")) {
                                findViewById<View>(R.id.img_stopovers).setOnClickListener { callStopoverUrl(response.getString("RequestNo")) }
                                findViewById<View>(R.id.tv_stopovers).setOnClickListener { callStopoverUrl(response.getString("RequestNo")) }
                            }

                            // The pickup odometer and time are saved only after the server
                            // accepts. With MDT on and no marker in the packet they are skipped,
                            // leaving the values written by onServerMessage.
                            if(session.getBoolean("MDTIntegration",false)) {
                                val str1: String = session.getString("TRIPPACKET", "")!!
                                if (str1.contains("\$SUNRACTRIP")){
                                    updateRacFieldBDuration()
                                    session.putString("RACPICKUPODOMETER",  settingsStore.getGpsOdometer())
                                    session.putString("RACKPICKUPTIME", settingsStore.getCurrentDateTime())
                                }

                            }else{
                                updateRacFieldBDuration()
                                session.putString("RACPICKUPODOMETER",  settingsStore.getGpsOdometer())
                                session.putString("RACKPICKUPTIME", settingsStore.getCurrentDateTime())
                            }

                            // Finishing here keeps Back on RACTripStart from returning to this
                            // screen.
                            val intent: Intent = Intent(this@ReachedPickup, RACTripStart::class.java)
                            startActivity(intent)
                            finish()
                        } else {
                            showToast(response.getString("Response"))
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }


                }

                override fun onFailure(errorString: String) {
                    showToast(errorString)
                }
            })
            requester.postJson("UpdateJobStatusV2", jsonObject1)

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    // endregion

    private fun breakDown(){
        // After confirmation, posts Alerts with an AlertCMD built from ("2","2") and the shift id.
        // A JSONException while building is caught, and the request is still sent with whatever
        // fields were added. The dialog is dismissed only when the request succeeds.
        showAlertDialog(getLocalizedString(R.string.text_alert), getLocalizedString(R.string.alert_vehiclebreakdown), false, false, DialogInterface.OnClickListener { dialog, which ->
            val jsonObject1: JSONObject = JSONObject()
            try {

                jsonObject1.put("AlertCMD", settingsStore.buildAlertMessage("2","2"))
                jsonObject1.put("ShiftID", settingsStore.getShiftId())

            } catch (e: JSONException) {
                e.printStackTrace()
            }
            var requester:ApiRequester? = null
            requester = ApiRequester(this, true, "Please Wait", object : ResponseCallback {
                override fun onSuccess(response: JSONObject) {
                    dialog.dismiss()
                }

                override fun onFailure(errorString: String) {
                    showToast(errorString)
                }
            })
            requester.postJson("Alerts", jsonObject1)
        }, RacDismissListenerA)

    }
    /**
     * Collects a manual odometer and pickup time. Both fields must be non-blank, and the odometer
     * must not be below RACAVALUE. Only then does the dialog close, so invalid input leaves it
     * open for correction.
     */
    private fun showManualOdometerDialog() {
        try {
            val dialogView = View.inflate(this, R.layout.dialog_manual_odometer, null)
            val builder = AlertDialog.Builder(ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog)).create()
            builder.setView(dialogView)
            builder.show()

            val edt_odometer = dialogView.findViewById<View>(R.id.edt_odometer) as EditText
            val edt_datetime = dialogView.findViewById<View>(R.id.edt_datetime) as EditText
            val btn_submit = dialogView.findViewById<View>(R.id.btn_submit) as Button
            val btn_cancel = dialogView.findViewById<View>(R.id.btn_cancel) as Button

            // The time comes from showDateRangePicker, whose range starts at the garage-out time.
            edt_datetime.setOnClickListener { v: View? -> showDateRangePicker(edt_datetime) }
            btn_submit.setOnClickListener { v: View? ->
                if (!edt_odometer.text.toString().trim { it <= ' ' }.isEmpty()) {
                    if (!edt_datetime.text.toString().trim { it <= ' ' }.isEmpty()) {
                        // The typed pickup km must not be below the garage-out km stored as
                        // RACAVALUE, e.g. 1200 against 1250 is rejected; a decimal entry is
                        // compared as typed.
                        if (edt_odometer.text.toString().trim { it <= ' ' }.toFloat() < session.getString("RACAVALUE", "0")!!.toFloat()) {
                            showToast("Pickup Km Should Be Greater Than Garage Out Km")
                            return@setOnClickListener
                        }
                        builder.dismiss()
                        // Outside job type 2, the derived fields are computed first. They use the
                        // typed values only when pickupTrip's meter type is Manual; otherwise they
                        // use the GPS reading. The next two lines then overwrite RACBVALUE and
                        // RACBDURATION with the untrimmed typed text in every case.
                        if(session.getInt("JOBTYPEVAL",0)!=2) {
                            val pickupOdometer = if (pickupTrip.getMeterType().equals("Manual")) edt_odometer.text.toString().trim { it <= ' ' } else settingsStore.getGpsOdometer()
                            val pickupTime = if (pickupTrip.getMeterType().equals("Manual")) edt_datetime.text.toString().trim { it <= ' ' } else settingsStore.getCurrentDateTime()
                            updateRacFieldB(pickupOdometer, pickupTime)
                        }
                        tripStore.setRacFieldRaw("RACBVALUE", edt_odometer.text.toString(), currentTrip.tripId)
                        tripStore.setRacFieldRaw("RACBDURATION", edt_datetime.text.toString(), currentTrip.tripId)
                        // The session copies are trimmed, unlike the database copies above and the
                        // values passed to submitOdometer.
                        session.putString("RACBVALUE", edt_odometer.text.toString().trim { it <= ' ' })
                        session.putString("RACBDURATION", edt_datetime.text.toString().trim { it <= ' ' })
                        Log.e("Reachedpickup-->", "ManualOdometerDialog--if->" + edt_odometer.text.toString())
                        submitOdometer(edt_odometer.text.toString(), edt_datetime.text.toString())
                    } else {
                        Toast.makeText(applicationContext, "All fields are mandatory", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(applicationContext, "All fields are mandatory", Toast.LENGTH_LONG).show()
                }
            }
            btn_cancel.setOnClickListener(RacDialogCloseListener(builder))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

   /**
    * Shows one radio button per comma-separated entry in CancelReasons ("\\," matches a plain
    * comma). The list needs at least one entry, because listItems[0] is read as the default. The
    * dialog cannot be cancelled, so only OK or the cancel button close it.
    */
   private fun cancelReason() {
        val listItems = session.getValue("CancelReasons")!!.split("\\,".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // A one-element array works as a mutable holder shared by the checked listener, which
        // updates it, and the OK listener, which reads it.
        val cancelReason = arrayOfNulls<String>(1)
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        dialog.setContentView(inflater.inflate(R.layout.dialog_reason_dialog, null))
        val rg_reassignjob = dialog.findViewById<View>(R.id.rg_reassignjob) as RadioGroup
        val btn_ok = dialog.findViewById<View>(R.id.dialogreason_btn_ok) as Button
        val btn_cancel = dialog.findViewById<View>(R.id.dialogreason_btn_cancel) as Button
        cancelReason[0] = listItems[0]

        for (i in listItems.indices) {
            val button = createRadioButton(listItems[i], i)

            rg_reassignjob.addView(button)
        }
        btn_ok.setOnClickListener { v: View? ->
            dialog.dismiss()
            cancelJobCMD(cancelReason[0]!!)
        }
        rg_reassignjob.setOnCheckedChangeListener { group, checkedId -> // checkedId is the RadioButton selected
            val radioButton = group.findViewById<RadioButton>(checkedId)
            cancelReason[0] = radioButton.text.toString()
        }

        btn_cancel.setOnClickListener(RacDialogDismissListener(dialog))
        dialog.show()
    }
    //endregion

    // region Chat

    override fun onBackPressed() {

        // Back only hides the chat web view. super is not called, so Back never leaves this
        // screen.
        if (chatWebView!!.visibility == View.VISIBLE) {
            chatWebView!!.visibility = View.GONE
        }

    }

    /**
     * Posts the job number, driver mobile and device id to the given endpoint.
     * DriverToRiderChatPage opens only when "status" is "true" and "response" is "success", both
     * compared ignoring case. Otherwise responseText is shown if present.
     */
    private fun requestRiderChat(url:String) {

        try {
            val jsonObject1: JSONObject = JSONObject()
            jsonObject1.put("Jobno", pickupTrip.tripId)
            jsonObject1.put("DriverMobileNo", session.getValue("DRIVERMOBILE"))
            jsonObject1.put("IMEINO", settingsStore.getDeviceId())
            var requester:ApiRequester? = null
            requester = ApiRequester(this, true, "Redirecting driver to rider chat...", object : ResponseCallback {
                override fun onSuccess(response: JSONObject) {
                    try {
                        if (response.optString("status").equals("true", ignoreCase = true)) {
                            if (response.optString("response").equals("success", ignoreCase = true)) {
                                val i: Intent = Intent(this@ReachedPickup, DriverToRiderChatPage::class.java)
                                i.putExtra("chatUrl",response.optString("chatUrl"))
                                startActivity(i)
                                return
                            }
                        }
                        if(response.has("responseText")) {
                            showToast(response.optString("responseText"))
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }


                }

                override fun onFailure(errorString: String) {
                    ErrorLogger.logError("PickupDone",session.getString("TRIPID", ""),errorString)
                    showToast(errorString)
                }
            })
            requester.postJson(url, jsonObject1)
        } catch (e1: Exception) {
            e1.printStackTrace()
        }



    }

    // endregion

      private fun showDateRangePicker(myEditText: EditText) {
        // The earliest pickup time offered is the garage-out time RACADURATION. The picker falls
        // back to 30 days before now for job type 2 or when no garage-out time is stored. If
        // parsing throws, mindate stays at the current time. The latest time offered is now.
        var mindate = Calendar.getInstance()
        try {
          val garageOutTime = session.getString("RACADURATION", "0")
           if(garageOutTime != "0") {
              if(session.getInt("JOBTYPEVAL",0)!=2) {
                  mindate.setTime(DateUtils.parseDateTime(garageOutTime))
               }else{
                  mindate.add(Calendar.DATE, -(30))
              }
            }else{
              mindate.add(Calendar.DATE, -(30))
          }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val maxdate = Calendar.getInstance()
        val SelectDateTime = DateTimePickerDialog(this, mindate, maxdate, object : DateTimePickerDialog.IDateTimePicker {
            override fun onDateTimeRecieved(`object`: Any?) {
                if(`object` is String) {
                    // Every "." in the picked text becomes "/" before it fills the field.
                    myEditText.setText(`object`.replace(".", "/"))
                }
            }
        })
        SelectDateTime.showPicker()

    }

    /**
     * tripStore, session and settingsStore must be assigned before populateTripDetails and
     * analyticsData, which read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rac_trip)
        tripStore = DriveDatabase(this)
        session = PreferenceStore(this)
        settingsStore = ServerMessageBuilder(this)
        analytics= FirebaseAnalytics.getInstance(this)
        val txttitle: TextView = findViewById(R.id.txt_title)
        txttitle.setText(getString(R.string.title_reachedPickup))
        chatWebView = findViewById<WebView>(R.id.chat_webview)

        // Sets DEVICESTATUS to "3" each time the screen is created.
        session.putString("DEVICESTATUS", "3")
        populateTripDetails()
        findViewById<View>(R.id.btn_call).visibility = View.VISIBLE


        (findViewById<View>(R.id.btn_submit) as Button).text = "PICKUP"
        findViewById<View>(R.id.btn_submit).setOnClickListener(this)

        findViewById<View>(R.id.img_breakdown).setOnClickListener(this)
        findViewById<View>(R.id.fab_chatimage).setOnClickListener(this)
        findViewById<View>(R.id.img_stopovers).visibility = View.VISIBLE
        findViewById<View>(R.id.tv_stopovers).visibility = View.VISIBLE
        // The stopover request can hide the text link, while the stopover icon set visible above
        // stays shown.
        loadMultiStopoverData()
        findViewById<View>(R.id.img_stopovers).setOnClickListener { callStopoverUrl(session?.getString("MMTREQUESTNO","")) }
        findViewById<View>(R.id.tv_stopovers).setOnClickListener { callStopoverUrl(session?.getString("MMTREQUESTNO","")) }
        findViewById<View>(R.id.btn_call).setOnClickListener(this)
        findViewById<View>(R.id.img_navigate).visibility = View.GONE
        // The cancel icon is shown and wired only when RACJOBCANCELSTATUS is true. Otherwise its
        // click is never registered.
        if (session.getBoolean("RACJOBCANCELSTATUS", false)) {
            findViewById<View>(R.id.img_canceljob).visibility = View.VISIBLE
            findViewById<View>(R.id.img_canceljob).setOnClickListener(this)
        }
        analyticsData("200", status = "Success")
        try {
            // The chat icon is shown by default when ChatIconShow has never been stored. A
            // successful job update can change this flag.
            if(session.getBoolean("ChatIconShow",true)){
                findViewById<View>(R.id.fab_chatimage).visibility = View.VISIBLE
            }else {
                findViewById<View>(R.id.fab_chatimage).visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onResume() {
        super.onResume()
        // currentTrip is rebuilt on every resume, and a running ChatHeadService is stopped. That
        // service is started by navigation, so coming back from the map removes it.
        NetworkErrorDialog(this)

        val pickupTripPacket  = session.getString("TRIPPACKET", "")!!
        val data = pickupTripPacket.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        currentTrip = TripRecord(data)

        if (isServiceRunning(ChatHeadService::class.java)) {
            val mServiceIntent = Intent(this, ChatHeadService::class.java)
            stopService(mServiceIntent)
        }
    }


    ///region OnClickListener
    override fun onClick(view: View) {

        // PICKUP runs the location check first, then the OTP dialog when OtpVerification is set,
        // then the MDT marker check, then the manual or automatic submit.
        when (view.id) {
            R.id.img_navigate -> navigation()
            R.id.btn_submit -> {
                if (setCurrentlocationB()) {
                    if (session.getBoolean("OtpVerification", false)) {
                        showCRNDialog()
                    } else {
                        if (session.getBoolean("MDTIntegration", false)) {
                            val str1: String = session.getString("TRIPPACKET", "")!!
                            if (!str1.contains("\$SUNRACTRIP")) {
                                showToast("Start The Meter To Continue..")
                                return
                            }
                        }
                        Log.e("Reachpckup__onclck-->" + currentTrip.getMeterType(), "tripdetails.btocType->" + currentTrip.getBtocType())
                        // Here a trip counts as manual when currentTrip's meter type or
                        // pickupTrip's BtoC type is "Manual". In the automatic branch, job type 2
                        // skips the RAC B writes, and "0" is sent as the supplied odometer.
                        if (currentTrip.getMeterType().equals("Manual") || pickupTrip.getBtocType().equals("Manual")) {
                            showManualOdometerDialog()
                        } else {
                            Log.e("Reachpckup__onclck-->" + currentTrip.getMeterType(), "else->" + currentTrip.getBtocType())
                            if (session.getInt("JOBTYPEVAL", 0) != 2) {
                                updateRacFieldB(settingsStore.getGpsOdometer(), settingsStore.getCurrentDateTime())
                            }
                            submitOdometer("0", settingsStore.getCurrentDateTime())
                        }
                    }
                }
            }
            R.id.btn_call -> {
                // Dials the customer mobile from pickupTrip.
                settingsStore.dialNumber(this, pickupTrip.getCustomerMobile())
            }
            R.id.fab_chatimage ->{
                requestRiderChat(ApiConstants.ChatDriverRequest)
            }
            R.id.img_breakdown -> {
                breakDown()
            }
            R.id.img_canceljob -> {
                cancelReason()
            }
        }

    }

    //endregion
    override fun initSession(preferenceStore: PreferenceStore) {
        // Stores this activity's class name as LASTACTIVITY.
        preferenceStore.putString("LASTACTIVITY", ReachedPickup::class.java.getName())
    }

    /**
     * JOBCANCEL and SUNRACCLOSETRIP act only when currentTrip's id is one whole "|" field of the
     * message; split("|") here is on the literal character. Fields 2 and 3 give the dialog title
     * and text. The acknowledgement sends the text after the first "^" through
     * buildServerResponse. A message without "^" or with too few fields throws, and the catch
     * below swallows it.
     */
    override fun onServerMessage(message: String) {
        try {
            if ((message.contains("JOBCANCEL")) && (message.split("|").contains(currentTrip.tripId!!))) {
                // Only a cancellation plays the sound. A close shows its dialog silently.
                playNotificationSound()

                val arrParams = message.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                showAlertDialog(arrParams[2], arrParams[3], false, false, DialogInterface.OnClickListener { dialog, which ->

                    val intent: Intent = Intent(this, HomePage::class.java)
                    startActivity(intent)
                    finish()
                    dialog.dismiss()
                }, null)

                // The trip data is cleared at once, before the driver taps the dialog that leads
                // to HomePage.
                tripStore.deleteRacTripDetails()
                session.putBoolean("TRIPAVAILABLE", false)

                val gprsService: GPRSService = GPRSService()

                val caretParams = message.split("\\^".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                gprsService.sendToServer(settingsStore.buildServerResponse(caretParams[1]))



            } else if (message.contains("SUNRACCLOSETRIP") && (message.split("|").contains(currentTrip.tripId!!))) {



                val arrParams = message.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                showAlertDialog(arrParams[2], arrParams[3], false, false, DialogInterface.OnClickListener { dialog, which ->

                    val intent: Intent = Intent(this, HomePage::class.java)
                    startActivity(intent)
                    finish()
                    dialog.dismiss()
                }, null)

                tripStore.deleteRacTripDetails()
                session.putBoolean("TRIPAVAILABLE", false)

                val gprsService: GPRSService = GPRSService()

                val caretParams = message.split("\\^".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                gprsService.sendToServer(settingsStore.buildServerResponse(caretParams[1]))




            } else if (message.contains("\$SUNMETERTRIPSTART")) {

                val gprsService: GPRSService = GPRSService()
                val caretParams = message.split("\\^".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                gprsService.sendToServer(settingsStore.buildServerResponse(caretParams[1]))

                val arrParams = message.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                // The acknowledgement echoes fields 1 to 5 and field 13, joined by "|".
                val ackFields = arrParams[1] + "|" + arrParams[2] + "|" + arrParams[3] + "|" + arrParams[4] + "|" + arrParams[5] + "|" + arrParams[13]

               val  ackService: GPRSService = GPRSService()
                ackService.sendToServer(settingsStore.buildRawMessage("SUNMETERTRIPSTARTACK", ackFields))

                // Device location from the packet, given as degrees followed by minutes
                val rawLatitude = arrParams[7]
                // The first two characters are degrees and the rest are minutes. For example,
                // "1304.5" gives 13 + 4.5/60 = 13.075.
                val lat = (rawLatitude.substring(0, 2)).toDouble()
                val latinmi = (rawLatitude.substring(2)).toDouble()
                val rawLongitude = arrParams[8]

                // The first character of the longitude is skipped, then two digits of degrees
                // follow. For example, "X7736.0" gives 77 + 36.0/60 = 77.6.
                val longitudeDigits = rawLongitude.substring(1)
                val long = (longitudeDigits.substring(0,2)).toDouble()
                val longinmi = (longitudeDigits.substring(2)).toDouble()

                val latitude = (lat +(latinmi / 60)).toString()
                val longitude = (long +(longinmi / 60)).toString()
                session.putString("RACBLATLON", latitude + "," + longitude)
                tripStore.setRacFieldRaw("RACBLATLON", latitude + "," + longitude, currentTrip.tripId)

                // Field 13 is the odometer and field 5 the timestamp. Both are saved to the
                // session and database before updateJobStatusReached, so the server's RACTripStart
                // step finds them.
                session.putString("RACPICKUPODOMETER", arrParams[13])
                session.putString("RACKPICKUPTIME", DateUtils.formatTimestamp(arrParams[5]))

                tripStore.setRacFieldRaw("RACBVALUE", arrParams[13], currentTrip.tripId)
                tripStore.setRacFieldRaw("RACBDURATION", DateUtils.formatTimestamp(arrParams[5]), currentTrip.tripId)

                // Passing false skips the marker check, but the power saver and battery checks
                // still apply. With MDT on and no marker, the packet's odometer and time become
                // the GPS values sent.
                updateJobStatusReached(arrParams[13], DateUtils.formatTimestamp(arrParams[5]), false, currentTrip.tripId)




            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    //region Navigation

    private fun navigation() {
        try {

            // Expects "lat,lon". An empty value shows "Invalid Location". A value without a comma
            // throws on args[1], which is caught.
            val location:String = currentTrip.getJrCrnLatlon()
            if (location.length > 0) {

                // The floating chat head is started before the map opens. onResume stops it on
                // return.
                if (!isServiceRunning(ChatHeadService::class.java)) {
                    startService(Intent(this, ChatHeadService::class.java))
                }

                val args = location.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val strUri = String.format(Locale.US, "google.navigation:q=%s, %s", args[0], args[1])

                val gmmIntentUri = Uri.parse(strUri)
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                mapIntent.setPackage("com.google.android.apps.maps")
                // Google Maps is launched in a new, cleared task, so it does not stack on this
                // app's task.
                mapIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(mapIntent)
            } else {
                Toast.makeText(this, "Invalid Location", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun loadMultiStopoverData() {
        // A Volley GET (method 0) of the stopover list for MMTREQUESTNO on the SECONDARYDOMAIN
        // server. The text link stays visible only when the parsed list is non-empty; any request
        // error hides it. Each call creates its own request queue.
        val url = session.serverUrl("SECONDARYDOMAIN", ApiConstants.stopoverListUrl) + session.getString("MMTREQUESTNO", "")
        val stopoverRequest= object : JsonObjectRequest(0, url, null,
                Response.Listener<JSONObject> { response ->
                    val stopoverData = Gson().fromJson(response.toString(),StopoverDataModel::class.java)

                    if (stopoverData.stopovers.size > 0) {
                        findViewById<View>(R.id.tv_stopovers).visibility = View.VISIBLE
                    } else {
                        findViewById<View>(R.id.tv_stopovers).visibility = View.GONE
                    }
                },
                Response.ErrorListener { error ->
                    findViewById<View>(R.id.tv_stopovers).visibility = View.GONE
                }
        ) {
            override fun getHeaders(): Map<String, String> {
                //Map headers to be sent along with the request
                val headers = HashMap<String, String>()
                headers["Content-Type"] = "application/json; charset=utf-8"
                return headers
            }


        }

        Volley.newRequestQueue(this).add(stopoverRequest)
    }

    /**
     * Sets the music stream to maximum volume and leaves it there, then plays the raw notification
     * on that stream. The completion listener replays it while repeatCount is below maxRepeat.
     */
    fun playNotificationSound() {
        val mp: MediaPlayer = MediaPlayer()
        try {
            val manager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val notification = MediaPlayer.create(this, R.raw.notification)

            notification.setAudioStreamType(AudioManager.STREAM_MUSIC)

            //set the volume of played media to maximum.
            manager.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                    0)
            //start the media player
            notification.start()
            //detect the completion of the track
            notification.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                private val maxRepeat = 1

                override fun onCompletion(mediaPlayer: MediaPlayer) {
                    if (repeatCount < maxRepeat) {
                        //increase the repeatCount
                        repeatCount++
                        // restart the track
                        mediaPlayer.seekTo(0)
                        mediaPlayer.start()
                    }
                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }


    //endregion
    private fun analyticsData(httpcode:String,exception:String = "",status:String){
        // Logs a "ReachedPickup" analytics event with the trip id, HTTP code, location as
        // "lat|lon" and a millisecond timestamp. Only onCreate calls it, with "200" and "Success".
        val bundle =  Bundle()
        bundle.putString("id",pickupTrip.tripId)
        bundle.putString("http_code", httpcode)
        bundle.putString("location", LocationHolder.latitude.toString() + "|" +  LocationHolder.longitude)
        bundle.putString("timestamp", Date().time.toString())
        bundle.putString("error_message",exception)
        bundle.putString("status",status)
        analytics.logEvent("ReachedPickup", bundle)

    }

    /**
     * Below API 23, or once the app is exempt from battery optimization, PICKUP is clicked again.
     * Otherwise an error toast is shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == batteryOptRequestCode) {
            val pm: PowerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || pm.isIgnoringBatteryOptimizations(packageName)) {
                (findViewById<View>(R.id.btn_submit) as Button).performClick()
            }
            else{
                showToast(resources.getString(R.string.error_battery_optimization))
            }
        }
    }
    /**
     * Queues a one-time SendLogData job that runs only with a connected network. Its input is a
     * SUNMOBILELOGS packet built from the message, plus the shift id (default "0"). Any failure
     * while queuing is caught, so callers continue.
     */
    fun enqueueLogUpload(message:String) {
        try {

            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

            val inputData = Data.Builder()
                    .putString("Packet", settingsStore.buildNetworkMessage("SUNMOBILELOGS", message))
                    .putString("ShiftId", session.getString("SHIFTID", "0"))
                    .build()

            val workManager = WorkManager.getInstance()

            val uploadWorkRequest = OneTimeWorkRequest.Builder(SendLogData::class.java)
                    .setInputData(inputData)
                    .setConstraints(constraints)
                    .build()

            workManager.enqueue(uploadWorkRequest)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


}
