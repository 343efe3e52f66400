package com.example.tsonline

/**
 * Starline DP Motor: StarSpMotorActivity over the double panas, as DpMotorActivity is.
 */
class StarDpMotorActivity : StarSpMotorActivity() {
    override val game = "dp_motor"
    /**
     * The motor picking from StarSpMotorActivity now runs over double panas, so "12" keeps 112 but
     * not 123.
     */
    override val panas = SinglePanaActivity.doublePanas
}
