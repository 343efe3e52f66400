/*
 * Shows a chooser of jackpot game types for one time slot and forwards that slot to the chosen
 * game screen. onCreate copies TIME_ID and MARKET_NAME from the launching intent into two fields,
 * shows the name in the header and then wires the cards. Each card click builds an intent for its
 * screen and hands it to passData, which adds the two fields before starting it. The fields are
 * set before the click handlers are attached, and each handler reads them only when tapped.
 */
package com.example.tsonline

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class JackpotGameSelectActivity : AppCompatActivity() {

    private var timeId = ""
    private var marketName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Sets light mode for the whole app, and does it before super.onCreate so this activity is
        // already created with it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContentView(R.layout.activity_jackpot_game_select)

        val rootView = findViewById<View>(R.id.main)
        // Edge to edge draws under the system bars, so the root is padded by their sizes; the
        // insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // A missing TIME_ID becomes empty and is still forwarded, while a missing name falls back
        // to JACKPOT, which is then shown and sent as both MARKET_NAME and MARKET_TIME.
        timeId = intent.getStringExtra("TIME_ID") ?: ""
        marketName = intent.getStringExtra("MARKET_NAME") ?: "JACKPOT"

        findViewById<TextView>(R.id.tvMarketName).text = marketName
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        setupJackpotClicks()
    }

    private fun setupJackpotClicks() {
        findViewById<CardView>(R.id.cvJodi).setOnClickListener { passData(Intent(this, JackpotJodiActivity::class.java)) }
        findViewById<CardView>(R.id.cvRedJodi).setOnClickListener { passData(Intent(this, JackpotRedJodiActivity::class.java)) }
        findViewById<CardView>(R.id.cvDigitJodi).setOnClickListener { passData(Intent(this, JackpotCycleJodiActivity::class.java)) }

        findViewById<CardView>(R.id.cvJodiFamily).setOnClickListener { passData(Intent(this, JackpotFamilyActivity::class.java)) }
        findViewById<CardView>(R.id.cvCycleJodi).setOnClickListener { passData(Intent(this, JackpotCycleJodiActivity::class.java)) }
    }

    /**
     * Every game screen gets the slot id and the slot time, the time under both keys that the screens read.
     */
    private fun passData(intent: Intent) {
        intent.putExtra("TIME_ID", timeId)
        intent.putExtra("MARKET_NAME", marketName)
        intent.putExtra("MARKET_TIME", marketName)
        startActivity(intent)
    }
}
