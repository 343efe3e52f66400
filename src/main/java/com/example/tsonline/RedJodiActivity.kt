/*
 * Lets the user enter bet amounts against a fixed list of 20 red jodis for one market and submit
 * them together. onCreate reads the user id from the UserSession preferences and the market from
 * the intent, builds a two-column grid of jodi rows, and starts a polling loop that refreshes the
 * wallet balance and bet limits every two seconds and closes the screen once the market reports it
 * is not open. Each row's EditText writes into jodiAmounts and refreshes the running total.
 * submitBets checks those amounts against the polled limits and the balance shown before posting
 * them. The polling runnable keeps reposting itself until it is removed from statusHandler, which
 * happens on close or in onDestroy.
 */
package com.example.tsonline

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class RedJodiActivity : AppCompatActivity() {

    private lateinit var rvJodi: RecyclerView
    private lateinit var txtWalletBalance: TextView
    private lateinit var tvTotalPoints: TextView
    private var marketId = ""
    /**
     * Replaced in onCreate by the stored user_id, or by an empty string when none is stored.
     */
    private var userId = "1"
    /**
     * Both limits stay 0 until the first poll reply arrives. With limits 0 and 0, any positive
     * amount fails the range check in submitBets.
     */
    private var minLimit = 0
    private var maxLimit = 0

    private lateinit var statusRunnable: Runnable
    private val statusHandler = Handler(Looper.getMainLooper())

    // RED JODI FILTERED LIST (20 red jodis)
    private val redJodiList = listOf(
        "00", "05", "11", "16", "22", "27", "33",
        "38", "44", "49", "50", "55", "61", "66",
        "72", "77", "83", "88", "94", "99"
    )

    /**
     * Keyed by jodi text, with an entry for every jodi whose field has been edited; blank or
     * non-numeric input is stored as 0. mutableMapOf keeps insertion order, so submitBets checks
     * amounts in the order their fields were first edited.
     */
    val jodiAmounts = mutableMapOf<String, Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jodi)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val prefs = getSharedPreferences("UserSession", MODE_PRIVATE)
        userId = prefs.getString("user_id", "") ?: ""
        // Missing extras become empty strings, and these are still sent in every request.
        marketId = intent.getStringExtra("MARKET_ID") ?: ""
        val marketName = intent.getStringExtra("MARKET_NAME") ?: ""

        findViewById<TextView>(R.id.tvMarketName).text = "$marketName - RED JODI"

        // ===========================================
        // UI INITIALIZATION (recycler & amounts)
        // ===========================================
        rvJodi = findViewById(R.id.rvJodi)
        txtWalletBalance = findViewById(R.id.txtWalletBalance)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)

        // Two rows per grid line, so the 20 jodis fill 10 lines. View type 0 is the only type the
        // adapter returns; the pool cap below stops detached rows from being pooled and reused for
        // another jodi.
        rvJodi.layoutManager = GridLayoutManager(this, 2)

        // Disable view recycling
        rvJodi.recycledViewPool.setMaxRecycledViews(0, 0)

        // Adapter
        rvJodi.adapter = RedJodiAdapter()

        // LIVE STATUS CHECK
        statusRunnable = object : Runnable {
            // Runs once straight away and then every 2000 ms. Each run sends a new request without
            // waiting for the previous reply.
            override fun run() {
                fetchInitialData()
                statusHandler.postDelayed(this, 2000)
            }
        }
        // Queues the first check at once; later checks are rescheduled by the runnable itself.
        statusHandler.post(statusRunnable)

        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submitBets() }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
    }

    /**
     * Posts uid and market_id, then refreshes the wallet label and limits from the reply. Absent
     * fields fall back to wallet 0, min 10 and max 10000. is_open defaults to false, so a reply
     * without that flag also closes the screen.
     */
    private fun fetchInitialData() {
        val json = JSONObject().apply {
            put("uid", userId)
            put("market_id", marketId)
        }

        // The error listener is empty, so a failed poll changes nothing and the next poll tries
        // again.
        val request = JsonObjectRequest(Request.Method.POST, "https://api.service.example/api/jodi.php", json,
            { res ->
                try {
                    // submitBets parses this label back into a number, so it must keep the form of
                    // rupee sign, space, plain number.
                    txtWalletBalance.text = "₹ ${res.optString("wallet", "0")}"
                    minLimit = res.optInt("min_bet", 10)
                    maxLimit = res.optInt("max_bet", 10000)
                    val isOpen = res.optBoolean("is_open", false)

                    if (!isOpen) {
                        // Removes the pending repost before finishing, so no further polls are
                        // sent while the activity winds down.
                        statusHandler.removeCallbacks(statusRunnable)
                        Toast.makeText(this, "Jodi Time Up! Betting Closed.", Toast.LENGTH_SHORT).show()
                        finish()
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, { })

        AppRequestQueue.get(this).add(request)
    }

    private fun submitBets() {
        val btn = findViewById<Button>(R.id.btnSubmit)
        val finalJsonObj = JSONObject()
        var totalSum = 0

        // Rows cleared to blank remain in the map as 0 and are dropped here.
        val filtered = jodiAmounts.filter { it.value > 0 }

        for ((jodi, amount) in filtered) {
            // Stops at the first out-of-range amount. With limits 10 and 10000, an entry of 5
            // shows the limit toast and nothing is sent.
            if (amount < minLimit || amount > maxLimit) {
                Toast.makeText(this, "Limit: $minLimit - $maxLimit", Toast.LENGTH_SHORT).show()
                return
            }
            finalJsonObj.put(jodi, amount)
            totalSum += amount
        }

        // Only reached with 0 when no field holds a positive amount.
        if (totalSum == 0) {
            Toast.makeText(this, "Please enter amount", Toast.LENGTH_SHORT).show()
            return
        }

        // Turns the label back into a number: "₹ 250" gives 250.0. Text that does not parse gives
        // 0.0, and any bet is then refused as over balance.
        val cleanBal = txtWalletBalance.text.toString().replace("₹", "").trim().toDoubleOrNull() ?: 0.0

        if (totalSum > cleanBal) {
            Toast.makeText(this, "Insufficient Balance!", Toast.LENGTH_LONG).show()
            return
        }

        // Disabled until the reply arrives so repeated taps cannot post the same bets twice; both
        // failure paths enable it again.
        btn.isEnabled = false
        btn.text = "Processing..."

        // Posted to the same endpoint as the status poll, with amounts, game_type and session
        // added.
        val data = JSONObject().apply {
            put("uid", userId)
            put("market_id", marketId)
            put("amounts", finalJsonObj)
            put("game_type", "red_jodi") // IMPORTANT: separate game type
            put("session", "OPEN")
        }

        val request = JsonObjectRequest(Request.Method.POST,
            "https://api.service.example/api/jodi.php",
            data,

            { res ->
                if (res.optString("status") == "success") {
                    Toast.makeText(this, "Bet Placed Successfully!", Toast.LENGTH_SHORT).show()
                    // Finishing the screen also ends polling through onDestroy.
                    finish()
                } else {
                    btn.isEnabled = true
                    btn.text = "SUBMIT"
                    Toast.makeText(this, res.optString("message", "Failed"), Toast.LENGTH_LONG).show()
                }
            },

            {
                btn.isEnabled = true
                btn.text = "SUBMIT"
                Toast.makeText(this, "Server Error", Toast.LENGTH_SHORT).show()
            })

        AppRequestQueue.get(this).add(request)
    }

    /**
     * Sums every stored amount, zeros included. For example, fields holding 50 and 100 show ₹ 150.
     */
    fun updateTotal() {
        var sum = 0
        for (am in jodiAmounts.values) sum += am
        tvTotalPoints.text = "₹ $sum"
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the runnable from reposting itself and sending requests after the screen is gone.
        statusHandler.removeCallbacks(statusRunnable)
    }

    // ============================================================
    // RED JODI ADAPTER
    // ============================================================

    inner class RedJodiAdapter : RecyclerView.Adapter<RedJodiAdapter.VH>() {

        /**
         * Builds each row in code: a bold jodi label with weight 1 beside an amount field with
         * weight 1.5, both 100 px tall.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {

            val ll = LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(10, 10, 10, 10)
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }

            val txt = TextView(parent.context).apply {
                layoutParams = LinearLayout.LayoutParams(0, 100, 1f)
                setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)

                background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(Color.parseColor("#000000"), Color.parseColor("#000080"))
                ).apply {
                    cornerRadius = 15f
                    setStroke(1, Color.parseColor("#25A38C"))
                }
            }

            val et = EditText(parent.context).apply {
                layoutParams = LinearLayout.LayoutParams(0, 100, 1.5f).apply {
                    marginStart = 15
                }
                // The number input class makes the keyboard offer digits; the watcher still maps
                // anything unparseable to 0.
                inputType = InputType.TYPE_CLASS_NUMBER
                gravity = Gravity.CENTER
                hint = "Amount"
                textSize = 14f

                background = GradientDrawable().apply {
                    setColor(Color.parseColor("#F2F2F2"))
                    setStroke(2, Color.LTGRAY)
                    cornerRadius = 10f
                }
            }

            ll.addView(txt)
            ll.addView(et)

            return VH(ll, txt, et)
        }

        override fun onBindViewHolder(h: VH, p: Int) {
            // The position indexes straight into redJodiList, so positions and jodis match one to
            // one.
            val jodi = redJodiList[p]
            h.tv.text = jodi

            // Restores the stored amount for this jodi, or a blank field when none or 0 is stored.
            h.et.clearFocus()
            val currentAmount = jodiAmounts[jodi]
            h.et.setText(if (currentAmount != null && currentAmount > 0) "$currentAmount" else "")

            // Added after setText, so restoring the amount does not fire this watcher. Every later
            // edit overwrites this jodi's amount and refreshes the total.
            h.et.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    jodiAmounts[jodi] = s.toString().toIntOrNull() ?: 0
                    updateTotal()
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }

        /**
         * Always 20 rows, matching redJodiList.
         */
        override fun getItemCount() = redJodiList.size

        /**
         * Keeps direct references to the label and the amount field, so binding needs no view
         * lookups.
         */
        inner class VH(v: View, val tv: TextView, val et: EditText) : RecyclerView.ViewHolder(v)
    }
}
