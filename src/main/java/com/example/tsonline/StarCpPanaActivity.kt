package com.example.tsonline

/**
 * Starline CP Pana: StarSpMotorActivity with CpPanaActivity's panas and picking.
 */
class StarCpPanaActivity : StarSpMotorActivity() {
    /**
     * Bets go to starline_cp_pana.php, since the url getter reads game.
     */
    override val game = "cp_pana"
    /**
     * CP picks from both lists, so a matching double pana such as 112 is offered alongside single
     * panas.
     */
    override val panas = SinglePanaActivity.singlePanas + SinglePanaActivity.doublePanas
    /**
     * Only a two-digit code picks anything. Each code digit strikes one occurrence from the pana,
     * and exactly one digit must remain. So "12" keeps 123 (leaves "3") and 112 (leaves "1"),
     * while "11" keeps 112 but not 123 (leaves "23").
     */
    override fun pick(code: String) = panas.filter { p -> code.length == 2 && code.fold(p) { r, c -> r.replaceFirst(c.toString(), "") }.length == 1 }
}
