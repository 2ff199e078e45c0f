/*
 * A singleton client for a backend whose replies wrap results in a { code, message, data }
 * envelope. Each public call builds its body with Gson and sends it through build and then exec on
 * one shared OkHttp client. exec turns every reply or exception into a Res, and dataObj and
 * dataArray then extract the payload. Public methods return their result paired with a message
 * string instead of throwing. The server URL and token are read from Settings on every request, so
 * a call only carries a bearer token once Settings.token is non-empty.
 */
package com.draretro.pda.core

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * 与后端通信。
 * 后端统一响应：{ code, message, data }。
 */
object Api {

    private const val TAG = "PDA-Api"

    /**
     * ok is true only when the HTTP status is 2xx and the envelope code is 200 or 0; when there is
     * no envelope code, the HTTP status stands in for it. raw keeps the body text even when it
     * could not be parsed, and code -1 marks a transport exception.
     */
    data class Res(val ok: Boolean, val code: Int, val message: String,
                   val raw: String, val json: JsonObject?)

    /**
     * Returns null when there is no parsed JSON, no data key, or data is JSON null; a data value
     * that is an array or primitive makes asJsonObject throw.
     */
    fun dataObj(r: Res): JsonObject? = r.json?.get("data")?.takeIf { !it.isJsonNull }?.asJsonObject

    /** data 为数组，或为含 list / items / rows 数组的对象时，取出其中的对象元素。 */
    fun dataArray(r: Res): List<JsonObject> {
        // A missing data key yields an empty list rather than null, so callers can iterate without
        // checks.
        val d = r.json?.get("data") ?: return emptyList()
        if (d.isJsonNull) return emptyList()
        return when {
            // Elements that are not objects are dropped; for example [{...}, 5, null] yields one
            // object.
            d.isJsonArray -> d.asJsonArray.mapNotNull {
                if (it.isJsonObject) it.asJsonObject else null
            }
            d.isJsonObject -> {
                val o = d.asJsonObject
                // The first key present wins, in the order list, items, rows; a parsed "list":
                // null is a non-null JsonNull, so it stops the search and the result is empty even
                // if rows holds an array.
                val arr = o.get("list") ?: o.get("items") ?: o.get("rows")
                if (arr != null && arr.isJsonArray) {
                    arr.asJsonArray.mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
                } else emptyList()
            }
            else -> emptyList()
        }
    }

    private val gson = Gson()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    // 延迟创建，全局共用一个客户端
    private val client: OkHttpClient by lazy {
        // The client is built lazily on first use, so every request shares one connection pool and
        // these timeouts.
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private fun base() = Settings.serverUrl.trimEnd('/')

    private fun build(path: String, method: String, body: String? = null, auth: Boolean = true): Request {
        val b = Request.Builder().url(base() + path)
        // Login passes auth = false; otherwise an empty token simply sends no Authorization
        // header.
        if (auth) {
            val t = Settings.token
            if (t.isNotEmpty()) b.header("Authorization", "Bearer $t")
        }
        // Only POST and PUT carry a body, with "{}" substituted for null; any other method string
        // becomes a GET.
        when (method) {
            "POST" -> b.post((body ?: "{}").toRequestBody(JSON))
            "PUT" -> b.put((body ?: "{}").toRequestBody(JSON))
            else -> b.get()
        }
        return b.build()
    }

    private fun exec(req: Request): Res {
        return try {
            // use closes the response after the body is read.
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                // A non-JSON body, such as an HTML error page, leaves json null, so the status and
                // message fall back to HTTP values.
                val json = try { gson.fromJson(text, JsonObject::class.java) } catch (e: Exception) { null }
                // For example, HTTP 200 with {"code":401} gives code 401 and ok false, while HTTP
                // 500 with no JSON gives code 500. A non-numeric code throws here and lands in the
                // catch below.
                val code = json?.get("code")?.asInt ?: resp.code
                val msg = json?.get("message")?.asString ?: if (resp.isSuccessful) "成功" else "HTTP ${resp.code}"
                Res(resp.isSuccessful && (code == 200 || code == 0), code, msg, text, json)
            }
        } catch (e: Exception) {
            // Timeouts, DNS failures and parse errors inside the try all end up as ok false with
            // code -1, never as a thrown exception.
            Res(false, -1, "网络错误：${e.message}", "", null)
        }
    }

    private fun post(path: String, body: String, auth: Boolean = true) =
        exec(build(path, "POST", body, auth))

    /**
     * PUT has no auth switch, so it always sends the token when one is set.
     */
    private fun put(path: String, body: String) =
        exec(build(path, "PUT", body))

    private fun get(path: String, auth: Boolean = true) =
        exec(build(path, "GET", null, auth))

    // ----------------------------- 数据结构 -----------------------------

    data class LoginInfo(val token: String, val userName: String, val role: String,
                         val branchId: String, val branchName: String, val merchantId: String)

    /**
     * source is copied from the top-level envelope field, not from data; rawJson keeps the whole
     * reply body.
     */
    data class Lookup(val source: String,        // 如 local；缺省为 unknown
                      val inLibrary: Boolean,
                      val productId: String?, val name: String?,
                      val barcode: String, val spec: String?, val brand: String?,
                      val unit: String?, val price: Double?, val cost: Double?,
                      val suggestPrice: Double?, val imageUrl: String?,
                      val isWeighted: Boolean, val categoryId: String?,
                      val rawJson: String)

    data class InboundItem(val productId: String, val productName: String,
                           val barcode: String, val quantity: Double,
                           val unitPrice: Double = 0.0)

    /**
     * A null actualQty means the item has not been counted, and submitStocktake then falls back to
     * systemQty.
     */
    data class StockRow(val productId: String, val name: String, val barcode: String,
                        val systemQty: Double?, val unit: String,
                        var actualQty: Double? = null,
                        // 多包装（中/大包装条码 → 折算基础件）
                        var packs: List<PackRef> = emptyList(),
                        var compare: Boolean = false) {
        // 兜底：packs 在运行时为 null 时置为空列表
        fun safe() { if (packs == null) packs = emptyList() }
    }

    /**
     * qtyInBase is how many base units one scan of this barcode counts for; packBarcodeMap
     * defaults it to 1.0.
     */
    data class PackRef(val productId: String, val level: Int, val unitName: String,
                       val qtyInBase: Double, val barcode: String)

    // ----------------------------- 接口 -----------------------------

    /** POST /api/auth/branch/login  → { data: { token, user: {...} } } */
    fun login(username: String, password: String): Pair<LoginInfo?, String> {
        /**
         * The body is built with JsonObject so quotes or backslashes in the password are escaped.
         */
        val body = JsonObject().apply { addProperty("username", username); addProperty("password", password) }.toString()
        val r = post("/api/auth/branch/login", body, auth = false)
        if (!r.ok) return null to r.message
        /**
         * The user object is required; without it no LoginInfo is built.
         */
        val user = dataObj(r)?.getAsJsonObject("user")
            ?: return null to "登录返回缺少 user"
        val token = dataObj(r)?.get("token")?.asString ?: ""
        /**
         * branchName falls back to the user's name, and userName falls back to the typed username.
         */
        val info = LoginInfo(
            token = token,
            userName = user.get("name")?.asString ?: username,
            role = user.get("role")?.asString ?: "",
            branchId = user.get("branchId")?.asString ?: "",
            branchName = user.get("branchName")?.asString ?: user.get("name")?.asString ?: "",
            merchantId = user.get("merchantId")?.asString ?: ""
        )
        /**
         * The token is checked after the info is built, so a reply with a user but no token still
         * fails with its own message.
         */
        if (info.token.isEmpty()) return null to "登录返回没有 token"
        return info to "登录成功"
    }

    /** GET /api/auth/verify → 检查 token 是否仍有效 */
    fun verify(): String? {
        val r = get("/api/auth/verify")
        // A null result means the token is still accepted; otherwise the envelope or network
        // message is returned.
        return if (r.ok) null else r.message
    }

    /**
     * GET /api/products/ai-barcode/:barcode
     * → { code, source, data: { id?, name, spec, brand, ... }, suggestPrice? }
     */
    fun lookupBarcode(barcode: String): Pair<Lookup?, String> {
        // The barcode is URL-encoded so characters such as '/' stay inside one path segment.
        val r = get("/api/products/ai-barcode/${URLEncoder.encode(barcode, "UTF-8")}")
        if (!r.ok) return null to r.message
        val source = r.json?.get("source")?.asString ?: "unknown"
        val d = dataObj(r)
        // The top-level suggestPrice.suggest_price is used only when data has no suggest_price of
        // its own.
        val suggest = r.json?.getAsJsonObject("suggestPrice")
            ?.get("suggest_price")?.takeIf { !it.isJsonNull }?.asDouble
        // Local helpers treat a JSON null the same as a missing key.
        fun s(k: String) = d?.get(k)?.takeIf { !it.isJsonNull }?.asString
        fun dnum(k: String) = d?.get(k)?.takeIf { !it.isJsonNull }?.asDouble
        // inLibrary checks only that an id key exists, so a parsed "id": null from a local source
        // still counts.
        return Lookup(
            source = source,
            // 仅当 source=local 且有 id 才视为店内已有
            inLibrary = source == "local" && d?.get("id") != null,
            productId = s("id"),
            name = s("name"),
            barcode = s("barcode") ?: barcode,
            spec = s("spec"), brand = s("brand"), unit = s("unit"),
            price = dnum("price"), cost = dnum("cost"),
            suggestPrice = dnum("suggest_price") ?: suggest,
            imageUrl = (d?.get("image_url") ?: d?.get("image"))?.takeIf { !it.isJsonNull }?.asString,
            isWeighted = (d?.get("is_weighted")?.takeIf { !it.isJsonNull }?.asInt ?: 0) == 1,
            categoryId = s("category_id"),
            rawJson = r.raw
        ) to "查询成功"
    }

    /** createProduct / updateProduct 提交的商品内容。 */
    data class ProductEdit(val barcode: String, val name: String, val price: Double,
                           val cost: Double?, val suggestPrice: Double?,
                           val unit: String, val spec: String?, val brand: String?,
                           val imageUrl: String?, val isWeighted: Boolean, val categoryId: String?)

    /**
     * The same body serves both create and update.
     */
    private fun toJson(p: ProductEdit): String = JsonObject().apply {
        addProperty("barcode", p.barcode); addProperty("name", p.name)
        /**
         * A null cost is sent as 0.0, and a blank unit becomes "件".
         */
        addProperty("price", p.price); addProperty("cost", p.cost ?: 0.0)
        addProperty("unit", p.unit.ifBlank { "件" })
        addProperty("is_weighted", if (p.isWeighted) 1 else 0)
        /**
         * is_standard is always the inverse of is_weighted. Optional text fields are left out when
         * null or blank.
         */
        addProperty("is_standard", if (p.isWeighted) 0 else 1)
        p.suggestPrice?.let { addProperty("suggest_price", it) }
        p.spec?.takeIf { it.isNotBlank() }?.let { addProperty("spec", it) }
        p.brand?.takeIf { it.isNotBlank() }?.let { addProperty("brand", it) }
        p.imageUrl?.takeIf { it.isNotBlank() }?.let { addProperty("image_url", it) }
        p.categoryId?.takeIf { it.isNotBlank() }?.let { addProperty("category_id", it) }
    }.toString()

    /** POST /api/products → { data: { id } } */
    fun createProduct(p: ProductEdit): Pair<String?, String> {
        val r = post("/api/products", toJson(p))
        if (!r.ok) return null to r.message
        // The call can succeed and still return a null id if data lacks one; the envelope message
        // is passed through.
        return dataObj(r)?.get("id")?.takeIf { !it.isJsonNull }?.asString to r.message
    }

    /** PUT /api/products/:id → 改基本信息（含价格）。 */
    fun updateProduct(id: String, p: ProductEdit): Pair<Boolean, String> {
        val r = put("/api/products/$id", toJson(p))
        return r.ok to r.message
    }

    /** POST /api/products/active/mark  body: { branch_id, product_ids:[...] } */
    fun markActive(branchId: String, productId: String): Pair<Boolean, String> {
        // A single id is wrapped in the product_ids array that the endpoint expects.
        val body = JsonObject().apply {
            addProperty("branch_id", branchId)
            add("product_ids", JsonArray().apply { add(productId) })
        }.toString()
        val r = post("/api/products/active/mark", body)
        return r.ok to r.message
    }

    /** POST /api/products/active/unmark  body: { branch_id, product_ids:[...] } */
    fun unmarkActive(branchId: String, productId: String): Pair<Boolean, String> {
        // This builds the same body shape as markActive.
        val body = JsonObject().apply {
            addProperty("branch_id", branchId)
            add("product_ids", JsonArray().apply { add(productId) })
        }.toString()
        val r = post("/api/products/active/unmark", body)
        return r.ok to r.message
    }

    // ----------------------------- 多包装条码 -----------------------------

    /**
     * GET /api/pack-units/barcode-map → 返回 两个 Map：
     * - byBarcode: 条码→{productId, level, unitName, qtyInBase}
     * - byProduct: productId→List<PackRef>
     */
    fun packBarcodeMap(): Pair<Map<String, PackRef>, Map<String, List<PackRef>>> {
        // Both maps stay empty on failure, so callers cannot tell a failed request from having no
        // pack units.
        val byBarcode = HashMap<String, PackRef>()
        val byProduct = HashMap<String, MutableList<PackRef>>()
        val r = get("/api/pack-units/barcode-map")
        if (!r.ok) return byBarcode to byProduct
        for (o in dataArray(r)) {
            // Rows without a barcode are skipped; missing fields default to level 0, unit "件" and
            // qtyInBase 1.0.
            val productId = o.get("product_id")?.takeIf { !it.isJsonNull }?.asString ?: ""
            val barcode = o.get("barcode")?.takeIf { !it.isJsonNull }?.asString ?: ""
            if (barcode.isNotBlank()) {
                val pr = PackRef(
                    productId,
                    o.get("level")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
                    o.get("unit_name")?.takeIf { !it.isJsonNull }?.asString ?: "件",
                    o.get("qty_in_base")?.takeIf { !it.isJsonNull }?.asDouble ?: 1.0,
                    barcode
                )
                // If a barcode appears twice, the later row overwrites the earlier one here, while
                // byProduct keeps both.
                byBarcode[pr.barcode] = pr
                // Rows with a blank product_id are reachable by barcode only.
                if (pr.productId.isNotBlank()) byProduct.getOrPut(pr.productId) { ArrayList() }.add(pr)
            }
        }
        return byBarcode to byProduct
    }

    // ----------------------------- 单据提交 -----------------------------

    /** POST /api/store-assistant/acceptance
     *  body: { supplier_name, note, items:[{product_id,product_name,barcode,quantity,unit_price}] } */
    fun submitAcceptance(supplierName: String, note: String, items: List<InboundItem>): Pair<JsonObject?, String> {
        // Items are sent as given; unitPrice defaults to 0.0 in InboundItem.
        val arr = JsonArray()
        for (it in items) arr.add(JsonObject().apply {
            addProperty("product_id", it.productId); addProperty("product_name", it.productName)
            addProperty("barcode", it.barcode); addProperty("quantity", it.quantity)
            addProperty("unit_price", it.unitPrice)
        })
        val body = JsonObject().apply {
            addProperty("supplier_name", supplierName); addProperty("note", note)
            add("items", arr)
        }.toString()
        val r = post("/api/store-assistant/acceptance", body)
        // The data object is returned only on success; on failure the message explains why.
        return (if (r.ok) dataObj(r) else null) to r.message
    }

    /** GET /api/store-assistant/stocktake/products?branch_id=&page=&pageSize=500&keyword= → 商品库存行。
     *  按页拉取，最多 20 页；返回 (rows, 提示信息)。 */
    fun stocktakeProducts(branchId: String, keyword: String = ""): Pair<List<StockRow>, String> {
        val rows = ArrayList<StockRow>()
        var page = 1
        // The cap is 20 pages of 500 rows, so at most 10,000 rows are fetched.
        while (page <= 20) {
            val q = StringBuilder("/api/store-assistant/stocktake/products?branch_id=")
                .append(URLEncoder.encode(branchId, "UTF-8"))
                .append("&page=").append(page).append("&pageSize=500")
            if (keyword.isNotBlank()) q.append("&keyword=").append(URLEncoder.encode(keyword, "UTF-8"))
            val r = get(q.toString())
            // A failure on a later page returns the rows already gathered along with the error
            // message.
            if (!r.ok) return rows to r.message
            val arr = dataArray(r)
            for (o in arr) {
                val row = StockRow(
                    productId = o.get("product_id")?.asString ?: "",
                    name = o.get("product_name")?.takeIf { !it.isJsonNull }?.asString ?: "(无名称)",
                    barcode = o.get("barcode")?.takeIf { !it.isJsonNull }?.asString ?: "",
                    systemQty = o.get("system_qty")?.takeIf { !it.isJsonNull }?.asDouble,
                    unit = o.get("unit")?.takeIf { !it.isJsonNull }?.asString ?: "件",
                    compare = (o.get("compare")?.takeIf { !it.isJsonNull }?.asInt ?: 0) == 1
                )
                // 兜底：packs 为 null 时置为空列表
                row.safe()
                rows.add(row)
            }
            // A short page ends the loop; a final page of exactly 500 rows costs one more request
            // that returns nothing.
            if (arr.size < 500) break
            page++
        }
        return rows to "共 ${rows.size} 项"
    }

    /** POST /api/store-assistant/stocktake  body: { branch_id, note, idem_key, items:[{product_id,product_name,barcode,actual_qty}] } */
    fun submitStocktake(branchId: String, note: String, items: List<StockRow>,
                        idemKey: String = ""): Pair<JsonObject?, String> {
        val arr = JsonArray()
        for (it in items) arr.add(JsonObject().apply {
            addProperty("product_id", it.productId); addProperty("product_name", it.name)
            addProperty("barcode", it.barcode)
            // The fallback runs actualQty, then systemQty, then 0; for example, an uncounted row
            // with systemQty 7 submits 7.
            addProperty("actual_qty", it.actualQty ?: it.systemQty ?: 0.0)
        })
        val body = JsonObject().apply {
            addProperty("branch_id", branchId); addProperty("note", note)
            add("items", arr)
            // idem_key is omitted when blank, and blank is the default.
            if (idemKey.isNotBlank()) addProperty("idem_key", idemKey)
        }.toString()
        val r = post("/api/store-assistant/stocktake", body)
        return (if (r.ok) dataObj(r) else null) to r.message
    }

    // 分类：(id, name)
    data class Cat(val id: String, val name: String)

    fun categories(): List<Cat> {
        /**
         * Any exception, including a failed request, yields an empty list, so callers cannot tell
         * a failure from having no categories.
         */
        return try {
            val r = get("/api/categories")
            dataArray(r).mapNotNull { o ->
                val id = o.get("id")?.asString; val n = o.get("name")?.asString
                // Entries missing an id or a name are dropped.
                if (id != null && n != null) Cat(id, n) else null
            }
        } catch (e: Exception) { emptyList() }
    }

    /** POST /api/upload（multipart/form-data；字段名 image；需登录）→ { data: { url } } */
    fun uploadImage(bytes: ByteArray, filename: String = "pda.jpg"): Pair<String?, String> {
        try {
            // The part is always labelled image/jpeg, whatever the filename says.
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("image", filename,
                    bytes.toRequestBody("image/jpeg".toMediaType()))
                .build()
            // The request bypasses build because it needs a multipart body; unlike build, it sends
            // the header even when the token is empty.
            val r = exec(Request.Builder().url(base() + "/api/upload")
                .header("Authorization", "Bearer ${Settings.token}").post(body).build())
            if (!r.ok) return null to r.message
            val url = dataObj(r)?.get("url")?.asString
            // A successful reply without a url returns null with a distinct message.
            return url to (if (url != null) "上传成功" else "上传返回缺少 url")
        } catch (e: Exception) {
            // Exceptions here come mostly from building the body or reading the result, since exec
            // already catches network errors.
            return null to "上传失败：${e.message}"
        }
    }
}
