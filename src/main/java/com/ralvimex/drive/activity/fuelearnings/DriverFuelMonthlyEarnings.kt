/*
 * Shows a month's per-day fuel earnings in a RecyclerView, reading them as a JSON array stored
 * under MonthlyEarnings in the app's SharedPreferences; the trip and earning totals, the month and
 * the year come from the launching Intent. onCreate must call bindViews before setClickListeners
 * and loadEarnings, because both use the lateinit views and the earnings list created there. Rows
 * can be narrowed in two ways: typed text goes to the adapter's filter, and a from/to date pair
 * chosen through CalendarPickerDialog rebuilds the list from stored data via loadEarningsInRange.
 * Picking a from-date resets the search and to-date and reloads the full list, and a to-date can
 * only be picked once a from-date is set.
 */
package com.ralvimex.drive.activity.fuelearnings

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralvimex.drive.R
import com.ralvimex.drive.activity.BaseActivity
import com.ralvimex.drive.activity.HomePage
import com.ralvimex.drive.utilities.CalendarPickerDialog
import com.ralvimex.drive.utilities.PreferenceStore

import app.adapter.MonthlyEarningsAdapter
import app.core.shared.ids.Callback
import app.models.TextBlock

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

class DriverFuelMonthlyEarnings : BaseActivity(), View.OnClickListener, MonthlyEarningsAdapter.OnMonthClickListener{
    lateinit var monthlyEarningsAdapter: MonthlyEarningsAdapter
    private lateinit var earnings: ArrayList<TextBlock>
    private lateinit var recyclerView: RecyclerView
    private lateinit var backImage: ImageView
    private lateinit var clearImage: ImageView
    lateinit var totalTripsLayout: RelativeLayout
    lateinit var totalEarningsLayout: RelativeLayout
    lateinit var totalTripsText: TextView
    lateinit var totalEarningsText: TextView
    private lateinit var searchEdit: EditText
    private lateinit var fromDateText: TextView
    private lateinit var toDateText: TextView
    /**
     * month is one-based, since showDatePicker subtracts one to get the Calendar month; year is
     * the calendar year. bindViews fills both from the Intent.
     */
    private var month = 0
    private var year  = 0

    /**
     * A snapshot of the clock taken in bindViews, used as today by the current-month checks and as
     * the fallback in parseDay and parseMonth.
     */
    private lateinit var currentCalendar: Calendar
    /**
     * Set by showDatePicker and handed to CalendarPickerDialog along with toCalendar; pickToDate
     * also reads fromCalendar to find the length of the from-date's month.
     */
    private lateinit var fromCalendar: Calendar
    private lateinit var toCalendar: Calendar


    /**
     * Used both ways: picked dates are written in this pattern and stored Date values are parsed
     * with it, so a stored date in any other pattern makes parseDay fall back to today's day.
     */
    val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())

    override fun initSession(preference: PreferenceStore) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_driver_month_fuelearnings)

        bindViews()
        setClickListeners()
        loadEarnings()
    }

    private fun loadEarnings() {
        try {
            // Cleared first so that a reload replaces rows rather than appending them; on any
            // failure below, the exception is caught and the list keeps only the rows added before
            // it.
            earnings.clear()
            var pref = getSharedPreferences(packageName, Context.MODE_PRIVATE)
            var jsonArray = org.json.JSONArray(pref.getString("MonthlyEarnings", ""))
            // Only the first entry's Status gates the whole array, and the loop also reads that
            // entry as a row, so it needs Date, Amount and NoofTrips too; an empty array throws
            // here and is caught.
            var obj = jsonArray.getJSONObject(0)
            if(!obj.getBoolean("Status")){
                return
            }
            for (i in 0 until jsonArray.length()) {
                var obj = jsonArray.getJSONObject(i)
                var textBlock = TextBlock()
                // Date goes to footer, Amount to subtitle and NoofTrips to title.
                textBlock.footer = obj.getString("Date")
                textBlock.subtitle = obj.getString("Amount")
                textBlock.title = obj.getString("NoofTrips")
                earnings.add(textBlock)
            }

            val linearLayoutManager = LinearLayoutManager(this)
            recyclerView.layoutManager = linearLayoutManager
            // The guard keeps repeated loads from stacking another divider on every rebuild.
            if (recyclerView.itemDecorationCount == 0) recyclerView.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
            recyclerView.itemAnimator = DefaultItemAnimator()
            //Load adapter
            monthlyEarningsAdapter = MonthlyEarningsAdapter(this, earnings, this)
            // Each load builds a new adapter, and the search watcher filters whichever adapter was
            // assigned last.
            recyclerView.adapter = monthlyEarningsAdapter
            addSearchWatcher()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Empties the date and search fields, then reloads every stored row with no range applied.
     */
    private fun clearFilters() {
        fromDateText.text = null
        toDateText.text = null
        searchEdit.text = null
        loadEarnings()
    }

    /**
     * Rebuilds earnings from stored data, keeping only rows whose day falls between fromDay and
     * toDay; unlike loadEarnings, it adds no search watcher.
     */
    private fun loadEarningsInRange(fromDay: Int, toDay: Int) {
        try {
            earnings.clear()
            var pref = getSharedPreferences(packageName, Context.MODE_PRIVATE)
            var jsonArray = org.json.JSONArray(pref.getString("MonthlyEarnings", ""))
            var obj = jsonArray.getJSONObject(0)
            if(!obj.getBoolean("Status")){
                return
            }
            for (i in 0 until jsonArray.length()) {
                var obj = jsonArray.getJSONObject(i)
                // Only the day of month is compared, and both ends are inclusive: with a from-date
                // on the 5th and a to-date on the 10th, rows dated the 5th through the 10th are
                // kept.
                if(parseDay(obj.getString("Date"))>=fromDay && parseDay(obj.getString("Date"))<=toDay) {
                    var textBlock = TextBlock()
                    textBlock.footer = obj.getString("Date")
                    textBlock.subtitle = obj.getString("Amount")
                    textBlock.title = obj.getString("NoofTrips")
                    earnings.add(textBlock)
                }
            }
            val linearLayoutManager = LinearLayoutManager(this)
            recyclerView.layoutManager = linearLayoutManager
            if (recyclerView.itemDecorationCount == 0) recyclerView.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
            recyclerView.itemAnimator = DefaultItemAnimator()
            //Load adapter
            monthlyEarningsAdapter = MonthlyEarningsAdapter(this, earnings, this)
            recyclerView.adapter = monthlyEarningsAdapter
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun bindViews() {
        try{
            earnings = ArrayList()
            backImage = findViewById(R.id.img_back)
            clearImage = findViewById(R.id.img_clear)
            recyclerView = findViewById(R.id.list_monthlyEarnings)
            totalTripsLayout = findViewById(R.id.RL_totalTrips)
            totalEarningsLayout = findViewById(R.id.RL_totalEarnings)
            totalTripsText = findViewById(R.id.Txt_totalTrips)
            totalEarningsText = findViewById(R.id.Txt_totalEarnings)
            searchEdit = findViewById(R.id.Edt_Search)
            fromDateText = findViewById(R.id.txt_fromDate)
            toDateText = findViewById(R.id.txt_toDate)
            currentCalendar = Calendar.getInstance()
            totalTripsText.text = intent.getStringExtra("TotalTrips")
            totalEarningsText.text = intent.getStringExtra("TotalEarning")
            month = intent.getIntExtra("Month", 2)
            year = intent.getIntExtra("Year", 1)
            addSearchWatcher()
            // On KitKat and older, the two total panels get their colours set in code. The cast
            // assumes the layout backgrounds are GradientDrawable, and a ClassCastException is
            // caught by the surrounding try.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                val tripsBackground = totalTripsLayout.background as GradientDrawable
                val earningsBackground = totalEarningsLayout.background as GradientDrawable
                tripsBackground.setColor(Color.parseColor("#F36A26"))
                earningsBackground.setColor(Color.parseColor("#058BA4"))
            }
        } catch(ex: Exception){
            ex.printStackTrace()
        }
    }

    private fun setClickListeners() {
        // All four views share onClick(View), which dispatches on the view id.
        backImage.setOnClickListener(this)
        clearImage.setOnClickListener(this)
        fromDateText.setOnClickListener(this)
        toDateText.setOnClickListener(this)
    }

    private fun addSearchWatcher() {
        searchEdit.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The filter runs on the adapter built by the latest load. Text typed while no
                // load has built one filters nothing.
                if (!::monthlyEarningsAdapter.isInitialized) return
                monthlyEarningsAdapter.getFilter().filter(s.toString())

            }

        })
    }

    override fun onClick(tripDate: String) {

    }

    override fun onBackPressed() {
        finish()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.img_back -> onBackPressed()

            R.id.img_clear -> clearFilters()

            // A new from-date makes any earlier range stale, so the search text and to-date are
            // cleared and the full list is reloaded before the picker opens at day 1 of month and
            // year.
            R.id.txt_fromDate -> {
                searchEdit.text = null
                toDateText.text = null
                loadEarnings()
                showDatePicker(month, year, 1, fromDateText)
            }

            R.id.txt_toDate -> {
                // The to-date picker needs a from-date, because showDatePicker parses fromDateText
                // to build the to-date calendars.
                if(!fromDateText.text.toString().isEmpty()){
                    pickToDate()
                }else{
                    Toast.makeText(this, "Select From Date", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Opens the to-date picker starting the day after the from-date, unless the from-date leaves
     * no later day to pick.
     */
    private fun pickToDate() {
        try{
            val fromDate = fromDateText.text.toString()
            // parseMonth is one-based and Calendar.MONTH is zero-based, so subtracting one
            // compares the same month. A from-date on or after today in the current month of this
            // year leaves no later day to pick as the to-date.
            if(parseMonth(fromDate)-1 ==  currentCalendar.get(Calendar.MONTH) && year == currentCalendar.get(Calendar.YEAR)) {
                if (parseDay(fromDate) >= currentCalendar.get(Calendar.DATE)) {
                    // Invalid From Date
                    Toast.makeText(this, "Invalid From Date", Toast.LENGTH_SHORT).show()
                    return
                } else {
                    showDatePicker(month, year, parseDay(fromDate) + 1, toDateText)
                }
            } else{
                // Finds the length of the from-date's month: add a month, go to the 1st, then step
                // back a day. From any day in a 30-day month this lands on day 30, so totalDays is
                // 30 and a from-date on the 30th is rejected.
                val cal = Calendar.getInstance()
                cal.time = fromCalendar.time
                cal.add(Calendar.MONTH, 1)
                cal.set(Calendar.DAY_OF_MONTH, 1)
                cal.add(Calendar.DATE, -1)
                // Days in Month of From date
                val totalDays = cal.get(Calendar.DATE)
                if(parseDay(fromDate) == totalDays){
                    // Invalid From Date
                    Toast.makeText(this, "Invalid From Date", Toast.LENGTH_SHORT).show()
                }else {
                    showDatePicker(month, year, parseDay(fromDate) + 1, toDateText)
                }
            }
        }catch (ex: Exception){
            ex.printStackTrace()
        }
    }

    fun parseDay(dateString: String): Int{
        try {
            // Date.date is the day of month, 1 to 31, of the parsed date.
            return dateFormat.parse(dateString).date
        } catch (ex: Exception) {
            ex.printStackTrace()
            // Unparsable text yields today's day of month instead of an exception.
            return currentCalendar.get(Calendar.DATE)
        }
    }

    fun parseMonth(dateString: String): Int{
        try {
            // One-based month of the parsed date
            return dateFormat.parse(dateString).month + 1
        } catch (ex: Exception) {
            ex.printStackTrace()
            return currentCalendar.get(Calendar.MONTH)
        }
    }

    /**
     * Builds the two calendars for CalendarPickerDialog and shows it; view decides which calendars
     * are used and which text field receives the picked date.
     */
    fun showDatePicker(month: Int, year: Int, date: Int, view: TextView?) {
        try {
            var cal: Calendar
            // For the from picker, fromCalendar is the given day. For the to picker, the date
            // argument is ignored and fromCalendar is the day after the from-date text, so a
            // from-date on the 14th gives the 15th.
            if(view == fromDateText){
                fromCalendar = GregorianCalendar(year, month-1, date)
            } else{
                val pickedFrom = GregorianCalendar()
                pickedFrom.time = dateFormat.parse(fromDateText.text.toString())
                fromCalendar = GregorianCalendar(pickedFrom.get(Calendar.YEAR), pickedFrom.get(Calendar.MONTH), pickedFrom.get(Calendar.DAY_OF_MONTH)+1)
            }
            // In the current month of the current year, toCalendar is now. Otherwise it is the
            // last day of fromCalendar's month, found with the same add-month, set-to-1st and
            // minus-one-day steps as pickToDate.
            if(month-1 ==  currentCalendar.get(Calendar.MONTH) && year == currentCalendar.get(Calendar.YEAR)) {
                cal = Calendar.getInstance()
            }else {
                cal = Calendar.getInstance()
                cal.time = fromCalendar.time
                cal.add(Calendar.MONTH, 1)
                cal.set(Calendar.DAY_OF_MONTH, 1)
                cal.add(Calendar.DATE, -1)
            }
            toCalendar = cal
            val calendarPickerDialog = CalendarPickerDialog(this, fromCalendar, toCalendar,
                    object : Callback<Calendar> {
                override fun onResult(calendar: Calendar) {
                    var selectedDate = dateFormat.format(calendar.time)
                    // The picked day is written back as dd-MM-yyyy, the pattern parseDay expects.
                    view!!.text = selectedDate
                    if(view == toDateText){
                        val fromDate = fromDateText.text.toString()
                        val toDate = toDateText.text.toString()
                        // Once loadEarningsInRange completes, it has cleared earnings and assigned
                        // its own adapter, so the list then shows only the in-range rows.
                        loadEarnings()
                        loadEarningsInRange(parseDay(fromDate), parseDay(toDate))
                    }
                }

            })
            calendarPickerDialog.show()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onServerMessage(message: String) {
        // A server message ends this screen: HomePage is started with the message under ServerMsg,
        // and then this activity finishes.
        startActivity(Intent(this, HomePage::class.java).putExtra("ServerMsg", message))
        finish()
    }
}
