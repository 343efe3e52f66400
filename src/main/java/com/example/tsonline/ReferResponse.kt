/*
 * Holds a status string and a referral code as immutable properties.
 */
package com.example.tsonline

data class ReferResponse(
    val status: String,
    val referral_code: String
)
