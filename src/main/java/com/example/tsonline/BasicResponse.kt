/*
 * Holds the status and message text from a simple server reply.
 */
package com.example.tsonline

data class BasicResponse(
    val status: String,
    val msg: String
)
