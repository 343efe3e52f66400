/*
 * Shows double panas in ten digit rows, takes a point amount typed beside each pana, and posts
 * every non-zero amount in one request along with the chosen open or close session. onCreate
 * flattens the pana table into displayList, which the span lookup and PanaGridAdapter both index
 * by position. It then starts a 2-second poll of fetchInitialData that refreshes the wallet, the
 * bet limits and the offered sessions. Each edit in the adapter writes panaAmounts and calls
 * updateTotal, and submitBets later reads that same map and the limits from the last poll.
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
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class DoublePanaActivity : AppCompatActivity() {

    private lateinit var rvPanaGrid: RecyclerView
    private lateinit var tvTotalPoints: TextView
    private lateinit var txtWalletBalance: TextView
    private lateinit var rgSession: RadioGroup

    /**
     * Replaced in onCreate by the stored user id, or an empty string when none is stored, before
     * the first request is posted.
     */
    private var userId: String = "1"
    private var marketId: String = ""
    /**
     * Both limits stay 0 until a poll response arrives; with both at 0, submitBets accepts any
     * positive amount.
     */
    private var minLimit: Int = 0
    private var maxLimit: Int = 0

    /**
     * Maps a pana string to its entered points and keeps only amounts above zero, so an empty map
     * means nothing to submit.
     */
    val panaAmounts = mutableMapOf<String, Int>()
    /**
     * Headers are one-character strings and panas are three-character strings; the span lookup and
     * getItemViewType tell them apart only by that length.
     */
    private val displayList = mutableListOf<Any>() // row headers and panas in one flat list

    private val statusHandler = Handler(Looper.getMainLooper())
    /**
     * Assigned in onCreate as an object so that run() can repost itself through this.
     */
    private lateinit var statusRunnable: Runnable

    // Double panas grouped by their digit sum (row 0 to 9)
    private val rawPanaData = listOf(
        listOf("118", "226", "244", "299", "334", "488", "550", "668", "677"), // 0
        listOf("100", "119", "155", "227", "335", "344", "399", "588", "669"), // 1
        listOf("110", "200", "228", "255", "336", "499", "660", "688", "778"), // 2
        listOf("166", "229", "300", "337", "355", "445", "599", "779", "788"), // 3
        listOf("112", "220", "266", "338", "400", "446", "455", "699", "770"),  // 4
        listOf("113", "122", "177", "339", "366", "447", "500", "799", "889"),  // 5
        listOf("600", "114", "277", "330", "448", "466", "556", "880", "899"),  // 6
        listOf("115", "133", "188", "223", "377", "449", "557", "566", "700"),  // 7
        listOf("116", "224", "233", "288", "440", "477", "558", "800", "990"),  // 8
        listOf("117", "144", "199", "225", "388", "559", "577", "667", "900")   // 9
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_double_pana)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, i ->
            val b = i.getInsets(WindowInsetsCompat.Type.systemBars()); v.setPadding(b.left, b.top, b.right, b.bottom); i
        }

        // Ten rows, each one header plus nine panas, give 100 items, with headers at positions 0,
        // 10, 20 and so on up to 90.
        for (i in rawPanaData.indices) {
            // single-digit row header
            displayList.add(i.toString())

            // the three-digit panas of that row
            displayList.addAll(rawPanaData[i])
        }

        userId = getSharedPreferences("UserSession", MODE_PRIVATE).getString("user_id", "") ?: ""
        marketId = intent.getStringExtra("MARKET_ID") ?: ""
        findViewById<TextView>(R.id.tvMarketName).text = (intent.getStringExtra("MARKET_NAME") ?: "MARKET") + " - DOUBLE PANA"

        rvPanaGrid = findViewById(R.id.rvPanaGrid)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        txtWalletBalance = findViewById(R.id.txtWalletBalance)
        rgSession = findViewById(R.id.rgSession)

        // Panas sit two per line, so in each row of nine the last pana sits alone before the next
        // full-width header.
        val lm = GridLayoutManager(this, 2)
        lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // row headers ("0"-"9") take the full width
                if (displayList[position] is String && (displayList[position] as String).length == 1) {
                    return 2
                }
                return 1
            }
        }
        rvPanaGrid.layoutManager = lm
        rvPanaGrid.adapter = PanaGridAdapter(displayList)

        // Each run fetches and then schedules itself 2000 ms later, so polling goes on until the
        // callbacks are removed in the fetch response or in onDestroy.
        statusRunnable = object : Runnable {
            override fun run() { fetchInitialData(); statusHandler.postDelayed(this, 2000) } // 2 sec refresh
        }
        // The first fetch is posted at once rather than after a 2-second wait.
        statusHandler.post(statusRunnable)

        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submitBets() }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
    }

    /**
     * Posts uid and market_id. The response fills the wallet text, replaces both limits and shows
     * only the session buttons the server flags. A failed request only shows a toast, and the next
     * poll tries again.
     */
    private fun fetchInitialData() {
        val body = JSONObject().apply { put("uid", userId); put("market_id", marketId) }
        val req = JsonObjectRequest(Request.Method.POST, "https://betting-api.example/api/double_panna.php", body,
            { res ->
                txtWalletBalance.text = " " + res.optString("wallet", "0.00")
                // A missing limit key falls back to 0, which turns that check off in submitBets.
                minLimit = res.optInt("min_bet", 0); maxLimit = res.optInt("max_bet", 0)

                val open = res.optBoolean("open_btn", false)
                val close = res.optBoolean("close_btn", false)
                val rbOpen = findViewById<RadioButton>(R.id.rbOpen)
                val rbClose = findViewById<RadioButton>(R.id.rbClose)

                rbOpen.visibility = if(open) View.VISIBLE else View.GONE
                rbClose.visibility = if(close) View.VISIBLE else View.GONE

                // With neither session offered, polling stops and the screen closes. With only one
                // offered, that one is checked, e.g. open_btn false and close_btn true checks
                // rbClose. With both offered, the current choice is left alone.
                if(!open && !close) {
                    statusHandler.removeCallbacks(statusRunnable)
                    Toast.makeText(this, "Market is Fully Closed!", Toast.LENGTH_SHORT).show(); finish()
                } else if(!open) rbClose.isChecked = true else if(!close) rbOpen.isChecked = true // a chosen session stays while offered
            },
            { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
        )
        AppRequestQueue.get(this).add(req)
    }

    /**
     * Sums every stored amount, e.g. {"118"=10, "226"=25} shows "Total: ₹ 35"; it runs after each
     * edit.
     */
    fun updateTotal() {
        tvTotalPoints.text = "Total: \u20B9 " + panaAmounts.values.sum()
    }

    /**
     * Checks run in order: empty map, then each amount against the limits. It stops at the first
     * failing amount with a toast and sends nothing.
     */
    private fun submitBets() {
        if (panaAmounts.isEmpty()) { Toast.makeText(this, "Please enter points", Toast.LENGTH_SHORT).show(); return }
        for ((_, amt) in panaAmounts) {
            if (amt < minLimit) { Toast.makeText(this, "Minimum bet for is \u20B9$minLimit", Toast.LENGTH_SHORT).show(); return }
            // A maxLimit of 0 skips the upper check, so with min 10 and max 0 an amount of 5 is
            // refused while 5000 passes.
            if (maxLimit > 0 && amt > maxLimit) { Toast.makeText(this, "Maximum bet for is \u20B9$maxLimit", Toast.LENGTH_SHORT).show(); return }
        }

        val btn = findViewById<Button>(R.id.btnSubmit)
        // Disabled until a response arrives; success closes the screen, and both failure callbacks
        // restore the button and its label.
        btn.isEnabled = false; btn.text = "Processing..."

        // Any state where rbOpen is not checked, including neither button checked, is sent as
        // "close".
        val session = if (findViewById<RadioButton>(R.id.rbOpen).isChecked) "open" else "close"
        // The amounts object is keyed by pana string, e.g. {"118":10,"226":25}.
        val amtObj = JSONObject(); for ((k, v) in panaAmounts) amtObj.put(k, v)

        // Same endpoint as the poll, with session, game_type and amounts added to the body.
        val body = JSONObject().apply { put("uid", userId); put("market_id", marketId); put("session", session); put("game_type", "double_pana"); put("amounts", amtObj) }
        val req = JsonObjectRequest(Request.Method.POST, "https://betting-api.example/api/double_panna.php", body,
            { res -> if (res.optString("status") == "success") { Toast.makeText(this, "Bet Placed Successfully!", Toast.LENGTH_LONG).show(); finish() } else { btn.isEnabled = true; btn.text = "SUBMIT"; Toast.makeText(this, res.optString("message"), Toast.LENGTH_SHORT).show() } },
            { btn.isEnabled = true; btn.text = "SUBMIT"; Toast.makeText(this, "Server Error", Toast.LENGTH_SHORT).show() }
        )
        AppRequestQueue.get(this).add(req)
    }

    /**
     * Stops the poll so no further fetch is scheduled once the activity is destroyed.
     */
    override fun onDestroy() { super.onDestroy(); statusHandler.removeCallbacks(statusRunnable) }

    // Grid of row headers and pana cells with amount inputs
    inner class PanaGridAdapter(val items: List<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val TYPE_HEADER = 0
        private val TYPE_ITEM = 1

        /**
         * Uses the same one-character test as the span lookup, so every full-width position also
         * gets the header view.
         */
        override fun getItemViewType(position: Int): Int {
            if (items[position] is String && (items[position] as String).length == 1) {
                return TYPE_HEADER
            }
            return TYPE_ITEM
        }

        /**
         * Views are built in code. An item cell is a horizontal LinearLayout with a
         * 100-pixel-square pana label and an EditText beside it, and ItemVH keeps both so binding
         * needs no lookups.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == TYPE_HEADER) {
                val tv = TextView(parent.context).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.parseColor("#000000"), Color.parseColor("#000080")))
                    setTextColor(Color.WHITE); textSize = 16f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER; setPadding(0, 12, 0, 12)
                }
                return HeaderVH(tv)
            } else {
                val cell = LinearLayout(parent.context)
                cell.orientation = LinearLayout.HORIZONTAL
                cell.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(6,6,6,6) }
                cell.background = GradientDrawable().apply { setColor(Color.parseColor("#F5F5F5")); cornerRadius = 6f; setStroke(2, Color.parseColor("#DDDDDD")) }

                val tvNum = TextView(parent.context).apply {
                    layoutParams = LinearLayout.LayoutParams(100, 100); setTextColor(Color.WHITE); textSize = 14f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
                    background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.parseColor("#000000"), Color.parseColor("#000080"))).apply { cornerRadius = 6f; setStroke(1, Color.parseColor("#25A38C")) }
                }

                val et = EditText(parent.context).apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100); hint = "Amt"; inputType = InputType.TYPE_CLASS_NUMBER; textSize = 14f; background = null; gravity = Gravity.CENTER }

                cell.addView(tvNum); cell.addView(et)
                return ItemVH(cell, tvNum, et)
            }
        }

        /**
         * Text is restored from panaAmounts rather than kept in the view, because RecyclerView
         * reuses a cell for other panas while scrolling.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val panaStr = items[position].toString()

            if (holder is HeaderVH) {
                holder.tv.text = panaStr
            } else if (holder is ItemVH) {
                val h = holder
                h.tvPana.text = panaStr
                h.etAmt.clearFocus()
                // detach the old watcher so recycled views don't write into another pana
                h.textWatcher?.let { h.etAmt.removeTextChangedListener(it) }
                // Runs with no watcher attached, so restoring the stored text neither writes to
                // the map nor recounts the total.
                h.etAmt.setText(panaAmounts[panaStr]?.toString() ?: "")

                // The new watcher captures this position's panaStr, so edits go only to the pana
                // now shown.
                h.textWatcher = object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        // Empty text, non-numeric text and numbers too large for Int all parse to
                        // 0. Zero removes the key, so clearing a field drops that pana from the
                        // total and from submission.
                        val amt = s.toString().toIntOrNull() ?: 0
                        if (amt > 0) panaAmounts[panaStr] = amt else panaAmounts.remove(panaStr)
                        updateTotal()
                    }
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                }
                h.etAmt.addTextChangedListener(h.textWatcher)
            }
        }

        override fun getItemCount() = items.size

        inner class HeaderVH(val tv: TextView) : RecyclerView.ViewHolder(tv)
        inner class ItemVH(v: View, val tvPana: TextView, val etAmt: EditText) : RecyclerView.ViewHolder(v) {
            /**
             * Kept on the holder so the next bind can detach exactly the watcher this one added.
             */
            var textWatcher: TextWatcher? = null
        }
    }
}
