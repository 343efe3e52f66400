/*
 * Takes Starline single-digit bets for one time slot. The user id comes from the "UserSession"
 * prefs and the slot from intent extras. A runnable on the main looper calls fetchInitialBalance
 * every 3 seconds, which refreshes the wallet text and the min/max limits, and closes the screen
 * when the server answers "error". Ten amount fields, keyed by digit, share one watcher that
 * re-sums them. submitStarlineBet checks each non-zero amount against the latest polled limits and
 * posts a digit-to-amount object to the same endpoint.
 */
package com.example.tsonline

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class StarSingleDigitActivity : AppCompatActivity() {

    /**
     * Both limits stay 0 until the first poll answers. With the range 0..0, any positive amount
     * fails the check, and the toast reads "Limit: 0 - 0".
     */
    private var minLimit = 0
    private var maxLimit = 0
    private var userId = ""
    private var timeId = ""

    private lateinit var txtWalletBalance: TextView
    private lateinit var amountFields: Map<Int, EditText>

    /**
     * Bound to the main looper, so the poll and its UI updates run on the UI thread.
     */
    private val statusHandler = Handler(Looper.getMainLooper())
    private lateinit var statusRunnable: Runnable

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_single_digit)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val prefs = getSharedPreferences("UserSession", Context.MODE_PRIVATE)
        userId = prefs.getString("user_id", "") ?: ""
        timeId = intent.getStringExtra("TIME_ID") ?: ""

        val marketName = intent.getStringExtra("MARKET_NAME") ?: "STARLINE"
        findViewById<TextView>(R.id.tvMarketName).text = "$marketName - SINGLE DIGIT".uppercase()

        // Hide session selector for Starline
        findViewById<RadioGroup?>(R.id.rgSession)?.visibility = View.GONE

        txtWalletBalance = findViewById(R.id.txtWalletBalance)
        val tvTotalPoints = findViewById<TextView>(R.id.tvTotalPoints)

        // The digit keys become the JSON keys of the "amounts" object on submit.
        amountFields = mapOf(
            0 to findViewById(R.id.etAmount0), 1 to findViewById(R.id.etAmount1),
            2 to findViewById(R.id.etAmount2), 3 to findViewById(R.id.etAmount3),
            4 to findViewById(R.id.etAmount4), 5 to findViewById(R.id.etAmount5),
            6 to findViewById(R.id.etAmount6), 7 to findViewById(R.id.etAmount7),
            8 to findViewById(R.id.etAmount8), 9 to findViewById(R.id.etAmount9)
        )

        fetchInitialBalance()

        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                var total = 0
                for (field in amountFields.values) {
                    // Empty or non-numeric fields count as 0. For example, "50", "" and "20" give
                    // "₹ 70".
                    total += field.text.toString().toIntOrNull() ?: 0
                }
                tvTotalPoints.text = "₹ $total"
            }
        }

        for (field in amountFields.values) { field.addTextChangedListener(textWatcher) }

        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submitStarlineBet() }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        // Setup Status Polling
        statusRunnable = object : Runnable {
            override fun run() {
                fetchInitialBalance() // Recycle the balance fetcher for real-time status check
                // The runnable reposts itself, so polling continues until removeCallbacks is
                // called.
                statusHandler.postDelayed(this, 3000)
            }
        }
        // The first run is immediate, so together with the direct call above, the endpoint is hit
        // twice at startup.
        statusHandler.post(statusRunnable)
    }

    private fun fetchInitialBalance() {
        val requestBody = JSONObject().apply {
            put("uid", userId)
            put("time_id", timeId)
        }
        val request = JsonObjectRequest(Request.Method.POST, "https://game-server.example/api/starline_single_digit.php", requestBody,
            { response ->
                txtWalletBalance.text = " " + response.optString("wallet", "0")
                minLimit = response.optInt("min_bet", 0)
                maxLimit = response.optInt("max_bet", 0)

                // Removing the callback first keeps the poll from firing again after finish.
                if (response.optString("status") == "error") {
                    statusHandler.removeCallbacks(statusRunnable)
                    Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show()
                    finish()
                }
            }, {})
        AppRequestQueue.get(this).add(request)
    }

    private fun submitStarlineBet() {
        val btn = findViewById<Button>(R.id.btnSubmit)
        btn.isEnabled = false; btn.text = "Processing..."

        val betsJson = JSONObject()
        var total = 0

        // A map built with mapOf keeps insertion order, so digits are checked from 0 to 9. The
        // first out-of-range amount aborts the whole submit before any request is sent. For
        // example, with limits 10..1000, an entry of 5 shows the limit toast.
        for ((key, field) in amountFields) {
            val amt = field.text.toString().toIntOrNull() ?: 0
            if (amt > 0) {
                if (amt !in minLimit..maxLimit) {
                    Toast.makeText(this, "Limit: $minLimit - $maxLimit", Toast.LENGTH_SHORT).show()
                    btn.isEnabled = true; btn.text = "Submit"; return
                }
                // Produces entries such as "3": 50. total adds up only the amounts that passed the
                // check.
                betsJson.put(key.toString(), amt); total += amt
            }
        }

        // Reached when every field is empty, zero or non-numeric.
        if (total <= 0) {
            Toast.makeText(this, "Please enter amount", Toast.LENGTH_SHORT).show()
            btn.isEnabled = true; btn.text = "Submit"; return
        }

        try {
            val requestBody = JSONObject().apply {
                put("uid", userId)
                put("time_id", timeId)
                // The same endpoint the poll uses. Here game_type and amounts mark the request as
                // a bet.
                put("game_type", "single_digit")
                put("amounts", betsJson)
            }

            JsonObjectRequest(Request.Method.POST, "https://game-server.example/api/starline_single_digit.php", requestBody,
                { res ->
                    if (res.optString("status") == "success") {
                        Toast.makeText(this, "Starline Bet Placed Successfully!", Toast.LENGTH_LONG).show()
                        // On success the screen closes, and onDestroy stops the polling.
                        finish()
                    } else {
                        // The button is re-enabled only on failure paths, so one bet request is in
                        // flight at a time.
                        btn.isEnabled = true; btn.text = "Submit"
                        Toast.makeText(this, res.optString("message", "Error"), Toast.LENGTH_SHORT).show()
                    }
                },
                { _ -> btn.isEnabled = true; btn.text = "Submit"; Toast.makeText(this, "Server Error", Toast.LENGTH_SHORT).show() }
            ).let { AppRequestQueue.get(this).add(it) }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * statusRunnable is assigned in onCreate, so it is initialised by the time this runs.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Stop status polling when the activity is closed
        statusHandler.removeCallbacks(statusRunnable)
    }
}
