/*
 * Shows a fixed grid of twenty two-digit numbers, each with an amount box, and sends the entered
 * amounts as one bet request. onCreate reads the user id from shared preferences and the time id
 * from the launching intent, builds the grid, and starts a main-thread loop that calls
 * fetchJackpotStatus every 4 seconds. That loop stops when an error reply arrives or when
 * onDestroy runs. Each successful status reply refreshes the wallet text and the min/max limits
 * that submitBets checks. The adapter's text watchers write typed amounts into jodiAmounts and
 * call updateTotal, so that map is the state shared between the grid and submission.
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
import android.widget.RadioGroup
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

class JackpotRedJodiActivity : AppCompatActivity() {

    private lateinit var rvJodi: RecyclerView
    private lateinit var txtWalletBalance: TextView
    private lateinit var tvTotalPoints: TextView

    /**
     * Sent with both the status and bet requests; it stays empty if the intent has no TIME_ID
     * extra.
     */
    private var timeId = ""
    private var userId = "1"

    /**
     * These defaults apply only until the first successful status reply replaces them with the
     * server's min_bet and max_bet.
     */
    private var minLimit = 5
    private var maxLimit = 20000

    /**
     * Keyed by the number string. A cleared field stores 0 rather than removing the key, so
     * readers must skip zero entries.
     */
    private val jodiAmounts = mutableMapOf<String, Int>()

    private val statusHandler = Handler(Looper.getMainLooper())
    private lateinit var statusRunnable: Runnable

    /**
     * List position maps directly to a number here, and getItemCount uses this list's size, so the
     * grid always has exactly these entries in this order.
     */
    private val redJodiList = listOf(
        "00", "05", "11", "16", "22", "27", "33", "38", "44", "49",
        "50", "55", "61", "66", "72", "77", "83", "88", "94", "99"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        // Light mode is forced before super.onCreate so the activity is created with it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_jodi)


        // This screen always submits session OPEN, so the session picker is hidden. The nullable
        // lookups avoid a crash when a layout lacks these ids.
        findViewById<RadioGroup?>(R.id.rgSession)?.visibility = View.GONE
        findViewById<View?>(R.id.rbOpen)?.visibility = View.GONE

        // Pads the root by the system bar insets so content is not drawn under the status or
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val prefs = getSharedPreferences("UserSession", MODE_PRIVATE)
        userId = prefs.getString("user_id", "") ?: ""

        timeId = intent.getStringExtra("TIME_ID") ?: ""

        val marketName = intent.getStringExtra("MARKET_NAME") ?: "JACKPOT"
        findViewById<TextView>(R.id.tvMarketName).text = "$marketName - RED JODI"

        rvJodi = findViewById(R.id.rvJodi)
        txtWalletBalance = findViewById(R.id.txtWalletBalance)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)

        // Two columns for twenty items gives ten rows.
        rvJodi.layoutManager = GridLayoutManager(this, 2)
        // The adapter has only view type 0, and the pool is sized to hold all twenty rows.
        rvJodi.recycledViewPool.setMaxRecycledViews(0, 20)
        rvJodi.adapter = RedJodiAdapter()

        // Poll the market status every 4 seconds
        statusRunnable = object : Runnable {
            override fun run() {
                fetchJackpotStatus()
                statusHandler.postDelayed(this, 4000)
            }
        }
        // The first check runs right away. After that, each run schedules the next one 4000 ms
        // later.
        statusHandler.post(statusRunnable)

        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submitBets() }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
    }

    /**
     * Reply statuses other than success or error are ignored, and the network error listener does
     * nothing, so polling continues.
     */
    private fun fetchJackpotStatus() {
        val json = JSONObject().apply {
            put("uid", userId)
            put("time_id", timeId)
        }
        val request = JsonObjectRequest(
            Request.Method.POST,
            "https://betting-portal.example/api/jackpot_jodi.php",
            json,
            { response ->
                try {
                    if (response.optString("status") == "success") {
                        val wallet = response.optString("wallet", "0")
                        // The "₹ " prefix is stripped again in submitBets, which parses this text
                        // as the available balance.
                        txtWalletBalance.text = "₹ $wallet"
                        minLimit = response.optInt("min_bet", 5)
                        maxLimit = response.optInt("max_bet", 20000)
                    } else if (response.optString("status") == "error") {
                        // Polling is removed before finish so no further checks are queued for a
                        // closing activity.
                        statusHandler.removeCallbacks(statusRunnable)
                        Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show()
                        finish()
                    }
                } catch (e: Exception) { e.printStackTrace() }
            }, { error -> })

        AppRequestQueue.get(this).add(request)
    }

    /**
     * Checks run in this order: limits, non-zero total, then balance. The first failed check shows
     * a toast and sends nothing.
     */
    private fun submitBets() {
        val btnSubmit = findViewById<Button>(R.id.btnSubmit)
        val jsonBets = JSONObject()
        var totalPoints = 0

        val bets = jodiAmounts.filterValues { it > 0 }
        for ((number, amount) in bets) {
            // One out-of-range amount aborts the whole submission. For example, with minLimit 5,
            // amounts {"00":3,"11":50} show "Limit: 5 - 20000" and send nothing.
            if (amount < minLimit || amount > maxLimit) {
                Toast.makeText(this, "Limit: $minLimit - $maxLimit", Toast.LENGTH_SHORT).show()
                return
            }
            jsonBets.put(number, amount)
            totalPoints += amount
        }

        // This is reached when every field is empty or zero, because filterValues has dropped all
        // the entries.
        if (totalPoints == 0) {
            Toast.makeText(this, "Please enter amount", Toast.LENGTH_SHORT).show()
            return
        }

        val currentBalanceStr = txtWalletBalance.text.toString().replace("₹", "").trim()
        // Text that will not parse counts as 0.0, so any bet is then rejected. For example, "₹
        // 120.50" gives 120.5, and a total of 150 fails the check.
        val currentBalance = currentBalanceStr.toDoubleOrNull() ?: 0.0
        if (totalPoints > currentBalance) {
            Toast.makeText(this, "Insufficient Balance!", Toast.LENGTH_LONG).show()
            return
        }

        // Disabling the button blocks a second tap from sending a duplicate request while one is
        // in flight. Both failure paths re-enable it, and success closes the screen.
        btnSubmit.isEnabled = false
        btnSubmit.text = "Processing..."

        val json = JSONObject().apply {
            put("uid", userId)
            put("time_id", timeId)
            // Maps each chosen number to its amount, for example {"05":10,"49":20}.
            put("amounts", jsonBets)
            put("game_type", "red_jodi")
            put("session", "OPEN")
        }

        val request = JsonObjectRequest(
            Request.Method.POST,
            "https://betting-portal.example/api/jackpot_jodi.php",
            json,
            { response ->
                if (response.optString("status") == "success") {
                    Toast.makeText(this, "Bet Placed Successfully!", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = "SUBMIT"
                    Toast.makeText(this, response.optString("message", "Failed"), Toast.LENGTH_LONG).show()
                }
            },
            { error ->
                btnSubmit.isEnabled = true
                btnSubmit.text = "SUBMIT"
                Toast.makeText(this, "Server Error", Toast.LENGTH_SHORT).show()
            }
        )
        AppRequestQueue.get(this).add(request)
    }

    /**
     * Sums every stored value, zeros included, so it always matches the fields currently on
     * screen. It runs after each edit.
     */
    fun updateTotal() {
        val total = jodiAmounts.values.sum()
        tvTotalPoints.text = "₹ $total"
    }

    /**
     * Removing the pending runnable stops the handler from polling after the activity is
     * destroyed.
     */
    override fun onDestroy() { super.onDestroy(); statusHandler.removeCallbacks(statusRunnable) }

    inner class RedJodiAdapter : RecyclerView.Adapter<RedJodiAdapter.VH>() {

        /**
         * Holds the label and amount field built in onCreateViewHolder so binding needs no view
         * lookups.
         */
        inner class VH(v: View, val tv: TextView, val et: EditText) : RecyclerView.ViewHolder(v)

        /**
         * Each row is built in code. The number label has weight 1 and the amount field weight
         * 1.5, so the field takes 60% of the row width.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val root = LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(15, 10, 15, 10)
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }

            val tvNum = TextView(parent.context).apply {
                layoutParams = LinearLayout.LayoutParams(0, 110, 1f)
                setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                textSize = 16f

                val gradient = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(Color.parseColor("#000000"), Color.parseColor("#000080")) // Black to Navy
                )
                gradient.cornerRadius = 15f
                gradient.setStroke(1, Color.parseColor("#25A38C"))
                background = gradient
            }

            val et = EditText(parent.context).apply {
                val p = LinearLayout.LayoutParams(0, 110, 1.5f)
                p.marginStart = 20
                layoutParams = p
                // Number input limits the keyboard to digits, so entries are whole non-negative
                // amounts.
                inputType = InputType.TYPE_CLASS_NUMBER
                gravity = Gravity.CENTER
                hint = "Amt"
                textSize = 15f

                val bg = GradientDrawable().apply {
                    setColor(Color.parseColor("#F5F5F5"))
                    setStroke(2, Color.parseColor("#CCCCCC"))
                    cornerRadius = 15f
                }
                background = bg
            }

            root.addView(tvNum)
            root.addView(et)
            return VH(root, tvNum, et)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val currentNum = redJodiList[position]

            holder.tv.text = currentNum

            // The tag keeps the previous watcher so a recycled row stops writing to its old number
            holder.et.removeTextChangedListener(holder.et.tag as? TextWatcher)

            val savedAmount = jodiAmounts[currentNum]
            // setText runs after the old watcher is removed and before the new one is added, so
            // restoring the saved amount fires no watcher.
            holder.et.setText(if (savedAmount != null && savedAmount > 0) savedAmount.toString() else "")


            val watcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Empty text, or digits that overflow Int such as "99999999999", become 0.
                    val newAmount = s.toString().toIntOrNull() ?: 0
                    // currentNum is captured at bind time, so this watcher writes only to the
                    // number the row showed when it was bound.
                    jodiAmounts[currentNum] = newAmount
                    updateTotal()
                }
            }

            // The tag keeps this watcher so the next bind of this recycled row can remove it.
            holder.et.tag = watcher
            holder.et.addTextChangedListener(watcher)
        }

        override fun getItemCount(): Int = redJodiList.size
    }
}
