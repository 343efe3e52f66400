package com.example.tsonline

/**
 * One how-to-play entry, as parsed from a server data item.
 */
data class HowToPlayModel(
    val title: String,
    val message: String,
    val link: String
)
