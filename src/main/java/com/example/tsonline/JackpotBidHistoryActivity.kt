/*
 * Shows a user's jackpot bid history in a list, filtered by a time slot and a date range. onCreate
 * wires the views, sets both dates to today and calls fetchJackpotHistory once with isFirstTime
 * true. That POST fills both the time spinner and the bid list from one response. Later loads come
 * only from the search button, which requires a real spinner choice and then fetches with
 * isFirstTime false. bidList is shared with JackpotAdapter, so every response clears and refills
 * it in place before the adapter is notified.
 */
package com.example.tsonline

import android.app.DatePickerDialog
import android.content.Context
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

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class JackpotBidHistoryActivity : AppCompatActivity() {

    private lateinit var rvHistory: RecyclerView
    private lateinit var loader: ProgressBar
    private lateinit var tvNoData: TextView
    private lateinit var spinnerTime: Spinner
    
    lateinit var tvFromDate: TextView
    lateinit var tvToDate: TextView
    
    /**
     * This is the same list instance passed to JackpotAdapter, so it must be changed in place and
     * never reassigned, or the adapter would keep showing the old list.
     */
    private val bidList = mutableListOf<JackpotBidModel>()
    private lateinit var jackpotAdapter: JackpotAdapter
    /**
     * timeNames and timeIds are parallel lists. Spinner position i maps to timeIds[i], and index 0
     * is the "Choose Time" placeholder with id "0".
     */
    private val timeNames = mutableListOf<String>()
    private val timeIds = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the activity is created in light mode from the start.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_jackpot_bid_history)
        findViewById<View>(R.id.main)?.let {
            // Edge-to-edge lets content draw under the system bars, so the root view is padded by
            // their insets.
            ViewCompat.setOnApplyWindowInsetsListener(it) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
                insets
            }
        }

        val btnBack: ImageView = findViewById(R.id.btnBack)
        val btnSearch: Button = findViewById(R.id.btnSearch)
        rvHistory = findViewById(R.id.rvJackpotHistory)
        loader = findViewById(R.id.jackpotLoader)
        tvNoData = findViewById(R.id.tvNoJackpotData)
        tvFromDate = findViewById(R.id.tvFromDate)
        tvToDate = findViewById(R.id.tvToDate)
        spinnerTime = findViewById(R.id.spinnerJackpotTime)

        btnBack.setOnClickListener { finish() }

        // Setup Date Defaults (Today)
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // The default is zero-padded yyyy-MM-dd, while the picker writes unpadded month and day,
        // so the two sources can send differently shaped dates.
        val today = sdf.format(Date())
        tvFromDate.text = today
        tvToDate.text = today

        // Setup Date Pickers
        tvFromDate.setOnClickListener { openDatePicker(tvFromDate) }
        tvToDate.setOnClickListener { openDatePicker(tvToDate) }

        // RecyclerView Setup
        rvHistory.layoutManager = LinearLayoutManager(this)
        jackpotAdapter = JackpotAdapter(bidList)
        rvHistory.adapter = jackpotAdapter

        // Initial Data Load (Fetch times dropdown and today's data)
        fetchJackpotHistory(isFirstTime = true)

        // Search Button Logic
        btnSearch.setOnClickListener {
            val selectedTimePosition = spinnerTime.selectedItemPosition
            // Position 0 is the placeholder entry, which stands for no time being chosen.
            if (selectedTimePosition == 0) {
                Toast.makeText(this, "Please Choose Time", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            fetchJackpotHistory(isFirstTime = false)
        }
    }

    private fun openDatePicker(tv: TextView) {
        val c = Calendar.getInstance()
        DatePickerDialog(
            this,
            { _, y, m, d -> tv.text = "$y-${m + 1}-$d" },
            c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    private fun fetchJackpotHistory(isFirstTime: Boolean) {
        loader.visibility = View.VISIBLE
        tvNoData.visibility = View.GONE

        val sharedPref = getSharedPreferences("UserSession", Context.MODE_PRIVATE)
        val userId = sharedPref.getString("user_id", "0") ?: "0"
        // This relies on the spinner positions lining up with timeIds. Before the first response
        // it falls back to "0".
        val selectedTimeId = if (timeIds.isNotEmpty()) timeIds[spinnerTime.selectedItemPosition] else "0"

        val url = "https://betting-api.example/api/jackpot_bid_history.php"

        // getParams makes Volley send a form-encoded POST body. userId and selectedTimeId are
        // captured now, but the date texts are read when Volley builds the body.
        val stringRequest = object : StringRequest(Request.Method.POST, url,
            { response ->
                loader.visibility = View.GONE
                try {
                    val json = JSONObject(response)

                    // تحديث قائمة الأوقات إذا كانت أول مرة
                    if (isFirstTime) {
                        val timesArray = json.getJSONArray("times")
                        timeNames.clear()
                        timeIds.clear()
                        timeNames.add("Choose Time")
                        timeIds.add("0")
                        for (i in 0 until timesArray.length()) {
                            val obj = timesArray.getJSONObject(i)
                            timeNames.add(obj.getString("name"))
                            timeIds.add(obj.getString("id"))
                        }
                        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, timeNames)
                        spinnerTime.adapter = adapter
                    }

                    // تحديث قائمة المراهنات
                    val dataArray = json.getJSONArray("data")
                    bidList.clear()
                    if (dataArray.length() == 0) {
                        // An empty result on the first load keeps the no-data message hidden. Only
                        // an explicit search shows it.
                        if (!isFirstTime) tvNoData.visibility = View.VISIBLE
                    } else {
                        for (i in 0 until dataArray.length()) {
                            val obj = dataArray.getJSONObject(i)
                            bidList.add(JackpotBidModel(
                                obj.getString("play_time"),
                                obj.getString("game_type"),
                                obj.getString("num"),
                                obj.getString("amount"),
                                obj.getString("before"),
                                obj.getString("after"),
                                obj.getString("win"),
                                obj.getString("status"),
                                obj.getString("date")
                            ))
                        }
                    }
                    // The whole list was replaced, so a full refresh is used rather than
                    // item-level notifications.
                    jackpotAdapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A parse failure can happen after bidList was cleared or partly refilled, so
                    // the adapter is refreshed to match what remains.
                    jackpotAdapter.notifyDataSetChanged()
                    Toast.makeText(this, "Server Error", Toast.LENGTH_SHORT).show()
                }
            },
            {
                // On a network failure bidList is left untouched, so the previous results stay on
                // screen.
                loader.visibility = View.GONE
                Toast.makeText(this, "Network Error!", Toast.LENGTH_SHORT).show()
            }) {
            override fun getParams(): Map<String, String> = mapOf(
                "user_id" to userId,
                "time_id" to selectedTimeId,
                "from" to tvFromDate.text.toString(),
                "to" to tvToDate.text.toString()
            )
        }
        // Volley delivers both callbacks on the main thread, which is why they can touch views
        // directly.
        AppRequestQueue.get(this).add(stringRequest)
    }
}
