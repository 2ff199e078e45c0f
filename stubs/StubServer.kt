// Stub back end (stand-in for the shop's server, which can't be had here): a small working HTTP/JSON
// server for every call in core/Api.kt and core/AppUpdater.kt. State lives in memory, seeded from
// stubs/shop.json; replies are {code, message, data}; every call but login, the app version and
// the downloads needs the Bearer token that login issued. Run: see README ("Stub back end").
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import kotlin.math.abs

class StubServer(port: Int = 0, dataFile: File = File("stubs/shop.json")) {

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val gson = Gson()
    private val seed = JsonParser.parseString(dataFile.readText(Charsets.UTF_8)).asJsonObject

    val branches: List<JsonObject> = seed.getAsJsonArray("branches").map { it.asJsonObject }
    val categories: JsonArray = seed.getAsJsonArray("categories")
    /** productId → product (the fields of Api.toJson, plus id). */
    val products = LinkedHashMap<String, JsonObject>().apply {
        seed.getAsJsonArray("products").forEach { put(it.asJsonObject["id"].asString, it.asJsonObject) }
    }
    val packUnits: JsonArray = seed.getAsJsonArray("packUnits")
    /** branchId → productId → quantity in stock. */
    val stock = HashMap<String, MutableMap<String, Double>>().apply {
        seed.getAsJsonObject("stock").entrySet().forEach { (b, m) ->
            put(b, m.asJsonObject.entrySet().associate { it.key to it.value.asDouble }.toMutableMap())
        }
    }
    /** branchId → the products shelved in that store. */
    val active = HashMap<String, MutableSet<String>>().apply {
        seed.getAsJsonObject("active").entrySet().forEach { (b, a) -> put(b, a.asJsonArray.map { it.asString }.toMutableSet()) }
    }
    val catalogue: List<JsonObject> = seed.getAsJsonArray("catalogue").map { it.asJsonObject }
    /** What /api/app-version/latest offers; tests may change it. */
    val appVersion: JsonObject = seed.getAsJsonObject("appVersion")
    /** Acceptance and stocktake documents, in the order they were made. */
    val acceptances = ArrayList<JsonObject>()
    val stocktakes = ArrayList<JsonObject>()
    val uploads = HashMap<String, ByteArray>()
    private val tokens = HashMap<String, String>()          // token → branchId
    private val stocktakeByKey = HashMap<String, JsonObject>()  // idem_key → its reply
    private var nextId = products.size + 1

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            try {
                synchronized(this) { handle(ex) }
            } catch (e: Exception) {
                reply(ex, 500, null, "服务器错误：${e.message}")
            }
        }
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    private class Fail(val status: Int, message: String) : Exception(message)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val m = ex.requestMethod
        try {
            when {
                m == "POST" && path == "/api/auth/branch/login" -> login(ex)
                m == "GET" && path == "/api/app-version/latest" -> reply(ex, 200, appVersionData())
                m == "GET" && path == "/download/pda.apk" -> raw(ex, appVersion["apk"].asString.toByteArray(), "application/vnd.android.package-archive")
                m == "GET" && path.startsWith("/uploads/") ->
                    raw(ex, uploads[path.removePrefix("/uploads/")] ?: throw Fail(404, "没有这张图"), "image/jpeg")
                else -> {
                    val branch = branchOf(ex)
                    when {
                        m == "GET" && path == "/api/auth/verify" -> reply(ex, 200, JsonObject().apply { addProperty("branchId", branch) })
                        m == "GET" && path.startsWith("/api/products/ai-barcode/") ->
                            lookup(ex, URLDecoder.decode(path.removePrefix("/api/products/ai-barcode/"), "UTF-8"))
                        m == "POST" && path == "/api/products" -> createProduct(ex, body(ex))
                        m == "PUT" && path.startsWith("/api/products/") -> updateProduct(ex, path.removePrefix("/api/products/"), body(ex))
                        m == "POST" && path == "/api/products/active/mark" -> markActive(ex, branch, body(ex), true)
                        m == "POST" && path == "/api/products/active/unmark" -> markActive(ex, branch, body(ex), false)
                        m == "GET" && path == "/api/pack-units/barcode-map" -> reply(ex, 200, packUnits)
                        m == "POST" && path == "/api/store-assistant/acceptance" -> acceptance(ex, branch, body(ex))
                        m == "GET" && path == "/api/store-assistant/stocktake/products" -> stocktakeProducts(ex, branch, query)
                        m == "POST" && path == "/api/store-assistant/stocktake" -> submitStocktake(ex, branch, body(ex))
                        m == "GET" && path == "/api/categories" -> reply(ex, 200, categories)
                        m == "POST" && path == "/api/upload" -> upload(ex)
                        else -> throw Fail(404, "没有这个接口：$m $path")
                    }
                }
            }
        } catch (f: Fail) {
            reply(ex, f.status, null, f.message ?: "")
        }
    }

    private fun body(ex: HttpExchange): JsonObject =
        runCatching { JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject }
            .getOrElse { throw Fail(400, "请求体不是 JSON") }

    private fun branchOf(ex: HttpExchange): String {
        val auth = ex.requestHeaders.getFirst("Authorization") ?: ""
        return tokens[auth.removePrefix("Bearer ").trim()] ?: throw Fail(401, "登录已失效，请重新登录")
    }

    private fun ownBranch(branch: String, asked: String?) {
        if (asked != null && asked != branch) throw Fail(403, "无权操作其他门店")
    }

    private fun login(ex: HttpExchange) {
        val b = body(ex)
        val user = b["username"]?.asString ?: ""
        val br = branches.firstOrNull { it["account"].asString == user && it["password"].asString == (b["password"]?.asString ?: "") }
            ?: throw Fail(401, "账号或密码错误")
        val token = UUID.randomUUID().toString()
        tokens[token] = br["id"].asString
        reply(ex, 200, JsonObject().apply {
            addProperty("token", token)
            add("user", JsonObject().apply {
                addProperty("name", br["user"].asString); addProperty("role", br["role"].asString)
                addProperty("branchId", br["id"].asString); addProperty("branchName", br["name"].asString)
                addProperty("merchantId", br["merchantId"].asString)
            })
        }, "登录成功")
    }

    private fun appVersionData() = JsonObject().apply {
        listOf("version", "versionCode", "updateDesc", "forceUpdate").forEach { add(it, appVersion[it]) }
        addProperty("downloadUrl", "$url/download/pda.apk")
    }

    private fun lookup(ex: HttpExchange, code: String) {
        val p = products.values.firstOrNull { it["barcode"].asString == code }
        if (p != null) return reply(ex, 200, p, "查询成功", JsonObject().apply { addProperty("source", "local") })
        // A code found nowhere is still a success: data holds only the barcode, for creating it by hand.
        val c = catalogue.firstOrNull { it["barcode"].asString == code } ?: return reply(ex, 200,
            JsonObject().apply { addProperty("barcode", code) }, "未识别到该条码",
            JsonObject().apply { addProperty("source", "not_found") })
        val data = c.deepCopy().apply { remove("suggest_price"); remove("source") }
        reply(ex, 200, data, "识别成功", JsonObject().apply {
            addProperty("source", c["source"].asString)
            add("suggestPrice", JsonObject().apply { add("suggest_price", c["suggest_price"]) })
        })
    }

    private fun checkProduct(b: JsonObject, id: String?) {
        if ((b["name"]?.asString ?: "").isBlank()) throw Fail(400, "商品名称不能为空")
        val code = b["barcode"]?.asString ?: ""
        if (code.isNotBlank() && products.values.any { it["barcode"].asString == code && it["id"].asString != id }) {
            throw Fail(409, "条码 $code 已存在")
        }
    }

    private fun createProduct(ex: HttpExchange, b: JsonObject) {
        checkProduct(b, null)
        val id = "P%03d".format(nextId++)
        val p = b.deepCopy().apply { addProperty("id", id); if (!has("barcode")) addProperty("barcode", "") }
        products[id] = p
        reply(ex, 200, JsonObject().apply { addProperty("id", id) }, "建档成功")
    }

    private fun updateProduct(ex: HttpExchange, id: String, b: JsonObject) {
        val p = products[id] ?: throw Fail(404, "商品不存在")
        checkProduct(b, id)
        b.entrySet().forEach { (k, v) -> p.add(k, v) }
        reply(ex, 200, JsonObject().apply { addProperty("id", id) }, "已保存")
    }

    private fun markActive(ex: HttpExchange, branch: String, b: JsonObject, on: Boolean) {
        ownBranch(branch, b["branch_id"]?.asString)
        val ids = b.getAsJsonArray("product_ids")?.map { it.asString }.orEmpty()
        if (ids.isEmpty() || ids.any { it !in products }) throw Fail(404, "商品不存在")
        val set = active.getOrPut(branch) { HashSet() }
        if (on) set.addAll(ids) else set.removeAll(ids.toSet())
        reply(ex, 200, null, if (on) "本店已上架 ${ids.size} 个" else "本店已下架 ${ids.size} 个")
    }

    private fun acceptance(ex: HttpExchange, branch: String, b: JsonObject) {
        val items = b.getAsJsonArray("items")?.map { it.asJsonObject }.orEmpty()
        if (items.isEmpty()) throw Fail(400, "验收单没有商品")
        if (items.any { it["product_id"].asString !in products }) throw Fail(404, "商品不存在")
        val st = stock.getOrPut(branch) { HashMap() }
        items.forEach { st.merge(it["product_id"].asString, it["quantity"].asDouble, Double::plus) }
        val no = "IN%04d".format(acceptances.size + 1)
        acceptances.add(b.deepCopy().apply { addProperty("inbound_no", no); addProperty("branch_id", branch) })
        reply(ex, 200, JsonObject().apply { addProperty("inbound_no", no) }, "验收成功")
    }

    private fun stocktakeProducts(ex: HttpExchange, branch: String, q: Map<String, String>) {
        ownBranch(branch, q["branch_id"])
        val kw = q["keyword"].orEmpty()
        val compare = branches.first { it["id"].asString == branch }["compare"].asBoolean
        val all = active[branch].orEmpty().mapNotNull { products[it] }
            .filter { kw.isBlank() || it["name"].asString.contains(kw) || it["barcode"].asString.contains(kw) }
        val page = q["page"]?.toIntOrNull() ?: 1
        val size = q["pageSize"]?.toIntOrNull() ?: 500
        val list = JsonArray()
        all.drop((page - 1) * size).take(size).forEach { p ->
            list.add(JsonObject().apply {
                addProperty("product_id", p["id"].asString); addProperty("product_name", p["name"].asString)
                addProperty("barcode", p["barcode"].asString); addProperty("unit", p["unit"]?.asString ?: "件")
                addProperty("system_qty", stock[branch]?.get(p["id"].asString) ?: 0.0)
                addProperty("compare", if (compare) 1 else 0)
            })
        }
        reply(ex, 200, JsonObject().apply { add("list", list); addProperty("total", all.size) })
    }

    private fun submitStocktake(ex: HttpExchange, branch: String, b: JsonObject) {
        ownBranch(branch, b["branch_id"]?.asString)
        val key = b["idem_key"]?.asString
        key?.let { stocktakeByKey[it] }?.let { return reply(ex, 200, it, "重复提交，已按首次结果返回") }
        val items = b.getAsJsonArray("items")?.map { it.asJsonObject }.orEmpty()
        if (items.isEmpty()) throw Fail(400, "盘点单没有商品")
        val st = stock.getOrPut(branch) { HashMap() }
        var diffs = 0
        items.forEach {
            val pid = it["product_id"].asString
            val actual = it["actual_qty"].asDouble
            if (abs((st[pid] ?: 0.0) - actual) > 1e-9) diffs++
            st[pid] = actual
        }
        val data = JsonObject().apply {
            addProperty("stocktake_no", "ST%04d".format(stocktakes.size + 1))
            addProperty("total_items", items.size); addProperty("diff_items", diffs)
        }
        stocktakes.add(b.deepCopy().apply { addProperty("branch_id", branch) })
        key?.let { stocktakeByKey[it] = data }
        reply(ex, 200, data, "盘点已提交")
    }

    /** multipart/form-data with the file in the field "image". */
    private fun upload(ex: HttpExchange) {
        branchOf(ex)
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val boundary = type.substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) throw Fail(400, "不是 multipart 请求")
        val bytes = ex.requestBody.readBytes()
        val text = String(bytes, Charsets.ISO_8859_1)   // one char per byte, so indexes are byte offsets
        val at = text.indexOf("name=\"image\"").takeIf { it >= 0 } ?: throw Fail(400, "缺少 image 字段")
        val start = text.indexOf("\r\n\r\n", at) + 4
        val end = text.indexOf("\r\n--$boundary", start)
        if (start < 4 || end < start) throw Fail(400, "image 字段不完整")
        val name = UUID.randomUUID().toString() + ".jpg"
        uploads[name] = bytes.copyOfRange(start, end)
        reply(ex, 200, JsonObject().apply { addProperty("url", "$url/uploads/$name") }, "上传成功")
    }

    private fun reply(ex: HttpExchange, status: Int, data: JsonElement?, message: String = "成功", extra: JsonObject? = null) {
        val o = JsonObject().apply {
            addProperty("code", status); addProperty("message", message)
            if (data != null) add("data", data)
            extra?.entrySet()?.forEach { (k, v) -> add(k, v) }
        }
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        raw(ex, gson.toJson(o).toByteArray(), null, status)
    }

    private fun raw(ex: HttpExchange, bytes: ByteArray, type: String?, status: Int = 200) {
        if (type != null) ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** Starts the stub back end: port from the argument or -Dstub.port (default 8080), data from stubs/shop.json. */
fun main(args: Array<String>) {
    val port = (args.getOrNull(0) ?: System.getProperty("stub.port") ?: "8080").toInt()
    val s = StubServer(port).start()
    println("stub back end on ${s.url} (seed accounts in stubs/shop.json)")
}
