package com.example.tsonline

/** Top-level wrapper returned by the API. */
data class GameRateResponse(
    val status: String,
    val data: List<GameRate>
)
