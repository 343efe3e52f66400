/*
 * Checks a six-digit code for the mobile number passed in the launching intent, then saves the
 * login and opens the home screen. onCreate builds one Retrofit client and uses it twice: first
 * for a background settings request that fills callNum and whatsappNum, then for the verification
 * request sent by the verify button. The call and WhatsApp icons read those two fields only when
 * tapped, so they do nothing until a settings reply with non-empty values has arrived. A
 * successful verification writes user_id to both UserSession and UserPrefs, and PassbookActivity
 * reads it from UserSession.
 */
package com.example.tsonline

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class OtpActivity : AppCompatActivity() {
    
    // Call aur WhatsApp ke numbers ko save karne ke liye variables
    var callNum = ""
    var whatsappNum = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Forces the app-wide night mode to light before this activity's views are created.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)

        val etOtp = findViewById<EditText>(R.id.etOtp)
        val btnVerifyOtp = findViewById<Button>(R.id.btnVerifyOtp)
        
        val btnCallOtp = findViewById<ImageView>(R.id.btnCallOtp)
        val btnWhatsappOtp = findViewById<ImageView>(R.id.btnWhatsappOtp)

        // Missing extras become empty strings, so verification is still sent with an empty mobile
        // if the launcher did not pass one.
        val mobile = intent.getStringExtra("mobile") ?: ""
        val name = intent.getStringExtra("name") ?: ""
        intent.getStringExtra("ref_code")

        // Retrofit rejects a base URL that does not end in a slash, so the trailing slash is
        // required.
        val retrofit = Retrofit.Builder()
            .baseUrl("https://backend.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val apiService = retrofit.create(ApiInterface::class.java)

        // LIVE SETTINGS NIKAALNE KA CODE
        apiService.getSettings().enqueue(object : Callback<SettingsResponse> {
            override fun onResponse(call: Call<SettingsResponse>, response: Response<SettingsResponse>) {
                // A non-2xx reply, a null body or missing fields all leave the numbers empty.
                if (response.isSuccessful) {
                    callNum = response.body()?.call ?: ""
                    whatsappNum = response.body()?.whatsapp ?: ""
                }
            }
            // The request is not retried, so a failure leaves both contact icons inactive while
            // this screen stays open.
            override fun onFailure(call: Call<SettingsResponse>, t: Throwable) {
                // Fail ho toh ignore
            }
        })

        // 1. OTP VERIFY KARNA
        btnVerifyOtp.setOnClickListener {
            val otp = etOtp.text.toString().trim()
            // Only the length is checked, after trimming, so " 123456 " is accepted as 123456.
            if (otp.length != 6) {
                Toast.makeText(this, "Please enter 6 digit OTP", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The dialog cannot be cancelled, which blocks repeat taps until one of the callbacks
            // dismisses it.
            val dialog = ProgressDialog(this).apply { setMessage("Verifying OTP..."); setCancelable(false); show() }

            apiService.verifyOtp(mobile, otp).enqueue(object : Callback<OtpResponse> {
                // Retrofit delivers callbacks on the Android main thread, so views and toasts can
                // be touched directly here.
                override fun onResponse(call: Call<OtpResponse>, response: Response<OtpResponse>) {
                    dialog.dismiss()
                    // body() is null for non-2xx replies, and that falls through to the "Invalid
                    // OTP!" branch.
                    val res = response.body()
                    
                    if (res != null && res.status == "success") {
                        // The KTX edit block applies the changes asynchronously once the lambda
                        // returns.
                        val sharedPref = getSharedPreferences("UserSession", Context.MODE_PRIVATE)
                        sharedPref.edit {
                            putString("user_id", res.user_id.toString())
                            putString("mobile", mobile)
                            putString("name", name)
                            putBoolean("isLoggedIn", true)
                        }
                        
                        getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit {
                            putString("user_id", res.user_id.toString())
                        }

                        // A null bonus counts as 0. For example, 50 shows "Welcome! ₹50 Bonus
                        // added to wallet.", while 0 shows the welcome-back text.
                        val bonusAmt = res.bonus_added ?: 0
                        if (bonusAmt > 0) {
                            Toast.makeText(this@OtpActivity, "Welcome! ₹$bonusAmt Bonus added to wallet.", Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(this@OtpActivity, "Welcome back $name!", Toast.LENGTH_SHORT).show()
                        }

                        // CLEAR_TASK together with NEW_TASK empties the back stack, so pressing
                        // back on the home screen does not return here.
                        val intent = Intent(this@OtpActivity, HomeActivity::class.java).apply { 
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK) 
                        }
                        startActivity(intent)
                        finish()
                    } else {
                        // Only the message field is shown, falling back to the fixed text when the
                        // body or message is null.
                        Toast.makeText(this@OtpActivity, res?.message ?: "Invalid OTP!", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<OtpResponse>, t: Throwable) {
                    dialog.dismiss()
                    Toast.makeText(this@OtpActivity, "Network Error: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
        }

        // 2. CALL BUTTON CLICK LOGIC
        btnCallOtp.setOnClickListener {
            if (callNum.isNotEmpty()) {
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed.
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$callNum"))
                startActivity(intent)
            }
        }

        // 3. WHATSAPP BUTTON CLICK LOGIC
        btnWhatsappOtp.setOnClickListener {
            if (whatsappNum.isNotEmpty()) {
                val url = "https://wa.me/91$whatsappNum"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            }
        }
    }
}
