/*
 * Shows a Starline odd/even betting screen: it polls a server for wallet balance and bet limits,
 * turns one points value into five or ten single-digit bets, and posts them together. onCreate
 * wires the views and starts a main-thread poll that calls fetchInitialData every 3 seconds until
 * the server reports an error or the activity is destroyed. The Add button rebuilds betList, which
 * InnerBetAdapter shows and can shrink through its delete callback. Submit sends betList as a
 * digit-to-points map through submitStarlineBets. Both requests go to the same endpoint through
 * AppRequestQueue.
 */
package com.example.tsonline

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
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

import org.json.JSONObject

class StarOddevenActivity : AppCompatActivity() {

    private lateinit var tvMarketName: TextView
    private lateinit var etPoints: EditText
    private lateinit var cbOdd: CheckBox
    private lateinit var cbEven: CheckBox
    private lateinit var rvBetList: RecyclerView
    private lateinit var tvTotalPoints: TextView
    private lateinit var txtWalletBalance: TextView

    // Data Variables
    private var userId = "1"
    /**
     * Read from the intent and sent as time_id with both the poll and the submit request.
     */
    private var timeId = ""
    /**
     * Both limits stay 0 until the first poll response, so until then the Add check accepts only 0
     * points.
     */
    private var minLimit = 0
    private var maxLimit = 0
    /**
     * The adapter holds this same list object, so changes here show after notifyDataSetChanged.
     */
    private val betList = mutableListOf<StarBetModel>()
    private lateinit var adapter: InnerBetAdapter

    /**
     * Bound to the main looper, so polling and its UI updates run on the UI thread.
     */
    private val statusHandler = Handler(Looper.getMainLooper())
    private lateinit var statusRunnable: Runnable

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the activity is created in light mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_odd_even)

        // With edge-to-edge drawing, the root is padded by the system bar insets so content is not
        // drawn under the bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val prefs = getSharedPreferences("UserSession", MODE_PRIVATE)
        // An empty string is used if no session user id is stored.
        userId = prefs.getString("user_id", "") ?: ""
        timeId = intent.getStringExtra("TIME_ID") ?: ""
        val marketName = intent.getStringExtra("MARKET_NAME") ?: "STARLINE"

        // View Initializations
        tvMarketName = findViewById(R.id.tvMarketName)
        txtWalletBalance = findViewById(R.id.txtWalletBalance)

        // The whole title is upper-cased, and the Add handler later removes the suffix from it to
        // get the slot label.
        tvMarketName.text = "$marketName - ODD EVEN".uppercase()

        // Hide unused Radio Session
        findViewById<RadioGroup>(R.id.rgSession)?.visibility = View.GONE

        etPoints = findViewById(R.id.etPoints)
        cbOdd = findViewById(R.id.cbOdd)
        cbEven = findViewById(R.id.cbEven)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        rvBetList = findViewById(R.id.rvBetList)
        rvBetList.layoutManager = LinearLayoutManager(this)
        // The adapter passes a row position; the bet is removed and updateTotal refreshes both the
        // total and the list.
        adapter = InnerBetAdapter(betList) { pos -> betList.removeAt(pos); updateTotal() }
        rvBetList.adapter = adapter

        // Polls wallet and bet limits every 3 seconds
        statusRunnable = object : Runnable {
            // The request is asynchronous, so the next run is scheduled 3 seconds later whether or
            // not a response has arrived.
            override fun run() { fetchInitialData(); statusHandler.postDelayed(this, 3000) }
        }
        // The first poll runs right away, not after a delay.
        statusHandler.post(statusRunnable)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        findViewById<Button>(R.id.btnAdd).setOnClickListener {
            val p = etPoints.text.toString()
            // Empty or non-integer input stops here, before the limit check.
            if (p.toIntOrNull() == null) {
                Toast.makeText(this, "Enter points", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val points = p.toInt()
            // The range is inclusive; with min 10 and max 1000, both 10 and 1000 pass.
            if (points < minLimit || points > maxLimit) {
                Toast.makeText(this, "Limit: ₹$minLimit - ₹$maxLimit", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (!cbOdd.isChecked && !cbEven.isChecked) {
                Toast.makeText(this, "Select Odd or Even", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // For market "morning" the title "MORNING - ODD EVEN" gives the slot label "MORNING".
            val slotTime = tvMarketName.text.toString().replace(" - ODD EVEN", "").trim()

            // Each Add replaces earlier bets. With 10 points and only Odd checked, there are five
            // bets (1, 3, 5, 7, 9) and a total of ₹50. With both boxes checked there are ten bets
            // and ₹100.
            betList.clear()
            if (cbOdd.isChecked) {
                listOf(1, 3, 5, 7, 9).forEach { betList.add(StarBetModel(it.toString(), points, slotTime)) }
            }
            if (cbEven.isChecked) {
                listOf(0, 2, 4, 6, 8).forEach { betList.add(StarBetModel(it.toString(), points, slotTime)) }
            }

            updateTotal()
            etPoints.text.clear()
        }

        findViewById<Button>(R.id.btnSubmit).setOnClickListener {
            // submitStarlineBets runs only when at least one bet is listed.
            if (betList.isEmpty()) Toast.makeText(this, "Add at least one bet", Toast.LENGTH_SHORT).show()
            else submitStarlineBets()
        }
    }

    private fun updateTotal() {
        // Sums the points of the bets still listed, so deleting a row lowers the total.
        tvTotalPoints.text = "₹ ${betList.sumOf { it.points }}"
        adapter.notifyDataSetChanged()
    }

    private fun fetchInitialData() {
        val json = JSONObject().apply { put("uid", userId); put("time_id", timeId) }
        val request = JsonObjectRequest(Request.Method.POST, "https://betting-host.example/api/starline_single_digit.php", json, { res ->
            txtWalletBalance.text = " " + res.optString("wallet", "0")
            minLimit = res.optInt("min_bet", 0)
            maxLimit = res.optInt("max_bet", 0)

            if (res.optString("status") == "error") {
                // Removes the already scheduled next poll, because run() queued it before this
                // response arrived.
                statusHandler.removeCallbacks(statusRunnable)
                Toast.makeText(this, res.optString("message"), Toast.LENGTH_SHORT).show()
                finish()
            }
        }, {})
        AppRequestQueue.get(this).add(request)
    }

    private fun submitStarlineBets() {
        val btnSubmit = findViewById<Button>(R.id.btnSubmit)
        // Disabled until a response arrives, so repeated taps do not send the same bets twice.
        btnSubmit.isEnabled = false
        btnSubmit.text = "Processing..."

        val amountsJson = JSONObject()
        for (bet in betList) {
            // Each bet is keyed by its digit. Because Add builds distinct digits, no key
            // overwrites another; for example, Odd with 10 points gives {"1":10,"3":10,...}.
            amountsJson.put(bet.digit, bet.points)
        }

        val json = JSONObject().apply {
            put("uid", userId)
            put("time_id", timeId)
            put("game_type", "single_digit")
            put("amounts", amountsJson)
        }

        val url = "https://betting-host.example/api/starline_single_digit.php"

        val request = JsonObjectRequest(Request.Method.POST, url, json,
            { response ->
                if (response.optString("status") == "success") {
                    Toast.makeText(this, "Bet Placed Successfully!", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    // Any status other than success re-enables the button so the user can submit
                    // again.
                    btnSubmit.isEnabled = true
                    btnSubmit.text = "Submit"
                    Toast.makeText(this, response.optString("message", "Error"), Toast.LENGTH_SHORT).show()
                }
            },
            {
                btnSubmit.isEnabled = true
                btnSubmit.text = "Submit"
                Toast.makeText(this, "Server Connection Error", Toast.LENGTH_SHORT).show()
            }
        )

        AppRequestQueue.get(this).add(request)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the poll so no further requests are scheduled after the activity is gone.
        statusHandler.removeCallbacks(statusRunnable)
    }

    /**
     * Builds each row in code rather than from a layout, and reports deletes through onDel rather
     * than changing list itself.
     */
    inner class InnerBetAdapter(private val list: List<StarBetModel>, private val onDel: (Int) -> Unit) :
        RecyclerView.Adapter<InnerBetAdapter.BetViewHolder>() {

        inner class BetViewHolder(v: View, val tvDigit: TextView, val tvPoints: TextView, val tvTime: TextView, val delBtn: View) : RecyclerView.ViewHolder(v)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BetViewHolder {
            val root = LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                // These raw numbers are pixels, so rows are 115 px tall regardless of screen
                // density.
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 115).apply { setMargins(0, 8, 0, 8) }
                setPadding(20, 0, 20, 0); gravity = android.view.Gravity.CENTER_VERTICAL
                background = android.graphics.drawable.GradientDrawable().apply {
                    setColor(android.graphics.Color.parseColor("#F5F5F5")); cornerRadius = 60f
                    setStroke(2, android.graphics.Color.parseColor("#DDDDDD"))
                }
            }
            val t1 = TextView(parent.context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); gravity = Gravity.CENTER; setTextColor(Color.BLACK); textSize = 15f; setTypeface(null, Typeface.BOLD) }
            val t2 = TextView(parent.context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); gravity = Gravity.CENTER; setTextColor(Color.BLACK) }
            val t3 = TextView(parent.context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); gravity = Gravity.CENTER; setTextColor(Color.GRAY) }
            val del = FrameLayout(parent.context).apply {
                layoutParams = LinearLayout.LayoutParams(70, 70)
                background = android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(android.graphics.Color.parseColor("#000000"), android.graphics.Color.parseColor("#000080"))
                ).apply { shape = android.graphics.drawable.GradientDrawable.OVAL }
                addView(android.widget.ImageView(context).apply {
                    layoutParams = FrameLayout.LayoutParams(35, 35).apply { gravity = Gravity.CENTER }
                    setImageResource(android.R.drawable.ic_menu_delete); setColorFilter(Color.WHITE)
                })
            }
            root.addView(t1); root.addView(t2); root.addView(t3); root.addView(del)
            return BetViewHolder(root, t1, t2, t3, del)
        }

        override fun onBindViewHolder(h: BetViewHolder, p: Int) {
            val b = list[p]
            h.tvDigit.text = b.digit; h.tvPoints.text = "${b.points}"; h.tvTime.text = b.time
            // The position is read when tapped, not captured at bind time, so it stays correct
            // after earlier rows are removed. Taps on a row that is no longer in the adapter are
            // ignored.
            h.delBtn.setOnClickListener { val pos = h.adapterPosition; if (pos != RecyclerView.NO_POSITION) onDel(pos) }
        }
        override fun getItemCount() = list.size
    }
}
