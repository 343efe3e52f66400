package com.example.tsonline

/**
 * Only status "success" counts as verified; message, not msg, is shown on failure.
 */
data class OtpResponse(
    val status: String,
    val msg: String,
    val user_id: String? = null,    // Server se user ki ID aayegi, jisko save karke rakhenge
    val mobile: String? = null,
    val message: String? = null, // Server se jo bhi alert message aayega
    val bonus_added: Int?    // Agar bonus diya gaya toh amount yahan aayega
)
