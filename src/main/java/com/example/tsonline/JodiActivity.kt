/*
 * Shows a two-column grid of the 100 jodi numbers 00 to 99, each with an amount field, and submits
 * the positive amounts as one jodi bet for the market named in the launching intent. Each field's
 * TextWatcher writes into jodiAmounts and refreshes the total, and submitBets later reads that
 * same map. A self-reposting runnable polls the server every 2 seconds for wallet balance, bet
 * limits and open status, and closes the screen once the market is no longer open. The wallet
 * label it writes is parsed back at submit time for the balance check, and onDestroy stops the
 * polling.
 */
package com.example.tsonline

import android.content.Context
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
import java.util.Locale

class JodiActivity : AppCompatActivity() {

    private lateinit var rvJodi: RecyclerView
    private lateinit var txtWalletBalance: TextView
    private lateinit var tvTotalPoints: TextView

    private var marketId = ""
    /**
     * Replaced in onCreate by the stored user_id, or by an empty string when none is stored.
     */
    private var userId = "1"
    /**
     * Both limits stay 0 until the first poll response arrives, so until then submitBets rejects
     * every positive amount.
     */
    private var minLimit = 0
    private var maxLimit = 0

    /**
     * Bound to the main looper, so each poll run and the UI updates around it happen on the UI
     * thread.
     */
    private val statusHandler = Handler(Looper.getMainLooper())
    private lateinit var statusRunnable: Runnable

    // Entered amount per jodi number, shared with the adapter's watchers
    val jodiAmounts = mutableMapOf<String, Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Light mode is forced before super.onCreate, so the activity is created with it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jodi)
        // Pads the root view by the system bar insets and returns the insets unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, i ->
            val b = i.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(b.left, b.top, b.right, b.bottom); i
        }

        val prefs = getSharedPreferences("UserSession", Context.MODE_PRIVATE)
        userId = prefs.getString("user_id", "") ?: ""
        // Missing extras become empty strings and are sent to the server as they are.
        marketId = intent.getStringExtra("MARKET_ID") ?: ""
        val marketName = intent.getStringExtra("MARKET_NAME") ?: ""
        findViewById<TextView>(R.id.tvMarketName).text = "$marketName - JODI"

        rvJodi = findViewById(R.id.rvJodi)
        txtWalletBalance = findViewById(R.id.txtWalletBalance)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)

        // GridLayout
        rvJodi.layoutManager = GridLayoutManager(this, 2)

        // Pool disable kiya
        rvJodi.recycledViewPool.setMaxRecycledViews(0, 0)
        // No getItemViewType override exists, so every row has view type 0, and the pool limit of
        // 0 above means scrolled-off holders are dropped instead of reused.
        rvJodi.adapter = JodiAdapter()

        // Each run fetches once and then reposts itself 2000 ms later; the first run is posted
        // right away.
        statusRunnable = object : Runnable {
            override fun run() { fetchInitialData(); statusHandler.postDelayed(this, 2000) }
        }
        statusHandler.post(statusRunnable)

        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submitBets() }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
    }

    /**
     * Posts uid and market_id, then refreshes the wallet label and limits, falling back to 10 and
     * 10000 when a key is missing. If is_open is false or absent, it removes the already reposted
     * run, shows a toast and finishes. Network errors are ignored, so polling simply goes on.
     */
    private fun fetchInitialData() {
        val jsonBody = JSONObject().apply { put("uid", userId); put("market_id", marketId) }
        val request = JsonObjectRequest(Request.Method.POST, "https://betting-api.example/api/jodi.php", jsonBody,
            { res -> try { txtWalletBalance.text = "₹ ${res.optString("wallet", "0")}"; minLimit = res.optInt("min_bet", 10); maxLimit = res.optInt("max_bet", 10000); if(!res.optBoolean("is_open", false)) { statusHandler.removeCallbacks(statusRunnable); Toast.makeText(this, "Jodi Time Up! Betting Closed.", Toast.LENGTH_SHORT).show(); finish() } } catch (e: Exception) { e.printStackTrace() } },
            { _ -> })
        AppRequestQueue.get(this).add(request)
    }

    private fun submitBets() {
        val btn = findViewById<Button>(R.id.btnSubmit)
        val finalAmounts = JSONObject(); var total = 0
        // Keep only positive amounts
        val activeBets = jodiAmounts.filter { it.value > 0 }

        // One amount outside minLimit to maxLimit aborts the whole submit; with limits 10 to
        // 10000, entries 07=50 and 42=5 send nothing.
        for ((num, amt) in activeBets) {
            if (amt < minLimit || amt > maxLimit) { Toast.makeText(this, "Limit: $minLimit - $maxLimit", Toast.LENGTH_SHORT).show(); return }
            finalAmounts.put(num, amt); total += amt
        }

        // A total of 0 here means no field holds a positive amount.
        if (total == 0) { Toast.makeText(this, "Please enter amount", Toast.LENGTH_SHORT).show(); return }
        // The balance comes from the label text, so a label of "₹ 250" gives 250.0, and a total of
        // 300 is rejected.
        if (total > (txtWalletBalance.text.toString().replace("₹","").trim().toDoubleOrNull() ?: 0.0)) { Toast.makeText(this, "Insufficient Balance!", Toast.LENGTH_LONG).show(); return }

        // The button stays disabled until a response arrives; both failure paths re-enable it, and
        // success finishes the screen.
        btn.isEnabled = false; btn.text = "Processing..."
        val jsonBody = JSONObject().apply { put("uid", userId); put("market_id", marketId); put("amounts", finalAmounts); put("game_type", "jodi"); put("session", "OPEN") }
        val request = JsonObjectRequest(Request.Method.POST, "https://betting-api.example/api/jodi.php", jsonBody,
            { res -> if (res.optString("status") == "success") { Toast.makeText(this, "Bet Placed Successfully!", Toast.LENGTH_SHORT).show(); finish() } else { btn.isEnabled = true; btn.text = "SUBMIT"; Toast.makeText(this, res.optString("message", "Failed"), Toast.LENGTH_LONG).show() } },
            { _ -> btn.isEnabled = true; btn.text = "SUBMIT"; Toast.makeText(this, "Server Error", Toast.LENGTH_SHORT).show() })
        AppRequestQueue.get(this).add(request)
    }

    // GRID ADAPTER
    inner class JodiAdapter : RecyclerView.Adapter<JodiAdapter.VH>() {
        /**
         * Keeps the row's label and amount field, so binding needs no view lookups.
         */
        inner class VH(v: View, val tv: TextView, val et: EditText) : RecyclerView.ViewHolder(v)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val l = LinearLayout(parent.context).apply { orientation = LinearLayout.HORIZONTAL; setPadding(10,10,10,10); gravity = Gravity.CENTER_VERTICAL; layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) }

            val tv = TextView(parent.context).apply {
                // Width 0 with weights 1 and 1.5 splits the row 2:3 between label and field, each
                // 100 px high.
                layoutParams = LinearLayout.LayoutParams(0, 100, 1f)
                setTypeface(null, Typeface.BOLD); gravity = Gravity.CENTER; setTextColor(Color.WHITE)
                val gd = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.parseColor("#000000"), Color.parseColor("#000080")))
                gd.cornerRadius = 15f
                gd.setStroke(1, Color.parseColor("#25A38C"))
                background = gd
            }

            val et = EditText(parent.context).apply {
                val p = LinearLayout.LayoutParams(0, 100, 1.5f); p.marginStart = 15
                layoutParams = p; inputType = InputType.TYPE_CLASS_NUMBER; gravity = Gravity.CENTER; hint = "Amount"; textSize = 14f
                val gd = GradientDrawable(); gd.setColor(Color.parseColor("#F2F2F2")); gd.setStroke(2, Color.LTGRAY); gd.cornerRadius = 10f
                background = gd
            }

            l.addView(tv); l.addView(et)
            return VH(l, tv, et)
        }

        /**
         * A fixed 100 rows, so positions run from 0 to 99.
         */
        override fun getItemCount() = 100

        override fun onBindViewHolder(h: VH, p: Int) {
            // Position 7 becomes "07", which is both the label and the key into jodiAmounts.
            val num = String.format(Locale.US, "%02d", p)
            h.tv.text = num

            // Clear old focus state
            h.et.clearFocus()
            h.et.onFocusChangeListener = null

            // Load saved amount
            val savedAmt = jodiAmounts[num]
            // The saved text is set before this binding's watcher is attached, so loading an
            // amount does not write it back through that watcher.
            if (savedAmt != null && savedAmt > 0) {
                h.et.setText(savedAmt.toString())
            } else {
                h.et.setText("")
            }

            // Create Simple Watcher
            val watcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
                override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Empty or non-numeric text stores 0; zero entries stay in the map and are
                    // filtered out at submit.
                    val v = s.toString().toIntOrNull() ?: 0
                    jodiAmounts[num] = v
                    updateTotal()
                }
            }
            // The tag holds the watcher so onViewRecycled can find it and detach it.
            h.et.tag = watcher
            h.et.addTextChangedListener(watcher)
        }

        /**
         * Detaching the watcher stops a reused field from writing into the key of the number it
         * showed before.
         */
        override fun onViewRecycled(holder: VH) {
            val watcher = holder.et.tag as? TextWatcher
            if (watcher != null) {
                holder.et.removeTextChangedListener(watcher)
            }
            super.onViewRecycled(holder)
        }
    }

    /**
     * Sums every stored value, zeros included, so entries of 50 and 20 show "₹ 70".
     */
    fun updateTotal() {
        var t = 0
        for (v in jodiAmounts.values) t += v
        tvTotalPoints.text = "₹ $t"
    }

    /**
     * Removes the pending poll run, so no further fetches are scheduled.
     */
    override fun onDestroy() { super.onDestroy(); statusHandler.removeCallbacks(statusRunnable) }
}
