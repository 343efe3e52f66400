/*
 * Holds one bet: the session, the chosen digit, and points as an integer.
 */
package com.example.tsonline

data class BetModel(val session: String, val digit: String, val points: Int)
