/*
 * Lets the user stake the same points on all five odd digits, all five even digits or both, for
 * the open or close session of one market. A self-rescheduling runnable polls single_digit.php
 * every 2 s for the wallet, the bet limits and the sessions on offer, and finishes the screen once
 * neither is offered. Add rebuilds betList from the checkboxes; the adapter and the total both
 * read that list, and Submit posts it to the same URL as one digit-to-points map. The poll starts
 * in onCreate and is removed on destroy or when the market closes.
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
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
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

/**
 * Odd Even for a main market: StarOddevenActivity's screen with the session chosen. Odd and/or even
 * fill their five digits at the points; the poll and the bets go to single_digit.php as
 * SingleDigitActivity's do, with game_type "odd_even".
 */
class OddEvenActivity : AppCompatActivity() {

    private lateinit var etPoints: EditText
    private lateinit var cbOdd: CheckBox
    private lateinit var cbEven: CheckBox
    private lateinit var rvBetList: RecyclerView
    private lateinit var tvTotalPoints: TextView
    private lateinit var txtWalletBalance: TextView

    /**
     * onCreate replaces this with the saved user_id, or with an empty string when none is saved.
     */
    private var userId = "1"
    private var marketId = ""
    /**
     * Both stay 0 until the first poll answers; until then Add rejects any points other than 0.
     */
    private var minLimit = 0
    private var maxLimit = 0
    /**
     * Entries are built as BetModel(session, digit, points); the adapter, the total and the submit
     * body all read this one list.
     */
    private val betList = mutableListOf<BetModel>()
    private val url = "https://app-server.example/api/single_digit.php"

    /**
     * Bound to the main looper, so the poll runs on the UI thread and its reply handler may touch
     * views directly.
     */
    private val statusHandler = Handler(Looper.getMainLooper())
    private lateinit var statusRunnable: Runnable

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_odd_even)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        userId = getSharedPreferences("UserSession", MODE_PRIVATE).getString("user_id", "") ?: ""
        marketId = intent.getStringExtra("MARKET_ID") ?: ""
        // For MARKET_NAME "Day" the title reads "DAY - ODD EVEN".
        findViewById<TextView>(R.id.tvMarketName).text = "${intent.getStringExtra("MARKET_NAME") ?: "MARKET"} - ODD EVEN".uppercase()

        txtWalletBalance = findViewById(R.id.txtWalletBalance)
        etPoints = findViewById(R.id.etPoints)
        cbOdd = findViewById(R.id.cbOdd)
        cbEven = findViewById(R.id.cbEven)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        rvBetList = findViewById(R.id.rvBetList)
        rvBetList.layoutManager = LinearLayoutManager(this)
        rvBetList.adapter = InnerBetAdapter()

        // Each run fires a request and schedules the next one 2000 ms later without waiting for
        // the reply, so slow replies can overlap.
        statusRunnable = object : Runnable {
            override fun run() { fetchInitialData(); statusHandler.postDelayed(this, 2000) }
        }
        // The first poll runs at once rather than after 2 s.
        statusHandler.post(statusRunnable)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        findViewById<Button>(R.id.btnAdd).setOnClickListener {
            val p = etPoints.text.toString()
            if (p.isEmpty()) { Toast.makeText(this, "Enter points", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            // Text that is not an integer becomes 0 and then fails the limit check unless the
            // minimum is 0.
            val points = p.toIntOrNull() ?: 0
            // With min_bet 10 and max_bet 1000, 9 and 1001 are rejected while 10 and 1000 pass.
            if (points < minLimit || points > maxLimit) { Toast.makeText(this, "Limit: ₹$minLimit - ₹$maxLimit", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            if (!cbOdd.isChecked && !cbEven.isChecked) { Toast.makeText(this, "Select Odd or Even", Toast.LENGTH_SHORT).show(); return@setOnClickListener }

            // Anything other than a checked open button, including neither being checked, counts
            // as "close".
            val session = if (findViewById<RadioButton>(R.id.rbOpen).isChecked) "open" else "close"
            // as on the starline screen, Add replaces the list, so it holds one session
            betList.clear()
            // With both boxes checked at 20 points the list holds ten entries, digits 1 3 5 7 9
            // then 0 2 4 6 8, and the total shows ₹ 200.
            if (cbOdd.isChecked) listOf(1, 3, 5, 7, 9).forEach { betList.add(BetModel(session, it.toString(), points)) }
            if (cbEven.isChecked) listOf(0, 2, 4, 6, 8).forEach { betList.add(BetModel(session, it.toString(), points)) }
            updateTotal()
            // Only the points box is cleared; the checkboxes and the session keep their state for
            // the next Add.
            etPoints.text.clear()
        }

        findViewById<Button>(R.id.btnSubmit).setOnClickListener {
            if (betList.isEmpty()) Toast.makeText(this, "Add at least one bet", Toast.LENGTH_SHORT).show()
            else submitBets()
        }
    }

    private fun updateTotal() {
        tvTotalPoints.text = "₹ ${betList.sumOf { it.points }}"
        rvBetList.adapter?.notifyDataSetChanged()
    }

    private fun fetchInitialData() {
        val json = JSONObject().apply { put("uid", userId); put("market_id", marketId) }
        // A failed poll is ignored; the next tick 2 s later tries again.
        AppRequestQueue.get(this).add(JsonObjectRequest(Request.Method.POST, url, json, { res ->
            txtWalletBalance.text = " " + res.optString("wallet", "0")
            // A reply without min_bet or max_bet sets that limit to 0.
            minLimit = res.optInt("min_bet", 0)
            maxLimit = res.optInt("max_bet", 0)
            // Absent flags count as false, so a reply without them closes the screen.
            val isO = res.optBoolean("open_btn", false); val isC = res.optBoolean("close_btn", false)
            val rbOpen = findViewById<RadioButton>(R.id.rbOpen); val rbClose = findViewById<RadioButton>(R.id.rbClose)
            rbOpen.visibility = if (isO) View.VISIBLE else View.GONE
            rbClose.visibility = if (isC) View.VISIBLE else View.GONE
            // The callback is removed before finish so no further poll is posted.
            if (!isO && !isC) {
                statusHandler.removeCallbacks(statusRunnable)
                Toast.makeText(this, "Market is Fully Closed for Today!", Toast.LENGTH_LONG).show()
                finish()
            } else if (!isO) rbClose.isChecked = true else if (!isC) rbOpen.isChecked = true // a chosen session stays while offered
        }, {}))
    }

    private fun submitBets() {
        val btnSubmit = findViewById<Button>(R.id.btnSubmit)
        // Disabled until the reply so a second tap can't post the same bets twice.
        btnSubmit.isEnabled = false
        btnSubmit.text = "Processing..."

        val amountsJson = JSONObject()
        // Digits are unique keys because Add always rebuilds the list; odd only at 20 gives
        // {"1":20,"3":20,"5":20,"7":20,"9":20}.
        for (bet in betList) amountsJson.put(bet.digit, bet.points)
        val json = JSONObject().apply {
            // betList is non-empty here, and every entry carries the session of the last Add, so
            // the first one stands for all.
            put("uid", userId); put("market_id", marketId); put("session", betList[0].session); put("game_type", "odd_even"); put("amounts", amountsJson)
        }

        // On "success" the screen closes; on any other status or a failed request the button is
        // restored and the server message, or "Server Error", is shown.
        AppRequestQueue.get(this).add(JsonObjectRequest(Request.Method.POST, url, json,
            { response ->
                if (response.optString("status") == "success") {
                    Toast.makeText(this, "Bet Placed Successfully!", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    btnSubmit.isEnabled = true; btnSubmit.text = "Submit"
                    Toast.makeText(this, response.optString("message", "Error"), Toast.LENGTH_SHORT).show()
                }
            },
            { btnSubmit.isEnabled = true; btnSubmit.text = "Submit"; Toast.makeText(this, "Server Error", Toast.LENGTH_SHORT).show() }
        ))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this the looper would keep running the poll, and its replies would touch a
        // destroyed activity's views.
        statusHandler.removeCallbacks(statusRunnable)
    }

    // The list rows, drawn as StarOddevenActivity.InnerBetAdapter draws them: digit, points, session
    inner class InnerBetAdapter : RecyclerView.Adapter<InnerBetAdapter.BetViewHolder>() {

        /**
         * Keeps the row's three text views and delete button so binding doesn't look them up
         * again.
         */
        inner class BetViewHolder(v: View, val tvDigit: TextView, val tvPoints: TextView, val tvSession: TextView, val delBtn: View) : RecyclerView.ViewHolder(v)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BetViewHolder {
            /**
             * The row is built in code; its sizes, margins and padding are raw pixels, not dp.
             */
            val root = LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 115).apply { setMargins(0, 8, 0, 8) }
                setPadding(20, 0, 20, 0); gravity = Gravity.CENTER_VERTICAL
                background = GradientDrawable().apply { setColor(Color.parseColor("#F5F5F5")); cornerRadius = 60f; setStroke(2, Color.parseColor("#DDDDDD")) }
            }
            val t1 = TextView(parent.context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); gravity = Gravity.CENTER; setTextColor(Color.BLACK); textSize = 15f; setTypeface(null, Typeface.BOLD) }
            val t2 = TextView(parent.context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); gravity = Gravity.CENTER; setTextColor(Color.BLACK) }
            val t3 = TextView(parent.context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); gravity = Gravity.CENTER; setTextColor(Color.GRAY) }
            val del = FrameLayout(parent.context).apply {
                layoutParams = LinearLayout.LayoutParams(70, 70)
                background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.parseColor("#000000"), Color.parseColor("#000080"))).apply { shape = GradientDrawable.OVAL }
                addView(ImageView(context).apply { layoutParams = FrameLayout.LayoutParams(35, 35).apply { gravity = Gravity.CENTER }; setImageResource(android.R.drawable.ic_menu_delete); setColorFilter(Color.WHITE) })
            }
            root.addView(t1); root.addView(t2); root.addView(t3); root.addView(del)
            return BetViewHolder(root, t1, t2, t3, del)
        }

        override fun onBindViewHolder(h: BetViewHolder, p: Int) {
            // Columns show the digit, the points and the session in upper case.
            val b = betList[p]
            h.tvDigit.text = b.digit; h.tvPoints.text = "${b.points}"; h.tvSession.text = b.session.uppercase()
            // The position is read at click time because earlier deletes shift rows; NO_POSITION
            // during a layout change is ignored.
            h.delBtn.setOnClickListener { val pos = h.adapterPosition; if (pos != RecyclerView.NO_POSITION) { betList.removeAt(pos); updateTotal() } }
        }

        override fun getItemCount() = betList.size
    }
}
