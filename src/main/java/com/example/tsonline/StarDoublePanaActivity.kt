package com.example.tsonline

/**
 * Starline Double Pana: DoublePanaActivity's grid of the 90 double panas for a starline slot.
 */
class StarDoublePanaActivity : StarSinglePanaActivity() {
    /**
     * The double pana grid layout replaces the single pana one. Session hiding, the poll and the
     * starline bet body all still come from StarSinglePanaActivity.
     */
    override val layout = R.layout.activity_double_pana
    override val game = "double_pana"
    /**
     * The grid shows the inherited doublePanas list and names its game double_pana.
     */
    override val panas = doublePanas
}
