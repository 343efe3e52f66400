/*
 * Lets the user build Cycle Jodi bets for one market and send them to a server. Two two-character
 * entries and a points amount expand into four pairs. Each pair goes into an in-memory list, which
 * a code-built RecyclerView adapter shows with a running total. A main-thread handler polls the
 * same endpoint about every two seconds to refresh the wallet text and the min/max limits, and it
 * closes the screen once the market reports it is not open. Submit merges the points for each pair
 * into JSON, checks the total against the wallet figure parsed from the shown text, and posts it.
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

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONObject

class CycleJodiActivity : AppCompatActivity() {
    private lateinit var etOpenAnk: EditText
    private lateinit var etCloseAnk: EditText
    private lateinit var etPoints: EditText
    private lateinit var rvBidsList: RecyclerView
    private lateinit var bidAdapter: BidListAdapter
    private lateinit var tvTotalPoints: TextView
    private lateinit var txtWalletBalance: TextView

    private var marketId = ""
    private var userId = "1"
    /**
     * Both limits start at 0, so until the first status reply arrives only a points value of 0
     * passes the range check in generateCycleJodis.
     */
    private var minLimit = 0
    private var maxLimit = 0

    data class BidData(val jodi: String, val point: Int)
    /**
     * The adapter holds this same list instance, so every add or remove must be followed by
     * notifyDataSetChanged to keep the rows in sync.
     */
    private val bidList = mutableListOf<BidData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // --- FORCE LIGHT THEME ---
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cycle_jodi)

        // --- HANDLES NOTCH/STATUS BAR OVERLAP ---
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val sharedPref = getSharedPreferences("UserSession", MODE_PRIVATE)
        /**
         * A missing stored id gives an empty string, which replaces the field's initial value.
         */
        userId = sharedPref.getString("user_id", "") ?: ""
        marketId = intent.getStringExtra("MARKET_ID") ?: ""

        findViewById<TextView>(R.id.tvMarketName).text =
            "${intent.getStringExtra("MARKET_NAME") ?: "MARKET"} - CYCLE JODI"

        etOpenAnk = findViewById(R.id.etOpenAnk)
        etCloseAnk = findViewById(R.id.etCloseAnk)
        etPoints = findViewById(R.id.etPoints)
        rvBidsList = findViewById(R.id.rvBidsList)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        txtWalletBalance = findViewById(R.id.txtWalletBalance)

        /**
         * The delete callback removes by the position captured at bind time. The full
         * notifyDataSetChanged rebinds every row, so the positions held by the remaining rows stay
         * correct after a removal.
         */
        bidAdapter = BidListAdapter(bidList) { position ->
            bidList.removeAt(position)
            bidAdapter.notifyDataSetChanged()
            updateTotal()
        }
        rvBidsList.layoutManager = LinearLayoutManager(this)
        rvBidsList.adapter = bidAdapter

        /**
         * Starts polling. The first fetch runs on the next main-loop pass, after onCreate returns.
         */
        statusHandler.post(statusRunnable)

        findViewById<Button>(R.id.btnAdd).setOnClickListener { generateCycleJodis() }
        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submitBets() }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
    }

    private fun generateCycleJodis() {
        val open = etOpenAnk.text.toString().trim()
        val close = etCloseAnk.text.toString().trim()
        val ptsStr = etPoints.text.toString().trim()

        // Only the trimmed length is checked, so exactly two characters are required on each side.
        if (open.length != 2 || close.length != 2) {
            Toast.makeText(this, "Open & Close Ank must be 2 digit", Toast.LENGTH_SHORT).show()
            return
        }
        if (ptsStr.toIntOrNull() == null) {
            Toast.makeText(this, "Enter points", Toast.LENGTH_SHORT).show()
            return
        }
        val pts = ptsStr.toInt()

        // Both bounds are inclusive: with limits 10 and 10000, 10 and 10000 are both accepted.
        if (pts < minLimit || pts > maxLimit) {
            Toast.makeText(this, "Limit: $minLimit - $maxLimit", Toast.LENGTH_SHORT).show()
            return
        }

        // Jodi Logic: a+c, a+d, b+c, b+d
        val a = open[0]; val b = open[1]; val c = close[0]; val d = close[1]

        // Each open character pairs with each close character; for example, open "12" and close
        // "34" give 13, 14, 23 and 24. Open "11" and close "22" give "12" four times, and the list
        // keeps all four entries.
        val combinations = listOf(
            "$a$c", "$a$d", "$b$c", "$b$d"
        )

        for (combo in combinations) {
            bidList.add(BidData(combo, pts))
        }

        bidAdapter.notifyDataSetChanged()
        updateTotal()

        etOpenAnk.text.clear(); etCloseAnk.text.clear(); etPoints.text.clear()
        etOpenAnk.requestFocus()
    }

    // Real-time Status & Limits Fetch
    private var statusRunnable: Runnable = object : Runnable {
        override fun run() {
            fetchInitialData()
            statusHandler.postDelayed(this, 2000)
        }
    }
    /**
     * The runnable reads this handler only when it runs, and by then both properties are
     * initialized.
     */
    private val statusHandler = Handler(Looper.getMainLooper())

    private fun fetchInitialData() {
        val json = JSONObject().apply { put("uid", userId); put("market_id", marketId) }
        val statusRequest = JsonObjectRequest(Request.Method.POST, "https://bets.example/api/jodi.php", json, { res ->
            try {
                txtWalletBalance.text = "₹ ${res.optString("wallet", "0")}"
                // If a field is absent, the defaults apply: limits 10 and 10000, and a wallet of
                // "0".
                minLimit = res.optInt("min_bet", 10)
                maxLimit = res.optInt("max_bet", 10000)
                // A missing is_open counts as closed. The pending re-post is cancelled before
                // finish so that no further polls run.
                if (!res.optBoolean("is_open", false)) {
                    statusHandler.removeCallbacks(statusRunnable)
                    Toast.makeText(this, "Cycle Jodi Time Over!", Toast.LENGTH_SHORT).show()
                    finish()
                }
            } catch (e: Exception) { e.printStackTrace() }
        }, { })
        AppRequestQueue.get(this).add(statusRequest)
    }

    private fun submitBets() {
        if (bidList.isEmpty()) {
            Toast.makeText(this, "Add at least one bet", Toast.LENGTH_SHORT).show()
            return
        }

        val btnSubmit = findViewById<Button>(R.id.btnSubmit)
        val amountsJson = JSONObject()
        var totalRequired = 0
        bidList.forEach {
            // optInt yields 0 for a new key, so duplicate pairs add up; two "12" entries of 50
            // become "12": 100.
            amountsJson.put(it.jodi, amountsJson.optInt(it.jodi) + it.point)
            totalRequired += it.point
        }

        // Reads the wallet from the shown text, so "₹ 250" becomes 250.0. Unparsable text becomes
        // 0.0, and then any positive total is rejected.
        val currentWallet = txtWalletBalance.text.toString().replace("₹", "").trim().toDoubleOrNull() ?: 0.0
        if (totalRequired > currentWallet) {
            Toast.makeText(this, "Insufficient Balance!", Toast.LENGTH_SHORT).show()
            return
        }

        // Disabling the button blocks repeat taps while the request is in flight. Both failure
        // paths below enable it again.
        btnSubmit.isEnabled = false
        btnSubmit.text = "Processing..."

        val json = JSONObject().apply {
            put("uid", userId); put("market_id", marketId)
            put("amounts", amountsJson)
            // Every submission is sent with this game_type and the "open" session, matching the
            // "open" label shown in each row.
            put("game_type", "jodi_digit")
            put("session", "open")
        }

        val request = JsonObjectRequest(Request.Method.POST, "https://bets.example/api/jodi.php", json, { response ->
            if (response.optString("status") == "success") {
                Toast.makeText(this, "Bet Placed Successfully!", Toast.LENGTH_SHORT).show()
                // On success the screen closes and the local list is not cleared first.
                finish()
            } else {
                btnSubmit.isEnabled = true
                btnSubmit.text = "SUBMIT"
                Toast.makeText(this, response.optString("message", "Error"), Toast.LENGTH_SHORT).show()
            }
        }, {
            btnSubmit.isEnabled = true
            btnSubmit.text = "SUBMIT"
        })
        AppRequestQueue.get(this).add(request)
    }

    private fun updateTotal() {
        // Sums every entry; four entries of 50 display "Total: ₹ 200".
        tvTotalPoints.text = "Total: ₹ ${bidList.sumOf { it.point }}"
    }

    /**
     * An inner class, so it can reach the activity. Rows are built in code rather than inflated
     * from a layout.
     */
    inner class BidListAdapter(
        val list: List<BidData>,
        val onDel: (Int) -> Unit
    ) : RecyclerView.Adapter<BidListAdapter.VH>() {
        inner class VH(v: View, val tvJodi: TextView, val tvPoints: TextView, val delBtn: View) : RecyclerView.ViewHolder(v)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val layout = LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                // Height and margins are raw pixel values, so the row's real size depends on
                // screen density.
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 115).apply {
                    setMargins(0, 8, 0, 8)
                }
                setPadding(20, 0, 20, 0)
                gravity = Gravity.CENTER_VERTICAL
                background = GradientDrawable().apply {
                    setColor(Color.parseColor("#F5F5F5"))
                    cornerRadius = 60f
                    setStroke(2, Color.parseColor("#DDDDDD"))
                }
            }
            val tCol = TextView(parent.context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); gravity = Gravity.CENTER; setTextColor(Color.BLACK); setTypeface(null, Typeface.BOLD) }
            val pCol = TextView(parent.context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); gravity = Gravity.CENTER; setTextColor(Color.BLACK) }
            /**
             * The third column is fixed text and is never changed by binding.
             */
            val sCol = TextView(parent.context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); gravity = Gravity.CENTER; text = "open"; setTextColor(Color.GRAY) }
            /**
             * A round gradient button holding a white delete icon. This is the view passed to VH
             * as delBtn.
             */
            val dCol = FrameLayout(parent.context).apply {
                layoutParams = LinearLayout.LayoutParams(70, 70)
                background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.parseColor("#000000"), Color.parseColor("#000080"))).apply {
                    shape = GradientDrawable.OVAL
                }
                addView(ImageView(parent.context).apply {
                    layoutParams = FrameLayout.LayoutParams(35, 35, Gravity.CENTER)
                    setImageResource(android.R.drawable.ic_menu_delete)
                    setColorFilter(Color.WHITE)
                })
            }
            layout.addView(tCol); layout.addView(pCol); layout.addView(sCol); layout.addView(dCol)
            return VH(layout, tCol, pCol, dCol)
        }
        override fun onBindViewHolder(h: VH, p: Int) {
            h.tvJodi.text = list[p].jodi; h.tvPoints.text = "₹${list[p].point}"
            // The click passes the bind-time position. This stays valid only because each change
            // triggers a full rebind.
            h.delBtn.setOnClickListener { onDel(p) }
        }
        override fun getItemCount() = list.size
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the poll loop so the handler no longer schedules work for the destroyed activity.
        statusHandler.removeCallbacks(statusRunnable)
    }
}
