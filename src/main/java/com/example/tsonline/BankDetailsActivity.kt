/*
 * Lets the user enter and submit bank account details. onCreate fills the fields from the
 * UserSession preferences and, on Save, requires all three to be non-empty before calling
 * saveBank. saveBank posts them with the stored user_id. Only a reply whose status is success
 * writes the values back to the same preferences and closes the screen.
 */
package com.example.tsonline

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject

class BankDetailsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        // This is set before super.onCreate so the activity is created in light mode. The setting
        // applies to the whole process, not only this screen.
        AppCompatDelegate.setDefaultNightMode(
            AppCompatDelegate.MODE_NIGHT_NO
        )

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_details)

        val btnBack = findViewById<ImageView>(R.id.btnBack)
        val edtHolder = findViewById<EditText>(R.id.edtHolder)
        val edtAccount = findViewById<EditText>(R.id.edtAccount)
        val edtIfsc = findViewById<EditText>(R.id.edtIfsc)
        val btnSave = findViewById<Button>(R.id.btnSave)

        btnBack.setOnClickListener { finish() }

        // This is the same preference file that saveBank reads and writes. The three keys read
        // below are the ones saveBank stores after a successful save.
        val prefs = getSharedPreferences("UserSession", Context.MODE_PRIVATE)

        // Load Saved Data
        val savedHolder = prefs.getString("account_holder", "")
        val savedAccount = prefs.getString("account_no", "")
        val savedIfsc = prefs.getString("ifsc_code", "")

        // Sirf wahi set karo jo empty nahi hai
        if (!savedHolder.isNullOrEmpty()) edtHolder.setText(savedHolder)
        if (!savedAccount.isNullOrEmpty()) edtAccount.setText(savedAccount)
        if (!savedIfsc.isNullOrEmpty()) edtIfsc.setText(savedIfsc)

        btnSave.setOnClickListener {
            val holder = edtHolder.text.toString().trim()
            val account = edtAccount.text.toString().trim()
            val ifsc = edtIfsc.text.toString().trim()

            // Input is trimmed first, so an entry of only spaces counts as empty and nothing is
            // sent.
            if (holder.isEmpty() || account.isEmpty() || ifsc.isEmpty()) {
                Toast.makeText(this, "Sab details fill karo", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            saveBank(holder, account, ifsc)
        }
    }

    private fun saveBank(holder: String, account: String, ifsc: String) {
        val prefs = getSharedPreferences("UserSession", Context.MODE_PRIVATE)
        // A missing user_id becomes an empty string and is still sent in the request.
        val userId = prefs.getString("user_id", "") ?: ""

        val url = "https://app.example/api/save_bank.php"

        val stringRequest = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                val reply = try { JSONObject(response) } catch (e: Exception) { JSONObject() }
                if (reply.optString("status") != "success") {
                    Toast.makeText(this, reply.optString("message", "Bank Details Not Saved"), Toast.LENGTH_SHORT).show()
                    return@Listener
                }
                // These values are written only after a success reply. bank_name gets a fixed
                // marker value rather than a real bank name, because this screen has no bank name
                // field.
                prefs.edit().apply {
                    putString("bank_name", "Saved")
                    putString("account_holder", holder)
                    putString("account_no", account)
                    putString("ifsc_code", ifsc)
                    apply()
                }

                Toast.makeText(this, "Bank Details Saved", Toast.LENGTH_SHORT).show()
                // The screen closes only on success. On a failure reply or a network error, the
                // user stays on the screen with the values they entered.
                finish()
            },
            Response.ErrorListener {
                Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
            }) {
            // Volley calls this when building the form body. The values are captured from
            // saveBank's arguments.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["user_id"] = userId
                params["holder_name"] = holder
                params["account_no"] = account
                params["ifsc"] = ifsc
                return params
            }
        }

        AppRequestQueue.get(this).add(stringRequest)
    }
}
