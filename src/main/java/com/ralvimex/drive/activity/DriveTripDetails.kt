/*
 * Screen showing one trip's details, parsed from a JSON string in the "TripDetails" intent extra.
 * onCreate binds the views and attaches an EmployeeAdapter over the entries list before parsing,
 * so rows added while parsing appear once notifyDataSetChanged runs. A JobType of "EMS" shows the
 * shift section and fills the employee list. Any other value shows the pickup and drop-off section
 * instead.
 */
package com.ralvimex.drive.activity

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.EmployeeAdapter
import app.models.OrderRecord
import com.ralvimex.drive.R
import org.json.JSONObject

class DriveTripDetails : AppCompatActivity() {
    lateinit var recyclerView: RecyclerView
    private var tripDetails: String? = null
    /**
     * The adapter is built over this same list instance, and populateTripDetails appends to it in
     * place, so the list must not be replaced.
     */
    private val entries: ArrayList<OrderRecord> = ArrayList()
    lateinit var adapter: EmployeeAdapter
    lateinit var tripCodeView: TextView
    lateinit var shiftTimeView: TextView
    lateinit var shiftTypeView: TextView
    lateinit var facilityView: TextView
    lateinit var pickupTimeView: TextView
    lateinit var tripTypeView: TextView
    lateinit var startPlaceView: TextView
    lateinit var endPlaceView: TextView
    lateinit var emsDetailsLayout: LinearLayout
    lateinit var racDetailsLayout: LinearLayout

    private fun populateTripDetails(json: String) {
        try {
            val jsonObject = JSONObject(json)
            val jobType = jsonObject.getString("JobType")
            // The comparison is exact and case-sensitive, so "ems" or any other value takes the
            // pickup and drop-off branch.
            if (jobType == "EMS") {
                emsDetailsLayout.visibility = View.VISIBLE
                racDetailsLayout.visibility = View.GONE
                val empDetails = jsonObject.getString("EmpDetails")
                tripCodeView.text = jsonObject.getString("TripCode")
                shiftTimeView.text = jsonObject.getString("ShiftTime")
                shiftTypeView.text = jsonObject.getString("shiftType")
                facilityView.text = jsonObject.getString("facilityName")
                // Employees are separated by ';', their fields by '~' (0: name, 1: id, 5: gender)
                val empList = empDetails.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (empDet in empList) {
                    val empDetailsArray = empDet.split("~".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // Fields 0 and 1 must exist; a piece without '~' throws here, the catch below
                    // ends parsing, and employees added before it stay in the list.
                    val empName = empDetailsArray[0]
                    val empId = empDetailsArray[1]
                    // Gender is "Male" when field 5 contains an uppercase M. For example,
                    // "Ann~7~a~b~c~F" gives "Female", and with fewer than six fields getOrElse
                    // supplies "", which also gives "Female".
                    val empGender = if (empDetailsArray.getOrElse(5) { "" }.trim { it <= ' ' }.contains("M")) "Male" else "Female"
                    entries.add(OrderRecord(empName, empId, empGender))
                }
                // This runs once, after the loop. If an exception stops the loop, it is skipped,
                // even though earlier entries were already added to the list.
                adapter.notifyDataSetChanged()
            } else {
                emsDetailsLayout.visibility = View.GONE
                racDetailsLayout.visibility = View.VISIBLE
                pickupTimeView.text = jsonObject.getString("PickupTime")
                tripTypeView.text = jsonObject.getString("TripType")
                startPlaceView.text = jsonObject.getString("PickupAddress")
                endPlaceView.text = jsonObject.getString("DropOffAddress")
            }
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drive_trip_details)
        recyclerView = findViewById(R.id.recycler_view)
        tripCodeView = findViewById(R.id.txt_tripcode)
        shiftTimeView = findViewById(R.id.txt_shifttime)
        shiftTypeView = findViewById(R.id.txt_shifttype)
        facilityView = findViewById(R.id.txt_facility)
        pickupTimeView = findViewById(R.id.txt_pickuptime)
        tripTypeView = findViewById(R.id.txt_triptype)
        startPlaceView = findViewById(R.id.txt_startplace)
        endPlaceView = findViewById(R.id.txt_endplace)
        emsDetailsLayout = findViewById(R.id.LL_EMSDetails)
        racDetailsLayout = findViewById(R.id.LL_RACDetails)
        // The adapter is created before any parsing, so notifyDataSetChanged in
        // populateTripDetails always has an attached adapter to refresh.
        adapter = EmployeeAdapter(entries, null)
        val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(applicationContext)
        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = adapter
        // A missing extra and a null value both close the screen. finish does not end onCreate, so
        // the close listener below is still attached.
        if (intent.hasExtra("TripDetails")) {
            tripDetails = intent.getStringExtra("TripDetails")
            if (tripDetails != null) {
                populateTripDetails(tripDetails!!)
            } else {
                finish()
            }
        } else {
            finish()
        }
        findViewById<View>(R.id.txt_close).setOnClickListener { finish() }
    }
}
