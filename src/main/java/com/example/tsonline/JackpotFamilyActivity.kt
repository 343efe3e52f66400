/*
 * Lets a user type a two-digit number and a point amount, expands the number into its whole family
 * of jodis from a fixed table, lists those bids and submits them as one request. onCreate wires
 * the views and starts a loop on the main-thread handler that calls fetchInitialData every two
 * seconds; each response refreshes the wallet text, the bet limits and the time label, and closes
 * the screen if the server reports an error. generateFamily appends rows to bidList. updateTotal
 * recomputes the total and refreshes the adapter. submitBets reads the balance back from the
 * wallet TextView, merges duplicate jodis and posts them. onDestroy removes the pending runnable,
 * so polling stops with the activity.
 */
package com.example.tsonline

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONObject

class JackpotFamilyActivity : AppCompatActivity() {

    private lateinit var etJodiDigit: EditText
    private lateinit var etPoints: EditText
    private lateinit var rvBidsList: RecyclerView
    private lateinit var tvTotalPoints: TextView
    private lateinit var txtWalletBalance: TextView

    /**
     * onCreate overwrites this from the "UserSession" preferences, and it becomes an empty string
     * when no user_id is stored.
     */
    private var userId = "1"
    private var timeId = ""
    private var marketTimeLabel = ""

    /**
     * Both limits stay 0 until the first poll response arrives, so before then generateFamily
     * accepts any non-negative point value.
     */
    private var minLimit = 0
    private var maxLimit = 0

    /**
     * The handler is bound to the main looper, so the polling runnable and its toasts run on the
     * UI thread.
     */
    private val statusHandler = Handler(Looper.getMainLooper())
    private lateinit var statusRunnable: Runnable

    private val bidList = mutableListOf<BidData>()
    private lateinit var bidAdapter: BidListAdapter

    /**
     * Holds one row of the list, and the same jodi may appear in several rows.
     */
    data class BidData(val jodi: String, val point: Int)

    // FAMILY GROUPS
    private val familyGroups = mapOf(
        "00" to listOf("00", "05", "50", "55"),
        "01" to listOf("01", "06", "10", "15", "51", "56", "60", "65"),
        "02" to listOf("02", "07", "20", "25", "52", "57", "70", "75"),
        "03" to listOf("03", "08", "30", "35", "53", "58", "80", "85"),
        "04" to listOf("04", "09", "40", "45", "54", "59", "90", "95"),
        "11" to listOf("11", "16", "61", "66"),
        "12" to listOf("12", "17", "21", "26", "62", "67", "71", "76"),
        "13" to listOf("13", "18", "31", "36", "63", "68", "81", "86"),
        "14" to listOf("14", "19", "41", "46", "64", "69", "91", "96"),
        "22" to listOf("22", "27", "72", "77"),
        "23" to listOf("23", "28", "32", "37", "73", "78", "82", "87"),
        "24" to listOf("24", "29", "42", "47", "74", "79", "92", "97"),
        "33" to listOf("33", "38", "83", "88"),
        "34" to listOf("34", "39", "43", "48", "84", "89", "93", "98"),
        "44" to listOf("44", "49", "94", "99")
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        /**
         * Light mode is forced before super.onCreate, so the delegate applies it while the
         * activity is being created.
         */
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_family_jodi)

        /**
         * The session picker is hidden because submitBets always sends session "OPEN".
         */
        findViewById<RadioGroup>(R.id.rgSession)?.visibility = View.GONE
        findViewById<View>(R.id.rbOpen)?.visibility = View.GONE

        /**
         * Pads the root view by the system-bar insets and returns the insets unchanged, so child
         * views still receive them.
         */
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val sharedPref = getSharedPreferences("UserSession", Context.MODE_PRIVATE)
        userId = sharedPref.getString("user_id", "") ?: ""

        timeId = intent.getStringExtra("TIME_ID") ?: ""
        val marketName = intent.getStringExtra("MARKET_NAME") ?: "JACKPOT"

        findViewById<TextView>(R.id.tvMarketName).text = "$marketName - JODI FAMILY"

        etJodiDigit = findViewById(R.id.etJodiDigit)
        etPoints = findViewById(R.id.etPoints)
        rvBidsList = findViewById(R.id.rvBidsList)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        txtWalletBalance = findViewById(R.id.txtWalletBalance)

        /**
         * The delete callback removes the row by position and then calls updateTotal, which both
         * recomputes the total and notifies the adapter.
         */
        bidAdapter = BidListAdapter(bidList) { pos ->
            bidList.removeAt(pos); updateTotal()
        }
        rvBidsList.layoutManager = LinearLayoutManager(this)
        rvBidsList.adapter = bidAdapter

        /**
         * The runnable reschedules itself 2000 ms after it queues a request, without waiting for
         * the answer, so responses from different ticks can overlap.
         */
        statusRunnable = object : Runnable {
            override fun run() {
                fetchInitialData()
                statusHandler.postDelayed(this, 2000)
            }
        }
        /**
         * post runs the first fetch right away, and later fetches follow from the runnable
         * re-posting itself.
         */
        statusHandler.post(statusRunnable)

        findViewById<Button>(R.id.btnAdd).setOnClickListener { generateFamily() }
        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submitBets() }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
    }

    private fun generateFamily() {
        val inputDigit = etJodiDigit.text.toString().trim()
        val pointVal = etPoints.text.toString().trim()
        if (inputDigit.isEmpty()) return
        // A single digit is left-padded to match the table's keys, so "5" becomes "05". Longer
        // input is used as typed.
        val safeInput = if (inputDigit.length == 1) "0$inputDigit" else inputDigit
        // Only the minimum is checked here, and maxLimit is not used anywhere in this screen.
        if (pointVal.toIntOrNull() == null) {
            Toast.makeText(this, "Enter Points", Toast.LENGTH_SHORT).show(); return
        }
        val p = pointVal.toInt()
        if (p < minLimit) {
            Toast.makeText(this, "Min: $minLimit", Toast.LENGTH_SHORT).show(); return
        }

        // find returns the first group that contains the input. Each group holds every number
        // whose two digits, taken mod 5, form the same unordered pair. For example, "61" reduces
        // to {1,1} and matches the "11" group: 11, 16, 61 and 66. Input of three or more digits
        // matches no group.
        val group = familyGroups.values.find { it.contains(safeInput) }

        if (group != null) {
            // Every member gets the same points, so 10 points on "61" adds four rows totalling 40.
            for (jodi in group) { bidList.add(BidData(jodi, p)) }
            bidAdapter.notifyDataSetChanged()
            updateTotal()
            // The inputs are cleared only after a family was added, so a failed lookup keeps what
            // the user typed.
            etJodiDigit.text.clear()
            etPoints.text.clear()
        } else {
            Toast.makeText(this, "Family not found", Toast.LENGTH_SHORT).show()
        }
    }

    private fun fetchInitialData() {
        val url = "https://api.example/api/jackpot_jodi.php"
        // The request carries the user id and time id. Its error listener is empty, so a failed
        // call leaves the old values in place until the next tick.
        val params = JSONObject().apply { put("uid", userId); put("time_id", timeId) }
        AppRequestQueue.get(this).add(JsonObjectRequest(Request.Method.POST, url, params, { response ->
            try {
                // The balance is kept only as this display text, and submitBets parses it back out
                // of the TextView.
                txtWalletBalance.text = "₹ " + response.optString("wallet", "0")
                // 5 and 20000 are used when the response lacks min_bet or max_bet.
                minLimit = response.optInt("min_bet", 5)
                maxLimit = response.optInt("max_bet", 20000)
                val m = response.optString("market_name", "")
                if (m.isNotEmpty()) {
                    // The adapter is notified so that rows already on screen pick up the new time
                    // label.
                    marketTimeLabel = m; bidAdapter.notifyDataSetChanged()
                }
                if (response.optString("status") == "error") {
                    // The runnable has already re-posted itself by the time this response arrives,
                    // so it must be removed before finish, or polling would continue.
                    statusHandler.removeCallbacks(statusRunnable)
                    Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show()
                    finish()
                }
            } catch (e: Exception) { e.printStackTrace() }
        }, {}))
    }

    private fun submitBets() {
        if (bidList.isEmpty()) {
            Toast.makeText(this, "Please add at least one bet", Toast.LENGTH_SHORT).show(); return
        }
        val btn = findViewById<Button>(R.id.btnSubmit)
        val amountsObj = JSONObject()
        var t = 0
        for (b in bidList) {
            // optInt yields 0 for a jodi not yet in the object, so duplicate rows are summed.
            // Adding "05" twice at 10 points sends 05:20.
            amountsObj.put(b.jodi, amountsObj.optInt(b.jodi) + b.point); t += b.point
        }
        // Strips the rupee sign and parses the rest. Text that cannot be parsed gives 0.0, and
        // then any positive total is refused.
        val w = txtWalletBalance.text.toString().replace("₹", "").trim().toDoubleOrNull() ?: 0.0
        if (t > w) {
            Toast.makeText(this, "Insufficient Balance!", Toast.LENGTH_SHORT).show(); return
        }

        // The button stays disabled until the request answers, which blocks repeated taps from
        // sending the same bets twice.
        btn.isEnabled = false; btn.text = "Processing..."
        val params = JSONObject()
        params.put("uid", userId); params.put("time_id", timeId); params.put("amounts", amountsObj)
        params.put("game_type", "jackpot"); params.put("session", "OPEN")

        AppRequestQueue.get(this).add(JsonObjectRequest(Request.Method.POST, "https://api.example/api/jackpot_jodi.php", params, { response ->
            if (response.optString("status") == "success") {
                Toast.makeText(this, "Bet Placed Successfully!", Toast.LENGTH_SHORT).show(); finish()
            } else {
                btn.isEnabled = true; btn.text = "SUBMIT"
                Toast.makeText(this, response.optString("message", "Error"), Toast.LENGTH_SHORT).show()
            }
        }, { btn.isEnabled = true; btn.text = "SUBMIT" }))
    }

    /**
     * Sums all points and also refreshes the adapter, so callers that change bidList need not
     * notify it themselves.
     */
    private fun updateTotal() {
        var t = 0
        for (d in bidList) {
            t += d.point
        }; tvTotalPoints.text = "Total: ₹ $t"; bidAdapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        statusHandler.removeCallbacks(statusRunnable)
    }

    // ADAPTER WITH CIRCLE DELETE BUTTON
    inner class BidListAdapter(val list: MutableList<BidData>, val onDel: (Int) -> Unit) : RecyclerView.Adapter<BidListAdapter.VH>() {
        /**
         * Keeps direct references to the row's child views, because the row is built in code and
         * has no layout ids to look up.
         */
        inner class VH(v: View, val tvJodi: TextView, val tvPoints: TextView, val tvTime: TextView, val delBtn: View) : RecyclerView.ViewHolder(v)

        /**
         * Builds each row programmatically. Heights, margins, padding and radii are raw pixel
         * values, not dp.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            // Main Container (Card Style)
            val layout = LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 115).apply {
                    setMargins(0, 8, 0, 8)
                }
                setPadding(20, 0, 20, 0)
                gravity = android.view.Gravity.CENTER_VERTICAL
                val shape = GradientDrawable()
                shape.setColor(Color.parseColor("#F5F5F5"))
                shape.cornerRadius = 60f
                shape.setStroke(2, Color.parseColor("#DDDDDD"))
                background = shape
            }

            // Helper to create TextViews
            fun tv(b: Boolean): TextView {
                return TextView(parent.context).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    gravity = android.view.Gravity.CENTER
                    setTextColor(Color.BLACK)
                    if (b) {
                        setTypeface(null, android.graphics.Typeface.BOLD)
                    }
                }
            }

            /**
             * Only the jodi column is bold, and all three text columns share the row width equally
             * through weight 1.
             */
            val tvJodi = tv(true)
            val tvPoints = tv(false)
            val tvTime = tv(false).apply {
                setTextColor(Color.GRAY); textSize = 13f
            }

            // CIRCLE DELETE BUTTON
            val delBtn = FrameLayout(parent.context).apply {
                // The 70×70 oval holds a centred 35×35 white delete icon.
                layoutParams = LinearLayout.LayoutParams(70, 70)

                val circle = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(Color.parseColor("#000000"), Color.parseColor("#000080")) // Black to Navy
                )
                circle.shape = GradientDrawable.OVAL
                background = circle
            }

            val iv = ImageView(parent.context).apply {
                layoutParams = FrameLayout.LayoutParams(35, 35, android.view.Gravity.CENTER)
                setImageResource(android.R.drawable.ic_menu_delete)
                setColorFilter(Color.WHITE)
            }
            delBtn.addView(iv)

            layout.addView(tvJodi)
            layout.addView(tvPoints)
            layout.addView(tvTime)
            layout.addView(delBtn)

            return VH(layout, tvJodi, tvPoints, tvTime, delBtn)
        }

        override fun onBindViewHolder(h: VH, p: Int) {
            val item = list[p]
            h.tvJodi.text = item.jodi
            h.tvPoints.text = "₹" + item.point

            // FETCH TIME FROM API / INTENT
            val apiTime = if (marketTimeLabel.isNotEmpty()) marketTimeLabel else intent.getStringExtra("MARKET_TIME") ?: "00:00"
            // Every row shows the same label: the server's market_name if one was received,
            // otherwise the MARKET_TIME extra, otherwise "00:00".
            h.tvTime.text = apiTime

            // Captures the position at bind time. After any deletion, updateTotal's full refresh
            // rebinds every row, which updates these captured positions.
            h.delBtn.setOnClickListener { onDel(p) }
        }
        override fun getItemCount() = list.size
    }
}
