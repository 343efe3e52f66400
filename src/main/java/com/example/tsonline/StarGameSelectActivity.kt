/*
 * Shows the game-type menu for one starline slot, taking the slot id and display name from the
 * launching intent and handing both on unchanged to whichever game screen is tapped. onCreate must
 * copy the extras into timeId and marketName before setupGameClicks runs, because every card
 * listener reads those fields when it is tapped. The root view is padded by the system bar insets
 * so content stays clear of the status and navigation bars under edge-to-edge drawing. The back
 * arrow simply finishes the activity.
 */
package com.example.tsonline

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.activity.enableEdgeToEdge

class StarGameSelectActivity : AppCompatActivity() {

    /**
     * Slot id sent on as TIME_ID to every game screen; stays empty when the launching intent
     * carries none, and is then passed on empty rather than stopping navigation.
     */
    private var timeId = ""
    /**
     * Header title, also sent on as MARKET_NAME; falls back to STARLINE when the extra is missing,
     * so it is never null.
     */
    private var marketName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Forces the light theme before super.onCreate, so this screen is built in day mode
        // whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_star_game_select)
        // The padding is applied again each time the bars change, for example on rotation, and
        // returning the insets unconsumed leaves them visible to child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Both extras are read with these exact keys, which must match the ones the home screen
        // puts on its intent.
        timeId = intent.getStringExtra("TIME_ID") ?: ""
        marketName = intent.getStringExtra("MARKET_NAME") ?: "STARLINE"

        // Whatever marketName holds is shown as the header, including the STARLINE fallback.
        findViewById<TextView>(R.id.tvMarketName).text = marketName

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        setupGameClicks()
    }

    /**
     * Gives each game card its own target screen. Every listener builds a fresh intent at click
     * time, so it sends the field values as they are at that moment.
     */
    private fun setupGameClicks() {
        // Each card repeats one pattern: the target activity, plus TIME_ID and MARKET_NAME under
        // the same keys this screen read in onCreate, so a game screen receives the slot exactly
        // as it arrived here.
        findViewById<CardView>(R.id.cvSingleDigit).setOnClickListener {
            val intent = Intent(this, StarSingleDigitActivity::class.java).apply {
                putExtra("TIME_ID", timeId)
                putExtra("MARKET_NAME", marketName)
            }
            startActivity(intent)
        }

        findViewById<CardView>(R.id.cvOddEven).setOnClickListener {
            val intent = Intent(this, StarOddevenActivity::class.java).apply {
                putExtra("TIME_ID", timeId)
                putExtra("MARKET_NAME", marketName)
            }
            startActivity(intent)
        }

        findViewById<CardView>(R.id.cvSinglePana).setOnClickListener {
            val intent = Intent(this, StarSinglePanaActivity::class.java).apply {
                putExtra("TIME_ID", timeId)
                putExtra("MARKET_NAME", marketName)
            }
            startActivity(intent)
        }

        findViewById<CardView>(R.id.cvSpCommon).setOnClickListener {
            val intent = Intent(this, StarSpCommonActivity::class.java).apply {
                putExtra("TIME_ID", timeId)
                putExtra("MARKET_NAME", marketName)
            }
            startActivity(intent)
        }

        findViewById<CardView>(R.id.cvSpMotor).setOnClickListener {
            val intent = Intent(this, StarSpMotorActivity::class.java).apply {
                putExtra("TIME_ID", timeId)
                putExtra("MARKET_NAME", marketName)
            }
            startActivity(intent)
        }

        findViewById<CardView>(R.id.cvDoublePana).setOnClickListener {
            val intent = Intent(this, StarDoublePanaActivity::class.java).apply {
                putExtra("TIME_ID", timeId)
                putExtra("MARKET_NAME", marketName)
            }
            startActivity(intent)
        }

        findViewById<CardView>(R.id.cvDpCommon).setOnClickListener {
            val intent = Intent(this, StarDpCommonActivity::class.java).apply {
                putExtra("TIME_ID", timeId)
                putExtra("MARKET_NAME", marketName)
            }
            startActivity(intent)
        }

        findViewById<CardView>(R.id.cvDpMotor).setOnClickListener {
            val intent = Intent(this, StarDpMotorActivity::class.java).apply {
                putExtra("TIME_ID", timeId)
                putExtra("MARKET_NAME", marketName)
            }
            startActivity(intent)
        }

        findViewById<CardView>(R.id.cvTriplePana).setOnClickListener {
            val intent = Intent(this, StarTriplePanaActivity::class.java).apply {
                putExtra("TIME_ID", timeId)
                putExtra("MARKET_NAME", marketName)
            }
            startActivity(intent)
        }

        findViewById<CardView>(R.id.cvPanaFamily).setOnClickListener {
            val intent = Intent(this, StarPanaFamilyActivity::class.java).apply {
                putExtra("TIME_ID", timeId)
                putExtra("MARKET_NAME", marketName)
            }
            startActivity(intent)
        }

        findViewById<CardView>(R.id.cvSpDpTp).setOnClickListener {
            val intent = Intent(this, StarSpdptpBulkActivity::class.java).apply {
                putExtra("TIME_ID", timeId)
                putExtra("MARKET_NAME", marketName)
            }
            startActivity(intent)
        }

        findViewById<CardView>(R.id.cvSpDpTpBulk).setOnClickListener {
            val intent = Intent(this, StarSpdptpBulkActivity::class.java).apply {
                putExtra("TIME_ID", timeId)
                putExtra("MARKET_NAME", marketName)
            }
            startActivity(intent)
        }

        findViewById<CardView>(R.id.cvCpPana).setOnClickListener {
            val intent = Intent(this, StarCpPanaActivity::class.java).apply {
                putExtra("TIME_ID", timeId)
                putExtra("MARKET_NAME", marketName)
            }
            startActivity(intent)
        }
    }
}
