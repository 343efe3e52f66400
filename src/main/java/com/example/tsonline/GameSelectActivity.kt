/*
 * Shows the game types for one market, opens the chosen game screen and keeps asking the server
 * for the market's live status. onCreate reads the market id, name and open flag from the
 * launching intent. It then wires each card click to openGamePlay and posts statusRunnable, which
 * calls checkActualMarketStatus every two seconds on the main thread. Each status response
 * rewrites isMarketOpen, the shared flag that gates the jodi and sangam cards and is passed to the
 * single digit screen. A response reporting neither open nor close stops the polling and closes
 * the screen, and onDestroy removes the pending runnable so polling ends with the activity.
 */
package com.example.tsonline

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class GameSelectActivity : AppCompatActivity() {

    /**
     * Filled from the MARKET_ID extra in onCreate and sent both in each status request and to
     * every game screen; it stays empty when the extra is missing.
     */
    private var marketId: String = ""
    /**
     * Falls back to "Games" when MARKET_NAME is absent; it is shown uppercased in the header and
     * forwarded unchanged to the game screens.
     */
    private var marketName: String = ""

    // Status checking variables
    private val statusHandler = Handler(Looper.getMainLooper())
    /**
     * Assigned in onCreate before its first post; onDestroy and the closing path in
     * checkActualMarketStatus both remove it, so those rely on onCreate having set it.
     */
    private lateinit var statusRunnable: Runnable
    /**
     * Starts from the IS_OPEN extra (true when absent) and is then overwritten by each successful
     * status response, so clicks read the latest server value rather than the launch value.
     */
    private var isMarketOpen: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // Forces light mode for the whole process before super.onCreate, so the theme is resolved
        // without the night variant for this and later activities.
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
            androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
        )
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_game_select)

        // With ?.let, a layout lacking a view with the main id skips inset handling instead of
        // throwing.
        findViewById<View>(R.id.main)?.let { view ->
            ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                // Because enableEdgeToEdge draws content behind the status and navigation bars,
                // the root is padded by their sizes to keep the header and cards out from under
                // them.
                v.setPadding(
                    systemBars.left,
                    systemBars.top,
                    systemBars.right,
                    systemBars.bottom
                )
                // Returning the insets unconsumed lets child views still receive them.
                insets
            }
        }

        marketId = intent.getStringExtra("MARKET_ID") ?: ""
        marketName = intent.getStringExtra("MARKET_NAME") ?: "Games"
        // Only an initial value; the first status poll runs right after onCreate and replaces it
        // once the server answers.
        isMarketOpen = intent.getBooleanExtra("IS_OPEN", true)

        val tvMarketName = findViewById<TextView>(R.id.tvMarketName)
        val btnBack = findViewById<ImageView>(R.id.btnBack)
        tvMarketName.text = marketName.uppercase()
        // Back just finishes the activity; onDestroy then stops the polling.
        btnBack.setOnClickListener { finish() }

        // Status checker logic
        statusRunnable = object : Runnable {
            override fun run() {
                checkActualMarketStatus()
                // Reschedules itself after each check, so requests go out roughly every 2000 ms
                // while the runnable stays queued; responses arrive asynchronously and can overlap
                // if the server answers slower than the interval.
                statusHandler.postDelayed(this, 2000)
            }
        }
        // Posting without delay runs the first check as soon as the main thread is free after
        // onCreate, not two seconds later.
        statusHandler.post(statusRunnable)

        // ── Click Listeners ─────────────────────────────────────────
        findViewById<CardView>(R.id.cvSingleDigit).setOnClickListener {
            // Cards in this first group open their game whatever isMarketOpen holds; only the jodi
            // and sangam cards further down check the flag.
            openGamePlay("single_digit")
        }

        findViewById<CardView>(R.id.cvSinglePana).setOnClickListener {
            openGamePlay("single_pana")
        }

        findViewById<CardView>(R.id.cvSpCommon).setOnClickListener {
            openGamePlay("sp_common")
        }

        findViewById<CardView>(R.id.cvSpMotor).setOnClickListener {
            openGamePlay("sp_motor")
        }

        findViewById<CardView>(R.id.cvDoublePana).setOnClickListener {
            openGamePlay("double_pana")
        }

        findViewById<CardView>(R.id.cvDpCommon).setOnClickListener {
            openGamePlay("dp_common")
        }

        findViewById<CardView>(R.id.cvDpMotor).setOnClickListener {
            openGamePlay("dp_motor")
        }

        findViewById<CardView>(R.id.cvTriplePana).setOnClickListener {
            openGamePlay("triple_pana")
        }

        findViewById<CardView>(R.id.cvOddEven).setOnClickListener {
            openGamePlay("odd_even")
        }

        findViewById<CardView>(R.id.cvPanaFamily).setOnClickListener {
            openGamePlay("pana_family")
        }

        findViewById<CardView>(R.id.cvSpDpTp).setOnClickListener {
            openGamePlay("spdptp")
        }

        findViewById<CardView>(R.id.cvSpDpTpBulk).setOnClickListener {
            openGamePlay("spdptp_bulk")
        }

        findViewById<CardView>(R.id.cvCpPana).setOnClickListener {
            openGamePlay("cp_pana")
        }

        // JODI Game Listener
        findViewById<CardView>(R.id.cvJodi).setOnClickListener {
            // The flag is read at click time, so a poll that has just reported the open session as
            // over blocks this card with a toast while the ungated games stay reachable.
            if (isMarketOpen) {
                openGamePlay("jodi")
            } else {
                Toast.makeText(this, "Open time is over", Toast.LENGTH_SHORT).show()
            }
        }

        // RED JODI Game Listener
        findViewById<CardView>(R.id.cvRedJodi).setOnClickListener {
            if (isMarketOpen) {
                openGamePlay("red_jodi")
            } else {
                Toast.makeText(this, "Open time is over", Toast.LENGTH_SHORT).show()
            }
        }

        // DIGIT JODI Game Listener
        findViewById<CardView>(R.id.cvDigitJodi).setOnClickListener {
            if (isMarketOpen) {
                openGamePlay("digit_jodi")
            } else {
                Toast.makeText(this, "Open time is over", Toast.LENGTH_SHORT).show()
            }
        }

        // CYCLE JODI Game Listener
        findViewById<CardView>(R.id.cvCycleJodi).setOnClickListener {
            if (isMarketOpen) {
                openGamePlay("cycle_jodi")
            } else {
                Toast.makeText(this, "Open time is over", Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<CardView>(R.id.cvJodiFamily).setOnClickListener {
            if (isMarketOpen) {
                openGamePlay("family_jodi")
            } else {
                Toast.makeText(this, "Open time is over", Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<CardView>(R.id.cvHalfSangam).setOnClickListener {
            if (isMarketOpen) {
                openGamePlay("half_sangam")
            } else {
                Toast.makeText(this, "Open time is over", Toast.LENGTH_SHORT).show()
            }
        }

        // FULL SANGAM Game Listener
        findViewById<CardView>(R.id.cvFullSangam).setOnClickListener {
            if (isMarketOpen) {
                openGamePlay("full_sangam")
            } else {
                Toast.makeText(this, "Open time is over", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Maps each key used by the click listeners to its game activity and passes the market id and
     * name as extras; an unknown key only shows an "Opening" toast and starts nothing.
     */
    private fun openGamePlay(gameType: String) {
        when (gameType) {
            "single_digit" -> {
                val intent = Intent(this, SingleDigitActivity::class.java)
                intent.putExtra("MARKET_ID", marketId)
                intent.putExtra("MARKET_NAME", marketName)
                // Only this branch forwards the open flag; the other game screens receive just the
                // id and name.
                intent.putExtra("IS_OPEN", isMarketOpen)
                startActivity(intent)
            }
            "single_pana" -> {
                val intent = Intent(this, SinglePanaActivity::class.java)
                intent.putExtra("MARKET_ID", marketId)
                intent.putExtra("MARKET_NAME", marketName)
                startActivity(intent)
            }
            "sp_common" -> {
                val intent = Intent(this, SpCommonActivity::class.java)
                intent.putExtra("MARKET_ID", marketId)
                intent.putExtra("MARKET_NAME", marketName)
                startActivity(intent)
            }
            "sp_motor" -> {
                val intent = Intent(this, SpMotorActivity::class.java)
                intent.putExtra("MARKET_ID", marketId)
                intent.putExtra("MARKET_NAME", marketName)
                startActivity(intent)
            }
            "double_pana" -> {
                val intent = Intent(this, DoublePanaActivity::class.java)
                intent.putExtra("MARKET_ID", marketId)
                intent.putExtra("MARKET_NAME", marketName)
                startActivity(intent)
            }
            "dp_common" -> {
                val intent = Intent(this, DpCommonActivity::class.java)
                intent.putExtra("MARKET_ID", marketId)
                intent.putExtra("MARKET_NAME", marketName)
                startActivity(intent)
            }
            "dp_motor" -> {
                val intent = Intent(this, DpMotorActivity::class.java)
                intent.putExtra("MARKET_ID", marketId)
                intent.putExtra("MARKET_NAME", marketName)
                startActivity(intent)
            }
            "triple_pana" -> {
                val intent = Intent(this, TriplePanaActivity::class.java)
                intent.putExtra("MARKET_ID", marketId)
                intent.putExtra("MARKET_NAME", marketName)
                startActivity(intent)
            }
            "odd_even" -> {
                val intent = Intent(this, OddEvenActivity::class.java)
                intent.putExtra("MARKET_ID", marketId)
                intent.putExtra("MARKET_NAME", marketName)
                startActivity(intent)
            }
            "pana_family" -> {
                val intent = Intent(this, PanaFamilyActivity::class.java)
                intent.putExtra("MARKET_ID", marketId)
                intent.putExtra("MARKET_NAME", marketName)
                startActivity(intent)
            }
            "spdptp" -> {
                val intent = Intent(this, SpDpTpBulkActivity::class.java)
                intent.putExtra("MARKET_ID", marketId)
                intent.putExtra("MARKET_NAME", marketName)
                startActivity(intent)
            }
            "spdptp_bulk" -> {
                val intent = Intent(this, SpDpTpBulkActivity::class.java)
                intent.putExtra("MARKET_ID", marketId)
                intent.putExtra("MARKET_NAME", marketName)
                startActivity(intent)
            }
            "cp_pana" -> {
                val intent = Intent(this, CpPanaActivity::class.java)
                intent.putExtra("MARKET_ID", marketId)
                intent.putExtra("MARKET_NAME", marketName)
                startActivity(intent)
            }

            // JODI Navigation
            "jodi" -> {
                val intent = Intent(this, JodiActivity::class.java)
                intent.putExtra("MARKET_ID", marketId)
                intent.putExtra("MARKET_NAME", marketName)
                startActivity(intent)
            }

            // RED JODI Navigation
            "red_jodi" -> {
                val intent = Intent(this, RedJodiActivity::class.java)
                intent.putExtra("MARKET_ID", marketId)
                intent.putExtra("MARKET_NAME", marketName)
                startActivity(intent)
            }


            "digit_jodi" -> {
                val intent = Intent(this, CycleJodiActivity::class.java)
                intent.putExtra("MARKET_ID", marketId)
                intent.putExtra("MARKET_NAME", marketName)
                startActivity(intent)
            }


            "cycle_jodi" -> {
                val intent = Intent(this, CycleJodiActivity::class.java)
                intent.putExtra("MARKET_ID", marketId)
                intent.putExtra("MARKET_NAME", marketName)
                startActivity(intent)
            }

            "family_jodi" -> {
                val intent = Intent(this, FamilyJodiActivity::class.java)
                intent.putExtra("MARKET_ID", marketId)
                intent.putExtra("MARKET_NAME", marketName)
                startActivity(intent)
            }


            "half_sangam" -> {
                val intent = Intent(this, HalfSangamActivity::class.java)
                intent.putExtra("MARKET_ID", marketId)
                intent.putExtra("MARKET_NAME", marketName)
                startActivity(intent)
            }
            "full_sangam" -> {
                val intent = Intent(this, FullSangamActivity::class.java)
                intent.putExtra("MARKET_ID", marketId)
                intent.putExtra("MARKET_NAME", marketName)
                startActivity(intent)
            }
            else -> Toast.makeText(this, "Opening $gameType", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showTimeOverAlert() {
        AlertDialog.Builder(this)
            .setTitle("Time Over")
            .setMessage("Betting time is over for this session.")
            .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * API SE LIVE STATUS CHECK KAREIN
     */
    private fun checkActualMarketStatus() {
        val url = "https://betting-app.example/api/single_digit.php"
        val params = JSONObject()
        // The status is looked up per market, keyed by market_id in the posted JSON body.
        params.put("uid", "1")
        params.put("market_id", marketId)

        // Volley delivers both callbacks on the main thread, so isMarketOpen is written on the
        // same thread that reads it in the click listeners; on any error nothing changes, the flag
        // keeps its last value and polling continues on schedule.
        val request = JsonObjectRequest(Request.Method.POST, url, params,
            { response ->
                isMarketOpen = response.optBoolean("open_btn", false)
                val isClose = response.optBoolean("close_btn", false)

                // Agar market band ho chuki hai to activity finish karein
                if (!isMarketOpen && !isClose) {
                    // Removing the runnable first drops the repost already queued by run(), so no
                    // further requests are sent.
                    statusHandler.removeCallbacks(statusRunnable)
                    Toast.makeText(this, "Market is Fully Closed!", Toast.LENGTH_SHORT).show()
                    // Finishing leads to onDestroy, which removes the callbacks again; removing a
                    // runnable that is no longer queued does nothing.
                    finish()
                }
            },
            { /* errors are ignored */ }
        )
        // The request is only queued here and the method returns at once; the response handling
        // above runs later.
        AppRequestQueue.get(this).add(request)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this, the main-looper handler would keep running statusRunnable and holding this
        // activity after it is destroyed.
        statusHandler.removeCallbacks(statusRunnable)
    }
}
