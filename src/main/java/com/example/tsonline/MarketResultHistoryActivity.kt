/*
 * Shows every market's result for one chosen date, fetched by a POST request and listed in a
 * RecyclerView. Picking a date first calls updateDateLabel, which writes currentDate, and then
 * fetchMarketResults, whose getParams reads currentDate when the request is sent. So the label
 * must be updated before each fetch. The response refills resultList in place, and the inner
 * adapter holds that same list, so notifyDataSetChanged is enough to redraw it. A progress bar
 * replaces the list while a request is pending and is hidden again on both success and error.
 */
package com.example.tsonline

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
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
import org.json.JSONObject
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

class MarketResultHistoryActivity : AppCompatActivity() {

    // ================= UI =================
    private lateinit var rvMarketResult: RecyclerView
    private lateinit var tvSelectedDate: TextView
    /**
     * Built around resultList itself, not a copy, so changes to resultList show up after a notify
     * call.
     */
    private lateinit var adapter: MarketResultAdapter

    private lateinit var loader: ProgressBar


    // ================= DATA =================
    private val resultList = ArrayList<MarketResultModel>()
    /**
     * Date in yyyy-MM-dd form, sent as the "date" parameter; for example, month index 0 and day 7
     * give the suffix -01-07.
     */
    var currentDate = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // FORCE Light Mode
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_market_result_history)

        // Edge-to-edge draws behind the system bars, so the root view is padded by their sizes;
        // the insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                systemBars.bottom
            )
            insets
        }

        // ================= IDs =================
        rvMarketResult = findViewById(R.id.rvMarketResult)
        tvSelectedDate = findViewById(R.id.tvSelectedDate)

        loader = findViewById(R.id.resultLoader)

        val btnBack = findViewById<ImageView>(R.id.btnBack)
        val btnSelectDate = findViewById<RelativeLayout>(R.id.btnSelectDate)

        // ================= DEFAULT DATE = TODAY =================
        val calendar = Calendar.getInstance()
        // Sets currentDate to today before the first fetch at the end of onCreate, so that request
        // never goes out with an empty date.
        updateDateLabel(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )

        // ================= ADAPTER =================
        adapter = MarketResultAdapter(resultList)
        rvMarketResult.layoutManager = LinearLayoutManager(this)
        rvMarketResult.adapter = adapter

        // ================= BACK =================
        btnBack.setOnClickListener { finish() }

        // ================= DATE PICKER =================
        btnSelectDate.setOnClickListener {
            // The initial selection comes from calendar, which picks never change, so the dialog
            // opens on today rather than on the last picked date.
            DatePickerDialog(
                this,
                { _, year, month, day ->
                    updateDateLabel(year, month, day)
                    // Each pick sends a new request for the newly set currentDate.
                    fetchMarketResults()
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            ).show()
        }

        // ================= INITIAL DATA =================
        fetchMarketResults()
    }

    // =====================================================
    // DATE LABEL + API DATE (yyyy-MM-dd)
    // =====================================================
    private fun updateDateLabel(year: Int, month: Int, day: Int) {
        // Calendar and DatePicker months are zero-based, so 1 is added; %02d pads to two digits,
        // and Locale.US keeps the digits ASCII.
        val apiMonth = "%02d".format(Locale.US, month + 1)
        val apiDay = "%02d".format(Locale.US, day)

        currentDate = "$year-$apiMonth-$apiDay"
        tvSelectedDate.text = currentDate
    }

    // =====================================================
    // FETCH MARKET RESULTS (BY DATE)
    // =====================================================
    private fun fetchMarketResults() {

        // The list is hidden while loading so rows from the previous date are not shown beside the
        // spinner.
        loader.visibility = View.VISIBLE  // start loader + hide list
        rvMarketResult.visibility = View.GONE

        val url = "https://api.example/api/market_result_history.php"

        val request = object : StringRequest(
            Request.Method.POST,
            url,
            Response.Listener { response ->

                loader.visibility = View.GONE      // stop loader
                rvMarketResult.visibility = View.VISIBLE

                try {
                    val obj = JSONObject(response)
                    // The list is cleared before parsing, so a non-success reply or a parse
                    // failure leaves an empty list instead of the previous date's rows.
                    resultList.clear()

                    // optString gives an empty string when "status" is missing, so such a reply
                    // takes the else branch and shows the toast.
                    if (obj.optString("status") == "success") {
                        // getJSONArray and getString throw when a key is missing. If the third
                        // item lacks "result", the first two rows stay in the list, and the catch
                        // still displays them.
                        val arr = obj.getJSONArray("data")
                        for (i in 0 until arr.length()) {
                            val item = arr.getJSONObject(i)
                            resultList.add(
                                MarketResultModel(
                                    marketName = item.getString("name"),
                                    resultValue = item.getString("result")
                                )
                            )
                        }
                    } else {
                        Toast.makeText(this, "No results found for this date", Toast.LENGTH_SHORT).show()
                    }
                    adapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Notifies even on failure so the cleared or partly filled list is what gets
                    // drawn.
                    adapter.notifyDataSetChanged()
                }
            },
            Response.ErrorListener {

                // On a network error resultList is not touched, so rows from the last successful
                // load stay visible.
                loader.visibility = View.GONE      // stop loader
                rvMarketResult.visibility = View.VISIBLE

                Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
            }
        ) {
            // The date is sent as a form field, and its value is read from currentDate when Volley
            // builds the body, not when the request object is created.
            override fun getParams(): MutableMap<String, String> {
                return HashMap<String, String>().apply {
                    put("date", currentDate)
                }
            }
        }

        AppRequestQueue.get(this).add(request)
    }


    // =====================================================
    // ADAPTER
    // =====================================================
    inner class MarketResultAdapter(
        private val list: List<MarketResultModel>
    ) : RecyclerView.Adapter<MarketResultAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            /**
             * The market name goes into the view with id tvHistoryTime in the
             * item_starline_history layout.
             */
            val marketName: TextView = v.findViewById(R.id.tvHistoryTime)
            val resultValue: TextView = v.findViewById(R.id.tvHistoryResult)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // but leaves adding it to RecyclerView.
            val v = layoutInflater.inflate(
                R.layout.item_starline_history,
                parent,
                false
            )
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.marketName.text = item.marketName
            holder.resultValue.text = item.resultValue
        }

        /**
         * Reads the shared list's size directly, so the count is current after every clear and
         * add.
         */
        override fun getItemCount(): Int = list.size
    }
}
