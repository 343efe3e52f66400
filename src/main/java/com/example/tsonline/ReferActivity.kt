/*
 * Shows a referral link for the stored user and lets them copy it or send it through WhatsApp.
 * onCreate binds the views and click handlers, then starts a GET request. That request's success
 * callback builds shareLink from the returned referral code and writes it into tvShareLink. Both
 * buttons read shareLink, which stays empty until that callback succeeds. Until then a copy tap
 * does nothing and a WhatsApp tap shows a loading toast.
 */
package com.example.tsonline

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest

class ReferActivity : AppCompatActivity() {

    private lateinit var tvShareLink: TextView
    private lateinit var btnCopy: Button
    private lateinit var btnWhatsapp: Button
    private lateinit var btnBack: ImageView

    /**
     * Empty until the referral response succeeds; both click handlers treat empty as not yet
     * loaded.
     */
    private var shareLink = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Forces light mode for the app before super.onCreate, so this activity is created with
        // the light theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_refer)

        // Pads the root view by the system bar insets, which edge-to-edge drawing would otherwise
        // let content slip under; the insets are returned so they still reach child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        tvShareLink = findViewById(R.id.tvShareLink)
        btnCopy = findViewById(R.id.btnCopy)
        btnWhatsapp = findViewById(R.id.btnWhatsapp)
        btnBack = findViewById(R.id.btnBack)

        // Back button
        btnBack.setOnClickListener { finish() }

        // Fetching Referral Data
        getUserReferralData()

        // Copy Logic
        btnCopy.setOnClickListener {
            if (shareLink.isNotEmpty()) {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Referral Link", shareLink)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, "Link Copied!", Toast.LENGTH_SHORT).show()
            }
        }

        // WhatsApp Logic
        btnWhatsapp.setOnClickListener {
            if (shareLink.isNotEmpty()) {
                val waMessage = "Download this App: $shareLink"
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                // Restricting the send intent to the WhatsApp package makes startActivity throw
                // when that app is absent, and the catch below turns that into a toast.
                intent.setPackage("com.whatsapp")
                intent.putExtra(Intent.EXTRA_TEXT, waMessage)
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(this, "WhatsApp not installed", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "Loading link...", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun getUserReferralData() {
        val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)

        // A missing key yields the empty default, which leads to the not-logged-in toast below and
        // no request.
        val userId = sharedPref.getString("user_id", "") ?: ""

        if (userId.isNotEmpty()) {

            val url = "https://app-server.example/api/refer_earn.php?user_id=$userId"
            val queue = AppRequestQueue.get(this)

            val jsonRequest = JsonObjectRequest(Request.Method.GET, url, null,
                { response ->
                    try {
                        // Any other status leaves shareLink empty and the text unchanged; a
                        // missing key makes getString throw JSONException, which the catch below
                        // handles.
                        if (response.getString("status") == "success") {
                            val code = response.getString("referral_code")

                            // For example, a code of ABC12 gives the server root with ?ref=ABC12
                            // appended.
                            shareLink = "https://app-server.example/?ref=$code"

                            tvShareLink.text = shareLink
                        }
                    } catch (e: Exception) {
                        tvShareLink.text = "Error generating link"
                    }
                },
                {
                    // Covers network and HTTP failures; shareLink stays empty, so both buttons
                    // keep behaving as not loaded.
                    Toast.makeText(this, "Server Connection Error", Toast.LENGTH_SHORT).show()
                })

            queue.add(jsonRequest)

        } else {
            Toast.makeText(this, "User not logged in!", Toast.LENGTH_SHORT).show()
        }
    }
}
