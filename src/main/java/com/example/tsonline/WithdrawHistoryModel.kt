/*
 * Immutable holder of eight string fields for one withdrawal history entry.
 */
package com.example.tsonline

/**
 * Being a data class, equality and copy() cover all eight fields.
 */
data class WithdrawHistoryModel(
    val amount: String,
    val status: String,
    val rawStatus: String,
    val before: String,
    val after: String,
    val method: String,
    val account: String,
    val date: String
)
