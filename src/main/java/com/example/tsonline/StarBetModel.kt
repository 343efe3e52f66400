/*
 * Immutable data class that pairs a digit string with an integer points value and a time string.
 */
package com.example.tsonline

data class StarBetModel(
    val digit: String,
    val points: Int,
    val time: String
)
