/*
 * Hub screen that opens the funds-related screens: adding funds, withdrawing, bank details, and
 * the add-fund and withdraw histories. onCreate forces light mode, pads the root for the system
 * bars, and makes the back icon finish the screen. Each card starts its target activity with a
 * plain intent and no extras, and this activity stays on the back stack, so returning from any of
 * them lands here. It keeps no state and makes no network calls.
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

class FundsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The night mode setting applies app-wide and is set before super.onCreate so this screen
        // is created with the light theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_funds)
        // Pads the root by the system bar insets, since edge-to-edge lets content draw beneath the
        // bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Back Button
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        // Navigation Logic
        val cardAddFund = findViewById<CardView>(R.id.cardAddFund)
        val cardWithdraw = findViewById<CardView>(R.id.cardWithdraw)
        val cardBankDetails = findViewById<CardView>(R.id.cardBankDetails)
        // History cards
        val cardAddFundHistory = findViewById<CardView>(R.id.cardAddFundHistory)
        val cardWithdrawHistory = findViewById<CardView>(R.id.cardWithdrawHistory)

        cardAddFund.setOnClickListener { startActivity(Intent(this, AddFundActivity::class.java)) }
        cardWithdraw.setOnClickListener { startActivity(Intent(this, WithdrawActivity::class.java)) }
        cardBankDetails.setOnClickListener { startActivity(Intent(this, BankDetailsActivity::class.java)) }

        // Add fund and withdraw history
        cardAddFundHistory.setOnClickListener { startActivity(Intent(this, AddFundHistoryActivity::class.java)) }
        cardWithdrawHistory.setOnClickListener { startActivity(Intent(this, WithdrawHistoryActivity::class.java)) }
    }
}
