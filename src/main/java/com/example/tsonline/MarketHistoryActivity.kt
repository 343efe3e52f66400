/*
 * Shows the user's bid history in a RecyclerView, filtered by market and by a from/to date range.
 * On create both dates are set to today and one POST request is made; its reply fills the market
 * spinner and the first bid list. Later searches use the same endpoint with the chosen market.
 * Market names and ids are kept in two parallel lists whose index matches the spinner position,
 * and position 0 is a placeholder whose id is "0". bidList is shared with BidAdapter, so it is
 * cleared and refilled in place and the adapter is then notified.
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

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class MarketHistoryActivity : AppCompatActivity() {

    private lateinit var rvHistory: RecyclerView
    private lateinit var loader: ProgressBar
    private lateinit var tvNoData: TextView
    lateinit var tvFromDate: TextView
    lateinit var tvToDate: TextView
    private lateinit var spinnerMarket: Spinner

    /**
     * This same list instance is handed to BidAdapter. Assigning a new list instead of clearing
     * this one would leave the adapter showing the old rows.
     */
    private val bidList = ArrayList<BidModel>()
    private lateinit var bidAdapter: BidAdapter

    // Spinner data lists
    private val marketNames = ArrayList<String>()
    /**
     * Index-aligned with marketNames and with the spinner positions. It stays empty until the
     * first reply arrives.
     */
    private val marketIds = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the light theme is in force when the activity's views are
        // inflated.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_market_history)

        // Pads the root view by the system bar insets, because edge-to-edge drawing lets content
        // sit behind those bars. The ?.let skips this step if the layout has no view with this id.
        findViewById<View>(R.id.main)?.let { mainView ->
            ViewCompat.setOnApplyWindowInsetsListener(mainView) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
                insets
            }
        }

        val btnBack = findViewById<ImageView>(R.id.btnBack)
        val btnSearch = findViewById<Button>(R.id.btnSearch)
        rvHistory = findViewById(R.id.rvBidHistory)
        loader = findViewById(R.id.historyLoader)
        tvNoData = findViewById(R.id.tvNoHistory)
        tvFromDate = findViewById(R.id.tvFromDate)
        tvToDate = findViewById(R.id.tvToDate)
        spinnerMarket = findViewById(R.id.spinnerMarket)

        btnBack.setOnClickListener { finish() }

        // Both dates start as today in yyyy-MM-dd form, so the first request covers a single day.
        val todayDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        tvFromDate.text = todayDate
        tvToDate.text = todayDate

        tvFromDate.setOnClickListener { openDatePicker(tvFromDate) }
        tvToDate.setOnClickListener { openDatePicker(tvToDate) }

        rvHistory.layoutManager = LinearLayoutManager(this)
        bidAdapter = BidAdapter(bidList)
        rvHistory.adapter = bidAdapter

        // Pehli baar data fetch karein aur list bharein
        fetchBidHistory(isFirstTime = true)

        // Position 0 is the "Choose Market" placeholder, so a search is refused until a real
        // market is picked.
        btnSearch.setOnClickListener {
            if (spinnerMarket.selectedItemPosition == 0) {
                Toast.makeText(this, "Please Choose Market", Toast.LENGTH_SHORT).show()
            } else {
                fetchBidHistory(isFirstTime = false)
            }
        }
    }

    private fun openDatePicker(tv: TextView) {
        val c = Calendar.getInstance()
        // DatePicker months are counted from 0, hence m + 1. The values are not zero-padded, so
        // month index 2 and day 5 give text ending in -3-5 rather than -03-05. The picker always
        // opens on today, not on the date already shown in the TextView.
        DatePickerDialog(this, { _, y, m, d -> tv.text = "$y-${m + 1}-$d" },
            c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun fetchBidHistory(isFirstTime: Boolean) {
        loader.visibility = View.VISIBLE
        tvNoData.visibility = View.GONE

        // Falls back to "0" when no user id is stored.
        val prefs = getSharedPreferences("UserSession", MODE_PRIVATE)
        val userId = prefs.getString("user_id", "0") ?: "0"
        // Before the first reply the id lists are empty, so the first request sends "0" as the
        // market id. The position is read now, so changing the spinner while the request is in
        // flight does not change it.
        val selectedMarketId = if (marketIds.isNotEmpty()) marketIds[spinnerMarket.selectedItemPosition] else "0"

        val url = "https://bids.example/api/bid_history.php"

        // The anonymous subclass exists only to supply the POST form fields through getParams.
        val stringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                loader.visibility = View.GONE
                try {
                    val json = JSONObject(response)

                    // 1. Agar pehli baar hai, toh Market list Spinner mein dalein
                    if (isFirstTime) {
                        // getJSONArray throws if the key is missing. That sends the whole reply to
                        // the catch block, so no bids are loaded either.
                        val marketsArray = json.getJSONArray("markets")
                        marketNames.clear()
                        marketIds.clear()

                        // The placeholder takes position 0 in both lists, which keeps every market
                        // at the same index in names and ids.
                        marketNames.add("Choose Market") // Default option
                        marketIds.add("0")

                        for (i in 0 until marketsArray.length()) {
                            val mObj = marketsArray.getJSONObject(i)
                            marketNames.add(mObj.getString("name"))
                            marketIds.add(mObj.getString("id"))
                        }

                        // Only the first reply builds the spinner, so the market list stays as it
                        // was first loaded for the life of the activity.
                        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, marketNames)
                        spinnerMarket.adapter = adapter
                    }

                    // 2. Bid History data bharein
                    val dataArray = json.getJSONArray("data")
                    // If a row later fails to parse, the rows added before it stay in the list and
                    // are shown by the notify call in the catch block.
                    bidList.clear()

                    if (dataArray.length() == 0) {
                        // On the first load an empty result shows nothing; only a search shows the
                        // no-data text.
                        if (!isFirstTime) tvNoData.visibility = View.VISIBLE
                    } else {
                        for (i in 0 until dataArray.length()) {
                            val obj = dataArray.getJSONObject(i)
                            bidList.add(
                                BidModel(
                                    obj.getString("market_name"),
                                    obj.getString("game_type"),
                                    obj.getString("session"),
                                    obj.getString("num"),
                                    obj.getString("amount"),
                                    obj.getString("before"),
                                    obj.getString("after"),
                                    obj.getString("win"),
                                    obj.getString("status"),
                                    obj.getString("date")
                                )
                            )
                        }
                    }
                    // A missing key or malformed JSON jumps to the catch block, which refreshes the
                    // adapter too, so it never shows rows that were cleared before the failure.
                    bidAdapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                    bidAdapter.notifyDataSetChanged()
                    Toast.makeText(this, "Server Error", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener {
                // On a network failure the list is neither cleared nor refreshed, so the previous
                // results stay on screen.
                loader.visibility = View.GONE
                Toast.makeText(this, "Network Error!", Toast.LENGTH_SHORT).show()
            }
        ) {
            // Volley calls this when it builds the request body, so the dates are read at that
            // point. userId and selectedMarketId were fixed earlier, when fetchBidHistory ran.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "user_id" to userId,
                    "market_id" to selectedMarketId,
                    "from" to tvFromDate.text.toString(),
                    "to" to tvToDate.text.toString()
                )
            }
        }
        // Volley delivers replies on the main thread, which is why the listeners above can change
        // views directly.
        AppRequestQueue.get(this).add(stringRequest)
    }
}
