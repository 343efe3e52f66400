/*
 * Menu screen that opens six history screens: bid history and result history for market, starline
 * and jackpot. Each card starts its screen on top of this one, which stays on the back stack, so
 * pressing back returns here.
 */
package com.example.tsonline

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class MyBidsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // FORCE Light Mode
        AppCompatDelegate.setDefaultNightMode(
            AppCompatDelegate.MODE_NIGHT_NO
        )

        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_my_bids)

        // Pads the root by the system bar sizes because edge-to-edge lets content draw under them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                systemBars.bottom
            )
            insets
        }

        // ================= IDs =================
        val btnBack = findViewById<ImageView>(R.id.btnBack)

        val cardMarketHistory = findViewById<CardView>(R.id.cardMarketHistory)
        // The result-card IDs use a lowercase r (cardMarketresult, cardStarlineresult,
        // cardJackpotresult), so they must match the layout exactly as written.
        val cardMarketResult = findViewById<CardView>(R.id.cardMarketresult)
        val cardStarlineHistory = findViewById<CardView>(R.id.cardStarlineHistory)
        val cardStarlineResult = findViewById<CardView>(R.id.cardStarlineresult)

        val cardJackpotHistory = findViewById<CardView>(R.id.cardJackpotHistory)
        val cardJackpotResult = findViewById<CardView>(R.id.cardJackpotresult)

        // ================= BACK =================
        btnBack.setOnClickListener {
            // Closes this screen and returns to the one below it on the back stack.
            finish()
        }

        // ================= Market =================
        cardMarketHistory.setOnClickListener {
            startActivity(Intent(this, MarketHistoryActivity::class.java))
        }

        cardMarketResult.setOnClickListener {
            // Opens the date-based market result list, where the date is chosen with a picker.
            startActivity(Intent(this, MarketResultHistoryActivity::class.java))
        }

        // ================= Starline =================
        cardStarlineHistory.setOnClickListener {
            startActivity(Intent(this, StarBidHistoryActivity::class.java))
        }

        cardStarlineResult.setOnClickListener {
            startActivity(Intent(this, StarResultHistoryActivity::class.java))
        }

        // ================= JackPot  =================
        cardJackpotHistory.setOnClickListener {
            startActivity(Intent(this, JackpotBidHistoryActivity::class.java))
        }

        cardJackpotResult.setOnClickListener {
            startActivity(Intent(this, JackpotResultHistoryActivity::class.java))
        }
    }
}
