/*
 * Lets a user enter point amounts for each digit 0 to 9 in one market and submit them as a single
 * bet. onCreate reads the user and market ids and binds the ten amount fields into amountFields.
 * It then starts a main-thread loop that calls fetchInitialBalance every 2 seconds. Each poll
 * refreshes the wallet text, the per-digit min and max limits and which session radio buttons
 * show, and closes the screen when neither session is offered. submitBetToServer checks each
 * positive amount against the latest limits, picks the session from the radio buttons and posts
 * all amounts together.
 */
package com.example.tsonline

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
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

class SingleDigitActivity : AppCompatActivity() {

    // UI Components
    private lateinit var txtWalletBalance: TextView
    /**
     * Per-digit bounds from the last poll; both are 0 before the first response arrives, so until
     * then any positive amount fails the range check in submitBetToServer.
     */
    private var minLimit: Int = 0
    private var maxLimit: Int = 0
    /**
     * Taken from the MARKET_ID extra, empty if absent, and sent unchanged in both the poll and the
     * submission.
     */
    private var marketId: String = ""
    private var userId: String = ""

    // Status checking
    private var isMarketOpen = true
    /**
     * Self-reposting poll; it is removed in onDestroy and when the market is fully closed, which
     * ends the loop.
     */
    private lateinit var statusRunnable: Runnable
    /**
     * Bound to the main looper, so the poll and the UI updates it triggers run on the UI thread.
     */
    private val statusHandler = Handler(Looper.getMainLooper())

    // 10 Numbers (0-9) ke liye amount fields ka map
    private lateinit var amountFields: Map<Int, EditText>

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

        // User ID + Market Data (from Intent/SharedPrefs)
        val prefs = getSharedPreferences("UserSession", Context.MODE_PRIVATE)
        userId = prefs.getString("user_id", "") ?: ""

        marketId = intent.getStringExtra("MARKET_ID") ?: ""
        val marketName = intent.getStringExtra("MARKET_NAME") ?: "MARKET"

        // UI Initialize
        findViewById<TextView>(R.id.tvMarketName).text = "${marketName} - SINGLE DIGIT".uppercase()
        txtWalletBalance = findViewById(R.id.txtWalletBalance)
        val tvTotalPoints = findViewById<TextView>(R.id.tvTotalPoints)

        // Digit 0-9 ki EditTexts ko Map mein bind karein
        amountFields = mapOf(
            0 to findViewById(R.id.etAmount0),
            1 to findViewById(R.id.etAmount1),
            2 to findViewById(R.id.etAmount2),
            3 to findViewById(R.id.etAmount3),
            4 to findViewById(R.id.etAmount4),
            5 to findViewById(R.id.etAmount5),
            6 to findViewById(R.id.etAmount6),
            7 to findViewById(R.id.etAmount7),
            8 to findViewById(R.id.etAmount8),
            9 to findViewById(R.id.etAmount9)
        )

        // Fetch Wallet from Server
        fetchInitialBalance()
        // Live Total Calculation for All EditTexts
        val totalWatcher = object : android.text.TextWatcher {
            // Sums all ten fields on every change, counting blank, non-numeric or out-of-Int-range
            // text as 0. For example, 10 in digit 3 and 25 in digit 7 shows ₹ 35.
            override fun afterTextChanged(s: android.text.Editable?) {
                var total = 0
                for (etField in amountFields.values) {
                    val value = etField.text.toString().toIntOrNull() ?: 0
                    total += value
                }
                tvTotalPoints.text = "₹ $total"
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }

        // One watcher serves all fields because it recomputes the whole sum rather than reading
        // the edited text.
        amountFields.values.forEach { it.addTextChangedListener(totalWatcher) }

        // Submit Button Logic
        findViewById<android.widget.Button>(R.id.btnSubmit).setOnClickListener {
            submitBetToServer()
        }

        // Back button
        findViewById<android.widget.ImageView>(R.id.btnBack).setOnClickListener {
            finish()
        }

        // Dynamic Market Status logic (auto-close check ke liye)
        statusRunnable = object : Runnable {
            override fun run() {
                fetchInitialBalance()
                // Reposting here schedules the next poll 2 seconds later whether or not the
                // previous request has returned.
                statusHandler.postDelayed(this, 2000)
            }
        }
        // The first run happens on the next main-loop pass, so two status requests go out at start
        // together with the direct call above.
        statusHandler.post(statusRunnable)
    }

    // Data server se fetch karne ka function
    private fun fetchInitialBalance() {
        // Same endpoint as the submission but without session or amounts; the response fields read
        // below are wallet, min_bet, max_bet, open_btn and close_btn.
        val json = JSONObject().apply {
            put("uid", userId)
            put("market_id", marketId)
        }

        val request = JsonObjectRequest(
            Request.Method.POST,
            "https://app-server.example/api/single_digit.php",
            json,
            { response ->
                txtWalletBalance.text = " ${response.optString("wallet", "0")}"
                // Missing limit keys fall back to 0, which makes every positive amount fail the
                // range check.
                minLimit = response.optInt("min_bet", 0)
                maxLimit = response.optInt("max_bet", 0)
                // Missing flags count as false, so a response without them hides both buttons and
                // closes the screen.
                val isOpenBtn = response.optBoolean("open_btn", false)
                val isCloseBtn = response.optBoolean("close_btn", false)

                val rbOpen = findViewById<RadioButton>(R.id.rbOpen)
                val rbClose = findViewById<RadioButton>(R.id.rbClose)
                rbOpen.visibility = if (isOpenBtn) View.VISIBLE else View.GONE
                rbClose.visibility = if (isCloseBtn) View.VISIBLE else View.GONE

                // isMarketOpen follows the open flag alone; the close flag only decides which
                // button gets checked automatically.
                if (isOpenBtn) {
                    if (!isCloseBtn) rbOpen.isChecked = true // a chosen session stays while offered
                    isMarketOpen = true
                } else {
                    isMarketOpen = false
                    // When close is the only session offered, it is checked for the user.
                    if (isCloseBtn) rbClose.isChecked = true
                }

                // With neither session offered, the pending repost is cancelled first so no poll
                // fires after finish.
                if (!isOpenBtn && !isCloseBtn) {
                    statusHandler.removeCallbacks(statusRunnable)
                    Toast.makeText(this, "Market is Fully Closed for Today!", Toast.LENGTH_LONG).show()
                    finish()
                }
            },
            { error -> Toast.makeText(this, "Status Load Error", Toast.LENGTH_SHORT).show() }
        )
        AppRequestQueue.get(this).add(request)
    }


    // Bet Data Server par submit karne ka function
    private fun submitBetToServer() {
        val btn = findViewById<android.widget.Button>(R.id.btnSubmit)
        // Disabled for the whole submission; each validation return and each failed response below
        // re-enables it and restores the label.
        btn.isEnabled = false
        btn.text = "Processing..."

        // Keyed by the digit as a string and holding only positive amounts, e.g. {"3":10,"7":25}.
        val allDigitsJson = JSONObject()
        var totalPoints = 0

        // Map se data nikalein aur JSON banayein
        amountFields.forEach { (digit, etField) ->
            val points = etField.text.toString().toIntOrNull() ?: 0

            // Blank, zero, negative or non-numeric fields are skipped rather than rejected.
            if (points > 0) {
                // Safe Check: Local se limit uthayein
                if (points < minLimit || points > maxLimit) {
                    // The first out-of-range digit aborts the whole submission. With limits 10 and
                    // 500, an amount of 5 or 600 fails, while 10 and 500 pass.
                    Toast.makeText(this, "Amount ₹$minLimit aur ₹$maxLimit Min Ammount", Toast.LENGTH_SHORT).show()

                    // Error UI par dikhayein
                    etField.error = "Limit: $minLimit - $maxLimit"

                    btn.isEnabled = true
                    btn.text = "Submit"
                    // Returns from submitBetToServer itself, because forEach is inline and this
                    // lambda is not labelled.
                    return
                }

                allDigitsJson.put(digit.toString(), points)
                totalPoints += points
            }
        }

        // Reached when no field holds a positive number.
        if (totalPoints <= 0) {
            Toast.makeText(this, "Please enter amount", Toast.LENGTH_SHORT).show()
            btn.isEnabled = true
            btn.text = "Submit"
            return
        }

        // XML ke hisaab se ID use karein
        val session = if (findViewById<RadioButton>(R.id.rbOpen).isChecked) "open" else "close"

        // Close check
        if (session == "open" && !isMarketOpen) {
            // Relies on the last polled isMarketOpen; close sessions are not rechecked, and hiding
            // the open button matches what the next poll does while the open flag stays false.
            Toast.makeText(this, "Open market is closed now!", Toast.LENGTH_SHORT).show()
            findViewById<RadioButton>(R.id.rbOpen).visibility = View.GONE
            btn.isEnabled = true
            btn.text = "Submit"
            return
        }

        // API Request
        try {
            // All digits go in one request as the nested amounts object; session is close whenever
            // rbOpen is unchecked.
            val postData = JSONObject().apply {
                put("uid", userId)
                put("market_id", marketId)
                put("session", session)
                put("game_type", "single_digit")
                put("amounts", allDigitsJson)
            }

            val request = JsonObjectRequest(
                Request.Method.POST,
                "https://app-server.example/api/single_digit.php",
                postData,
                { response ->
                    if (response.optString("status") == "success") {
                        // Success closes the screen; any other status re-enables submit and shows
                        // the server message, or Error if none is given.
                        Toast.makeText(this, "Bet Placed Successfully!", Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        btn.isEnabled = true
                        btn.text = "Submit"
                        Toast.makeText(this, response.optString("message", "Error"), Toast.LENGTH_SHORT).show()
                    }
                },
                { error ->
                    btn.isEnabled = true
                    btn.text = "Submit"
                    Toast.makeText(this, "Server Error", Toast.LENGTH_SHORT).show()
                }
            )
            AppRequestQueue.get(this).add(request)

        } catch (e: Exception) {
            // Exceptions from building the payload or queuing the request are only logged here.
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the poll so no further status requests are scheduled; requests already queued are
        // not cancelled here.
        statusHandler.removeCallbacks(statusRunnable)
    }
}
