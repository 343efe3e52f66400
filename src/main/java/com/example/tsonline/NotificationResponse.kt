package com.example.tsonline

/** Top-level wrapper returned by the notifications API. */
data class NotificationResponse(
    val status: String,
    val data: List<NotiItem>
)
