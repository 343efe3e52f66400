package com.example.tsonline

/**
 * CP Pana: two digits add every single and double pana that contains both.
 */
class CpPanaActivity : SpMotorActivity() {
    override val game = "cp_pana"
    /**
     * Single and double panas together. For example, code "12" keeps 123 (leaves "3") and 112
     * (leaves "1"), and drops 345.
     */
    override val panas = SinglePanaActivity.singlePanas + SinglePanaActivity.doublePanas
    // what is left of the pana once each of the two digits is taken out of it once
    override fun pick(code: String) = panas.filter { p -> code.length == 2 && code.fold(p) { r, c -> r.replaceFirst(c.toString(), "") }.length == 1 }
}
