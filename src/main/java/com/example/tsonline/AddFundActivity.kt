/*
 * Lets the user choose or type an amount to add to their wallet, checks it against limits sent by
 * the server, then posts an order and opens the returned payment page in PaymentWebViewActivity.
 * onCreate wires the preset, contact, back and pay buttons, then starts two independent loads: a
 * Volley POST that fills the wallet, name and mobile views, and a Retrofit settings call that
 * writes callNumber, whatsappNumber, minAmount and maxAmount. The click listeners read those four
 * fields, so what a click does depends on whether the settings reply has arrived. Both POSTs read
 * the user id from the UserSession preferences.
 */
package com.example.tsonline

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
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

class AddFundActivity : AppCompatActivity() {

    /**
     * Bounds checked by the Pay Now listener. Both start at 0.0 and only a successful settings
     * reply replaces them, so until then any amount above zero fails the maximum check.
     */
    var minAmount = 0.0
    var maxAmount = 0.0

    /**
     * Contact numbers from settings. While either is empty, its button shows a toast instead of
     * starting an intent.
     */
    var callNumber = ""
    var whatsappNumber = ""

    override fun onCreate(savedInstanceState: Bundle?) {

        // Sets light mode for the whole app before super.onCreate, so the layout inflates with day
        // resources.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_add_fund)

        // Views Initialize
        val edtAmount = findViewById<EditText>(R.id.edtAmount)
        val btnPayNow = findViewById<Button>(R.id.btnPayNow)

        // Presets only overwrite the text field. Validation still runs on Pay Now, so a preset
        // outside the server range is rejected there.
        findViewById<Button>(R.id.btn500).setOnClickListener {
            edtAmount.setText("500")
        }

        findViewById<Button>(R.id.btn100).setOnClickListener {
            edtAmount.setText("100")
        }

        findViewById<Button>(R.id.btn1500).setOnClickListener {
            edtAmount.setText("1500")
        }

        findViewById<Button>(R.id.btn2000).setOnClickListener {
            edtAmount.setText("2000")
        }

        // Pads the root by the system bar insets. enableEdgeToEdge lets content draw under the
        // status and navigation bars, so without this padding it would sit beneath them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val btnCall = findViewById<LinearLayout>(R.id.btnCall)
        val btnWhatsapp = findViewById<LinearLayout>(R.id.btnWhatsapp)
        val btnBack = findViewById<ImageView>(R.id.btnBack)

        btnCall.setOnClickListener {
            if (callNumber.isNotEmpty()) {

                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, so no call permission is needed.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:$callNumber")
                startActivity(intent)

            } else {

                Toast.makeText(
                    this,
                    "Calling number not available",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        btnWhatsapp.setOnClickListener {

            if (whatsappNumber.isNotEmpty()) {

                // The stored number is appended after a fixed prefix, and ACTION_VIEW hands the
                // https link to any installed app that handles it, such as a browser.
                val url =
                    "https://api.whatsapp.com/send?phone=91$whatsappNumber"

                val intent =
                    Intent(Intent.ACTION_VIEW)

                intent.data =
                    Uri.parse(url)

                startActivity(intent)

            } else {

                Toast.makeText(
                    this,
                    "WhatsApp number not available",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        btnBack.setOnClickListener {
            finish()
        }

        btnPayNow.setOnClickListener {

            val amountText =
                edtAmount.text.toString().trim()

            if (amountText.toDoubleOrNull() == null) {

                Toast.makeText(
                    this,
                    "Amount dalo",
                    Toast.LENGTH_SHORT
                ).show()

                return@setOnClickListener
            }

            // This second parse cannot throw, because the check above already proved the text
            // parses.
            val enteredAmount =
                amountText.toDouble()

            // Example: with minAmount 100.0 and maxAmount 10000.0 from settings, 50 stops here,
            // 20000 stops at the maximum check, and 500 goes on to create an order.
            if (enteredAmount < minAmount) {

                Toast.makeText(
                    this,
                    "Minimum add ₹$minAmount",
                    Toast.LENGTH_LONG
                ).show()

                return@setOnClickListener
            }

            if (enteredAmount < minAmount) {

                Toast.makeText(
                    this,
                    "Minimum add ₹$minAmount",
                    Toast.LENGTH_LONG
                ).show()

                return@setOnClickListener
            }

            if (enteredAmount > maxAmount) {

                Toast.makeText(
                    this,
                    "Maximum add limit ₹$maxAmount",
                    Toast.LENGTH_LONG
                ).show()

                return@setOnClickListener
            }

            // The trimmed text is sent, not the parsed double, so "500" is posted as typed rather
            // than as "500.0".
            createPaymentOrder(amountText)
        }

        // Runs alongside the settings call below. Neither waits for the other, and their callbacks
        // can arrive in either order.
        fetchAddFundData()

        // Retrofit rejects a base URL that does not end in a slash, so the trailing "/" here is
        // required.
        val retrofit =
            Retrofit.Builder()
                .baseUrl("https://backend.example/")
                .addConverterFactory(
                    GsonConverterFactory.create()
                )
                .build()

        val api =
            retrofit.create(
                ApiInterface::class.java
            )

        api.getSettings()
            .enqueue(object :
                Callback<SettingsResponse> {

                override fun onResponse(
                    call: Call<SettingsResponse>,
                    response: Response<SettingsResponse>
                ) {

                    // Non-2xx replies and bodies whose status is not "success" are ignored without
                    // a message, leaving the defaults in place. Only transport failures reach
                    // onFailure.
                    if (response.isSuccessful) {

                        val data =
                            response.body()

                        if (data != null &&
                            data.status == "success"
                        ) {

                            callNumber =
                                data.call

                            whatsappNumber =
                                data.whatsapp

                            // The limits arrive as strings. Values that do not parse fall back to
                            // 0.0 for the minimum and 10000.0 for the maximum; for example, a
                            // max_add_point of "abc" gives a 10000.0 ceiling.
                            minAmount =
                                data.min_add_amount
                                    .toDoubleOrNull()
                                    ?: 0.0

                            maxAmount =
                                data.max_add_point
                                    .toDoubleOrNull()
                                    ?: 10000.0
                        }
                    }
                }

                override fun onFailure(
                    call: Call<SettingsResponse>,
                    t: Throwable
                ) {

                    Toast.makeText(
                        this@AddFundActivity,
                        "Admin number load failed",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
    }

    /**
     * Posts the stored user id through FetchAddFundDataRequest. On status "success" it shows the
     * wallet twice, once with the rupee sign and once without, plus the name and mobile. Missing
     * keys fall back to the optString defaults.
     */
    private fun fetchAddFundData(){
        val sharedPref = getSharedPreferences("UserSession", Context.MODE_PRIVATE)
        // If no id is stored, an empty string is sent and the request still goes out.
        val userId = sharedPref.getString("user_id", "") ?: ""
        val url = "https://backend.example/api/get_market.php"

        val stringRequest = FetchAddFundDataRequest(
            url,
            userId,
             com.android.volley.Response.Listener { response ->
                try {
                    val jsonObject = JSONObject(response)

                    // A body that is not JSON throws in the constructor, and a missing status key
                    // throws in getString. Both land in the catch and leave the views unchanged.
                    if (jsonObject.getString("status") == "success") {

                        val wallet = jsonObject.optString("wallet", "0.")
                        val name = jsonObject.optString("name", "Guest User")
                        val mobile = jsonObject.optString("mobile", "No Number")

                        findViewById<TextView>(R.id.txtWalletBalance)
                            .setText(" $wallet")

                        findViewById<TextView>(R.id.txtAvailableBalance)
                            .setText("₹ $wallet")

                        findViewById<TextView>(R.id.txtUserName)
                            .setText(name)

                        findViewById<TextView>(R.id.txtUserNumber)
                            .setText(mobile)
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            },
            com.android.volley.Response.ErrorListener {
                Toast.makeText(
                    this,
                    "Network Error",
                    Toast.LENGTH_SHORT
                ).show()
            }
        )
        AppRequestQueue.get(this)
            .add(stringRequest)
    }

    /**
     * Posts user_id and amount as form fields. A reply with integer status 1 must carry
     * payment_url, which is passed to PaymentWebViewActivity as the "url" extra. Any other status
     * shows the server's msg, or "Order failed" if msg is absent.
     */
    private fun createPaymentOrder(amount: String) {

        val sharedPref =
            getSharedPreferences(
                "UserSession",
                MODE_PRIVATE
            )

        val userId =
            sharedPref.getString(
                "user_id",
                ""
            ) ?: ""

        val url =
            "https://backend.example/api/create_order.php"

        AppRequestQueue.get(this)
            .add(

                object : StringRequest(
                    Method.POST,
                    url,
                    com.android.volley.Response.Listener { response ->

                        try {

                            val json =
                                JSONObject(response)

                            // Unlike get_market.php, this endpoint's status is read as an integer;
                            // org.json's getInt also accepts a numeric string such as "1".
                            if (json.getInt("status") == 1) {

                                val paymentUrl =
                                    json.getString("payment_url")

                                val intent =
                                    Intent(
                                        this@AddFundActivity,
                                        PaymentWebViewActivity::class.java
                                    )

                                intent.putExtra(
                                    "url",
                                    paymentUrl
                                )

                                startActivity(intent)

                            } else {

                                Toast.makeText(
                                    this@AddFundActivity,
                                    json.optString(
                                        "msg",
                                        "Order failed"
                                    ),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }

                        } catch (e: Exception) {

                            // Malformed JSON or a missing payment_url ends here with only a stack
                            // trace, so the user sees no message.
                            e.printStackTrace()
                        }

                    },
                    com.android.volley.Response.ErrorListener {

                        Toast.makeText(
                            this@AddFundActivity,
                            "Network error",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                ) {

                    // Volley calls getParams when it builds the body and form-encodes the map.
                    // userId and amount are captured from the enclosing call.
                    override fun getParams():
                            MutableMap<String, String> {

                        return hashMapOf(
                            "user_id" to userId,
                            "amount" to amount
                        )
                    }
                }
            )
    }
}
