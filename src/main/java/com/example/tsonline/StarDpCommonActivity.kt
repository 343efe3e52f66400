package com.example.tsonline

/**
 * Starline DP Common: StarSpCommonActivity over the double panas, as DpCommonActivity is.
 */
class StarDpCommonActivity : StarSpCommonActivity() {
    override val game = "dp_common"
    /**
     * Only the pool of panas changes. The code input and the common-digit picking stay as
     * StarSpCommonActivity has them.
     */
    override val panas = SinglePanaActivity.doublePanas
}
