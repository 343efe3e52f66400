package com.example.tsonline

// موديل بيانات تاريخ الجاكيبوت
data class JackpotBidModel(
    val playTime: String,
    val type: String,
    val num: String,
    val amount: String,
    val before: String,
    val after: String,
    val win: String,
    val status: String,
    val date: String
)
