/*
 * Volley string request fixed to POST that sends the given userId as the single form field user_id
 * and passes the reply to the supplied listeners.
 */
package com.example.tsonline

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class FetchAddFundDataRequest(
    url: String,
    private val userId: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(Method.POST, url, listener, errorListener) {

    override fun getParams(): MutableMap<String, String> {
        return hashMapOf(
           "user_id" to userId,
        )
    }
}
