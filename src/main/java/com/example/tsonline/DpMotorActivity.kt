package com.example.tsonline

/**
 * DP Motor: SpMotorActivity over the double panas.
 */
class DpMotorActivity : SpMotorActivity() {
    override val game = "dp_motor"
    /**
     * Posts "dp_motor" as each bet's type, and picks only from the 90 doubles.
     */
    override val panas = SinglePanaActivity.doublePanas
}
