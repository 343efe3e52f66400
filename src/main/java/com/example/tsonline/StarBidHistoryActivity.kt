/*
 * Shows a user's starline bid history for a date range and a chosen time slot, fetched by form
 * POST and listed in a RecyclerView. onCreate binds the views, sets both dates to today and makes
 * a first fetch that also fills the time spinner; later fetches come from the search button.
 * Spinner names and timeIds are filled together with a placeholder at index 0, so a spinner
 * position indexes straight into timeIds. bidList is the same list the adapter holds, so each
 * response clears and refills it and then notifies the adapter.
 */
package com.example.tsonline

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class StarBidHistoryActivity : AppCompatActivity() {

    private lateinit var tvFromDate: TextView
    private lateinit var tvToDate: TextView
    private lateinit var spinnerTime: Spinner
    private lateinit var rvHistory: RecyclerView
    private lateinit var loader: ProgressBar
    private lateinit var tvNoData: TextView
    private lateinit var starlineAdapter: StarlineAdapter

    private val bidList = ArrayList<StarlineBidModel>()
    private val timeNames = ArrayList<String>()
    private val timeIds = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Force light mode
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_star_bid_history)

        val mainView = findViewById<View>(R.id.main)
        mainView?.let {
            // Edge-to-edge drawing puts content behind the system bars, so the root is padded by
            // their insets; the insets are returned unconsumed.
            ViewCompat.setOnApplyWindowInsetsListener(it) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
                insets
            }
        }

        // Bind views (layout shares its IDs with the jackpot history screen)
        val btnBack: ImageView = findViewById(R.id.btnBack)
        val btnSearch: Button = findViewById(R.id.btnSearch)
        rvHistory = findViewById(R.id.rvJackpotHistory)
        loader = findViewById(R.id.jackpotLoader)
        tvNoData = findViewById(R.id.tvNoJackpotData)
        tvFromDate = findViewById(R.id.tvFromDate)
        tvToDate = findViewById(R.id.tvToDate)
        spinnerTime = findViewById(R.id.spinnerJackpotTime)

        // Replace the jackpot "no data" text with the starline one
        val tvTitle: TextView? = findViewById(R.id.tvNoJackpotData)
        tvTitle?.text = "No Starline Records Found"

        btnBack.setOnClickListener { finish() }

        // Default both dates to today
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // The pattern yields zero-padded months and days, and these strings are sent unchanged as
        // the from and to parameters.
        val currentDate = sdf.format(Date())
        tvFromDate.text = currentDate
        tvToDate.text = currentDate

        // Calendar Date Pickers
        tvFromDate.setOnClickListener { openDatePicker(tvFromDate) }
        tvToDate.setOnClickListener { openDatePicker(tvToDate) }

        // Setup RecyclerView
        rvHistory.layoutManager = LinearLayoutManager(this)
        starlineAdapter = StarlineAdapter(bidList)
        rvHistory.adapter = starlineAdapter

        // Initial load also fills the time spinner
        fetchStarlineHistory(isFirstTime = true)

        btnSearch.setOnClickListener {
            // Position 0 is the Choose Time placeholder with id "0". Before the first response the
            // spinner has no adapter, its position is -1 rather than 0, and the fetch then sends
            // time_id "0".
            if (spinnerTime.selectedItemPosition == 0) {
                Toast.makeText(this, "Please Choose Time", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            fetchStarlineHistory(isFirstTime = false)
        }
    }
    private fun openDatePicker(tv: TextView) {
        val c = Calendar.getInstance()
        // DatePickerDialog months are zero-based, hence m + 1: picking March gives m = 2, written
        // as 3. The dialog always opens on today, not on the date already in the field.
        DatePickerDialog(this, { _, y, m, d -> tv.text = "$y-${m + 1}-$d" },
            c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun fetchStarlineHistory(isFirstTime: Boolean) {
        loader.visibility = View.VISIBLE
        tvNoData.visibility = View.GONE

        val sharedPref = getSharedPreferences("UserSession", MODE_PRIVATE)
        val uid = sharedPref.getString("user_id", "0") ?: "0"
        // Until the first response has filled timeIds, the time id falls back to "0".
        val tId = if (timeIds.isNotEmpty()) timeIds[spinnerTime.selectedItemPosition] else "0"

        val listener = Response.Listener<String> { response ->
            loader.visibility = View.GONE
            try {
                val json = JSONObject(response)

                if (isFirstTime) {
                    val timesArray = json.getJSONArray("times")
                    // The lists are rebuilt only on the first load, with the placeholder first so
                    // indexes line up: a first time from the server sits at spinner position 1 and
                    // timeIds[1].
                    timeNames.clear(); timeIds.clear()
                    timeNames.add("Choose Time"); timeIds.add("0")
                    for (i in 0 until timesArray.length()) {
                        val item = timesArray.getJSONObject(i)
                        timeNames.add(item.getString("name"))
                        timeIds.add(item.getString("id"))
                    }
                    // A new adapter resets the selection to position 0, the placeholder, so a time
                    // must be chosen before searching.
                    spinnerTime.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, timeNames)
                }

                val dataArray = json.getJSONArray("data")
                bidList.clear()
                if (dataArray.length() == 0) {
                    // With no records, the initial load shows an empty list and no message, while
                    // a search shows the no-data text.
                    if (!isFirstTime) tvNoData.visibility = View.VISIBLE
                } else {
                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        // The values are passed by position in this order. A missing key throws
                        // and goes to the catch, leaving bidList with only the rows added so far.
                        bidList.add(StarlineBidModel(
                            item.getString("play_time"),
                            item.getString("game_type"),
                            item.getString("num"),
                            item.getString("amount"),
                            item.getString("before"),
                            item.getString("after"),
                            item.getString("win"),
                            item.getString("status"),
                            item.getString("date")
                        ))
                    }
                }
                starlineAdapter.notifyDataSetChanged()
            } catch (e: Exception) {
                e.printStackTrace()
                // The adapter is notified here too so the list matches bidList after it was
                // cleared or partly refilled.
                starlineAdapter.notifyDataSetChanged()
                Toast.makeText(this, "Server Error", Toast.LENGTH_SHORT).show()
            }
        }

        val errorListener = Response.ErrorListener {
            // On a network failure bidList and the list on screen are left as they were.
            loader.visibility = View.GONE
            Toast.makeText(this, "Network Error!", Toast.LENGTH_SHORT).show()
        }

        val request = object : StringRequest(Method.POST, "https://betting-api.example/api/starline_bid_history.php", listener, errorListener) {
            // Volley calls this when it builds the form-encoded body, so the dates are read from
            // the text views at that moment.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "user_id" to uid,
                    "time_id" to tId,
                    "from" to tvFromDate.text.toString(),
                    "to" to tvToDate.text.toString()
                )
            }
        }
        // Volley delivers both listeners on the main thread, which lets them update the views
        // directly.
        AppRequestQueue.get(this).add(request)
    }
}
