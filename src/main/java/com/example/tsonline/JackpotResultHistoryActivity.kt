package com.example.tsonline

import android.os.Bundle
import android.widget.TextView

/** Jackpot twin of StarResultHistoryActivity: the same date picker and time/result list, over the jackpot results. */
class JackpotResultHistoryActivity : StarResultHistoryActivity() {

    /**
     * Only the endpoint differs from the parent; its date picker and list read from here.
     */
    override val historyUrl = "https://app-backend.example/api/jackpot_result_history.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate, so the parent's layout and its tvTitle are in place.
        findViewById<TextView>(R.id.tvTitle).text = "Jackpot Result History"
    }
}
