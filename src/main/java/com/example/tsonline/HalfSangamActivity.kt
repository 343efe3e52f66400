/*
 * Runs a screen where a user builds a list of half-sangam bets, each pairing a three-digit panna
 * with a one-digit ank for the open or close session, and submits them as one JSON POST over
 * Volley. While the screen is open, it polls the same endpoint every two seconds for the wallet
 * balance, the bet limits and whether the market is open, and it closes itself once the market is
 * reported closed. betList is the shared state: addBet appends to it, the row delete button
 * removes from it, and submitBets serialises it. updateUI must follow each change so the total and
 * the list stay in step.
 */
package com.example.tsonline

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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

import org.json.JSONArray
import org.json.JSONObject

class HalfSangamActivity : AppCompatActivity() {

    private lateinit var etPanna: EditText
    private lateinit var etAnk: EditText
    private lateinit var etPoints: EditText
    private lateinit var rvBidsList: RecyclerView
    private lateinit var tvTotalPoints: TextView
    private lateinit var txtWalletBalance: TextView
    private lateinit var statusRunnable: Runnable

    private var userId: String = ""
    private var marketId: String = ""
    /**
     * Running sum of points over betList. addBet adds to it and the row delete subtracts from it,
     * so it matches the list only while every change goes through those two paths.
     */
    private var totalAmount = 0
    /**
     * These defaults apply until the first status response arrives; after that, fetchStatus
     * overwrites both with min_bet and max_bet on every poll.
     */
    private var minLimit = 10
    private var maxLimit = 10000

    private val statusHandler = Handler(Looper.getMainLooper())
    private val betList = mutableListOf<HalfSangamBet>()
    private val apiUrl = "https://betting-host.example/api/half_sangam.php"

    /**
     * combo is only the display label for a list row; submitBets sends ank, panna, points and
     * session but not combo.
     */
    data class HalfSangamBet(val ank: String, val panna: String, val points: Int, val session: String, val combo: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        /**
         * Forces the light theme before super.onCreate so the first inflation already uses it.
         */
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_half_sangam)

        /**
         * Pads the root by the system bar insets, because edge-to-edge drawing would otherwise put
         * content under the status and navigation bars.
         */
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars()); v.setPadding(sb.left, sb.top, sb.right, sb.bottom); insets
        }

        etPanna = findViewById(R.id.etPanna)

        // Standalone Ank field; bets read the layout's etAnk view directly
        etAnk = EditText(this).apply {
            hint = "Enter Ank (0-9)"; inputType = InputType.TYPE_CLASS_NUMBER; filters = arrayOf(InputFilter.LengthFilter(1))
        }

        etPoints = findViewById(R.id.etPoints)
        rvBidsList = findViewById(R.id.rvBidsList)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        txtWalletBalance = findViewById(R.id.txtWalletBalance)

        /**
         * Both IDs fall back to an empty string when missing, and requests are still sent with
         * those values.
         */
        userId = getSharedPreferences("UserSession", Context.MODE_PRIVATE).getString("user_id", "") ?: ""
        marketId = intent.getStringExtra("MARKET_ID") ?: ""
        findViewById<TextView>(R.id.tvMarketName).text = "${intent.getStringExtra("MARKET_NAME") ?: "MARKET"} - HALF SANGAM"

        rvBidsList.layoutManager = LinearLayoutManager(this)
        rvBidsList.adapter = HalfSangamAdapter()

        /**
         * Each run fetches the status and then schedules itself again 2000 ms later. The post
         * below starts the first run at once, and removing the callbacks is the only thing that
         * ends the loop.
         */
        statusRunnable = object : Runnable {
            override fun run() {
                fetchStatus()
                statusHandler.postDelayed(this, 2000)
            }
        }
        statusHandler.post(statusRunnable)

        findViewById<Button>(R.id.btnAdd).setOnClickListener { addBet() }
        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submitBets() }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
    }

    private fun fetchStatus() {
        val json = JSONObject().apply { put("uid", userId); put("market_id", marketId); put("action", "status") }
        // Volley delivers this listener on the main thread, so views and limits can be changed
        // directly. The error listener is empty, so a failed poll changes nothing and the next
        // poll tries again.
        val req = JsonObjectRequest(Request.Method.POST, apiUrl, json, { response ->
            try {
                txtWalletBalance.text = "₹ " + response.optString("wallet", "0.00")
                minLimit = response.optInt("min_bet", 10)
                maxLimit = response.optInt("max_bet", 10000)

                // A missing is_open field counts as closed, so such a response also stops polling
                // and closes the screen.
                val isOpen = response.optBoolean("is_open", false)
                if (!isOpen) {
                    statusHandler.removeCallbacks(statusRunnable) // Stop status polling
                    Toast.makeText(this, "Half Sangam Time Over (Open Closed)!", Toast.LENGTH_SHORT).show()
                    finish()
                }
            } catch (e: Exception) { e.printStackTrace() }
        }, { })
        AppRequestQueue.get(this).add(req)
    }

    private fun addBet() {
        val p = etPanna.text.toString().trim()
        // Reads the layout's etAnk view. If that view is null, the ank becomes an empty string and
        // is rejected below.
        val a = findViewById<EditText>(R.id.etAnk)?.text?.toString()?.trim() ?: ""
        // Empty or non-numeric input becomes 0, which fails the minimum check; for example, "abc"
        // gives 0, which is under the default minimum of 10.
        val pt = etPoints.text.toString().toIntOrNull() ?: 0

        // The panna is checked only for being exactly three characters, and the ank only for being
        // non-empty.
        if (p.length != 3) return Toast.makeText(this, "Enter 3 digit Panna", Toast.LENGTH_SHORT).show()
        if (a.isEmpty()) return Toast.makeText(this, "Enter 1 digit Ank", Toast.LENGTH_SHORT).show()
        if (pt < minLimit) return Toast.makeText(this, "Min bet is ₹$minLimit", Toast.LENGTH_SHORT).show()
        if (pt > maxLimit) return Toast.makeText(this, "Max bet is ₹$maxLimit", Toast.LENGTH_SHORT).show()

        val session = if (findViewById<RadioButton>(R.id.rbOpen).isChecked) "open" else "close"
        // The ank goes on the side of its session: open ank 5 with panna 123 gives "5-123", while
        // close gives "123-5".
        val combo = if (session == "open") "$a-$p" else "$p-$a"

        betList.add(HalfSangamBet(a, p, pt, session, combo))
        totalAmount += pt
        updateUI()
        etPanna.text.clear()
        findViewById<EditText>(R.id.etAnk)?.text?.clear()
        etPoints.text.clear()
    }

    private fun updateUI() {
        tvTotalPoints.text = "Total: ₹ $totalAmount"
        rvBidsList.adapter?.notifyDataSetChanged()
    }

    private fun submitBets() {
        // Nothing is sent when the list is empty, and the button is left as it is.
        if (betList.isEmpty()) return
        val btn = findViewById<Button>(R.id.btnSubmit)
        // The button is disabled while the request runs so repeated taps cannot send the bets
        // again. Both listeners below re-enable it unless the submit succeeds.
        btn.isEnabled = false
        btn.text = "Processing..."

        val betsArray = JSONArray()
        for (b in betList) {
            val bObj = JSONObject()
            bObj.put("ank", b.ank)
            bObj.put("panna", b.panna)
            bObj.put("point", b.points)
            bObj.put("session", b.session)
            betsArray.put(bObj)
        }

        val json = JSONObject().apply {
            put("action", "submit_bet")
            put("uid", userId)
            put("market_id", marketId)
            put("bets", betsArray)
        }

        // Only a status of "success" closes the screen. Any other reply shows the server's message
        // and keeps the list so the user can retry.
        val req = JsonObjectRequest(Request.Method.POST, apiUrl, json, { response ->
            if (response.optString("status") == "success") {
                Toast.makeText(this, "Half Sangam Bet Placed!", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                btn.isEnabled = true
                btn.text = "SUBMIT"
                Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show()
            }
        }, {
            btn.isEnabled = true
            btn.text = "SUBMIT"
        })
        AppRequestQueue.get(this).add(req)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the status loop so the handler no longer calls fetchStatus after the activity is
        // destroyed.
        statusHandler.removeCallbacks(statusRunnable)
    }

    /**
     * Builds each row in code: a horizontal bar with the combo, amount and session texts weighted
     * 1.2:1:1, followed by a round delete button. Sizes are given in raw pixels.
     */
    inner class HalfSangamAdapter : RecyclerView.Adapter<HalfSangamAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val r = LinearLayout(parent.context).apply { orientation = LinearLayout.HORIZONTAL; layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 8, 0, 8) }; setPadding(30, 25, 30, 25); gravity = Gravity.CENTER_VERTICAL; background = GradientDrawable().apply { setColor(Color.parseColor("#F0F0F0")); cornerRadius = 40f } }
            val t1 = TextView(parent.context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f); setTextColor(Color.parseColor("#333333")); textSize = 15f; setTypeface(null, Typeface.BOLD) }
            val t2 = TextView(parent.context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); gravity = Gravity.CENTER; setTextColor(Color.parseColor("#333333")); textSize = 15f }
            val t3 = TextView(parent.context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); gravity = Gravity.CENTER; setTextColor(Color.parseColor("#666666")); textSize = 14f }

            val del = FrameLayout(parent.context).apply { layoutParams = LinearLayout.LayoutParams(85, 85); background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.parseColor("#000000"), Color.parseColor("#000080"))).apply { shape = GradientDrawable.OVAL } }
            del.addView(ImageView(parent.context).apply { layoutParams = FrameLayout.LayoutParams(45, 45).apply { gravity = Gravity.CENTER }; setImageResource(android.R.drawable.ic_menu_delete); setColorFilter(Color.WHITE) })

            r.addView(t1); r.addView(t2); r.addView(t3); r.addView(del)
            return VH(r, t1, t2, t3, del)
        }
        inner class VH(v: View, val t1: TextView, val t2: TextView, val t3: TextView, val del: View) : RecyclerView.ViewHolder(v)
        override fun onBindViewHolder(holder: VH, position: Int) {
            val b = betList[position]
            holder.t1.text = b.combo
            holder.t2.text = "₹${b.points}"
            holder.t3.text = b.session.uppercase()
            /**
             * The position is read at click time because earlier deletions shift the rows;
             * NO_POSITION means the row is already leaving, so the click is ignored. The points
             * subtracted come from the bet bound to this holder.
             */
            holder.del.setOnClickListener { val pos = holder.adapterPosition; if (pos != RecyclerView.NO_POSITION) { totalAmount -= b.points; betList.removeAt(pos); updateUI() } }
        }
        override fun getItemCount() = betList.size
    }
}
