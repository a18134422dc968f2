/*
 * Shows a driver's fuel requests in three swipeable tabs. onCreate inflates the layout and calls
 * setupViews, which builds the pager and tabs, reads the "Fueldetails" intent extra as JSON and
 * sorts each request into the companion's pending, approved and rejected lists by its FuelStatus.
 * Those lists and the petrol bunk names live in the companion object, so they are static state
 * that each parse replaces. When nothing is pending but approvals exist, the pager opens on its
 * second tab.
 */
package com.ralvimex.drive.activity.fuelearnings

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.models.RideSummary
import com.google.android.material.tabs.TabLayout
import com.ralvimex.drive.R
import com.ralvimex.drive.activity.BaseActivity
import com.ralvimex.drive.activity.HomePage
import com.ralvimex.drive.utilities.PreferenceStore
import java.util.Arrays

class DriveFuelRequest : BaseActivity(), View.OnClickListener {

    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager? = null

    override fun initSession(preference: PreferenceStore) {

    }

    override fun onClick(v: View) {
        if (v.id == R.id.img_back) {
            onBackPressed()
        }
    }

    private fun setupViews() {
        try {
            viewPager = findViewById(R.id.pager)

            setupPager(viewPager)

            tabLayout = findViewById(R.id.tabs)
            // setupWithViewPager needs the adapter already set by setupPager, because the tab
            // labels are taken from the adapter's getPageTitle.
            tabLayout!!.setupWithViewPager(viewPager)

            findViewById<View>(R.id.img_back).setOnClickListener(this)

            val fueldetails = intent.getStringExtra("Fueldetails")
            // Without the extra no parsing happens, and the companion lists keep whatever they
            // held before.
            fueldetails?.let { parseFuelDetails(it) }

            // Open the approved tab when nothing is pending
            if (pendingList.size <= 0) {
                if (approvedList.size > 0) {

                    viewPager!!.currentItem = 1
                }
            }
        } catch (e: Exception) {
            // Any failure in setup, such as a missing view, is only logged, which can leave the
            // screen partly set up.
            e.printStackTrace()
        }

    }

    private fun setupPager(pager: ViewPager?) {
        val adapter = FuelPagerAdapter(supportFragmentManager)
        adapter.addFragment(ApprovedFuelFragment(), getString(R.string.fuel_pending))
        adapter.addFragment(FuelEarningsFragment(), getString(R.string.fuel_approved))
        adapter.addFragment(PendingFuelFragment(), getString(R.string.fuel_rejected))
        pager!!.adapter = adapter
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_infuelrequest)
        setupViews()
    }

    override fun onServerMessage(message: String) {
        val intent = Intent(this, HomePage::class.java)
        intent.putExtra("ServerMsg", message)
        startActivity(intent)
        // Hands the server message to HomePage and finishes, so pressing back does not return to
        // this screen.
        finish()
    }


    /**
     * Keeps fragments and titles in two parallel lists. addFragment appends to both, so index i of
     * one matches index i of the other, and getCount, getItem and getPageTitle all use that shared
     * position.
     */
    inner class FuelPagerAdapter : FragmentPagerAdapter {
        private val mFragmentList = ArrayList<Fragment>()
        private val titles = ArrayList<String>()

        constructor(manager: FragmentManager) : super(manager) {}

        override fun getCount(): Int {
            return mFragmentList.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            titles.add(title)
        }
    }

    fun parseFuelDetails(fueldetails: String) {
        // The lists are replaced before the try, so a malformed payload leaves them empty or
        // holding only the entries parsed before the error.
        pendingList = ArrayList()
        approvedList = ArrayList()
        rejectedList = ArrayList()
        try {
            val array = org.json.JSONObject(fueldetails).getJSONArray("LstGetFuelResponse")

            petrolBunks = ArrayList()
            // Bunk names come only from the first element; an empty array makes getJSONObject(0)
            // throw, and the catch logs it with every list empty.
            val petrolbunkNamesStr = array.getJSONObject(0).getString("PetrolBunkDetails")

            // Splits on a literal pipe and drops trailing empty pieces, so "A|B|" gives ["A",
            // "B"].
            petrolBunks.addAll(Arrays.asList<String>(*petrolbunkNamesStr.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()))

            for (i in 0 until array.length()) {

                val jsonObj = array.getJSONObject(i)

                val rideSummary = RideSummary()

                // 0/1 pending, 2/4 approved, 3 rejected
                when (jsonObj.optInt("FuelStatus")) {
                    0, 1 -> {
                        // RideSummary fields are reused for fuel data: request id in vehicle, raw
                        // status text in destination, request time in origin, requested amount in
                        // duration and approved amount in distance.
                        rideSummary.vehicle = jsonObj.optString("RequestId")
                        rideSummary.destination = jsonObj.optString("FuelStatus")
                        rideSummary.statusMessage = jsonObj.optString("StatusMessage")
                        rideSummary.origin = jsonObj.optString("RequestedTime")
                        rideSummary.duration = jsonObj.optInt("FuelAmount")
                        rideSummary.distance = jsonObj.optInt("ApprovedFuelAmount")
                        pendingList.add(rideSummary)
                    }
                    2, 4 -> {
                        // Only approved entries also record their own bunk details and indent
                        // number.
                        rideSummary.petrolBunkDetails = jsonObj.optString("PetrolBunkDetails")
                        rideSummary.vehicle = jsonObj.optString("RequestId")
                        rideSummary.destination = jsonObj.optString("FuelStatus")
                        rideSummary.statusMessage = jsonObj.optString("StatusMessage")
                        rideSummary.origin = jsonObj.optString("RequestedTime")
                        rideSummary.duration = jsonObj.optInt("FuelAmount")
                        rideSummary.indentNumber = jsonObj.optString("IndentNumber")
                        rideSummary.distance = jsonObj.optInt("ApprovedFuelAmount")
                        approvedList.add(rideSummary)
                    }
                    3 -> {
                        rideSummary.vehicle = jsonObj.optString("RequestId")
                        rideSummary.destination = jsonObj.optString("FuelStatus")
                        rideSummary.statusMessage = jsonObj.optString("StatusMessage")
                        rideSummary.origin = jsonObj.optString("RequestedTime")
                        rideSummary.duration = jsonObj.optInt("FuelAmount")
                        rideSummary.distance = jsonObj.optInt("ApprovedFuelAmount")
                        rejectedList.add(rideSummary)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    public override fun onBackPressed() {
        // Finishes the activity directly instead of running the default back handling.
        finish()
    }

    /**
     * These are static and shared by every instance of this activity; they are lateinit, so
     * reading one before parseFuelDetails has assigned it throws.
     */
    companion object FuelLists {

        lateinit var petrolBunks: ArrayList<String>
        lateinit var approvedList: ArrayList<RideSummary>
        lateinit var pendingList: ArrayList<RideSummary>
        lateinit var rejectedList: ArrayList<RideSummary>
    }

}
