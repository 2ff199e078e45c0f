/*
 * Stateless singleton that fills any () -> Unit slot where nothing should happen.
 */
package com.draretro.pda.ui

/** 空回调：被调用时不做任何事。 */
internal object StocktakeScreenNoOp : () -> Unit {
    override fun invoke() {}
}
