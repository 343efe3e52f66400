/*
 * Shows Starline results for one chosen day. onCreate sets the date label to today, builds the
 * list and starts the first fetch. Picking a date in the dialog rewrites currentDate and fetches
 * again. fetchHistoryData posts currentDate to historyUrl, then clears and refills historyList,
 * which HistoryAdapter reads directly. The spinner and the list swap visibility around each
 * request. historyUrl is open and protected, so a subclass can point the same screen at another
 * endpoint.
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
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

open class StarResultHistoryActivity : AppCompatActivity() {

    protected open val historyUrl = "https://game-server.example/api/starline_result_history.php"

    private lateinit var rvHistory: RecyclerView
    private lateinit var tvSelectedDate: TextView
    private lateinit var loader: ProgressBar
    /**
     * The adapter is given this same list object, so the clear and add calls in the response
     * handler show up once notifyDataSetChanged runs.
     */
    private val historyList = mutableListOf<HistoryModel>()
    private lateinit var adapter: HistoryAdapter

    /**
     * Holds the date as year-MM-dd. updateDateLabel sets it before every fetch, and getParams
     * reads it when Volley builds the request body.
     */
    internal var currentDate = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_star_result_history)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        rvHistory = findViewById(R.id.rvHistory)
        tvSelectedDate = findViewById(R.id.tvSelectedDate)
        loader = findViewById(R.id.historyLoader)
        val btnBack = findViewById<ImageView>(R.id.btnBack)
        val btnSelectDate = findViewById<RelativeLayout>(R.id.btnSelectDate)

        // Today's Date
        val calendar = Calendar.getInstance()
        // This must run before the fetch at the end of onCreate so that the first request sends a
        // real date instead of an empty one.
        updateDateLabel(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

        adapter = HistoryAdapter(historyList)
        rvHistory.layoutManager = LinearLayoutManager(this)
        rvHistory.adapter = adapter

        btnBack.setOnClickListener { finish() }

        btnSelectDate.setOnClickListener {
            // The picker always opens on the calendar captured in onCreate (today), not on the
            // last picked date. Its month is zero-based, like Calendar's.
            val dialog = DatePickerDialog(this, { _, y, m, d ->
                updateDateLabel(y, m, d)
                fetchHistoryData()
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            dialog.show()
        }

        fetchHistoryData() // Initial Fetch
    }

    private fun updateDateLabel(year: Int, month: Int, dayOfMonth: Int) {
        // Months arrive zero-based, so 1 is added before padding. For example, month 0 and day 5
        // give "-01-05" after the year.
        val paddedMonth = String.format(Locale.US, "%02d", month + 1)
        currentDate = "$year-$paddedMonth-${String.format(Locale.US, "%02d", dayOfMonth)}"
        tvSelectedDate.text = currentDate
    }

    private fun fetchHistoryData() {
        loader.visibility = View.VISIBLE
        rvHistory.visibility = View.GONE

        val request = object : StringRequest(Request.Method.POST, historyUrl,
            { response ->
                loader.visibility = View.GONE
                rvHistory.visibility = View.VISIBLE
                try {
                    val json = JSONObject(response)
                    historyList.clear()
                    // Any status other than "success" leaves the list empty, because it was
                    // already cleared, and shows a toast.
                    if (json.optString("status") == "success") {
                        val data = json.getJSONArray("data")
                        for (i in 0 until data.length()) {
                            val obj = data.getJSONObject(i)
                            historyList.add(HistoryModel(obj.getString("time"), obj.getString("result")))
                        }
                    } else {
                        Toast.makeText(this, "No results found", Toast.LENGTH_SHORT).show()
                    }
                    // A parse error lands in the catch. The list then keeps any rows added before
                    // the failure, or none, and is redrawn as it stands.
                    adapter.notifyDataSetChanged()
                } catch (e: Exception) { e.printStackTrace(); adapter.notifyDataSetChanged() }
            },
            { _ ->
                loader.visibility = View.GONE
                rvHistory.visibility = View.VISIBLE
                Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
            }) {
            // Volley sends these pairs as a form-encoded POST body, with the single field "date".
            override fun getParams(): MutableMap<String, String> {
                return hashMapOf("date" to currentDate)
            }
        }
        AppRequestQueue.get(this).add(request)
    }

    // --- Adapter Class ---
    inner class HistoryAdapter(private val list: List<HistoryModel>) : RecyclerView.Adapter<HistoryAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val time = v.findViewById<TextView>(R.id.tvHistoryTime)
            val result = v.findViewById<TextView>(R.id.tvHistoryResult)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            // Passing false lets the parent's layout params apply without attaching the row; the
            // RecyclerView attaches it itself.
            val view = layoutInflater.inflate(R.layout.item_starline_history, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val model = list[position]
            holder.time.text = model.time
            holder.result.text = model.result
        }

        override fun getItemCount(): Int = list.size
    }
}
