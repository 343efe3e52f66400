/*
 * Holds one notification's title, message text and date, each as a plain string.
 */
package com.example.tsonline

data class NotiItem(
    val title: String,
    val message: String,
    val date: String
)
