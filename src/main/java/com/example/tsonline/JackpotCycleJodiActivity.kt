/*
 * Takes jackpot cycle jodi bets for one market time. The user enters two two-digit ank values and
 * a point amount, and each Add turns them into four jodis that go into an in-memory bid list shown
 * by the inner adapter. A main-thread handler polls the server every 2 seconds, starting in
 * onCreate and stopping in onDestroy or on an error status. Each poll refreshes the wallet text,
 * the min/max limits and the row label. Submit merges the bids by jodi, checks the total against
 * the balance parsed back from the wallet text, and posts it once.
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

class JackpotCycleJodiActivity : AppCompatActivity() {

    private lateinit var etOpenAnk: EditText
    private lateinit var etCloseAnk: EditText
    private lateinit var etPoints: EditText
    private lateinit var rvBidsList: RecyclerView
    private lateinit var tvTotalPoints: TextView
    private lateinit var txtWalletBalance: TextView

    /**
     * Replaced in onCreate by the stored user_id, or by an empty string if none is stored.
     */
    private var userId = "1"
    /**
     * Comes from the TIME_ID extra and is sent with both the poll and the submit request.
     */
    private var timeId = ""
    /**
     * Stays empty until a poll returns a non-empty market_name; until then rows fall back to the
     * MARKET_TIME extra, then to "00:00".
     */
    private var marketTimeLabel = ""
    private val statusHandler = Handler(Looper.getMainLooper())
    /**
     * Assigned in onCreate before it is first posted; onDestroy and the error branch remove it by
     * this same reference.
     */
    private lateinit var statusRunnable: Runnable

    /**
     * One list entry per generated jodi; the same jodi may appear more than once.
     */
    data class BidData(val jodi: String, val point: Int)
    private val bidList = mutableListOf<BidData>()
    private lateinit var bidAdapter: BidListAdapter

    private var minLimit = 0
    private var maxLimit = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Forces light mode for the app before the activity is created.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cycle_jodi)

        // Session is fixed to OPEN, so the session choice is hidden
        findViewById<View>(R.id.rbOpen)?.visibility = View.GONE

        // Pads the root by the system bar insets so content is not drawn under the status or
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val sharedPref = getSharedPreferences("UserSession", MODE_PRIVATE)
        userId = sharedPref.getString("user_id", "") ?: ""
        timeId = intent.getStringExtra("TIME_ID") ?: ""

        findViewById<TextView>(R.id.tvMarketName).text =
            "${intent.getStringExtra("MARKET_NAME") ?: "MARKET"} - CYCLE JODI"

        etOpenAnk = findViewById(R.id.etOpenAnk)
        etCloseAnk = findViewById(R.id.etCloseAnk)
        etPoints = findViewById(R.id.etPoints)
        rvBidsList = findViewById(R.id.rvBidsList)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        txtWalletBalance = findViewById(R.id.txtWalletBalance)

        // Removes by position and then rebinds every row, so the positions captured in
        // onBindViewHolder match the list again after each delete.
        bidAdapter = BidListAdapter(bidList) { pos ->
            bidList.removeAt(pos)
            bidAdapter.notifyDataSetChanged()
            updateTotal()
        }
        rvBidsList.layoutManager = LinearLayoutManager(this)
        rvBidsList.adapter = bidAdapter

        // Fetches, then re-posts itself, so polls run every 2000 ms; responses are not awaited, so
        // a slow reply can overlap the next request.
        statusRunnable = object : Runnable {
            override fun run() {
                fetchInitialData()
                statusHandler.postDelayed(this, 2000)
            }
        }
        statusHandler.post(statusRunnable)

        findViewById<Button>(R.id.btnAdd).setOnClickListener { generateCycleJodis() }
        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submitBets() }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
    }

    // ------------------- LOGIC --------------------

    private fun generateCycleJodis() {
        // Only the length is checked: both ank fields must be exactly two characters after
        // trimming.
        val openAnk = etOpenAnk.text.toString().trim()
        val closeAnk = etCloseAnk.text.toString().trim()
        val pointsStr = etPoints.text.toString().trim()

        if (openAnk.length != 2 || closeAnk.length != 2) {
            Toast.makeText(this, "Open & Close Ank must be 2 digit", Toast.LENGTH_SHORT).show()
            return
        }

        // toIntOrNull rejects empty, non-numeric and out-of-Int-range input.
        if (pointsStr.toIntOrNull() == null) {
            Toast.makeText(this, "Enter points", Toast.LENGTH_SHORT).show()
            return
        }

        // Before the first poll succeeds, both limits are 0, so every nonzero amount is refused.
        val points = pointsStr.toInt()
        // The bounds are inclusive: with limits 5 and 20000, both 5 and 20000 pass and 4 is
        // refused.
        if (points < minLimit || points > maxLimit) {
            Toast.makeText(this, "Limit: $minLimit - $maxLimit", Toast.LENGTH_SHORT).show()
            return
        }

        // Generate 4 combinations
        val combinations = mutableListOf<String>()
        // For open "12" and close "34", the jodis are 13, 14, 23 and 24. Each gets the full
        // points, so one Add of 10 points raises the total by 40. Open "11" with close "22" adds
        // "12" four times.
        val o1 = openAnk[0]
        val o2 = openAnk[1]
        val c1 = closeAnk[0]
        val c2 = closeAnk[1]

        combinations.add("$o1$c1") // Open 1 + Close 1
        combinations.add("$o1$c2") // Open 1 + Close 2
        combinations.add("$o2$c1") // Open 2 + Close 1
        combinations.add("$o2$c2") // Open 2 + Close 2

        for (jodi in combinations) {
            bidList.add(BidData(jodi, points))
        }

        bidAdapter.notifyDataSetChanged()
        updateTotal()

        // Inputs are cleared only after a successful Add, ready for the next pair.
        etOpenAnk.text.clear()
        etCloseAnk.text.clear()
        etPoints.text.clear()
        etOpenAnk.requestFocus()
    }

    private fun fetchInitialData() {
        // Sends only uid and time_id; the same endpoint gets the full bet body on submit.
        val jsonBody = JSONObject().apply {
            put("uid", userId)
            put("time_id", timeId)
        }

        val request = JsonObjectRequest(Request.Method.POST, "https://api.example/api/jackpot_jodi.php", jsonBody,
            { res ->
                try {
                    // submitBets later reads the balance back from this text, so the "₹ " prefix
                    // must stay strippable.
                    txtWalletBalance.text = "₹ " + res.optString("wallet", "0")

                    // Falls back to 5 and 20000 when the keys are absent.
                    minLimit = res.optInt("min_bet", 5)
                    maxLimit = res.optInt("max_bet", 20000)

                    val mName = res.optString("market_name", "")
                    if (mName.isNotEmpty()) {
                        marketTimeLabel = mName
                        // Rebinds all rows so that each one shows the new label.
                        bidAdapter.notifyDataSetChanged()
                    }

                    // Values set above are already applied; an error status then stops polling and
                    // closes the screen.
                    if (res.optString("status") == "error") {
                        statusHandler.removeCallbacks(statusRunnable)
                        Toast.makeText(this, res.optString("message"), Toast.LENGTH_SHORT).show()
                        finish()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, { })

        AppRequestQueue.get(this).add(request)
    }

    private fun submitBets() {
        // An empty list is refused before anything is built or sent.
        if (bidList.isEmpty()) {
            Toast.makeText(this, "Add at least one bet", Toast.LENGTH_SHORT).show()
            return
        }

        val btnSubmit = findViewById<Button>(R.id.btnSubmit)
        val amountsToSend = JSONObject()
        var totalBet = 0

        // Bids 12×10, 12×10 and 13×5 give {"12":20,"13":5} and a total of 25.
        for (bid in bidList) {
            // The amounts are keyed by jodi, so a repeated jodi is sent at the sum of its bids' points.
            amountsToSend.put(bid.jodi, amountsToSend.optInt(bid.jodi) + bid.point)
            totalBet += bid.point
        }

        // If the remaining text does not parse as a number, the balance is taken as 0.0 and any
        // positive total is refused.
        val wallet = txtWalletBalance.text.toString().replace("₹", "").trim().toDoubleOrNull() ?: 0.0
        if (totalBet > wallet) {
            Toast.makeText(this, "Insufficient Balance!", Toast.LENGTH_SHORT).show()
            return
        }

        // Disabled until a response arrives so that repeated taps cannot post the bets twice.
        btnSubmit.isEnabled = false
        btnSubmit.text = "Processing..."

        val jsonBody = JSONObject().apply {
            put("uid", userId)
            put("time_id", timeId)
            put("amounts", amountsToSend)
            put("game_type", "jackpot")
            put("session", "OPEN")
        }

        // On success the activity finishes, and the list is not cleared. Any other status restores
        // the button and shows the server message, or "Error" if there is none.
        val request = JsonObjectRequest(Request.Method.POST, "https://api.example/api/jackpot_jodi.php", jsonBody,
            { res ->
                if (res.optString("status") == "success") {
                    Toast.makeText(this, "Bet Placed Successfully!", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = "SUBMIT"
                    Toast.makeText(this, res.optString("message", "Error"), Toast.LENGTH_SHORT).show()
                }
            }, {
                // A network failure restores the button without showing a message.
                btnSubmit.isEnabled = true
                btnSubmit.text = "SUBMIT"
            })

        AppRequestQueue.get(this).add(request)
    }

    /**
     * Sums every entry, repeats included, so it matches the totalBet computed in submitBets.
     */
    private fun updateTotal() {
        var sum = 0
        for (b in bidList) sum += b.point
        tvTotalPoints.text = "Total: ₹ $sum"
    }

    // ------------------- ADAPTER --------------------

    inner class BidListAdapter(
        val list: List<BidData>,
        val onDel: (Int) -> Unit
    ) : RecyclerView.Adapter<BidListAdapter.VH>() {
        /**
         * Holds the views built in onCreateViewHolder so that binding needs no lookups.
         */
        inner class VH(v: View, val tvJodi: TextView, val tvPoints: TextView, val tvTime: TextView, val delBtn: View) : RecyclerView.ViewHolder(v)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            /**
             * Builds each row in code: three equal-weight text columns, then a fixed-size round
             * delete button.
             */
            val rootLayout = LinearLayout(parent.context)
            rootLayout.orientation = LinearLayout.HORIZONTAL
            /**
             * The height, margins and sizes below are raw pixels, not dp.
             */
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 115)
            params.setMargins(0, 8, 0, 8)
            rootLayout.layoutParams = params
            rootLayout.setPadding(20, 0, 20, 0)
            rootLayout.gravity = Gravity.CENTER_VERTICAL

            val shape = GradientDrawable().apply {
                setColor(Color.parseColor("#F5F5F5"))
                cornerRadius = 60f
                setStroke(2, Color.parseColor("#DDDDDD"))
            }
            rootLayout.background = shape

            val tvJodi = TextView(parent.context).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                gravity = Gravity.CENTER
                setTextColor(Color.BLACK)
                setTypeface(null, Typeface.BOLD)
            }

            val tvP = TextView(parent.context).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                gravity = Gravity.CENTER
                setTextColor(Color.BLACK)
            }

            val tvT = TextView(parent.context).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                gravity = Gravity.CENTER
                setTextColor(Color.GRAY)
                textSize = 13f
            }

            val dBtn = FrameLayout(parent.context).apply {
                layoutParams = LinearLayout.LayoutParams(70, 70)
                // Fills the delete button with an oval vertical gradient behind a white-tinted
                // delete icon.
                val circle = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.parseColor("#000000"), Color.parseColor("#000080"))).apply {
                    this.shape = GradientDrawable.OVAL
                }
                background = circle

                val deleteIcon = ImageView(parent.context).apply {
                    layoutParams = FrameLayout.LayoutParams(35, 35, Gravity.CENTER)
                    setImageResource(android.R.drawable.ic_menu_delete)
                    setColorFilter(Color.WHITE)
                }
                addView(deleteIcon)
            }

            rootLayout.addView(tvJodi)
            rootLayout.addView(tvP)
            rootLayout.addView(tvT)
            rootLayout.addView(dBtn)

            return VH(rootLayout, tvJodi, tvP, tvT, dBtn)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.tvJodi.text = list[position].jodi
            holder.tvPoints.text = "₹${list[position].point}"
            // Every row shows the same label, taken from the polled market name, then the
            // MARKET_TIME extra, then "00:00".
            holder.tvTime.text = if (marketTimeLabel.isNotEmpty()) marketTimeLabel else intent.getStringExtra("MARKET_TIME") ?: "00:00"
            // Captures the bind-time position, which stays valid only because each change rebinds
            // the whole list.
            holder.delBtn.setOnClickListener { onDel(position) }
        }

        override fun getItemCount() = list.size
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops further polls; a request already queued can still deliver its response.
        statusHandler.removeCallbacks(statusRunnable)
    }
}
