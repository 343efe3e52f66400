/*
 * Lets the user enter point amounts for the ten triple panas 000 through 999 in a two-column grid
 * and submit them together as one bet batch. onCreate fills displayList, reads the user id from
 * the "UserSession" preferences and the time id and market name from the intent, then starts a
 * runnable that calls fetchInitialData right away and every 2000 ms after that. Each poll
 * refreshes the wallet balance and the min/max limits, and an "error" status stops the polling and
 * closes the screen. Text watchers in the grid adapter write amounts into panaAmounts, which
 * updateTotal sums and submitBets checks against the limits before posting. onDestroy removes the
 * pending runnable.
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

class StarTriplePanaActivity : AppCompatActivity() {

    private lateinit var rgSession: RadioGroup
    /**
     * Replaced in onCreate by the stored user_id, or by an empty string when none is stored.
     */
    private var userId = "1"
    private var timeId = ""
    private lateinit var rvPanaGrid: RecyclerView
    private lateinit var tvTotalPoints: TextView
    private lateinit var txtWalletBalance: TextView
    /**
     * Both limits are overwritten by every poll and stay 0 until the first response arrives;
     * submitBets treats a maxLimit of 0 as having no upper bound.
     */
    private var minLimit = 0
    private var maxLimit = 0

    /**
     * Maps a pana string to its entered amount; the watcher removes zero or unparsable entries, so
     * every key present holds an amount above 0.
     */
    private val panaAmounts = mutableMapOf<String, Int>()
    /**
     * Typed as Any; the adapter turns each element into its label with toString.
     */
    private val displayList = mutableListOf<Any>()

    private val rawPanaData = listOf(
        listOf("000"), listOf("111"), listOf("222"),
        listOf("333"), listOf("444"), listOf("555"),
        listOf("666"), listOf("777"), listOf("888"),
        listOf("999")
    )

    // Handler for the periodic wallet/limit refresh
    private val statusHandler = Handler(Looper.getMainLooper())
    /**
     * Late-initialised in onCreate because the runnable passes itself (this) to postDelayed to
     * schedule its next run.
     */
    private lateinit var statusRunnable: Runnable

    override fun onCreate(savedInstanceState: Bundle?) {
        // Forces light mode before super.onCreate, so the activity is created with that theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_single_pana)

        // With edge-to-edge enabled, the root is padded by the system-bar insets so content is not
        // drawn under the bars; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, i ->
            val b = i.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(b.left, b.top, b.right, b.bottom); i
        }

        // FIXED LIST (000, 111 … 999)
        val fixedPanaList = listOf(
            "000","111","222","333","444",
            "555","666","777","888","999"
        )

        displayList.addAll(fixedPanaList)

        val session = getSharedPreferences("UserSession", MODE_PRIVATE)
        userId = session.getString("user_id", "") ?: ""
        timeId = intent.getStringExtra("TIME_ID") ?: ""
        val marketName = intent.getStringExtra("MARKET_NAME") ?: "MARKET"

        // Market name show
        findViewById<TextView>(R.id.tvMarketName).text = "$marketName - TRIPLE PANA"

        // Hide session selector
        rgSession = findViewById(R.id.rgSession)
        rgSession.visibility = View.GONE

        rvPanaGrid = findViewById(R.id.rvPanaGrid)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        txtWalletBalance = findViewById(R.id.txtWalletBalance)

        rvPanaGrid.layoutManager = GridLayoutManager(this, 2)
        rvPanaGrid.adapter = PanaGridAdapter(displayList)

        // Each run sends a new request whether or not the previous one has answered, then
        // schedules itself again 2000 ms later.
        statusRunnable = object : Runnable {
            override fun run() {
                fetchInitialData()
                statusHandler.postDelayed(this, 2000)
            }
        }
        statusHandler.post(statusRunnable)

        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submitBets() }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
    }

    private fun fetchInitialData() {
        val json = JSONObject().apply {
            put("uid", userId)
            put("time_id", timeId)
        }

        val req = JsonObjectRequest(
            Request.Method.POST,
            "https://betting-host.example/api/starline_triple_pana.php",
            json,
            { resp ->
                txtWalletBalance.text = resp.optString("wallet", "0.00")
                // optInt gives 0 when the field is missing or not a number.
                minLimit = resp.optInt("min_bet", 0)
                maxLimit = resp.optInt("max_bet", 0)

                // Polling is stopped before finish() so that no further requests are queued for a
                // closed screen.
                if (resp.optString("status") == "error") {
                    statusHandler.removeCallbacks(statusRunnable)
                    Toast.makeText(this, resp.optString("message"), Toast.LENGTH_SHORT).show()
                    finish()
                }
            },
            { })

        AppRequestQueue.get(this).add(req)
    }

    /**
     * Sums every current amount, e.g. 000 = 10 and 555 = 25 shows "Total: ₹ 35"; each watcher
     * change calls it.
     */
    internal fun updateTotal() {
        val total = panaAmounts.values.sum()
        tvTotalPoints.text = "Total: ₹ $total"
    }

    private fun submitBets() {
        // Empty means no row currently holds an amount above 0.
        if (panaAmounts.isEmpty()) {
            Toast.makeText(this, "Please enter points", Toast.LENGTH_SHORT).show()
            return
        }

        // LIMIT VALIDATION
        for ((_, amount) in panaAmounts) {
            if (amount < minLimit) {
                Toast.makeText(this, "Minimum bet is ₹$minLimit", Toast.LENGTH_SHORT).show()
                return
            }
            if (maxLimit > 0 && amount > maxLimit) {
                Toast.makeText(this, "Maximum bet is ₹$maxLimit", Toast.LENGTH_SHORT).show()
                return
            }
        }

        // Disabled while the request is pending so repeated taps cannot send the batch again; the
        // failure paths below re-enable it.
        val btnSubmit = findViewById<Button>(R.id.btnSubmit)
        btnSubmit.isEnabled = false
        btnSubmit.text = "Processing..."

        // Builds an object keyed by pana, e.g. {"000":10,"555":25}.
        val amountsObj = JSONObject()
        for ((pana, amount) in panaAmounts) {
            amountsObj.put(pana, amount)
        }

        val payload = JSONObject().apply {
            put("uid", userId)
            put("time_id", timeId)
            put("game_type", "triple_panna")
            put("amounts", amountsObj)
        }

        val req = JsonObjectRequest(
            Request.Method.POST,
            "https://betting-host.example/api/starline_triple_pana.php",
            payload,
            { resp ->
                if (resp.optString("status") == "success") {
                    Toast.makeText(this, "Bet Placed Successfully!", Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = "SUBMIT"
                    Toast.makeText(this, resp.optString("message"), Toast.LENGTH_SHORT).show()
                }
            },
            {
                btnSubmit.isEnabled = true
                btnSubmit.text = "SUBMIT"
                Toast.makeText(this, "Server Error", Toast.LENGTH_SHORT).show()
            })

        AppRequestQueue.get(this).add(req)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the queued runnable so no further polls are scheduled after destruction.
        statusHandler.removeCallbacks(statusRunnable)
    }

    // --- GRID ADAPTER ---
    inner class PanaGridAdapter(val items: List<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Holds the watcher it installed so that a later bind can detach it before the row is
         * reused for another pana.
         */
        inner class ItemVH(v: View, val tvPana: TextView, val etAmt: EditText) : RecyclerView.ViewHolder(v) {
            var textWatcher: TextWatcher? = null
        }

        /**
         * Builds each row in code: a pana label 120 by 110 pixels with a dark gradient, followed
         * by an amount field that fills the remaining width.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val cardLayout = LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(6, 6, 6, 6) }
                val bg = GradientDrawable().apply {
                    setColor(Color.parseColor("#F5F5F5")); cornerRadius = 6f; setStroke(2, Color.parseColor("#DDDDDD"))
                }
                background = bg
            }

            val tvPana = TextView(parent.context).apply {
                layoutParams = LinearLayout.LayoutParams(120, 110)
                setTextColor(Color.WHITE)
                textSize = 14f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER

                val bg = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(Color.parseColor("#000000"), Color.parseColor("#000080"))
                ).apply { cornerRadius = 6f; setStroke(1, Color.parseColor("#25A38C")) }
                background = bg
            }

            val et = EditText(parent.context).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 110)
                // Number input keeps the typed text to digits, which the watcher parses with
                // toIntOrNull.
                hint = "Amt"; inputType = InputType.TYPE_CLASS_NUMBER; textSize = 14f
                setBackground(null); gravity = Gravity.CENTER
            }

            cardLayout.addView(tvPana); cardLayout.addView(et)
            return ItemVH(cardLayout, tvPana, et)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val pana = items[position].toString()
            val vh = holder as ItemVH
            vh.tvPana.text = pana

            // Remove the old watcher so setText below doesn't update the previous pana
            vh.textWatcher?.let { vh.etAmt.removeTextChangedListener(it) }

            // This runs while no watcher is attached, so restoring the stored value does not write
            // back into panaAmounts.
            vh.etAmt.setText(panaAmounts[pana]?.toString() ?: "")

            // The watcher captures this bind's pana, so typing updates only the pana the row
            // currently shows.
            vh.textWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Empty text, non-numeric text and values beyond Int range all become 0 and
                    // remove the pana; e.g. "50" stores 50 and "" removes the entry.
                    val amount = s.toString().toIntOrNull() ?: 0
                    if (amount > 0) panaAmounts[pana] = amount else panaAmounts.remove(pana)
                    updateTotal()
                }
            }
            vh.etAmt.addTextChangedListener(vh.textWatcher)
        }

        override fun getItemCount(): Int = items.size
    }
}
