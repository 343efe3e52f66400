/*
 * Places a starline SP DP TP bulk bet for one slot. onCreate stores the TIME_ID extra and hides
 * the session choice. fetchInitialStatus posts {uid, time_id} to show the wallet and set the
 * minimum bet, and closes the screen when the status is "error". submitMotorBets sends every
 * betList entry in a single amounts object keyed by panna.
 */
package com.example.tsonline

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

/**
 * Starline SP DP TP Bulk: SpDpTpBulkActivity for a starline slot: TIME_ID and MARKET_NAME (the slot
 * time), no session, a poll that closes the screen on status "error", bets as
 * {uid, time_id, game_type, amounts} to starline_spdptp.php.
 */
class StarSpdptpBulkActivity : SpDpTpBulkActivity() {

    private val url = "https://betting-host.example/api/starline_spdptp.php"
    private var timeId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing TIME_ID becomes an empty string, and that empty string is then sent as time_id
        // by both requests.
        timeId = intent.getStringExtra("TIME_ID") ?: ""
        findViewById<RadioGroup>(R.id.rgSession).visibility = View.GONE
    }

    override fun fetchInitialStatus() {
        val body = JSONObject().apply { put("uid", userId); put("time_id", timeId) }
        AppRequestQueue.get(this).add(JsonObjectRequest(Request.Method.POST, url, body, { res ->
            findViewById<TextView>(R.id.txtWalletBalance).text = "₹ " + res.optString("wallet", "0.00")
            // minLimit falls back to 10 when the answer has no min_bet field.
            minLimit = res.optInt("min_bet", 10)
            // finish() ends the poll too: onDestroy removes it
            if (res.optString("status") == "error") { Toast.makeText(this, res.optString("message"), Toast.LENGTH_SHORT).show(); finish() }
        }, {}))
    }

    override fun submitMotorBets() {
        if (betList.isEmpty()) return
        // The button stays disabled while the request is in flight, so a second tap cannot send
        // the same bets again. Both failure paths below turn it back on.
        val btn = findViewById<Button>(R.id.btnSubmit); btn.isEnabled = false; btn.text = "Processing..."
        // JSONObject.put replaces an existing key, so if two entries share a panna, only the later
        // entry's points are sent.
        val amounts = JSONObject(); betList.forEach { amounts.put(it.panna, it.points) }
        val post = JSONObject().apply { put("uid", userId); put("time_id", timeId); put("game_type", "spdptp"); put("amounts", amounts) }
        // On status "success" the screen shows a toast and closes. Any other status turns SUBMIT
        // back on and shows the server's message. A network error turns SUBMIT back on without any
        // toast.
        AppRequestQueue.get(this).add(JsonObjectRequest(Request.Method.POST, url, post, { res ->
            if (res.optString("status") == "success") { Toast.makeText(this, "Bet Placed Successfully!", Toast.LENGTH_SHORT).show(); finish() }
            else { btn.isEnabled = true; btn.text = "SUBMIT"; Toast.makeText(this, res.optString("message"), Toast.LENGTH_SHORT).show() }
        }, { btn.isEnabled = true; btn.text = "SUBMIT" }))
    }
}
