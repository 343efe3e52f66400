/*
 * Lets the user enter one two-digit jodi and a point amount, expands it into every jodi of the
 * family group that contains it, lists those bets, and posts them all in one request. Once
 * onCreate starts it, a main-thread Handler runs fetchInitialData every 2000 ms. Each response
 * refreshes the wallet text and minLimit, and closes the screen when the market is reported
 * closed. generateFamily appends to bidList, the adapter's delete callback removes from it, and
 * updateTotal recomputes the total after either change. submitBets sums points per jodi, checks
 * the sum against the wallet text on screen, and sends it; onDestroy removes the pending poll.
 */
package com.example.tsonline

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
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

class FamilyJodiActivity : AppCompatActivity() {

    private lateinit var etJodiDigit: EditText
    private lateinit var etPoints: EditText
    private lateinit var rvBidsList: RecyclerView
    private lateinit var tvTotalPoints: TextView
    private lateinit var txtWalletBalance: TextView

    /**
     * Filled from the MARKET_ID extra and sent with both the polling and the submit request; an
     * empty string when the extra is absent.
     */
    private var marketId: String = ""
    /**
     * The "1" is replaced in onCreate by the stored user_id, or by an empty string when none is
     * saved.
     */
    private var userId: String = "1"

    private val statusHandler = Handler(Looper.getMainLooper())
    /**
     * lateinit because the object refers to itself to reschedule, so it is built in onCreate
     * before the first post.
     */
    private lateinit var statusRunnable: Runnable

    /**
     * Stays 0 until the first poll response arrives, so any non-negative amount passes the check
     * in generateFamily until then; a response without min_bet sets it to 10.
     */
    private var minLimit: Int = 0
    /**
     * Set from max_bet on each poll, 10000 when the key is missing.
     */
    private var maxLimit: Int = 0

    // पॉइंट्स आणि जोडी लिस्टसाठी डेटा क्लास
    data class BidData(val jodi: String, val point: Int)
    /**
     * The same list instance is handed to BidListAdapter, so every change to it must be followed
     * by a notifyDataSetChanged call to redraw the rows.
     */
    private val bidList = mutableListOf<BidData>()
    private lateinit var bidAdapter: BidListAdapter

    // --- जोडी फॅमिली ग्रुप्स ---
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
        // Forces light mode for the app before super.onCreate, so this activity is already created
        // in light mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_family_jodi)

        // Pads the root view by the system bar insets so that the content is not drawn under the
        // status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        userId = getSharedPreferences("UserSession", MODE_PRIVATE).getString("user_id", "") ?: ""
        marketId = intent.getStringExtra("MARKET_ID") ?: ""
        findViewById<TextView>(R.id.tvMarketName).text = (intent.getStringExtra("MARKET_NAME") ?: "MARKET") + " -JODI FAMILY"

        etJodiDigit = findViewById(R.id.etJodiDigit)
        etPoints = findViewById(R.id.etPoints)
        rvBidsList = findViewById(R.id.rvBidsList)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        txtWalletBalance = findViewById(R.id.txtWalletBalance)

        // Removes by row index, then updateTotal recomputes the sum and calls
        // notifyDataSetChanged, which redraws the list.
        bidAdapter = BidListAdapter(bidList) { index -> bidList.removeAt(index); updateTotal() }
        rvBidsList.layoutManager = LinearLayoutManager(this)
        rvBidsList.adapter = bidAdapter

        // Reschedules itself after each fetch, so polling continues every 2 s until the callback
        // is removed. This happens in onDestroy or when the market is reported closed; a new
        // request goes out even when the previous one has not returned.
        statusRunnable = object : Runnable {
            override fun run() {
                fetchInitialData()
                statusHandler.postDelayed(this, 2000)
            }
        }
        statusHandler.post(statusRunnable)

        findViewById<Button>(R.id.btnAdd).setOnClickListener { generateFamily() }
        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submitBets() }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
    }

    private fun generateFamily() {
        var digit = etJodiDigit.text.toString().trim()
        val pointsStr = etPoints.text.toString().trim()

        // An empty jodi returns without any message.
        if (digit.isEmpty()) return
        // A single digit is zero-padded: "7" becomes "07", which lies in the "02" group and adds
        // 02, 07, 20, 25, 52, 57, 70 and 75.
        if (digit.length == 1) digit = "0$digit"

        if (pointsStr.toIntOrNull() == null) {
            Toast.makeText(this, "Enter Points", Toast.LENGTH_SHORT).show()
            return
        }
        val points = pointsStr.toInt()
        // Only the lower limit is checked here; maxLimit is not read anywhere.
        if (points < minLimit) {
            Toast.makeText(this, "Min: $minLimit", Toast.LENGTH_SHORT).show()
            return
        }

        // टाकलेली जोडी कोणत्या ग्रुपमध्ये आहे ते शोधणे
        val group = familyGroups.values.find { it.contains(digit) }

        // A group holds every jodi whose digits come from the same two classes {d, d+5}; for
        // example, "12" pairs {1,6} with {2,7}. Every string from 00 to 99 falls in exactly one
        // group, so "Family not found" only appears for longer or non-digit input. Adding the same
        // family twice adds duplicate rows.
        if (group != null) {
            group.forEach { newJodi ->
                bidList.add(BidData(newJodi, points))
            }
            bidAdapter.notifyDataSetChanged()
            updateTotal()
            // The inputs are cleared only when bets were actually added.
            etJodiDigit.text.clear()
            etPoints.text.clear()
        } else {
            Toast.makeText(this, "Family not found", Toast.LENGTH_SHORT).show()
        }
    }

    private fun fetchInitialData() {
        val params = JSONObject().apply { put("uid", userId); put("market_id", marketId) }
        val request = JsonObjectRequest(Request.Method.POST, "https://bets.example/api/jodi.php", params, { res ->
            try {
                // submitBets parses this "₹ " prefixed text back into a number, so the two formats
                // must stay in sync.
                txtWalletBalance.text = "₹ ${res.optString("wallet", "0")}"
                minLimit = res.optInt("min_bet", 10)
                maxLimit = res.optInt("max_bet", 10000)
                // A missing is_open counts as closed. Polling stops and the screen closes; the
                // empty error listener means failed polls are ignored and simply retried 2 s
                // later.
                if (!res.optBoolean("is_open", false)) {
                    statusHandler.removeCallbacks(statusRunnable)
                    Toast.makeText(this, "Jodi Family Time Over!", Toast.LENGTH_SHORT).show()
                    finish()
                }
            } catch(e: Exception) { e.printStackTrace() }
        }, {})
        AppRequestQueue.get(this).add(request)
    }

    private fun submitBets() {
        if (bidList.isEmpty()) {
            Toast.makeText(this, "Please add at least one bet", Toast.LENGTH_SHORT).show()
            return
        }

        val btnSubmit = findViewById<Button>(R.id.btnSubmit)
        val amountsObj = JSONObject()
        var totalPoints = 0

        for (item in bidList) {
            // optInt gives 0 for a key not yet present, so duplicate jodis merge. For example,
            // "12" bets of 10 and 20 are sent as {"12":30}.
            amountsObj.put(item.jodi, amountsObj.optInt(item.jodi) + item.point)
            totalPoints += item.point
        }

        // "₹ 250" parses to 250.0. Text that cannot be parsed counts as 0.0, so any positive total
        // is then refused.
        val currentWallet = txtWalletBalance.text.toString().replace("₹", "").trim().toDoubleOrNull() ?: 0.0
        if (totalPoints > currentWallet) {
            Toast.makeText(this, "Insufficient Balance!", Toast.LENGTH_SHORT).show()
            return
        }

        // Blocks repeat taps while the request is in flight; both the failure branch and the error
        // listener turn the button back on.
        btnSubmit.isEnabled = false
        btnSubmit.text = "Processing..."

        val params = JSONObject().apply {
            put("uid", userId)
            put("market_id", marketId)
            put("amounts", amountsObj)
            put("game_type", "digit_jodi")
            put("session", "OPEN")
        }

        // Only a status of "success" closes the screen; any other reply restores the button and
        // shows the server message, or "Error" when there is none.
        val request = JsonObjectRequest(Request.Method.POST, "https://bets.example/api/jodi.php", params, { res ->
            if (res.optString("status") == "success") {
                Toast.makeText(this, "Bet Placed Successfully!", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                btnSubmit.isEnabled = true
                btnSubmit.text = "SUBMIT"
                Toast.makeText(this, res.optString("message", "Error"), Toast.LENGTH_SHORT).show()
            }
        }, {
            // A network error restores the button without showing a message.
            btnSubmit.isEnabled = true
            btnSubmit.text = "SUBMIT"
        })
        AppRequestQueue.get(this).add(request)
    }

    /**
     * Sums every row's points from scratch instead of adjusting a running value, so it stays
     * correct after both additions and deletions.
     */
    private fun updateTotal() {
        var total = 0
        for (item in bidList) {
            total += item.point
        }
        tvTotalPoints.text = "Total: ₹ $total"
        bidAdapter.notifyDataSetChanged()
    }

    // --- Adapter with Dark Blue Delete Button ---
    inner class BidListAdapter(val list: List<BidData>, val onDel: (Int) -> Unit) : RecyclerView.Adapter<BidListAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val context = parent.context
            val container = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                // Sizes and margins are raw pixels, so a row's on-screen size changes with screen
                // density.
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 115).apply { setMargins(0, 8, 0, 8) }
                setPadding(20, 0, 20, 0)
                gravity = Gravity.CENTER_VERTICAL
                background = GradientDrawable().apply { setColor(Color.parseColor("#F5F5F5")); cornerRadius = 60f; setStroke(2, Color.parseColor("#DDDDDD")) }
            }

            val tvJodi = TextView(context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f); gravity = Gravity.CENTER; setTextColor(Color.BLACK); setTypeface(null, android.graphics.Typeface.BOLD) }
            val tvPoints = TextView(context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f); gravity = Gravity.CENTER; setTextColor(Color.BLACK) }
            // Every row shows "open", matching the OPEN session that submitBets sends.
            val tvSession = TextView(context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f); gravity = Gravity.CENTER; text = "open"; setTextColor(Color.GRAY) }

            // Dark Blue Icon Container
            val deleteContainer = FrameLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(70, 70)
                // An oval with a black-to-navy top-to-bottom gradient behind the white delete
                // icon.
                background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.BLACK, Color.parseColor("#000080"))).apply { shape = GradientDrawable.OVAL }
            }
            val ivDel = ImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(35, 35, Gravity.CENTER)
                setImageResource(android.R.drawable.ic_menu_delete)
                setColorFilter(Color.WHITE)
            }
            deleteContainer.addView(ivDel)

            container.addView(tvJodi); container.addView(tvPoints); container.addView(tvSession); container.addView(deleteContainer)
            // The holder keeps direct references to the views it fills, so binding needs no view
            // lookups.
            return VH(container, tvJodi, tvPoints, deleteContainer)
        }

        override fun onBindViewHolder(h: VH, p: Int) {
            h.tvJodi.text = list[p].jodi
            h.tvPoints.text = "₹${list[p].point}"
            // The listener captures the position at bind time. Each deletion ends in
            // notifyDataSetChanged, which rebinds all rows so their listeners get the new indices.
            h.delBtn.setOnClickListener { onDel(p) }
        }
        override fun getItemCount() = list.size
        inner class VH(v: android.view.View, val tvJodi: TextView, val tvPoints: TextView, val delBtn: android.view.View) : RecyclerView.ViewHolder(v)
    }

    /**
     * Removing the pending runnable stops the 2 s polling loop once the activity is gone.
     */
    override fun onDestroy() { super.onDestroy(); statusHandler.removeCallbacks(statusRunnable) }
}
