/*
 * Checks addInboundAfterListed on plain Compose state holders, with no screen. It reads the typed
 * count from one state and merges lines into a map keyed by product id in the other. Traced here:
 * blank adds 1, "2.5" adds 2.5, "abc" adds 1 and "0" adds nothing, so P001 ends at 4.5 and P002 at
 * 3.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.mutableStateOf
import com.draretro.pda.core.Api
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the inbound list rests on: lines merge per product, and how the typed count is read. */
@RunWith(RobolectricTestRunner::class)
class ProductRulesTest {
    @Test fun inboundLinesMergePerProductAndABlankOrUnreadableCountIsOne() = runBlocking {
        val items = mutableStateOf<Map<String, Api.InboundItem>>(emptyMap())
        val count = mutableStateOf("")
        // The count text is blank on this first add, so the line starts at 1.
        addInboundAfterListed(count, items, "P001", "矿泉水", "6901234567892")
        count.value = "2.5"
        // Adding to an existing line changes only its quantity; this different name is not
        // applied.
        addInboundAfterListed(count, items, "P001", "改过的名字", "6901234567892")
        count.value = "abc"
        addInboundAfterListed(count, items, "P001", "矿泉水", "6901234567892")
        count.value = "0"                                       // zero or less adds nothing
        addInboundAfterListed(count, items, "P001", "矿泉水", "6901234567892")
        count.value = "3"
        addInboundAfterListed(count, items, "P002", "薯片", "6920000000016")
        assertEquals(2, items.value.size)
        val water = items.value.getValue("P001")
        assertEquals(4.5, water.quantity, 0.0)
        assertEquals("矿泉水", water.productName)                // the first name stays
        assertEquals("6901234567892", water.barcode)
        assertEquals(3.0, items.value.getValue("P002").quantity, 0.0)
    }
}
