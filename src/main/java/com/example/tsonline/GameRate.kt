/*
 * Holds one game type and its rate, both as plain strings.
 */
package com.example.tsonline

data class GameRate(val game_type: String, val game_rate: String)
