/*
 * Collects a post-trip star rating and, for ratings of three stars or fewer, requires a reason
 * picked from radio buttons built from a pipe-separated string in the stored trip response.
 * onCreate binds the views in their five-star state, installs the listeners, reads the booking id
 * and reason list from the session, then fills the radio group. The rating listener switches
 * between a praise message and the reason panel. The submit handler checks for a reason, posts the
 * rating as JSON, and returns to the home page on failure, on a true Status or on an unreadable
 * reply.
 */
package com.ralvimex.drive.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import core.base.app.network.ResponseCallback
import com.ralvimex.drive.R
import com.ralvimex.drive.network.ApiRequester
import com.ralvimex.drive.utilities.PreferenceStore
import org.json.JSONException
import org.json.JSONObject

/**
 * Back navigation is swallowed, so within this class the screen is closed only by goToHomePage
 * after the submit request answers.
 */
class CustomerRating : BaseActivity() {
    /**
     * Raw pipe-separated reason list; loadReasons splits it once, and createReasonButton splits it
     * again for every button.
     */
    lateinit var lowRatingReasons: String
    lateinit var bookingId: String
    /**
     * Holds "N/A" until a radio button is checked; submitRating reads "N/A" as no reason while the
     * reason panel is visible, and sends it as is otherwise.
     */
    lateinit var selectedReason: String
    lateinit var submitButton: Button
    lateinit var reasonGroup: RadioGroup
    lateinit var ratingCommentsLayout: LinearLayout
    lateinit var ratingBar: RatingBar
    lateinit var messageText: TextView

    override fun onServerMessage(message: String) {
        // No-op for this activity
    }

    override fun initSession(preference: PreferenceStore) {
        try {
            preference.putString("LASTACTIVITY", CustomerRating::class.java.name)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {
        // Intentionally empty to prevent going back
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_rating)

        try {
            // Binding must come before setupListeners and loadReasons, because both use the
            // lateinit view fields.
            bindViews()
            setupListeners()

            try {
                // JSON object with "LowRatingReasons"
                val responseString = session.getString("RACTRIPRESPONSE", "")
                // A missing TRIPID gives an empty string, which is then sent as BookingId.
                bookingId = session.getString("TRIPID", "")
                // If this parse or lookup throws, lowRatingReasons stays uninitialized;
                // loadReasons then throws on first access and its catch leaves the group empty.
                val tripResponse = JSONObject(responseString)
                lowRatingReasons = tripResponse.getString("LowRatingReasons")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // Runs even after a JSON failure above; the field-access case is covered by the
            // existing note.
            loadReasons()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadReasons() {
        try {
            // Initialize selected reason
            selectedReason = "N/A"

            // Split reasons using regex "\\|"
            val reasons = lowRatingReasons.split("\\|".toRegex())
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()

            // Add radio buttons to the group
            for (i in reasons.indices) {
                // Passes the whole string plus the index, so button i shows reasons[i] after
                // createReasonButton re-splits it.
                val reasonButton = createReasonButton(lowRatingReasons, i)
                reasonGroup.addView(reasonButton)
            }

            // Checked ids equal index + 1 from createReasonButton, and the loop copies the text of
            // the child whose id matches; the cast expects every child of the group to be a
            // RadioButton.
            reasonGroup.setOnCheckedChangeListener { group, checkedId ->
                // Iterate through children to find the checked RadioButton
                for (i in 0 until group.childCount) {
                    val view = group.getChildAt(i) as RadioButton
                    if (view.id == checkedId) {
                        selectedReason = view.text.toString()
                        break
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun bindViews() {
        try {
            submitButton = findViewById(R.id.btn_submitRating)
            reasonGroup = findViewById(R.id.rg_reason)
            ratingCommentsLayout = findViewById(R.id.RL_ratingComments)
            ratingBar = findViewById(R.id.ratingBar)
            messageText = findViewById(R.id.txt_Message)

            // Set initial rating value
            ratingBar.rating = 5f

            // Visibility & initial hint
            ratingCommentsLayout.visibility = View.GONE
            // Starts at five stars with the great message, the same state the rating listener
            // shows for a rating of 5.
            messageText.visibility = View.VISIBLE
            messageText.text = getString(R.string.txt_great)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setupListeners() {
        try {
            ratingBar.onRatingBarChangeListener =
                RatingBar.OnRatingBarChangeListener { ratingBar, rating, _ ->
                    val starsSelected = rating

                    // A zero rating is reset to five stars instead of being accepted.
                    if (starsSelected == 0f) {
                        this@CustomerRating.ratingBar.rating = 5f
                        return@OnRatingBarChangeListener
                    }

                    // Ratings above 3 hide the reason panel: exactly 4 shows the good text, and
                    // any other value above 3, such as 4.5 or 5, shows the great text. Lower
                    // ratings show the panel, whose visibility submitRating uses to decide whether
                    // a reason is required.
                    if (starsSelected > 3f) {
                        this@CustomerRating.ratingCommentsLayout.visibility = View.GONE
                        this@CustomerRating.messageText.visibility = View.VISIBLE
                        this@CustomerRating.messageText.text = getString(
                            if (starsSelected == 4f) R.string.txt_good else R.string.txt_great
                        )
                    } else {
                        this@CustomerRating.ratingCommentsLayout.visibility = View.VISIBLE
                        this@CustomerRating.messageText.visibility = View.GONE
                    }
                }

            // Color fix for < Lollipop
            if (Build.VERSION.SDK_INT < 21) {
                try {
                    val drawable = ratingBar.progressDrawable
                    if (drawable != null) {
                        // Below API level 21 the bar's progress drawable is tinted gray.
                        androidx.core.graphics.drawable.DrawableCompat.setTint(
                            drawable,
                            androidx.core.content.ContextCompat.getColor(
                                applicationContext,
                                R.color.Gray
                            )
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            submitButton.setOnClickListener { submitRating() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun goToHomePage() {
        try {
            // The flag is cleared first; finish then removes this screen so HomePage does not
            // return to it.
            session.putBoolean("TRIPAVAILABLE", false)
            startActivity(Intent(this, HomePage::class.java))
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun submitRating() {
        try {
            // Basic validation
            if (ratingCommentsLayout.visibility == View.VISIBLE) {
                // A reason is enforced only while the panel shows; a reason picked earlier stays
                // in selectedReason and is still sent if the rating is later raised above 3.
                if (selectedReason == "N/A") {
                    Toast.makeText(applicationContext, "Select Reason", Toast.LENGTH_LONG).show()
                    return
                }
            }

            // Clean rating string (remove ".0")
            val rating = ratingBar.rating.toString().replace(".0", "")

            // The rating string drops ".0", so 4.0 is sent as "4" and 3.5 stays "3.5".
            val requestObj = JSONObject().apply {
                put("BookingId", bookingId)
                put("Rating", rating)
                put("ReasonForLowRating", selectedReason)
                put(
                    "unitno",
                    settingsStore.getDeviceId()
                )
                put(
                    "ShiftID",
                    settingsStore.getShiftId()
                )
            }

            ApiRequester(
                this,
                true,
                "Please Wait..",
                object : ResponseCallback {
                    override fun onSuccess(json: JSONObject) {
                        try {
                            // Only a true Status shows the server's Response text and goes home; a
                            // false Status leaves the user on this screen, and a missing Status
                            // throws, so the catch still goes home.
                            if (json.getBoolean("Status")) {
                                Toast.makeText(
                                    applicationContext,
                                    json.optString("Response"),
                                    Toast.LENGTH_LONG
                                ).show()
                                goToHomePage()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            goToHomePage()
                        }
                    }

                    override fun onFailure(errorString: String) {
                        try {
                            // A failed request still leaves the screen after the toast, so the
                            // rating is not resubmitted.
                            showToast(errorString)
                            goToHomePage()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            ).postJson("CustomerRating", requestObj)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun createReasonButton(reason: String, index: Int): View {
        val rdbtn = RadioButton(this)
        // Reasons get ids 1, 2, 3 and so on, which the group's change listener matches against
        // checkedId.
        rdbtn.id = index + 1 // ids start from 1

        val reasons = reason.split("\\|".toRegex())
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()

        // The split matches the one in loadReasons, so every index from that loop is in range
        // here.
        rdbtn.text = reasons[index]

        // px padding 16
        rdbtn.setPadding(16, 16, 16, 16)
        return rdbtn
    }
}
