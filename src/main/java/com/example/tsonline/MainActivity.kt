/*
 * Entry screen that jumps straight to HomeActivity when the stored session is marked as logged in.
 * Otherwise it collects a name, a mobile number and an optional refer code, and asks the server to
 * send an OTP. On success it opens OtpActivity with those three values. Alongside that, a settings
 * request fills callNumber and whatsappNumber for the call and chat icons, which do nothing while
 * the numbers are still empty.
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

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MainActivity : AppCompatActivity() {
    /**
     * Both numbers stay blank unless the settings request returns a body whose status is success.
     */
    var callNumber: String = ""
    var whatsappNumber: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // AUTO LOGIN CHECK
        val sharedPref = getSharedPreferences("UserSession", Context.MODE_PRIVATE)

        // Checked before any view lookup or network call, and the return skips all of the login
        // screen setup.
        if (sharedPref.getBoolean("isLoggedIn", false)) {
            val intent = Intent(this, HomeActivity::class.java)
            startActivity(intent)
            finish()
            return
        }

        val etName = findViewById<EditText>(R.id.etName)
        val etMobile = findViewById<EditText>(R.id.etMobile)
        val etReferCode = findViewById<EditText>(R.id.etReferCode)
        val btnSend = findViewById<Button>(R.id.btnSendOtp)
        val btnCall = findViewById<ImageView>(R.id.btnCall)
        val btnWhatsapp = findViewById<ImageView>(R.id.btnWhatsapp)

        // Endpoint paths declared in ApiInterface resolve against this base URL.
        val retrofit = Retrofit.Builder()
            .baseUrl("https://betting-api.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val apiService = retrofit.create(ApiInterface::class.java)

        // The numbers are applied only for an HTTP success whose body reports success; every other
        // outcome leaves them empty.
        apiService.getSettings().enqueue(object : Callback<SettingsResponse> {
            override fun onResponse(call: Call<SettingsResponse>, response: Response<SettingsResponse>) {
                if (response.isSuccessful) {
                    response.body()?.let {
                        if (it.status == "success") {
                            callNumber = it.call
                            whatsappNumber = it.whatsapp
                        }
                    }
                }
            }

            // A failed settings request is ignored, and the icons stay inactive.
            override fun onFailure(call: Call<SettingsResponse>, t: Throwable) {}
        })

        btnSend.setOnClickListener {
            val name = etName.text.toString().trim()
            val mobile = etMobile.text.toString().trim()
            val referCode = etReferCode.text.toString().trim()

            if (name.isEmpty()) {
                Toast.makeText(this, "Please enter your name", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Only the length of the trimmed text is checked here.
            if (mobile.length != 10) {
                Toast.makeText(this, "Please enter valid 10 digit number", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The dialog cannot be cancelled, and both callbacks below dismiss it before acting.
            val pd = ProgressDialog(this)
            pd.setMessage("Sending OTP...")
            pd.setCancelable(false)
            pd.show()

            apiService.sendOtp(name, mobile, referCode).enqueue(object : Callback<OtpResponse> {
                override fun onResponse(call: Call<OtpResponse>, response: Response<OtpResponse>) {
                    pd.dismiss()
                    val body = response.body()
                    // A missing body, as on an HTTP error, takes the else branch, and the toast
                    // then shows "Error: null".
                    if (body != null && body.status == "success") {
                        Toast.makeText(this@MainActivity, "OTP Sent Successfully!", Toast.LENGTH_SHORT).show()
                        val intent = Intent(this@MainActivity, OtpActivity::class.java)
                        intent.putExtra("mobile", mobile)
                        intent.putExtra("name", name)
                        intent.putExtra("ref_code", referCode)
                        // This activity is not finished, so going back from the OTP screen returns
                        // here.
                        startActivity(intent)
                    } else {
                        Toast.makeText(this@MainActivity, "Error: ${body?.msg}", Toast.LENGTH_LONG).show()
                    }
                }

                override fun onFailure(call: Call<OtpResponse>, t: Throwable) {
                    pd.dismiss()
                    Toast.makeText(this@MainActivity, "Network Error: ${t.message}", Toast.LENGTH_LONG).show()
                }
            })
        }

        btnCall.setOnClickListener {
            if (callNumber.isNotEmpty()) {
                // ACTION_DIAL only opens the dialer with the number filled in and does not place
                // the call.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:$callNumber")
                startActivity(intent)
            }
        }

        btnWhatsapp.setOnClickListener {
            if (whatsappNumber.isNotEmpty()) {
                val url = "https://api.whatsapp.com/send?phone=91$whatsappNumber"
                // Opens the chat link in whichever app handles the URL, built from the number the
                // settings request supplied.
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                startActivity(intent)
            }
        }
    }
}
