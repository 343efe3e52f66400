/*
 * Lets the user request a bank withdrawal, but only if an account number is saved in the
 * "UserSession" preferences; otherwise it opens BankDetailsActivity and closes. Two loads then run
 * independently: fetchWalletData fills walletBalance, and the settings call fills withdrawTerms.
 * Submit checks the amount against walletBalance and opens showTermsDialog. Only that dialog's
 * Accept button calls sendWithdrawRequest, which posts the form fields and closes the screen on
 * success.
 */
package com.example.tsonline

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.android.volley.toolbox.StringRequest

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class WithdrawActivity : AppCompatActivity() {

    /**
     * Stays 0.0 until fetchWalletData succeeds, so until then any positive amount fails the
     * balance check on submit.
     */
    var walletBalance = 0.0
    /**
     * Filled by the settings call; if the dialog opens before that answer arrives, the terms text
     * is empty.
     */
    var withdrawTerms = ""

    override fun onCreate(savedInstanceState: Bundle?) {

        // Sets the process-wide default to light mode before super.onCreate applies the theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        super.onCreate(savedInstanceState)

        // Bank details saved by BankDetailsActivity
        val prefs = getSharedPreferences("UserSession", Context.MODE_PRIVATE)
        val holder = prefs.getString("account_holder", "") ?: ""
        val accountNo = prefs.getString("account_no", "") ?: ""
        val ifsc = prefs.getString("ifsc_code", "") ?: ""

        // Only the account number is checked; an empty holder or IFSC still passes and shows as
        // blank text. Because of finish() and return, no layout is set on this path, so none of
        // the views below exist.
        if (accountNo.isEmpty()) {
            Toast.makeText(this, "Pehle bank details add karo", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, BankDetailsActivity::class.java))
            finish()
            return
        }

        enableEdgeToEdge()
        setContentView(R.layout.activity_withdraw)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val edtAmount = findViewById<EditText>(R.id.edtAmount)

        findViewById<TextView>(R.id.tvDetails).text =
            "$holder\nA/c: $accountNo\nIFSC: $ifsc"

        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btnSubmit).setOnClickListener {

            val amountText = edtAmount.text.toString().trim()

            if (amountText.isEmpty()) {
                Toast.makeText(this, "Amount dalo", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Text that is not a number counts as 0.0 here. For example, with walletBalance 50.0,
            // "51" is refused and "50" goes on to the terms dialog.
            if ((amountText.toDoubleOrNull() ?: 0.0) > walletBalance) {
                Toast.makeText(this, "Wallet me itna balance nahi hai", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // The trimmed text itself, not a parsed number, is what gets sent as the amount.
            showTermsDialog(amountText, accountNo)
        }

        // Runs alongside the settings request below; neither waits for the other.
        fetchWalletData()

        val retrofit =
            Retrofit.Builder()
                .baseUrl("https://backend.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()

        retrofit.create(ApiInterface::class.java).getSettings()
            .enqueue(object : Callback<SettingsResponse> {

                override fun onResponse(
                    call: Call<SettingsResponse>,
                    response: Response<SettingsResponse>
                ) {
                    val data = response.body()
                    // A failed HTTP status, an empty body or a status other than "success" leaves
                    // withdrawTerms unchanged with no message. Only a transport failure shows a
                    // toast.
                    if (response.isSuccessful && data != null && data.status == "success") {
                        withdrawTerms = data.withdraw_content
                    }
                }

                override fun onFailure(call: Call<SettingsResponse>, t: Throwable) {
                    Toast.makeText(this@WithdrawActivity, "Terms load failed", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Posts the session's user_id (empty if absent) through FetchAddFundDataRequest. On success it
     * parses the wallet text into walletBalance but shows the raw text, so "50" appears as "₹ 50"
     * and unparsable text shows as is while counting as 0.0.
     */
    private fun fetchWalletData() {
        val sharedPref = getSharedPreferences("UserSession", Context.MODE_PRIVATE)
        val userId = sharedPref.getString("user_id", "") ?: ""
        val url = "https://backend.example/api/get_market.php"

        val stringRequest = FetchAddFundDataRequest(
            url,
            userId,
            com.android.volley.Response.Listener { response ->
                try {
                    val jsonObject = JSONObject(response)

                    // getString throws when status is missing; the catch below only logs it, so
                    // the balance keeps its previous value.
                    if (jsonObject.getString("status") == "success") {
                        val wallet = jsonObject.optString("wallet", "0")
                        walletBalance = wallet.toDoubleOrNull() ?: 0.0
                        findViewById<TextView>(R.id.txtWalletBalance).text = "₹ $wallet"
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            },
            com.android.volley.Response.ErrorListener {
                Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
            }
        )
        AppRequestQueue.get(this).add(stringRequest)
    }

    /**
     * A new Dialog is built on each submit. Only btnAccept is wired here to send the request, so
     * closing the dialog any other way sends nothing.
     */
    private fun showTermsDialog(amount: String, account: String) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_withdraw_terms)
        // Clears the window background so only the layout's own background shows.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialog.findViewById<TextView>(R.id.tvTermsContent).text = withdrawTerms

        dialog.findViewById<Button>(R.id.btnAccept).setOnClickListener {
            dialog.dismiss()
            sendWithdrawRequest(amount, account)
        }

        dialog.show()
    }

    /**
     * Sends user_id, amount, method "Bank" and account as form fields through getParams rather
     * than JSON. The reply's message is shown as a toast whatever the status, with "Failed" used
     * when no message comes back.
     */
    private fun sendWithdrawRequest(amount: String, account: String) {
        val sharedPref = getSharedPreferences("UserSession", MODE_PRIVATE)
        val userId = sharedPref.getString("user_id", "") ?: ""
        val url = "https://backend.example/api/withdraw.php"

        AppRequestQueue.get(this).add(
            object : StringRequest(
                Method.POST,
                url,
                com.android.volley.Response.Listener { response ->
                    try {
                        val json = JSONObject(response)

                        Toast.makeText(
                            this@WithdrawActivity,
                            json.optString("message", "Failed"),
                            Toast.LENGTH_LONG
                        ).show()

                        // Only status "success" closes the screen; otherwise it stays open with
                        // the entered amount for another try.
                        if (json.optString("status") == "success") {
                            finish()
                        }

                    } catch (e: Exception) {
                        // A reply that is not JSON is only logged, so the user sees no toast at
                        // all.
                        e.printStackTrace()
                    }
                },
                com.android.volley.Response.ErrorListener {
                    Toast.makeText(this@WithdrawActivity, "Network error", Toast.LENGTH_SHORT).show()
                }
            ) {
                override fun getParams(): MutableMap<String, String> {
                    return hashMapOf(
                        "user_id" to userId,
                        "amount" to amount,
                        "method" to "Bank",
                        "account" to account
                    )
                }
            }
        )
    }
}
