/*
 * Runs the fuel screen where a driver selects approved fuel requests, sees their summed eligible
 * amount, and completes a fuel fill. The flow is: get an OTP for the checked trips at the chosen
 * pump, validate it, then enter the amount and litres actually filled, with an optional bill photo
 * upload. The checked ids live in FuelListAdapter.checkedIds, which the adapter fills and this
 * fragment joins, sends and clears. The tripIds and eligibleAmount fields are set only when an OTP
 * is validated, and the entry dialog and the photo upload read them later. Three views,
 * fillFuelText, otpLayout and successText, show which step the driver is on.
 */
package com.ralvimex.drive.activity.fuelearnings

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.drive.core.adapter.FuelListAdapter
import core.base.app.network.ResponseCallback
import app.aldetec.ServerMessageBuilder
import com.android.volley.NetworkResponse
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.Volley
import com.ralvimex.drive.R
import com.ralvimex.drive.network.ApiRequester
import com.ralvimex.drive.network.MultipartRequest
import com.ralvimex.drive.services.GPRSService
import com.ralvimex.drive.utilities.PreferenceStore
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Adapter check events arrive through onCheckChanged, and the fill and submit buttons arrive
 * through onClick.
 */
class FuelEarningsFragment : Fragment(), View.OnClickListener, FuelListAdapter.OnFuelCheckListener {
    private lateinit var requestList: RecyclerView
    private var adapter: FuelListAdapter? = null
    private lateinit var fillFuelText: TextView
    private lateinit var submitText: TextView
    private lateinit var successText: TextView
    private lateinit var eligibleAmountText: TextView
    private lateinit var noRequestText: TextView
    private lateinit var petrolPumpSpinner: Spinner
    private lateinit var otpLayout: LinearLayout
    private lateinit var otpInput: EditText
    private lateinit var bottomLayout: LinearLayout
    private lateinit var helper: ServerMessageBuilder

    private var imageFile: File? = null
    /**
     * Holds the checked ids joined with "~ ". It is empty until validateOtp succeeds, and both the
     * amount update and the image upload message carry it.
     */
    private var tripIds = ""
    /**
     * Holds the eligible total as text, copied from eligibleAmountText when the OTP is accepted.
     * The entry dialog caps the entered fuel amount at this value.
     */
    private var eligibleAmount = ""

    /**
     * onActivityResult uses this to recognise the result of the camera intent started by
     * captureImage.
     */
    private val imageCaptureRequestCode = 100

    /**
     * Single shared listener that cancels the dialog it belongs to. The retry dialog uses it for
     * its Cancel button.
     */
    private object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    companion object {
        /**
         * Kept in the companion object, so every instance shares it. Each onCreateView replaces it
         * with a store built on the current activity.
         */
        private lateinit var preferences: PreferenceStore
    }

    /**
     * The order matters: helper and preferences must exist before any request is built, and views
     * must be bound before listeners and the list touch them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.activity_infuelapproved, container, false)
        helper = ServerMessageBuilder(requireActivity())
        preferences = PreferenceStore(requireActivity())
        bindViews(rootView)
        setupListeners()
        loadFuelRequests()
        return rootView
    }

    private fun bindViews(view: View) {
        fillFuelText = view.findViewById(R.id.txt_fillfuel)
        submitText = view.findViewById(R.id.txt_submit)
        successText = view.findViewById(R.id.txt_transactionsuccess)
        eligibleAmountText = view.findViewById(R.id.txt_eligibleamt)
        noRequestText = view.findViewById(R.id.txt_norequest)
        petrolPumpSpinner = view.findViewById(R.id.spinner_petrolpump)
        otpLayout = view.findViewById(R.id.LL_validateotp)
        requestList = view.findViewById(R.id.list_fuelrequest)
        otpInput = view.findViewById(R.id.edt_otp)
        bottomLayout = view.findViewById(R.id.LL_fuelbottom)
        // Pump names come from DriveFuelRequest's shared petrolBunks. The selected item becomes
        // FuelStationName in the OTP request.
        val petrolBunks = DriveFuelRequest.petrolBunks
        val adapterInit = ArrayAdapter(requireActivity(), android.R.layout.simple_spinner_item, petrolBunks)
        petrolPumpSpinner.adapter = adapterInit
    }

    /**
     * Builds the list from DriveFuelRequest.approvedList and passes this fragment as the check
     * listener. If the list is empty, it hides the list and the bottom action area and shows the
     * no-request text instead. In that case adapter stays null.
     */
    fun loadFuelRequests() {
        try {
            if (DriveFuelRequest.approvedList.size > 0) {
                val listLayoutManager = LinearLayoutManager(requireActivity())
                requestList.layoutManager = listLayoutManager
                requestList.addItemDecoration(DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL))
                requestList.itemAnimator = DefaultItemAnimator()
                adapter = FuelListAdapter(requireActivity(), DriveFuelRequest.approvedList, this)
                requestList.adapter = adapter
            } else {
                requestList.visibility = View.GONE
                noRequestText.visibility = View.VISIBLE
                bottomLayout.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the driver, device, pump, shift and comma-joined trip ids to OTPRequestForFuel. Only a
     * true Status moves the screen to the OTP entry step. A null response is ignored without any
     * message.
     */
    private fun requestOtp(tripIds: String) {
        try {
            val petrolStation = JSONObject()
            // Unitno comes from the DEVICEIMEI preference, with helper.deviceId passed as the
            // second argument. validateOtp builds the same key the same way.
            petrolStation.put("Unitno", preferences.getString("DEVICEIMEI", helper.deviceId))
            petrolStation.put("DriverId", preferences.getValue("DRIVERMOBILE"))
            // Trims every character whose code is at or below a space, including control
            // characters, from both ends of the pump name.
            petrolStation.put("FuelStationName", petrolPumpSpinner.selectedItem.toString().trim { it <= ' ' })
            petrolStation.put("TripIds", tripIds)
            petrolStation.put("ShiftID", preferences.getValue("ShiftId", "N/A"))

            val obj = object : ResponseCallback {
                override fun onSuccess(response: JSONObject?) {
                    if (response != null) {
                        try {
                            val status = response.getBoolean("Status")
                            if (status) {
                                fillFuelText.visibility = View.GONE
                                otpLayout.visibility = View.VISIBLE
                                successText.visibility = View.GONE
                                Toast.makeText(requireActivity(), response.getString("Response"), Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(requireActivity(), response.getString("Response"), Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(requireActivity(), "Try Again Later", Toast.LENGTH_LONG).show()
                            e.printStackTrace()
                        }
                    }
                }

                override fun onFailure(errorString: String) {
                    Toast.makeText(requireActivity(), "Try Again Later", Toast.LENGTH_LONG).show()
                }
            }
            ApiRequester(requireActivity(), true, "Please Wait", obj).postJson("OTPRequestForFuel", petrolStation)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the entered OTP with the same comma-joined ids to ValidateFuelRequestOTP. Status is
     * read from the first element of LstGetFuelResponse. A missing array or key throws, and that
     * is only printed as a stack trace, so the user sees no message.
     */
    private fun validateOtp(requestIds: String) {
        try {
            hideKeyboard()
            val validateOtp = JSONObject()
            validateOtp.put("Unitno", preferences.getString("DEVICEIMEI", helper.deviceId))
            validateOtp.put("DriverId", preferences.getValue("DRIVERMOBILE"))
            validateOtp.put("RequestIds", requestIds)
            validateOtp.put("OTP", otpInput.text.toString())
            validateOtp.put("ShiftID", preferences.getValue("ShiftId", "N/A"))
            // Clears the values from any earlier fill before the request goes out. They are filled
            // again only on success, so a rejected OTP leaves them empty.
            tripIds = ""
            eligibleAmount = ""
            val obj = object : ResponseCallback {
                override fun onSuccess(response: JSONObject?) {
                    if (response != null) {
                        try {
                            val status = response.getJSONArray("LstGetFuelResponse").getJSONObject(0).getBoolean("Status")
                            if (status) {
                                val array = response.getJSONArray("LstGetFuelResponse")
                                // Must run before checkedIds is cleared below. For example, ids 12
                                // and 15 become "12~ 15", while the OTP request for the same ids
                                // used "12, 15".
                                tripIds = TextUtils.join("~ ", FuelListAdapter.checkedIds)
                                // Captured here because eligibleAmountText is reset to "0" a few
                                // lines later. The dialog's amount check needs the total from
                                // before that reset.
                                eligibleAmount = eligibleAmountText.text.toString()
                                val title = array.getJSONObject(0).getString("OTPHEADER")
                                val message = array.getJSONObject(0).getString("OTPMESSAGE")
                                showFuelPendingDialog(response, title, message)
                                fillFuelText.visibility = View.GONE
                                otpLayout.visibility = View.GONE
                                successText.visibility = View.VISIBLE
                                // Clearing the ids and setting the total to "0" returns the screen
                                // to its empty selection. onClick then refuses a new OTP request
                                // until a trip is checked again.
                                FuelListAdapter.checkedIds.clear()
                                eligibleAmountText.text = "0"
                            } else {
                                showToast(response.getJSONArray("LstGetFuelResponse").getJSONObject(0).optString("OTPMESSAGE"))
                            }
                        } catch (e: Exception) {
                            try {
                                e.printStackTrace()
                            } catch (ex: Exception) {
                                Toast.makeText(requireActivity(), "Try Again Later", Toast.LENGTH_LONG).show()
                                ex.printStackTrace()
                            }
                        }
                    }
                }

                override fun onFailure(errorString: String) {
                    Toast.makeText(requireActivity(), "Try Again Later", Toast.LENGTH_LONG).show()
                }
            }
            ApiRequester(requireActivity(), true, "Please Wait", obj).postJson("ValidateFuelRequestOTP", validateOtp)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sets the starting step: the fill button is visible, while OTP entry and the success text are
     * hidden.
     */
    private fun setupListeners() {
        submitText.setOnClickListener(this)
        fillFuelText.setOnClickListener(this)
        fillFuelText.visibility = View.VISIBLE
        otpLayout.visibility = View.GONE
        successText.visibility = View.GONE
    }

    /**
     * Shows a dialog that cannot be cancelled, where the driver enters the amount and litres
     * filled and can photograph the bill. It also reloads the request list from the validate
     * response.
     */
    private fun showFuelPendingDialog(`object`: JSONObject?, title: String, message: String) {
        try {
            val promptView = View.inflate(requireActivity(), R.layout.dialog_fuel_pending_lay, null)
            val builder = AlertDialog.Builder(ContextThemeWrapper(requireActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog)).create()
            builder.setView(promptView)
            builder.setCancelable(false)
            builder.show()

            val edt_fuelamount = promptView.findViewById<EditText>(R.id.txt_fuelamount)
            val edt_litre = promptView.findViewById<EditText>(R.id.txt_nooflitres)
            val okButton = promptView.findViewById<Button>(R.id.btn_ok)
            val imageClaim = promptView.findViewById<Button>(R.id.btn_image)

            okButton.setOnClickListener {
                // Both fields must be non-empty. The amount must also be no greater than
                // eligibleAmount: with an eligible amount of "200", an entry of 150 is sent, while
                // 250 gets a toast and keeps the dialog open.
                if (edt_fuelamount.text.toString().isNotEmpty() && edt_litre.text.toString().isNotEmpty()) {
                    val amount = (edt_fuelamount.text.toString()).toFloat()
                    val eligible = eligibleAmount.toFloat()
                    if (amount <= eligible) {
                        builder.dismiss()
                        // The dialog closes before the update is sent. It passes the "~ "-joined
                        // tripIds captured at validation.
                        sendUpdateFuelAmount(edt_fuelamount.text.toString(), edt_litre.text.toString(), tripIds)
                    } else {
                        Toast.makeText(requireActivity(), "Fuel amount should not be greater than requested amount", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(requireActivity(), "Invalid amount/litre", Toast.LENGTH_SHORT).show()
                }
            }
            imageClaim.setOnClickListener {
                captureImage()
            }
            // The worker thread only posts back to the UI thread. The parse and list reload
            // therefore run on the main thread, because they touch views.
            val handler = Thread(Runnable {
                requireActivity().runOnUiThread {
                    val fuelRequest = DriveFuelRequest()
                    // Hands the full validate response text to DriveFuelRequest.parseFuelDetails.
                    // loadFuelRequests then rebuilds the list from approvedList.
                    fuelRequest.parseFuelDetails(`object`!!.toString())
                    loadFuelRequests()
                    requestList.invalidate()
                    adapter!!.notifyDataSetChanged()
                }
            })
            handler.start()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Posts the packet that helper builds from amount, litres and trip ids to UpdateFuelAmount.
     * Either Status value shows the server's Response text, and any parse failure shows a retry
     * message.
     */
    private fun sendUpdateFuelAmount(amount: String, litre: String, tripIds: String) {
        try {
            val updateFuel = JSONObject()
            updateFuel.put("Packet", helper.buildFuelAmountMessage(amount, litre, tripIds))
            val obj = object : ResponseCallback {
                override fun onSuccess(response: JSONObject?) {
                    if (response != null) {
                        try {
                            val status = response.getBoolean("Status")
                            if (status) {
                                Toast.makeText(requireActivity(), response.getString("Response"), Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(requireActivity(), response.getString("Response"), Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(requireActivity(), "Try Again Later", Toast.LENGTH_LONG).show()
                            e.printStackTrace()
                        }
                    }
                }

                override fun onFailure(errorString: String) {
                    Toast.makeText(requireActivity(), "Try Again Later", Toast.LENGTH_LONG).show()
                }
            }
            ApiRequester(requireActivity(), true, "Please Wait", obj).postJson("UpdateFuelAmount", updateFuel)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.txt_fillfuel -> {
                // Compares against the exact text "0". The total becomes "0" when nothing is
                // checked, or after a successful validation.
                if (eligibleAmountText.text.toString() != "0") {
                    val ids = TextUtils.join(", ", FuelListAdapter.checkedIds)
                    requestOtp(ids)
                } else {
                    Toast.makeText(requireActivity(), "Select the trip", Toast.LENGTH_LONG).show()
                }
            }
            R.id.txt_submit -> {
                // Only checks that the OTP field is non-empty. Its format is left to the server.
                if (otpInput.text.toString().isNotEmpty()) {
                    val ids = TextUtils.join(", ", FuelListAdapter.checkedIds)
                    validateOtp(ids)
                } else {
                    Toast.makeText(requireActivity(), "Invalid Otp", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Any change to the selection sends the screen back to the fill step, so an OTP requested for
     * the old selection is no longer offered. The amount is added when mode contains "Add" and
     * subtracted otherwise. For example, "150" with Add 50 becomes "200", and "200" with Remove 50
     * becomes "150". Empty text counts as 0. Text that is not an integer makes toInt throw.
     */
    override fun onCheckChanged(mode: String, amount: Int) {
        if (fillFuelText.visibility != View.VISIBLE) {
            fillFuelText.visibility = View.VISIBLE
            otpLayout.visibility = View.GONE
            successText.visibility = View.GONE
        }
        var elgAmt = eligibleAmountText.text.toString()
        var elgAmount = 0
        if (mode.contains("Add")) {
            if (elgAmt.isEmpty()) elgAmt = "0"
            elgAmount = elgAmt.toInt()
            elgAmount += amount
        } else {
            if (elgAmt.isEmpty()) elgAmt = "0"
            elgAmount = elgAmt.toInt()
            elgAmount -= amount
        }
        eligibleAmountText.text = elgAmount.toString()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Handles only the camera request code. A capture without an output file returns a small
     * thumbnail Bitmap in the "data" extra, and that bitmap is uploaded as a FuelBills_Approved
     * document.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == imageCaptureRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                Log.e("resultCode__$resultCode", "RESULT_OK___-1")
                val img = data!!.extras?.get("data") as Bitmap
                Log.e("imagecaptured-->$img", "captured")
                // The upload URL comes from preferences.serverUrl under the key DOCUMENTUPLOADURL,
                // with a built-in default as the second argument.
                val url = preferences.serverUrl("DOCUMENTUPLOADURL", "https://api.fleet.example/documentupload/v1/upload/s3")
                uploadImage(url, img, "FuelBills_Approved")
            } else {
                // Cancelling and any other non-OK result get different toasts. Neither case
                // retries.
                val status = if (resultCode == Activity.RESULT_CANCELED) "User cancelled image capture!!!"
                else "Sorry! Failed to capture image!!!"
                Toast.makeText(requireActivity(), status, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Launches the system camera through startActivityForResult, so the result comes back in
     * onActivityResult. If no camera activity can start, the catch shows "Unable to Open Camera"
     * whether or not external storage is mounted.
     */
    private fun captureImage() {
        try {
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            startActivityForResult(cameraIntent, imageCaptureRequestCode)
        } catch (e: Exception) {
            try {
                if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                    val dir = Environment.getExternalStorageState() + "/Android/data/" + requireActivity().packageName + "/Files"
                    val tempDir = File(dir)
                    Toast.makeText(requireActivity(), "Unable to Open Camera", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(requireActivity(), "Unable to Open Camera", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends the bitmap as a multipart POST through a fresh Volley queue. On success, each returned
     * image URL is forwarded through GPRSService with tripIds. On failure, a retry dialog offers
     * to resend the same bitmap.
     */
    fun uploadImage(uploadUrl: String, image: Bitmap, imageTypeName: String) {
        Log.e("uploadphot", "---->$uploadUrl")

        val obj = Response.Listener<NetworkResponse> { response ->
            Log.e("response:::::", "--------------->$response")
            val resultResponse = String(response!!.data, Charsets.UTF_8)
            Log.e("resultResponse::::", "--------------->$resultResponse")
            try {
                val result = JSONObject(resultResponse)

                // Only a responseCode of "1", compared ignoring case, counts as success. The
                // server's message field is shown afterwards in every case. optString gives an
                // empty string if that field is missing.
                if (result.optString("responseCode").equals("1", ignoreCase = true)) {
                    val uploads = result.getJSONArray("data")
                    if (uploads.length() > 0) {
                        // Each entry's img_url gets its own message and send, so a response with
                        // three entries produces three sends and three success toasts. A failure
                        // on one entry is printed, and the loop continues with the next entry.
                        for (i in 0 until uploads.length()) {
                            val blockObject = uploads.getJSONObject(i)
                            try {
                                val sendData = GPRSService()
                                val url = blockObject.getString("img_url")
                                // Uses the tripIds field as it stands now, which is the value
                                // captured at the last successful OTP validation.
                                val message = helper.buildFuelImageUpload(url, tripIds)
                                sendData.sendToServer(message)
                                Toast.makeText(requireActivity(), "Image Uploaded Successfully", Toast.LENGTH_LONG).show()
                            } catch (e1: Exception) {
                                e1.printStackTrace()
                            }
                        }
                    }
                }
                showToast(result.optString("message"))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // "Unknown error" is always shown first. A timeout or a failure to connect adds its own
        // toast. When the server did reply, the message mapped from its status code is only
        // logged. The retry dialog follows in every case.
        val errorListener = Response.ErrorListener {
            var errorMessage = "Unknown error"
            showToast(errorMessage)
            if (it.networkResponse == null) {
                if (it.javaClass == TimeoutError::class.java) {
                    errorMessage = "Request timeout"
                    showToast(errorMessage)
                } else if (it.javaClass == NoConnectionError::class.java) {
                    errorMessage = "Failed to connect server"
                    showToast(errorMessage)
                }
            } else {
                val result = String(it.networkResponse.data, Charsets.UTF_8)
                try {
                    val error = JSONObject(result)
                    val failureMessage = error.getString("status")
                    val msg = error.getString("message")
                    Log.e("Error Status--", "------>$failureMessage")
                    Log.e("Error Message", "-------->$msg")
                    // Codes 404, 401, 400 and 500 get specific text; any other code keeps the
                    // default. If the body is not JSON, or lacks status or message, the mapping is
                    // skipped.
                    errorMessage = when (it.networkResponse.statusCode) {
                        404 -> "Resource not found"
                        401 -> "$msg Please login again"
                        400 -> "$msg Check your inputs"
                        500 -> "$msg Something is getting wrong"
                        else -> errorMessage
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

            showUploadRetryDialog(image)
            Log.e("Error inmultipart", "------------>$errorMessage")
            it.printStackTrace()
        }

        val multipartRequest = object : MultipartRequest(Request.Method.POST, uploadUrl, obj, errorListener) {
            // Sends a single "items" field holding JSON with document_type and the key "soruce",
            // spelled exactly as the receiving side reads it.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                val json = JSONObject()
                try {
                    json.put("document_type", "FuelBills_Approved")
                    json.put("soruce", "DriverApp")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                params["items"] = json.toString()
                Log.e("Error inmultipart", "------------>$params")
                return params
            }

            // The file part is named from imageTypeName, for example "FuelBills_Approved.jpg". If
            // compression throws, the map is returned empty and the request goes out without a
            // file.
            override fun getFileParams(): Map<String, MultipartRequest.MultipartFile> {
                val params = HashMap<String, MultipartRequest.MultipartFile>()
                try {
                    val img = compressBitmap(image)
                    params["file"] = MultipartRequest.MultipartFile("$imageTypeName.jpg", img, "image/jpeg")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                Log.e("Error inmultipart", "------------>$params")
                return params
            }
        }

        // Each call, including each retry, builds a new request queue.
        Volley.newRequestQueue(requireActivity()).add(multipartRequest)
    }

    /**
     * Encodes the bitmap as JPEG at quality 50 on a 0 to 100 scale, trading detail for a smaller
     * upload.
     */
    private fun compressBitmap(image: Bitmap): ByteArray {
        val baos = ByteArrayOutputStream()
        image.compress(Bitmap.CompressFormat.JPEG, 50, baos)
        return baos.toByteArray()
    }

    private fun showToast(message: String) {
        Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).show()
    }

    /**
     * Retry cancels the dialog and uploads the same bitmap again, using the same URL lookup and
     * document type. There is no limit on the number of attempts. Cancel uses the shared
     * CancelClickListener.
     */
    private fun showUploadRetryDialog(image: Bitmap) {
        try {
            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle("Upload Failed")
            builder.setMessage("Do you want retry?").setCancelable(false)
                    .setPositiveButton("Retry") { dialog, _ ->
                            dialog.cancel()
                            val url = preferences.serverUrl("DOCUMENTUPLOADURL", "https://api.fleet.example/documentupload/v1/upload/s3")
                            uploadImage(url, image, "FuelBills_Approved")
                    }
                    .setNegativeButton("Cancel", CancelClickListener)
            builder.create().show()
        } catch (ex: Exception) {
            // The first stack frame of a new Exception is this method itself, so the printed text
            // names showUploadRetryDialog.
            val stackTrace = Exception().stackTrace[0]
            val msg = "Exception in " + stackTrace.methodName + " --> " + ex.toString()
            println(msg)
        }
    }

    /**
     * Does nothing when no view in the activity has focus. Otherwise it closes the soft keyboard
     * for that view's window, so the keyboard does not cover the validation dialog.
     */
    fun hideKeyboard() {
        val view = requireActivity().currentFocus
        if (view != null) {
            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
