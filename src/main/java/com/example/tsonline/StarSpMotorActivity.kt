package com.example.tsonline

/**
 * Starline SP Motor: StarSpCommonActivity with SpMotorActivity's input and picking.
 */
open class StarSpMotorActivity : StarSpCommonActivity() {
    /**
     * Same motor input and picking as SpMotorActivity, but over StarSpCommonActivity's starline
     * endpoint, poll and bet body.
     */
    override val layout = R.layout.activity_sp_motor
    override val codeInput = R.id.etMotorCode
    override val game = "sp_motor"
    /**
     * For example, the digits "123" pick 123 but not 124.
     */
    override fun pick(code: String) = panas.filter { p -> p.all { it in code } }
}
