/*
 * Sends a form POST to the jackpot market endpoint with one field, uid, taken from the given
 * JackpotHomeActivity, and passes the raw reply string to the listeners.
 */
package com.example.tsonline

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import java.util.HashMap

class JackpotMarketRequest(
    url: String,
    private val activity: JackpotHomeActivity,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(Request.Method.POST, url, listener, errorListener) {

    /**
     * Volley calls this while encoding the body, so uid holds whatever userId is at send time.
     */
    override fun getParams(): MutableMap<String, String> {
        val map = HashMap<String, String>()
        map["uid"] = activity.userId
        return map
    }
}
