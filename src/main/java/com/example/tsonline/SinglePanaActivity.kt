/*
 * Shows every pana of panas as a cell with its own amount box in a two-column grid, grouped under
 * ten full-width ank headers, and posts all entered amounts at once for the chosen session.
 * Amounts live in panaAmounts, written by each cell's text watcher and read back when a recycled
 * cell is bound, so they survive scrolling. A runnable polls url every 2 s for the wallet, the
 * limits and the sessions on offer. Subclasses swap layout, game, panas and url and can reshape
 * the request bodies and session handling through statusBody, onStatus and betBody; the companion
 * builds the pana lists other activities read.
 */
package com.example.tsonline

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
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
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

/**
 * DoublePanaActivity's screen over the 120 single panas: an amount box per pana, in rows headed by
 * their ank, bet for the chosen session. StarSinglePanaActivity and StarDoublePanaActivity are its
 * starline twins and override the open members.
 */
open class SinglePanaActivity : AppCompatActivity() {

    /**
     * A subclass layout must still hold every view id this class looks up.
     */
    protected open val layout = R.layout.activity_single_pana
    protected open val game = "single_pana"
    protected open val panas = singlePanas
    /**
     * Used for both the status poll and the bet post.
     */
    protected open val url = "https://betting-api.example/api/single_panna.php"

    private lateinit var tvTotalPoints: TextView
    private lateinit var txtWalletBalance: TextView

    /**
     * onCreate sets this from the saved user_id, an empty string when none is saved.
     */
    protected var userId = "1"
    private var marketId = ""
    private var minLimit = 0
    /**
     * Both 0 until the first poll; at submit a max of 0 means no upper check.
     */
    private var maxLimit = 0

    /**
     * Holds only panas with a positive amount, keyed by pana text; it is the one source for the
     * total and the bet body.
     */
    private val panaAmounts = mutableMapOf<String, Int>()
    /**
     * Headers are the one-character entries and panas the three-character ones; the span lookup
     * and the view type both tell them apart by length.
     */
    private val displayList = mutableListOf<String>() // row headers and panas in one flat list

    protected val statusHandler = Handler(Looper.getMainLooper())
    protected lateinit var statusRunnable: Runnable

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(layout)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, i ->
            val b = i.getInsets(WindowInsetsCompat.Type.systemBars()); v.setPadding(b.left, b.top, b.right, b.bottom); i
        }

        // the ank as a row header, then the panas whose digit sum ends in it
        for (d in 0..9) { displayList.add(d.toString()); displayList.addAll(panas.filter { it.sumOf { c -> c - '0' } % 10 == d }) }

        userId = getSharedPreferences("UserSession", MODE_PRIVATE).getString("user_id", "") ?: ""
        marketId = intent.getStringExtra("MARKET_ID") ?: ""
        // For game "single_pana" the title ends in " - SINGLE PANA".
        findViewById<TextView>(R.id.tvMarketName).text = (intent.getStringExtra("MARKET_NAME") ?: "MARKET") + " - " + game.replace('_', ' ').uppercase()

        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        txtWalletBalance = findViewById(R.id.txtWalletBalance)

        val lm = GridLayoutManager(this, 2)
        lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // A pana such as 128 has digit sum 11, so it is listed under header 1 and takes one of
            // the two columns, while a header spans both.
            override fun getSpanSize(position: Int) = if (displayList[position].length == 1) 2 else 1 // headers take the full width
        }
        val rvPanaGrid = findViewById<RecyclerView>(R.id.rvPanaGrid)
        rvPanaGrid.layoutManager = lm
        rvPanaGrid.adapter = PanaGridAdapter()

        statusRunnable = object : Runnable {
            // The next poll is scheduled without waiting for this one's reply.
            override fun run() { fetchInitialData(); statusHandler.postDelayed(this, 2000) } // 2 sec refresh
        }
        statusHandler.post(statusRunnable)

        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submitBets() }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
    }

    /**
     * betBody builds on this, so a subclass that changes it changes both requests.
     */
    protected open fun statusBody() = JSONObject().apply { put("uid", userId); put("market_id", marketId) }

    /**
     * Called from every poll reply, after the wallet and limits are stored.
     */
    protected open fun onStatus(res: JSONObject) {
        val open = res.optBoolean("open_btn", false)
        val close = res.optBoolean("close_btn", false)
        val rbOpen = findViewById<RadioButton>(R.id.rbOpen)
        val rbClose = findViewById<RadioButton>(R.id.rbClose)
        rbOpen.visibility = if (open) View.VISIBLE else View.GONE
        rbClose.visibility = if (close) View.VISIBLE else View.GONE
        // Removing the callback before finish keeps the poll from posting again.
        if (!open && !close) {
            statusHandler.removeCallbacks(statusRunnable)
            Toast.makeText(this, "Market is Fully Closed!", Toast.LENGTH_SHORT).show(); finish()
        } else if (!open) rbClose.isChecked = true else if (!close) rbOpen.isChecked = true // a chosen session stays while offered
    }

    /**
     * With the open session and 50 on 128 it posts uid, market_id, session "open", game_type
     * "single_pana" and amounts {"128":50}.
     */
    protected open fun betBody(amounts: JSONObject) = statusBody().apply {
        put("session", if (findViewById<RadioButton>(R.id.rbOpen).isChecked) "open" else "close"); put("game_type", game); put("amounts", amounts)
    }

    private fun fetchInitialData() {
        // Poll failures are ignored and retried on the next tick.
        val req = JsonObjectRequest(Request.Method.POST, url, statusBody(), { res ->
            txtWalletBalance.text = " " + res.optString("wallet", "0.00")
            // A missing field sets that limit to 0.
            minLimit = res.optInt("min_bet", 0); maxLimit = res.optInt("max_bet", 0)
            onStatus(res)
        }, {})
        AppRequestQueue.get(this).add(req)
    }

    private fun submitBets() {
        // Empty means no box holds a positive amount.
        if (panaAmounts.isEmpty()) { Toast.makeText(this, "Please enter points", Toast.LENGTH_SHORT).show(); return }
        for ((_, amt) in panaAmounts) {
            // Every amount is checked and the first out-of-range one stops the submit; with min 10
            // and max 1000, one entry of 5 blocks all the others.
            if (amt < minLimit) { Toast.makeText(this, "Minimum bet is \u20B9$minLimit", Toast.LENGTH_SHORT).show(); return }
            // maxLimit 0 skips the upper check.
            if (maxLimit > 0 && amt > maxLimit) { Toast.makeText(this, "Maximum bet is \u20B9$maxLimit", Toast.LENGTH_SHORT).show(); return }
        }

        val btn = findViewById<Button>(R.id.btnSubmit)
        // Kept disabled until the reply so a second tap can't post twice.
        btn.isEnabled = false; btn.text = "Processing..."

        val amtObj = JSONObject(); for ((k, v) in panaAmounts) amtObj.put(k, v)
        // Success closes the screen; otherwise the button is restored and the server message or
        // "Server Error" is shown.
        val req = JsonObjectRequest(Request.Method.POST, url, betBody(amtObj),
            { res -> if (res.optString("status") == "success") { Toast.makeText(this, "Bet Placed Successfully!", Toast.LENGTH_LONG).show(); finish() } else { btn.isEnabled = true; btn.text = "SUBMIT"; Toast.makeText(this, res.optString("message"), Toast.LENGTH_SHORT).show() } },
            { btn.isEnabled = true; btn.text = "SUBMIT"; Toast.makeText(this, "Server Error", Toast.LENGTH_SHORT).show() }
        )
        AppRequestQueue.get(this).add(req)
    }

    /**
     * Stops the poll once the activity is gone.
     */
    override fun onDestroy() { super.onDestroy(); statusHandler.removeCallbacks(statusRunnable) }

    // Grid of row headers and pana cells with amount inputs, as DoublePanaActivity draws it
    inner class PanaGridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Type 0 is a header and 1 a pana cell, chosen by entry length as in the span lookup.
         */
        override fun getItemViewType(position: Int) = if (displayList[position].length == 1) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val navy = intArrayOf(Color.parseColor("#000000"), Color.parseColor("#000080"))
            if (viewType == 0) return HeaderVH(TextView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, navy)
                setTextColor(Color.WHITE); textSize = 16f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER; setPadding(0, 12, 0, 12)
            })
            // Sizes, margins and strokes in these cells are raw pixels, not dp.
            val cell = LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(6, 6, 6, 6) }
                background = GradientDrawable().apply { setColor(Color.parseColor("#F5F5F5")); cornerRadius = 6f; setStroke(2, Color.parseColor("#DDDDDD")) }
            }
            val tvNum = TextView(parent.context).apply {
                layoutParams = LinearLayout.LayoutParams(100, 100); setTextColor(Color.WHITE); textSize = 14f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
                background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, navy).apply { cornerRadius = 6f; setStroke(1, Color.parseColor("#25A38C")) }
            }
            // Only a numeric keyboard is asked for; the watcher still parses the text itself.
            val et = EditText(parent.context).apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100); hint = "Amt"; inputType = InputType.TYPE_CLASS_NUMBER; textSize = 14f; background = null; gravity = Gravity.CENTER }
            cell.addView(tvNum); cell.addView(et)
            return ItemVH(cell, tvNum, et)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val pana = displayList[position]
            // Headers show the ank and need no watcher.
            if (holder is HeaderVH) { holder.tv.text = pana; return }
            val h = holder as ItemVH
            h.tvPana.text = pana
            // detach the old watcher so recycled views don't write into another pana
            h.textWatcher?.let { h.etAmt.removeTextChangedListener(it) }
            // Filled while no watcher is attached, so restoring the stored amount doesn't write
            // back or change the total.
            h.etAmt.setText(panaAmounts[pana]?.toString() ?: "")
            // The new watcher captures this binding's pana, so typing writes to the pana now
            // shown.
            h.textWatcher = h.etAmt.doAfterTextChanged { s ->
                val amt = s.toString().toIntOrNull() ?: 0
                // Clearing the box, typing 0 or a number too large for Int removes the pana
                // instead of storing 0.
                if (amt > 0) panaAmounts[pana] = amt else panaAmounts.remove(pana)
                // The total is recomputed from the whole map on every change.
                tvTotalPoints.text = "Total: \u20B9 " + panaAmounts.values.sum()
            }
        }

        override fun getItemCount() = displayList.size

        inner class HeaderVH(val tv: TextView) : RecyclerView.ViewHolder(tv)
        inner class ItemVH(v: View, val tvPana: TextView, val etAmt: EditText) : RecyclerView.ViewHolder(v) {
            /**
             * Kept on the holder so the next bind can detach it.
             */
            var textWatcher: TextWatcher? = null
        }
    }

    companion object {
        // Every pana with its digits rising, 0 counting as 10, as the charts of SpDpTpBulkActivity
        // and DoublePanaActivity write them: 120 with three different digits, 90 with two.
        private val allPanas = (0..999).map { it.toString().padStart(3, '0') }.filter { p -> p.map { if (it == '0') 10 else it - '0' }.zipWithNext().all { (a, b) -> a <= b } }
        /**
         * Three distinct digits, e.g. "128" or "190".
         */
        val singlePanas = allPanas.filter { it.toSet().size == 3 }
        /**
         * Exactly two distinct digits, e.g. "112" or "100".
         */
        val doublePanas = allPanas.filter { it.toSet().size == 2 }
    }
}
