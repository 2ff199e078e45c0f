/*
 * Shared volatile flags that let any thread check whether the scan screen is active and when a
 * scan key last arrived.
 */
package com.draretro.pda.scan

/** 扫码前台状态与最近按键时间。 */
object ScanFocus {
    /** 扫码界面是否处于活动状态。 */
    @Volatile
    var active = false

    /** 上次扫码按键时间戳（ms）。 */
    @Volatile
    var lastKeyAt = 0L

    fun touchKey() {
        lastKeyAt = System.currentTimeMillis()
    }
}
