package com.example.tsonline

/**
 * DP Common: SpCommonActivity over the double panas.
 */
class DpCommonActivity : SpCommonActivity() {
    override val game = "dp_common"
    /**
     * Same one-digit rule as SP Common, here over the 90 double panas.
     */
    override val panas = SinglePanaActivity.doublePanas
}
