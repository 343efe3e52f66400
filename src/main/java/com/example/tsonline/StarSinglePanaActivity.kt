package com.example.tsonline

import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import android.widget.Toast
import org.json.JSONObject

/**
 * Starline Single Pana: SinglePanaActivity for a starline slot, as StarTriplePanaActivity is for
 * TriplePanaActivity: TIME_ID and MARKET_NAME (the slot time), no session, a poll that closes the
 * screen on status "error", bets as {uid, time_id, game_type, amounts} to starline_<game>.php.
 */
open class StarSinglePanaActivity : SinglePanaActivity() {

    /**
     * This is a getter, not a stored value, because it reads game at call time. A subclass
     * override such as "double_pana" is therefore used even though the superclass sets up first.
     */
    override val url get() = "https://betting-host.example/api/starline_$game.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs after super.onCreate because the session group exists only once the inherited
        // layout is set. A starline slot is chosen by TIME_ID, not by a session.
        findViewById<RadioGroup>(R.id.rgSession).visibility = View.GONE
    }

    /**
     * A missing TIME_ID is sent as "" rather than left out. The same body starts every bet, so
     * polls and bets always name the same slot.
     */
    override fun statusBody() = JSONObject().apply { put("uid", userId); put("time_id", intent.getStringExtra("TIME_ID") ?: "") }

    /**
     * Only status "error" does anything. Every other answer leaves the screen and the poll as they
     * are.
     */
    override fun onStatus(res: JSONObject) {
        if (res.optString("status") == "error") {
            // The poll stops before finish so that no further status request is queued for a
            // closing screen.
            statusHandler.removeCallbacks(statusRunnable)
            Toast.makeText(this, res.optString("message"), Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * The amounts object is passed in here; its keys and values are built by the caller.
     */
    override fun betBody(amounts: JSONObject) = statusBody().apply { put("game_type", game); put("amounts", amounts) }
}
