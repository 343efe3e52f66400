/*
 * Lets the user build a list of Full Sangam bets (an open panna, a close panna and points), shows
 * them with a running total, and submits them all in one POST to the endpoint that is also polled
 * for status. onCreate reads the user id from shared preferences and the market id from the
 * intent, then starts a main-thread loop that sends a status request every 2 seconds. Each status
 * reply refreshes the wallet text and minLimit, and ends the screen once the market is no longer
 * open. addBet checks input against the latest minLimit and appends to betList; the inner adapter
 * reads betList directly, and its delete taps shrink both betList and totalAmount. onDestroy stops
 * the loop.
 */
package com.example.tsonline

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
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
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONArray
import org.json.JSONObject

class FullSangamActivity : AppCompatActivity() {

    // UI Components
    private lateinit var etOpenPanna: EditText
    private lateinit var etClosePanna: EditText
    private lateinit var etPoints: EditText
    private lateinit var rvBidsList: RecyclerView
    private lateinit var tvTotalPoints: TextView
    private lateinit var txtWalletBalance: TextView

    // Data
    private var userId = ""
    /**
     * Comes from the MARKET_ID intent extra, is empty when that extra is absent, and is sent with
     * every request.
     */
    private var marketId = ""
    /**
     * Running sum of points in betList, adjusted by addBet and by the row delete handler rather
     * than recomputed from the list.
     */
    private var totalAmount = 0
    /**
     * Replaced by min_bet from each status reply, so 10 applies only until the first reply
     * arrives.
     */
    private var minLimit = 10 // Default
    /**
     * Backing list for the adapter; the order of additions is both the display order and the
     * submit order.
     */
    private val betList = ArrayList<FullSangamBet>()

    /**
     * Bound to the main looper, so the polling runnable and the UI changes it triggers run on the
     * UI thread.
     */
    private val statusHandler = Handler(Looper.getMainLooper())
    /**
     * Declared lateinit because the runnable reschedules itself through this, and it is assigned
     * in onCreate before the first post.
     */
    private lateinit var statusRunnable: Runnable

    /**
     * combo exists only for display as "open-close"; submitBets sends the two pannas and the
     * points but not combo.
     */
    data class FullSangamBet(val openPanna: String, val closePanna: String, val points: Int, val combo: String)

    /**
     * Single endpoint; the action field in each body selects between "status" and "submit_bet".
     */
    private val apiUrl = "https://betting-service.example/api/full_sangam.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Always use light mode
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_full_sangam)

        // Edge-to-edge drawing puts content under the system bars, so the root is padded by their
        // sizes; returning insets unconsumed still passes them on to children.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Init UI
        etOpenPanna = findViewById(R.id.etOpenPanna)
        etClosePanna = findViewById(R.id.etClosePanna)
        etPoints = findViewById(R.id.etPoints)
        rvBidsList = findViewById(R.id.rvBidsList)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        txtWalletBalance = findViewById(R.id.txtWalletBalance)

        val sharedPref = getSharedPreferences("UserSession", MODE_PRIVATE)
        // Falls back to an empty string when there is no stored session, and that value is still
        // sent as uid.
        userId = sharedPref.getString("user_id", "") ?: ""

        marketId = intent.getStringExtra("MARKET_ID") ?: ""
        val marketName = intent.getStringExtra("MARKET_NAME") ?: "MARKET"
        // With no MARKET_NAME extra, the title reads "MARKET - FULL SANGAM".
        findViewById<TextView>(R.id.tvMarketName).text = "$marketName - FULL SANGAM"

        rvBidsList.layoutManager = LinearLayoutManager(this)
        // The adapter is an inner class, so it reads this activity's betList and totalAmount
        // directly.
        rvBidsList.adapter = FullSangamAdapter()

        // Polling for Status
        statusRunnable = object : Runnable {
            // Reschedules itself whether or not the previous reply has arrived, so requests can
            // overlap if the server takes longer than 2 seconds.
            override fun run() {
                fetchStatus()
                statusHandler.postDelayed(this, 2000) // Check every 2 seconds
            }
        }
        // Runs the first poll immediately instead of waiting 2 seconds.
        statusHandler.post(statusRunnable)

        findViewById<Button>(R.id.btnAdd).setOnClickListener { addBet() }
        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submitBets() }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
    }

    private fun fetchStatus() {
        val map = JSONObject().apply {
            put("uid", userId)
            put("market_id", marketId)
            put("action", "status")
        }

        // The error listener does nothing, so a failed poll leaves the wallet text and minLimit
        // unchanged until a later poll succeeds.
        val req = JsonObjectRequest(Request.Method.POST, apiUrl, map, { res ->
            try {
                // Shows the wallet value as the returned string, or "0.00" when the field is
                // missing.
                txtWalletBalance.text = "\u20b9 ${res.optString("wallet", "0.00")}"
                minLimit = res.optInt("min_bet", 10)

                // Leave the screen once the market is closed
                if (!res.optBoolean("is_open", false)) {
                    // A reply without is_open counts as closed because the default is false;
                    // removing the callbacks stops further polls before finish().
                    statusHandler.removeCallbacks(statusRunnable)
                    Toast.makeText(this, "Full Sangam Closed for this market!", Toast.LENGTH_SHORT).show()
                    finish()
                }
            } catch (e: Exception) { e.printStackTrace() }
        }, {})

        AppRequestQueue.get(this).add(req)
    }

    private fun addBet() {
        val op = etOpenPanna.text.toString().trim()
        val cp = etClosePanna.text.toString().trim()
        val pts = etPoints.text.toString().toIntOrNull() ?: 0

        // Checks length only, so "123" and "456" pass while "12" fails.
        if (op.length != 3 || cp.length != 3) {
            Toast.makeText(this, "Enter 3 digit Panna for both", Toast.LENGTH_SHORT).show()
            return
        }
        // With minLimit 10, 9 is rejected and 10 is accepted; empty or non-numeric input becomes
        // 0, which is rejected whenever minLimit is above 0.
        if (pts < minLimit) {
            Toast.makeText(this, "Min bet is \u20b9$minLimit", Toast.LENGTH_SHORT).show()
            return
        }

        val combo = "$op-$cp" // e.g. 123-456
        // Duplicates are allowed, so adding the same combo twice gives two rows and counts the
        // points twice.
        betList.add(FullSangamBet(op, cp, pts, combo))
        totalAmount += pts
        // The list and total are refreshed before the inputs are cleared for the next entry.
        updateUI()

        // Clear inputs for next bet
        etOpenPanna.text.clear()
        etClosePanna.text.clear()
        etPoints.text.clear()
    }

    private fun updateUI() {
        tvTotalPoints.text = "Total: \u20b9 $totalAmount"
        // Redraws every row, because both additions and deletions shift positions.
        rvBidsList.adapter?.notifyDataSetChanged()
    }

    private fun submitBets() {
        // With an empty list nothing is sent and the button is left as it is.
        if (betList.isEmpty()) return

        val btnSubmit = findViewById<Button>(R.id.btnSubmit)
        // Stays disabled while the request is pending, so the same list can't be sent twice; only
        // the failure paths enable it again.
        btnSubmit.isEnabled = false
        btnSubmit.text = "Processing..."

        val jsonArray = JSONArray()
        for (b in betList) {
            val obj = JSONObject()
            obj.put("open_panna", b.openPanna)
            obj.put("close_panna", b.closePanna)
            obj.put("point", b.points)
            jsonArray.put(obj)
        }

        val payload = JSONObject().apply {
            put("action", "submit_bet")
            put("uid", userId)
            put("market_id", marketId)
            put("bets", jsonArray)
        }

        val req = JsonObjectRequest(Request.Method.POST, apiUrl, payload, { res ->
            if (res.optString("status") == "success") {
                Toast.makeText(this, "Full Sangam Bet Placed!", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                // On rejection the list is kept so the user can edit it and resubmit; the toast
                // shows the server's message, which is empty if absent.
                btnSubmit.isEnabled = true
                btnSubmit.text = "SUBMIT"
                Toast.makeText(this, res.optString("message"), Toast.LENGTH_SHORT).show()
            }
        }, {
            // A network error only restores the button, without any message.
            btnSubmit.isEnabled = true
            btnSubmit.text = "SUBMIT"
        })

        AppRequestQueue.get(this).add(req)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending poll so the handler stops rescheduling once the activity is destroyed;
        // a request already in flight can still deliver its reply.
        statusHandler.removeCallbacks(statusRunnable)
    }

    // --- ADAPTER ---
    inner class FullSangamAdapter : RecyclerView.Adapter<FullSangamAdapter.VH>() {
        /**
         * Builds each row in code: three weighted text columns (1.2 : 1 : 1) followed by a
         * circular delete button, with sizes in raw pixels rather than dp.
         */
        override fun onCreateViewHolder(p: ViewGroup, t: Int): VH {
            val row = LinearLayout(p.context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 10, 0, 10) }
                setPadding(30, 25, 30, 25); gravity = Gravity.CENTER_VERTICAL
                background = GradientDrawable().apply { setColor(Color.parseColor("#F0F0F0")); cornerRadius = 40f }
            }
            val t1 = TextView(p.context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f); setTextColor(Color.parseColor("#333333")); textSize = 15f; setTypeface(null, Typeface.BOLD) }
            val t2 = TextView(p.context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); gravity = Gravity.CENTER; setTextColor(Color.parseColor("#333333")); textSize = 15f; setTypeface(null, Typeface.BOLD) }
            val t3 = TextView(p.context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); gravity = Gravity.CENTER; setTextColor(Color.parseColor("#666666")); textSize = 13f }

            // Delete Button
            val del = FrameLayout(p.context).apply {
                layoutParams = LinearLayout.LayoutParams(85, 85)
                // An oval with a top-to-bottom gradient from black to navy, behind a white-tinted
                // system delete icon.
                background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.parseColor("#000000"), Color.parseColor("#000080"))).apply { shape = GradientDrawable.OVAL }
                addView(ImageView(p.context).apply { layoutParams = FrameLayout.LayoutParams(45, 45).apply { gravity = Gravity.CENTER }; setImageResource(android.R.drawable.ic_menu_delete); setColorFilter(Color.WHITE) })
            }
            row.addView(t1); row.addView(t2); row.addView(t3); row.addView(del)
            return VH(row, t1, t2, t3, del)
        }
        override fun onBindViewHolder(h: VH, pos: Int) {
            val item = betList[pos]
            // The third column shows the fixed label "OPEN" for every row.
            h.t1.text = item.combo; h.t2.text = "\u20b9${item.points}"; h.t3.text = "OPEN"
            h.del.setOnClickListener {
                // Ignore taps on a row that is already being removed
                val current = h.adapterPosition
                // Uses the holder's position at tap time, not the pos captured at bind, because
                // earlier deletions shift rows; with three bets, deleting the first moves the
                // others up one index.
                if (current != RecyclerView.NO_POSITION) { totalAmount -= item.points; betList.removeAt(current); updateUI() }
            }
        }
        /**
         * The row count follows betList directly, so every change to it must be followed by a
         * notify call, as updateUI does.
         */
        override fun getItemCount(): Int = betList.size
        inner class VH(v: View, val t1: TextView, val t2: TextView, val t3: TextView, val del: View) : RecyclerView.ViewHolder(v)
    }
}
