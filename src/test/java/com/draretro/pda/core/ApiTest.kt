/*
 * Calls Api directly, without any UI, against the stub back end that AppHarness.fresh resets for
 * each test, or against a one-off local HttpServer for a malformed reply. The tests cover login
 * and token checks, refusal of calls without a token, the sources a barcode lookup can report, and
 * paging in stocktakeProducts.
 */
package com.draretro.pda.core

import com.draretro.pda.AppHarness
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

/** core/Api.kt against the stub back end: the calls the jobs rest on and their error paths. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @Before fun setUp() = AppHarness.fresh()

    @Test fun loginAndVerifyAnswerTheServersMessageOnFailure() {
        assertEquals(null to "账号或密码错误", Api.login("NY001", "wrong"))
        // A token the back end rejects makes verify return the expiry message; after a real login
        // is stored, verify returns null.
        Settings.token = "not-a-token"
        assertEquals("登录已失效，请重新登录", Api.verify())
        AppHarness.loggedIn()
        assertNull(Api.verify())
    }

    @Test fun aSuccessWithNullDataIsALoginWithoutUser() {
        // Port 0 lets the system choose a free port, and every path answers HTTP 200 with code 200
        // and null data.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = """{"code":200,"message":"成功","data":null}""".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        Settings.serverUrl = "http://127.0.0.1:${server.address.port}"
        // finally stops the server even when the assertion fails.
        try { assertEquals(null to "登录返回缺少 user", Api.login("NY001", "123456")) } finally { server.stop(0) }
    }

    @Test fun callsWithoutATokenAreRefused() {
        // No login has happened here, so there is no token: the lookup answers with the expiry
        // message, and categories gives an empty list.
        val (lookup, message) = Api.lookupBarcode("6901234567892")
        assertNull(lookup)
        assertEquals("登录已失效，请重新登录", message)
        assertTrue(Api.categories().isEmpty())
    }

    @Test fun lookupTellsLibraryCatalogueAndUnknownCodesApart() {
        AppHarness.loggedIn()
        val local = Api.lookupBarcode("6901234567892").first!!
        assertTrue(local.inLibrary)
        assertEquals("P001", local.productId)
        assertEquals(2.0, local.price!!, 0.0)
        // A code that is not in the library but is in the catalogue carries a suggested price.
        val catalogue = Api.lookupBarcode("6950000000010").first!!
        assertFalse(catalogue.inLibrary)
        assertEquals("catalog", catalogue.source)
        assertEquals(4.5, catalogue.suggestPrice!!, 0.0)   // from the top-level suggestPrice
        // A code known nowhere still gives a result, with source not_found and no name, instead of
        // null.
        val unknown = Api.lookupBarcode("0000").first!!
        assertEquals("not_found" to null, unknown.source to unknown.name)
    }

    @Test fun stocktakeProductsReadsEveryPage() {
        AppHarness.loggedIn()
        val stub = AppHarness.stub
        // 520 added products on top of the branch's 3 existing ones make 523 in total, enough to
        // span more than one page; the page size itself is not asserted.
        for (i in 1..520) {
            stub.products["X$i"] = JsonObject().apply {
                addProperty("id", "X$i"); addProperty("barcode", "B$i"); addProperty("name", "商品$i"); addProperty("unit", "件")
            }
            stub.active.getValue("B001").add("X$i")
        }
        val (rows, message) = Api.stocktakeProducts("B001")
        assertEquals(523, rows.size)
        assertEquals("共 523 项", message)
        // Among 1..520, only 商品52 and 商品520 contain the keyword; the ids are sorted because their
        // order is not asserted.
        assertEquals(listOf("X52", "X520"), Api.stocktakeProducts("B001", "商品52").first.map { it.productId }.sorted())
    }
}
