/*
 * Shows the ten triple panas in a two-column grid, lets the user type a point amount for each, and
 * submits every positive amount as one bet. onCreate fills displayList, attaches PanaGridAdapter
 * and starts a Handler loop that calls fetchInitialData every 2 seconds. Each poll response
 * refreshes the wallet balance, the bet limits and which session radio buttons are shown. When
 * neither session is offered, the poll closes the screen. Amounts live in panaAmounts, which the
 * adapter's text watchers write and which updateTotal and submitBets read.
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
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class TriplePanaActivity : AppCompatActivity() {

    private var marketId: String = ""
    /**
     * Replaced in onCreate by the stored user_id, or by "" when none is stored.
     */
    private var userId: String = "1"
    /**
     * Holds only positive amounts, keyed by pana text; a pana with no key has no bet.
     */
    private val panaAmounts = mutableMapOf<String, Int>()
    /**
     * Holds the flattened pana strings; the adapter reads them back with toString.
     */
    private val displayList = mutableListOf<Any>()
    private lateinit var rvPanaGrid: RecyclerView
    private lateinit var tvTotalPoints: TextView
    private lateinit var txtWalletBalance: TextView
    private lateinit var rgSession: RadioGroup
    private val statusHandler = Handler(Looper.getMainLooper())
    /**
     * Assigned in onCreate before it is first posted, so onDestroy and the poll listener can
     * always remove it.
     */
    private lateinit var statusRunnable: Runnable

    /**
     * Each inner list has one entry, so flatten yields ten strings in this order.
     */
    private val rawPanaData = listOf(
        listOf("000"), listOf("111"), listOf("222"), listOf("333"), listOf("444"),
        listOf("555"), listOf("666"), listOf("777"), listOf("888"), listOf("999")
    )

    /**
     * Both limits are overwritten on every poll from min_bet and max_bet, and fall to 0 when a key
     * is missing.
     */
    private var minLimit = 0
    private var maxLimit = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate, so the activity is created in light mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Every id looked up below must exist in this layout.
        setContentView(R.layout.activity_single_pana)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Edge-to-edge drawing puts content under the system bars, so the root view is padded
            // by their insets.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        displayList.addAll(rawPanaData.flatten())

        val sharedPref = getSharedPreferences("UserSession", MODE_PRIVATE)
        userId = sharedPref.getString("user_id", "") ?: ""
        marketId = intent.getStringExtra("MARKET_ID") ?: ""
        val marketName = intent.getStringExtra("MARKET_NAME") ?: "MARKET"

        findViewById<TextView>(R.id.tvMarketName).text = "$marketName - TRIPLE PANA"

        rvPanaGrid = findViewById(R.id.rvPanaGrid)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        txtWalletBalance = findViewById(R.id.txtWalletBalance)
        rgSession = findViewById(R.id.rgSession)

        // Two columns turn the ten panas into five rows.
        rvPanaGrid.layoutManager = GridLayoutManager(this, 2)
        rvPanaGrid.adapter = PanaGridAdapter(displayList)

        // Poll market status every 2 seconds
        statusRunnable = object : Runnable {
            // The runnable reposts itself after sending each request, so polls keep going every 2
            // seconds whether or not earlier replies have arrived.
            override fun run() {
                fetchInitialData()
                statusHandler.postDelayed(this, 2000)
            }
        }
        // The first poll runs right away instead of after 2 seconds.
        statusHandler.post(statusRunnable)

        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submitBets() }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
    }

    private fun fetchInitialData() {
        val jsonBody = JSONObject().apply {
            put("uid", userId)
            put("market_id", marketId)
        }

        val request = JsonObjectRequest(
            Request.Method.POST, "https://betting-api.example/api/triple_panna.php", jsonBody,
            Response.Listener { response ->
                txtWalletBalance.text = " ${response.optString("wallet", "0.00")}"
                // For example, a reply of {"min_bet":10} gives minLimit 10 and maxLimit 0.
                minLimit = response.optInt("min_bet", 0)
                maxLimit = response.optInt("max_bet", 0)

                val isOpen = response.optBoolean("open_btn", false)
                val isClose = response.optBoolean("close_btn", false)

                val rbOpen = findViewById<RadioButton>(R.id.rbOpen)
                val rbClose = findViewById<RadioButton>(R.id.rbClose)

                rbOpen.visibility = if (isOpen) View.VISIBLE else View.GONE
                rbClose.visibility = if (isClose) View.VISIBLE else View.GONE

                // A missing flag reads as false, so a reply with neither flag also stops polling
                // and closes the screen.
                if (!isOpen && !isClose) {
                    statusHandler.removeCallbacks(statusRunnable)
                    Toast.makeText(this, "Market is Fully Closed!", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    // When only one session is offered, it is checked for the user; when both are
                    // offered, the existing choice is left alone.
                    if (!isOpen) rbClose.isChecked = true
                    else if (!isClose) rbOpen.isChecked = true // a chosen session stays while offered
                }
            },
            Response.ErrorListener {
                // Polling carries on after an error, because the runnable has already rescheduled
                // itself.
                Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
            })
        AppRequestQueue.get(this).add(request)
    }

    inner class PanaGridAdapter(val items: List<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The current watcher is kept on the holder so that a rebind can detach it.
         */
        inner class ItemVH(v: View, val tvPana: TextView, val etAmt: EditText) : RecyclerView.ViewHolder(v) {
            var textWatcher: TextWatcher? = null
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val container = LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(6, 6, 6, 6) }
                background = GradientDrawable().apply {
                    setColor(Color.parseColor("#F5F5F5"))
                    cornerRadius = 6f
                    setStroke(2, Color.parseColor("#DDDDDD"))
                }
            }

            val tvPana = TextView(parent.context).apply {
                // Width and height are raw pixels, not dp.
                layoutParams = LinearLayout.LayoutParams(120, 110)
                setTextColor(Color.WHITE)
                textSize = 14f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(Color.parseColor("#000000"), Color.parseColor("#000080"))
                ).apply {
                    cornerRadius = 6f
                    setStroke(1, Color.parseColor("#25A38C"))
                }
            }

            val etAmt = EditText(parent.context).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 110)
                hint = "Amt"
                inputType = InputType.TYPE_CLASS_NUMBER
                textSize = 14f
                background = null
                gravity = Gravity.CENTER
            }
            container.addView(tvPana)
            container.addView(etAmt)

            return ItemVH(container, tvPana, etAmt)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val pana = items[position].toString()
            val vh = holder as ItemVH
            vh.tvPana.text = pana

            // The previous watcher must be removed before setText. Otherwise the new text would
            // fire a watcher bound to another pana and store the amount under the wrong key.
            vh.textWatcher?.let { vh.etAmt.removeTextChangedListener(it) }
            // A recycled row shows the stored amount for its new pana, or an empty field when
            // there is none.
            vh.etAmt.setText(panaAmounts[pana]?.toString() ?: "")

            val watcher = object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Empty or non-numeric text becomes 0. For example, "50" stores 50, while ""
                    // or "0" removes the pana.
                    val v = s.toString().toIntOrNull() ?: 0
                    if (v > 0) panaAmounts[pana] = v else panaAmounts.remove(pana)
                    updateTotal()
                }
                override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
                override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            }
            vh.textWatcher = watcher
            vh.etAmt.addTextChangedListener(watcher)
        }
        override fun getItemCount() = items.size
    }

    private fun updateTotal() {
        // For example, 000→50 and 555→20 give "Total: ₹ 70".
        val total = panaAmounts.values.sum()
        tvTotalPoints.text = "Total: ₹ $total"
    }

    private fun submitBets() {
        // Because only positive amounts are stored, an empty map means nothing to submit.
        if (panaAmounts.isEmpty()) {
            Toast.makeText(this, "Please enter points", Toast.LENGTH_SHORT).show()
            return
        }

        val btn = findViewById<Button>(R.id.btnSubmit)
        // The button stays disabled until a reply arrives, so a second tap cannot send a duplicate
        // bet.
        btn.isEnabled = false
        btn.text = "Processing..."

        // Any state other than Open checked, including neither button checked, is sent as "close".
        val session = if (findViewById<RadioButton>(R.id.rbOpen).isChecked) "open" else "close"

        val amountsObj = JSONObject()
        // For example, this builds {"000":50,"555":20}.
        for ((num, points) in panaAmounts) {
            amountsObj.put(num, points)
        }

        val jsonBody = JSONObject().apply {
            put("uid", userId)
            put("market_id", marketId)
            put("session", session)
            put("game_type", "triple_pana")
            put("amounts", amountsObj)
        }

        val request = JsonObjectRequest(
            Request.Method.POST, "https://betting-api.example/api/triple_panna.php", jsonBody,
            Response.Listener { res ->
                if (res.optString("status") == "success") {
                    Toast.makeText(this, "Bet Placed Successfully!", Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    btn.isEnabled = true
                    btn.text = "SUBMIT"
                    Toast.makeText(this, res.optString("message"), Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener {
                btn.isEnabled = true
                btn.text = "SUBMIT"
                Toast.makeText(this, "Server Error", Toast.LENGTH_SHORT).show()
            })
        AppRequestQueue.get(this).add(request)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the runnable stops further polls from being posted after the activity is gone.
        statusHandler.removeCallbacks(statusRunnable)
    }
}
