package com.example.tsonline

/**
 * SP Motor: the digits entered add every single pana made only of them.
 */
open class SpMotorActivity : SpCommonActivity() {
    /**
     * Inflated in place of SpCommonActivity's layout; its code field is etMotorCode.
     */
    override val layout = R.layout.activity_sp_motor
    override val codeInput = R.id.etMotorCode
    override val game = "sp_motor"
    /**
     * Keeps a pana only if every one of its digits is among the entered digits. For example,
     * "1234" keeps 124 but not 125, because 5 was not entered.
     */
    override fun pick(code: String) = panas.filter { p -> p.all { it in code } }
}
