/*
 * Lists jackpot time slots in a two-column grid, polls the server every few seconds, and lets open
 * slots lead on to the game chooser. onCreate reads the user id from the UserSession preferences,
 * builds the adapter over marketList, and starts statusRunnable. That runnable calls
 * fetchJackpotData and reschedules itself on the main looper until onDestroy removes it. Each
 * fetch posts a JackpotMarketRequest whose uid field comes from userId. A success reply updates
 * the wallet and jodi rate and refills marketList in place. The adapter holds that same list, so
 * notifyDataSetChanged draws the new rows.
 */
package com.example.tsonline

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import org.json.JSONObject

class JackpotHomeActivity : AppCompatActivity() {

    /**
     * Left public because JackpotMarketRequest reads it when it builds the POST parameters.
     */
    var userId = ""
    /**
     * The adapter renders this exact list, so it is cleared and refilled rather than replaced.
     */
    private val marketList = mutableListOf<JackpotMarket>()
    private lateinit var adapter: JackpotAdapter

    private lateinit var rvMarkets: RecyclerView
    private lateinit var txtWalletBalance: TextView
    private lateinit var rateJackpotJodi: TextView
    private lateinit var starlineLoader: ProgressBar

    /**
     * Tied to the main looper, so polling and the UI updates it triggers both run on the main
     * thread.
     */
    private val statusHandler = Handler(Looper.getMainLooper())
    private lateinit var statusRunnable: Runnable

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_jackpot_home)

        val rootView = findViewById<View>(R.id.main)
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val preferences = getSharedPreferences("UserSession", Context.MODE_PRIVATE)
        // With no stored session the id is empty, and that value is then posted as uid.
        userId = preferences.getString("user_id", "") ?: ""

        txtWalletBalance = findViewById(R.id.txtWalletBalance)
        rvMarkets = findViewById(R.id.rvJackpotMarkets)
        rateJackpotJodi = findViewById(R.id.rateJackpotJodi)
        starlineLoader = findViewById(R.id.starlineLoader)

        // Reached only for open markets, because the row click checks isOpen first; market.time is
        // sent as MARKET_NAME, so the chooser header shows the slot time.
        adapter = JackpotAdapter(marketList) { market ->
            val intent = Intent(this, JackpotGameSelectActivity::class.java).apply {
                putExtra("TIME_ID", market.id)
                putExtra("MARKET_NAME", market.time)
            }
            startActivity(intent)
        }

        rvMarkets.layoutManager = GridLayoutManager(this, 2)
        rvMarkets.adapter = adapter

        statusRunnable = object : Runnable {
            override fun run() {
                fetchJackpotData()
                statusHandler.postDelayed(this, 4000) // 4 seconds polling
            }
        }
        // post runs the first fetch at once, and each run queues the next one 4000 ms later
        // whether or not the previous request has answered, so requests can overlap.
        statusHandler.post(statusRunnable)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<LinearLayout>(R.id.btnHistory).setOnClickListener {
            startActivity(Intent(this, JackpotResultHistoryActivity::class.java))
        }
    }

    private fun fetchJackpotData() {
        // The loader appears only while the list is empty, so later polls refresh quietly. A
        // success reply with zero markets leaves the list empty, which makes the next poll show
        // the loader again.
        if (marketList.isEmpty()) {
            starlineLoader.visibility = View.VISIBLE
            rvMarkets.visibility = View.GONE
        }

        val listener = Response.Listener<String> { response ->
            try {
                val obj = JSONObject(response)
                // Any other status changes nothing: earlier rows stay, and on the first fetch the
                // loader stays visible.
                if (obj.optString("status") == "success") {
                    val walletRaw = obj.optString("wallet", "0")
                    // Drops everything after the first dot without rounding, so "1250.75" shows as
                    // "₹ 1250"; a value with no dot is shown whole.
                    txtWalletBalance.text = "₹ " + walletRaw.substringBefore(".")

                    // The rate label changes only when a rates object is present; if jackpot_jodi
                    // is missing there, the label reads "Jackpot Jodi\n1-95".
                    val rates = obj.optJSONObject("rates")
                    rates?.let {
                        val jodiRate = it.optString("jackpot_jodi", "95")
                        rateJackpotJodi.text = "Jackpot Jodi\n1-$jodiRate"
                    }

                    val marketsJson = obj.optJSONArray("markets")
                    // Clearing first stops repeated polls from piling up duplicate rows; if
                    // markets is absent, the list ends up empty.
                    marketList.clear()
                    marketsJson?.let { arr ->
                        for (i in 0 until arr.length()) {
                            // Throws if an element is not an object; the catch below then keeps
                            // the rows added before it and draws them.
                            val item = arr.getJSONObject(i)
                            val id = item.optString("id")
                            val time = item.optString("time")
                            val resultValue = item.optString("result")
                            // optBoolean gives false for a missing key, so such a slot is shown as
                            // closed.
                            val isOpen = item.optBoolean("is_open")
                            marketList.add(JackpotMarket(id, time, resultValue, isOpen))
                        }
                    }
                    adapter.notifyDataSetChanged()
                    starlineLoader.visibility = View.GONE
                    rvMarkets.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                // Also reached when the reply is not JSON at all; the notify shows whatever rows
                // are in the list at that point.
                e.printStackTrace()
                adapter.notifyDataSetChanged()
                starlineLoader.visibility = View.GONE
                rvMarkets.visibility = View.VISIBLE
            }
        }

        // On a network failure the list is kept as it was and a toast appears, once for every
        // failed poll.
        val errorListener = Response.ErrorListener {
            starlineLoader.visibility = View.GONE
            rvMarkets.visibility = View.VISIBLE
            Toast.makeText(this, "Network Error!", Toast.LENGTH_SHORT).show()
        }

        val request = JackpotMarketRequest("https://app-backend.example/api/jackpot_market.php", this, listener, errorListener)
        AppRequestQueue.get(this).add(request)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes pending runs so polling stops with the activity; a request already added to the
        // queue is not cancelled here.
        statusHandler.removeCallbacks(statusRunnable)
    }

    inner class JackpotAdapter(
        private val list: List<JackpotMarket>,
        private val onClick: (JackpotMarket) -> Unit
    ) : RecyclerView.Adapter<JackpotAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_jackpot_market, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tvTime.text = item.time
            holder.tvResult.text = item.result

            // Both branches set every text and colour, because a recycled holder still carries the
            // last slot's state.
            if (item.isOpen) {
                holder.tvStatus.text = "Open For Today"
                holder.tvStatus.setTextColor(Color.parseColor("#2E7D32"))
                holder.btnPlay.text = "PLAY"
                holder.btnPlay.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#2196F3"))
            } else {
                holder.tvStatus.text = "Close For Today"
                holder.tvStatus.setTextColor(Color.RED)
                holder.btnPlay.text = "CLOSED"
                holder.btnPlay.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FF9800"))
            }

            // The row and its button share this check, and item is fixed at bind time; a closed
            // slot shows a toast instead of navigating.
            val clickAction = View.OnClickListener {
                if (item.isOpen) onClick(item)
                else Toast.makeText(holder.itemView.context, "Jackpot Closed!", Toast.LENGTH_SHORT).show()
            }

            holder.itemView.setOnClickListener(clickAction)
            holder.btnPlay.setOnClickListener(clickAction)
        }

        override fun getItemCount(): Int = list.size

        /**
         * Looks up the four child views once, when the holder is created.
         */
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvTime: TextView = v.findViewById(R.id.tvTime)
            val tvStatus: TextView = v.findViewById(R.id.tvStatus)
            val tvResult: TextView = v.findViewById(R.id.tvResult)
            val btnPlay: Button = v.findViewById(R.id.btnPlay)
        }
    }
}
