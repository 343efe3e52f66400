/*
 * Shows a weekly chart for one market. onCreate reads the market id and name from the launching
 * intent and wires a RecyclerView to a ChartAdapter backed by chartList. If an id is present,
 * fetchChartData sends a GET request through AppRequestQueue. The response is parsed as a JSON
 * array, with each object becoming a ChartModel. chartList is cleared and refilled in place, then
 * the adapter is told to redraw. Parse and network failures are reported only by a toast.
 */
package com.example.tsonline

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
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

import org.json.JSONArray

class ChartActivity : AppCompatActivity() {

    private lateinit var rvChart: RecyclerView
    private lateinit var adapter: ChartAdapter
    /**
     * The adapter receives this same list instance, so rows must be changed through it rather than
     * by assigning a new list. It starts empty, so the screen shows no rows until a response
     * arrives.
     */
    private val chartList = mutableListOf<ChartModel>()

    override fun onCreate(savedInstanceState: Bundle?) {

        // This sets night mode off for the whole app, not just this screen, and is applied before
        // super.onCreate.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        setContentView(R.layout.activity_chart)

        // --- SYSTEM BARS ---
        val mainLayout = findViewById<View?>(R.id.main)
        if (mainLayout != null) {
            // With edge-to-edge drawing, content would sit under the status and navigation bars,
            // so the root is padded by the system bar insets.
            ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
                insets
            }
        }

        rvChart = findViewById(R.id.rvChart)
        val btnBack: ImageView = findViewById(R.id.btnBack)
        val tvMarketName: TextView = findViewById(R.id.tvMarketName)

        // A missing extra becomes an empty string, which the check below routes to the toast
        // instead of a request.
        val marketId = intent.getStringExtra("market_id") ?: ""
        val marketName = intent.getStringExtra("market_name")
        // For example, the name "Alpha" gives "Alpha Chart", and a missing name gives "Chart
        // Chart".
        tvMarketName.text = "${marketName ?: "Chart"} Chart"

        rvChart.layoutManager = LinearLayoutManager(this)
        adapter = ChartAdapter(chartList)
        rvChart.adapter = adapter

        btnBack.setOnClickListener { finish() }

        if (marketId.isNotEmpty()) {
            fetchChartData(marketId)
        } else {
            Toast.makeText(this, "Market ID not found!", Toast.LENGTH_SHORT).show()
        }
    }

    private fun fetchChartData(marketId: String) {
        // Uri.encode escapes the id so characters such as & or spaces cannot change the query
        // string.
        val url = "https://charts.example/api/chart.php?market_id=${Uri.encode(marketId)}"
        val queue = AppRequestQueue.get(this)

        val request = StringRequest(
            Request.Method.GET, url,
            { response ->
                try {
                    // The body must be a top-level JSON array, and each object needs all eight
                    // string keys. Otherwise a throw lands in the catch below.
                    val array = JSONArray(response)
                    chartList.clear()
                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)
                        chartList.add(

                            ChartModel(
                                obj.getString("date_range"),
                                obj.getString("Mon"),
                                obj.getString("Tue"),
                                obj.getString("Wed"),
                                obj.getString("Thu"),
                                obj.getString("Fri"),
                                obj.getString("Sat"),
                                obj.getString("Sun")

                            )
                        )
                    }
                    // This is called once, after the whole list is rebuilt, so the RecyclerView
                    // redraws all rows together.
                    adapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, "Data parsing error", Toast.LENGTH_SHORT).show()
                }
            },
            { error ->
                Toast.makeText(this, "Network Error: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        )
        // The request runs asynchronously, and only one of the two callbacks above fires for it.
        queue.add(request)
    }
}
