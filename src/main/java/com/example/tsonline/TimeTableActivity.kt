/*
 * Shows a list of market names with their open and close times, fetched from a JSON endpoint when
 * the screen is created. onCreate wires up the views and hands the shared timeTableList to
 * TimeTableAdapter. fetchTimeTable then refills that same list in place and notifies the adapter,
 * so the list object itself must never be replaced. The loader and the empty-state text are
 * toggled around the request: a network failure shows a toast, while unparseable data shows the
 * empty-state text.
 */
package com.example.tsonline

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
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

class TimeTableActivity : AppCompatActivity() {

    private lateinit var rvTimeTable: RecyclerView
    private lateinit var loader: ProgressBar
    private lateinit var tvNoData: TextView
    
    /**
     * The adapter reads this list directly, so it is only ever cleared and refilled, never
     * reassigned.
     */
    private val timeTableList = mutableListOf<TimeTableModel>()
    private lateinit var timeTableAdapter: TimeTableAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so light mode is already in force when the activity's theme is
        // applied.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_time_table)

        // Pads the root view by the system-bar insets so edge-to-edge content is not drawn under
        // the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).text = "Market Time Table"

        rvTimeTable = findViewById(R.id.rvTimeTable)
        loader = findViewById(R.id.pbLoader)
        tvNoData = findViewById(R.id.tvNoData)

        rvTimeTable.layoutManager = LinearLayoutManager(this)
        timeTableAdapter = TimeTableAdapter(timeTableList)
        rvTimeTable.adapter = timeTableAdapter

        fetchTimeTable()
    }

    private fun fetchTimeTable() {
        loader.visibility = View.VISIBLE
        tvNoData.visibility = View.GONE
        val url = "https://timetable-service.example/api/time_table.php"
        
        val request = StringRequest(Request.Method.GET, url, { res ->
            loader.visibility = View.GONE
            try {
                val j = JSONObject(res)
                // Any other status skips both the list update and the empty-state text, leaving
                // only the hidden loader.
                if(j.getString("status") == "success") {
                    val arr = j.getJSONArray("data")
                    // Cleared before refilling so that another fetch replaces the rows instead of
                    // appending duplicates.
                    timeTableList.clear()
                    for(i in 0 until arr.length()) {
                        val item = arr.getJSONObject(i)
                        timeTableList.add(TimeTableModel(
                            item.getString("name"), 
                            item.getString("open"), 
                            item.getString("close")
                        ))
                    }
                    // An empty array counts as no data, e.g. {"status":"success","data":[]} shows
                    // the empty-state text with zero rows.
                    if (timeTableList.isEmpty()) tvNoData.visibility = View.VISIBLE
                    timeTableAdapter.notifyDataSetChanged()
                }
            } catch(e: Exception) { 
                e.printStackTrace()
                // Covers malformed JSON and missing keys, because getString, getJSONArray and
                // getJSONObject throw rather than return defaults.
                tvNoData.visibility = View.VISIBLE
            }
        }, {
            loader.visibility = View.GONE
            Toast.makeText(this, "Network Error!", Toast.LENGTH_SHORT).show()
        })
        AppRequestQueue.get(this).add(request)
    }
}
