/*
 * Shows the starline market list with the user's wallet and payout rates, refreshing all three by
 * polling a backend endpoint every four seconds. onCreate reads the user id from shared
 * preferences, binds the views and builds StarlineAdapter over the shared marketList. It then
 * starts statusRunnable, which calls fetchStarlineData and reschedules itself until onDestroy
 * removes it. Each success response refills marketList in place and notifies the adapter, which
 * holds that same list. Tapping an open market opens StarGameSelectActivity with the market's id
 * and time, while a closed market only shows a toast.
 */
package com.example.tsonline

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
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
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject

class StarHomeActivity : AppCompatActivity() {

    private lateinit var txtWalletBalance: TextView
    private lateinit var rvMarkets: RecyclerView
    private lateinit var starlineLoader: ProgressBar
    private lateinit var adapter: StarlineAdapter
    /**
     * Owned by the activity but read directly by the adapter, so it must be changed in place and
     * never reassigned, with every change followed by a notify call.
     */
    private val marketList = mutableListOf<StarlineMarket>()
    var userId = ""
    private val statusHandler = Handler(Looper.getMainLooper())
    /**
     * lateinit because the runnable refers to itself to reschedule; onDestroy relies on onCreate
     * having set it.
     */
    private lateinit var statusRunnable: Runnable

    private lateinit var rateSingleDigit: TextView
    private lateinit var rateDoublePanna: TextView
    private lateinit var rateSinglePanna: TextView
    private lateinit var rateTriplePanna: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_star_home)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val prefs = getSharedPreferences("UserSession", MODE_PRIVATE)
        // Empty both when the key is absent and when a null is stored, so the request
        // sends no user's id.
        userId = prefs.getString("user_id", "") ?: ""

        txtWalletBalance = findViewById(R.id.txtWalletBalance)
        rvMarkets = findViewById(R.id.rvStarlineMarkets)

        rateSingleDigit = findViewById(R.id.rateSingleDigit)
        rateDoublePanna = findViewById(R.id.rateDoublePanna)
        rateSinglePanna = findViewById(R.id.rateSinglePanna)
        rateTriplePanna = findViewById(R.id.rateTriplePanna)
        starlineLoader = findViewById(R.id.starlineLoader)

        // MARKET_NAME gets the market's time string, which becomes the header on the game select
        // screen.
        adapter = StarlineAdapter(marketList) { market ->
            val intent = Intent(this, StarGameSelectActivity::class.java).apply {
                putExtra("TIME_ID", market.id)
                putExtra("MARKET_NAME", market.time)
            }
            startActivity(intent)
        }
        rvMarkets.layoutManager = LinearLayoutManager(this)
        rvMarkets.adapter = adapter

        // Refresh market status every 4 seconds
        statusRunnable = object : Runnable {
            // Fetches first, then schedules. The next run comes 4000 ms after this one, not after
            // the response arrives, so slow responses can overlap.
            override fun run() {
                fetchStarlineData()
                statusHandler.postDelayed(this, 4000)
            }
        }
        // post, not a direct call, so the first fetch runs on a later main-loop pass, after
        // onCreate has finished.
        statusHandler.post(statusRunnable)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        findViewById<LinearLayout>(R.id.btnHistory).setOnClickListener {
            startActivity(Intent(this, StarResultHistoryActivity::class.java))
        }
    }

    /**
     * Posts uid to the market endpoint and applies a success response to the wallet, rates and
     * list. Volley delivers both callbacks on the main thread, so the views are touched safely
     * from there.
     */
    private fun fetchStarlineData() {
        // The loader replaces the list only while nothing is loaded, so later polls refresh
        // quietly instead of flashing the spinner.
        if (marketList.isEmpty()) {
            starlineLoader.visibility = View.VISIBLE
            rvMarkets.visibility = View.GONE
        }

        val url = "https://backend.example/api/starline_market.php"
        val request = object : StringRequest(Method.POST, url,
            { response ->
                try {
                    val json = JSONObject(response)
                    // Any other status changes nothing, including the loader, which stays up if it
                    // was shown.
                    if (json.optString("status") == "success") {
                        // The wallet is cut at the first dot, not rounded: 1250.75 shows as ₹
                        // 1250, and a missing field shows ₹ 0.
                        var w = json.optString("wallet", "0")
                        if (w.contains(".")) w = w.substringBefore(".")
                        txtWalletBalance.text = "₹ $w"

                        // When rates is absent the four labels keep their earlier text. When it is
                        // present, a missing key falls back to its default, so no single_digit
                        // gives Single Digit and then 1-9.5 on the next line.
                        val ratesJson = json.optJSONObject("rates")
                        if (ratesJson != null) {
                            rateSingleDigit.text = "Single Digit\n1-${ratesJson.optString("single_digit", "9.5")}"
                            rateSinglePanna.text = "Single Panna\n1-${ratesJson.optString("single_panna", "140")}"
                            rateDoublePanna.text = "Double Panna\n1-${ratesJson.optString("double_panna", "280")}"
                            rateTriplePanna.text = "Triple Panna\n1-${ratesJson.optString("triple_panna", "700")}"
                        }

                        val marketsArr = json.optJSONArray("markets")
                        // Cleared before parsing, so a success reply with no markets array empties
                        // the list.
                        marketList.clear()
                        if (marketsArr != null) {
                            for (i in 0 until marketsArr.length()) {
                                // getJSONObject throws if an entry is not an object; the catch
                                // below then drops the rest of this response, leaving the list
                                // partly filled, and shows what was read.
                                val obj = marketsArr.getJSONObject(i)
                                marketList.add(StarlineMarket(
                                    id = obj.optString("id"),
                                    time = obj.optString("time"),
                                    result = obj.optString("result"),
                                    isOpen = obj.optBoolean("is_open")
                                ))
                            }
                        }
                        adapter.notifyDataSetChanged()
                        
                        // Data loaded - hide loader, show list
                        starlineLoader.visibility = View.GONE
                        rvMarkets.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    // A parse failure still hides the loader and shows whatever was read, so the
                    // screen does not stay on the spinner after an exception.
                    e.printStackTrace()
                    adapter.notifyDataSetChanged()
                    starlineLoader.visibility = View.GONE
                    rvMarkets.visibility = View.VISIBLE
                }
            },
            { 
                // Network failures show the toast on every poll, so during an outage the message
                // repeats every four seconds.
                starlineLoader.visibility = View.GONE
                rvMarkets.visibility = View.VISIBLE
                Toast.makeText(this, "Network Error!", Toast.LENGTH_SHORT).show() 
            }) {
            // Sends uid as a form field in the POST body; an empty userId is sent as an empty
            // value.
            override fun getParams() = hashMapOf("uid" to userId)
        }
        AppRequestQueue.get(this).add(request)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the callbacks ends the polling loop. A request already sent can still complete
        // after this.
        statusHandler.removeCallbacks(statusRunnable)
    }

    /**
     * inner so it can use the activity's layoutInflater to inflate rows.
     */
    inner class StarlineAdapter(
        private val list: List<StarlineMarket>,
        private val onClick: (StarlineMarket) -> Unit
    ) : RecyclerView.Adapter<StarlineAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvTime: TextView = v.findViewById(R.id.tvTime)
            val tvStatus: TextView = v.findViewById(R.id.tvStatus)
            val tvResult: TextView = v.findViewById(R.id.tvResult)
            val btnPlay: Button = v.findViewById(R.id.btnPlay)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = layoutInflater.inflate(R.layout.item_starline_market, parent, false)
            return VH(view)
        }

        /**
         * Both branches set every view state, because a recycled holder keeps whatever the
         * previous market left on it.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val market = list[position]
            holder.tvTime.text = market.time
            holder.tvResult.text = market.result

            if (market.isOpen) {
                holder.tvStatus.text = "Open For Today"
                holder.tvStatus.setTextColor(Color.parseColor("#2E7D32"))
                holder.btnPlay.text = "PLAY"
                holder.btnPlay.isEnabled = true
                holder.btnPlay.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#2196F3"))
            } else {
                holder.tvStatus.text = "Close For Today"
                holder.tvStatus.setTextColor(Color.RED)
                holder.btnPlay.text = "CLOSED"
                // Kept enabled so that tapping CLOSED reaches clickAction and shows the Market
                // Closed! toast instead of ignoring the tap.
                holder.btnPlay.isEnabled = true
                holder.btnPlay.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FF9800"))
            }

            // One listener is shared by the row and its button. It captures this market and is
            // replaced on each bind, so a recycled row never opens a market it showed earlier.
            val clickAction = View.OnClickListener {
                if (market.isOpen) onClick(market)
                else Toast.makeText(holder.itemView.context, "Market Closed!", Toast.LENGTH_SHORT).show()
            }

            holder.itemView.setOnClickListener(clickAction)
            holder.btnPlay.setOnClickListener(clickAction)
        }

        override fun getItemCount() = list.size
    }
}
