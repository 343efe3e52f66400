/*
 * Shows a grid of the 100 two-digit jodi numbers 00 to 99, each with an amount field. Typed
 * amounts go into jodiAmounts, and every change updates the total shown. From onCreate onward, a
 * repeating runnable on the main thread asks the server every 4 seconds for the wallet balance and
 * the min/max bet limits, and it closes the screen when the reply status is "error". On submit,
 * only the non-zero amounts are checked against those limits and against the balance shown, then
 * posted as one JSON object keyed by number. On a success reply the screen closes; otherwise the
 * submit button is enabled again.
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
import java.util.Locale

class JackpotJodiActivity : AppCompatActivity() {
    /**
     * Replaced in onCreate by the stored user_id, or by an empty string when none is stored.
     */
    private var userId = "1"
    private var timeId = ""
    private lateinit var rvJodi: RecyclerView
    private lateinit var txtWalletBalance: TextView
    private lateinit var tvTotalPoints: TextView

    /**
     * Keys are the zero-padded labels "00" to "99" set in onBindViewHolder. A field that is
     * cleared or holds no number stores 0 rather than removing its key.
     */
    val jodiAmounts = mutableMapOf<String, Int>()
    /**
     * These defaults apply until the first successful status reply replaces both limits.
     */
    private var minLimit = 5
    private var maxLimit = 10000

    private val statusHandler = Handler(Looper.getMainLooper())
    private lateinit var statusRunnable: Runnable

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jodi)

        // --- SESSION UI HIDING ---
        findViewById<android.widget.RadioGroup>(R.id.rgSession)?.visibility = View.GONE
        findViewById<View>(R.id.rbOpen)?.visibility = View.GONE

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // No check is made for an empty user or time id; requests are sent with whatever values
        // are found here.
        val prefs = getSharedPreferences("UserSession", MODE_PRIVATE)
        userId = prefs.getString("user_id", "") ?: ""
        timeId = intent.getStringExtra("TIME_ID") ?: ""
        val marketName = intent.getStringExtra("MARKET_NAME") ?: "JACKPOT"

        findViewById<TextView>(R.id.tvMarketName).text = "$marketName - JODI"

        rvJodi = findViewById(R.id.rvJodi)
        txtWalletBalance = findViewById(R.id.txtWalletBalance)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)

        rvJodi.layoutManager = GridLayoutManager(this, 2)
        // The adapter uses only the default view type 0, so the pool keeps up to 20 spare cards of
        // that one type.
        rvJodi.recycledViewPool.setMaxRecycledViews(0, 20)
        rvJodi.adapter = JackpotJodiAdapter()

        // Poll the market status every 4 seconds
        statusRunnable = object : Runnable {
            override fun run() {
                fetchJackpotStatus()
                // Each run schedules the next one, so polling stops only when removeCallbacks
                // runs, on an error reply or in onDestroy.
                statusHandler.postDelayed(this, 4000)
            }
        }
        statusHandler.post(statusRunnable)

        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submitJackpotBets() }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
    }

    private fun fetchJackpotStatus() {
        val json = JSONObject().apply { put("uid", userId); put("time_id", timeId) }
        // Status polling and bet submission post to the same URL; only the payload differs. The
        // empty error listener ignores a failed poll, and the next tick simply tries again.
        val req = JsonObjectRequest(Request.Method.POST, "https://api-host.example/api/jackpot_jodi.php", json,
            { response ->
                try {
                    if (response.optString("status") == "success") {
                        val wallet = response.optString("wallet", "0")
                        txtWalletBalance.text = "₹ $wallet"
                        minLimit = response.optInt("min_bet", 5)
                        maxLimit = response.optInt("max_bet", 10000)
                    } else if (response.optString("status") == "error") {
                        // Polling is stopped before finish so that no further requests start while
                        // the activity is closing.
                        statusHandler.removeCallbacks(statusRunnable)
                        Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show()
                        finish()
                    }
                } catch (e: Exception) { e.printStackTrace() }
            }, { })
        AppRequestQueue.get(this).add(req)
    }

    private fun submitJackpotBets() {
        val btn = findViewById<Button>(R.id.btnSubmit)
        val finalJson = JSONObject()
        var total = 0

        // Any single amount outside the limits cancels the whole submit. For example, with min_bet
        // 5, {"07": 3, "12": 50} shows the limit toast and sends nothing.
        jodiAmounts.filterValues { it > 0 }.forEach { (num, amt) ->
            if (amt < minLimit || amt > maxLimit) {
                Toast.makeText(this, "Limit: $minLimit - $maxLimit", Toast.LENGTH_SHORT).show()
                return
            }
            finalJson.put(num, amt)
            total += amt
        }

        if (total == 0) return Toast.makeText(this, "Please enter amount", Toast.LENGTH_SHORT).show()
        // The balance is read back from the displayed text, so "₹ 250.5" gives 250.5. Text that
        // does not parse gives 0.0, which rejects any bet.
        val wallet = txtWalletBalance.text.toString().replace("₹", "").trim().toDoubleOrNull() ?: 0.0
        if (total > wallet) return Toast.makeText(this, "Insufficient Balance!", Toast.LENGTH_LONG).show()

        // The button stays disabled while the request is in flight, so repeated taps cannot send
        // the bet twice.
        btn.isEnabled = false
        btn.text = "Processing..."

        val payload = JSONObject().apply {
            put("uid", userId)
            put("time_id", timeId)
            put("amounts", finalJson)
            put("game_type", "jackpot")
            // The session is always OPEN here, matching the session selector that onCreate hides.
            put("session", "OPEN")
        }

        val req = JsonObjectRequest(Request.Method.POST, "https://api-host.example/api/jackpot_jodi.php", payload,
            { res ->
                if (res.optString("status") == "success") {
                    Toast.makeText(this, "Jackpot Bet Placed Successfully!", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    // The button is restored only on failure, because a success closes the
                    // activity.
                    btn.isEnabled = true
                    btn.text = "SUBMIT"
                    Toast.makeText(this, res.optString("message", "Failed"), Toast.LENGTH_LONG).show()
                }
            }, {
                btn.isEnabled = true
                btn.text = "SUBMIT"
                Toast.makeText(this, "Server Error", Toast.LENGTH_SHORT).show()
            })
        AppRequestQueue.get(this).add(req)
    }

    /**
     * The sum includes every stored value, zeros included, and is not checked against the limits;
     * those checks happen only at submit.
     */
    fun updateTotal() {
        var sum = 0
        jodiAmounts.values.forEach { sum += it }
        tvTotalPoints.text = "₹ $sum"
    }

    inner class JackpotJodiAdapter : RecyclerView.Adapter<JackpotJodiAdapter.VH>() {
        inner class VH(v: View, val tv: TextView, val et: EditText) : RecyclerView.ViewHolder(v)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val card = LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(15, 10, 15, 10)
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                val tv = TextView(parent.context).apply {
                    layoutParams = LinearLayout.LayoutParams(0, 110, 1f)
                    setTypeface(null, Typeface.BOLD)
                    gravity = Gravity.CENTER
                    setTextColor(Color.WHITE)
                    textSize = 16f
                    val gd = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.parseColor("#000000"), Color.parseColor("#000080")))
                    gd.cornerRadius = 15f
                    gd.setStroke(1, Color.parseColor("#25A38C"))
                    background = gd
                }

                val et = EditText(parent.context).apply {
                    layoutParams = LinearLayout.LayoutParams(0, 110, 1.5f).apply { marginStart = 20 }
                    inputType = InputType.TYPE_CLASS_NUMBER
                    gravity = Gravity.CENTER
                    hint = "Amt"
                    textSize = 15f
                    val etBg = GradientDrawable().apply {
                        setColor(Color.parseColor("#F5F5F5"))
                        setStroke(2, Color.parseColor("#CCCCCC"))
                        cornerRadius = 15f
                    }
                    background = etBg
                }
                addView(tv)
                addView(et)
            }
            /**
             * The child indices follow the order of addView: the label is at 0 and the amount
             * field at 1.
             */
            return VH(card, card.getChildAt(0) as TextView, card.getChildAt(1) as EditText)
        }

        override fun onBindViewHolder(h: VH, p: Int) {
            // The position doubles as the number, so position 7 becomes the key "07".
            val s = String.format(Locale.US, "%02d", p)
            h.tv.text = s
            // A recycled field still has the watcher from its earlier row stored in its tag.
            // Removing it first stops setText below from writing into the earlier number's entry,
            // and stops watchers from piling up.
            h.et.removeTextChangedListener(h.et.tag as? TextWatcher)

            val amt = jodiAmounts[s]
            // The text is set before the new watcher is attached, so restoring a saved amount does
            // not write it back to the map.
            h.et.setText(if (amt != null && amt > 0) amt.toString() else "")

            val w = object : TextWatcher {
                override fun afterTextChanged(st: Editable?) {
                    // Text that is empty, not a number, or too large for an Int is stored as 0.
                    jodiAmounts[s] = st.toString().toIntOrNull() ?: 0
                    updateTotal()
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            }
            h.et.tag = w
            h.et.addTextChangedListener(w)
        }
        /**
         * The count is fixed at 100 rows, one for each label from 00 to 99.
         */
        override fun getItemCount() = 100
    }

    /**
     * Removing the pending runnable stops the 4-second polling after the screen is gone.
     */
    override fun onDestroy() { super.onDestroy(); statusHandler.removeCallbacks(statusRunnable) }
}
