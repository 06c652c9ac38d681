// Stand-in for the Calnoria shop server, which cannot be had. It serves the 30 endpoints of
// co/calnoria/retrofitapi/ApiInterface.kt from memory (JDK HttpServer + Gson), starting from seed.json; every
// answer is computed from that data and the request. JSON keys follow co.calnoria.model.
@file:Suppress("UNCHECKED_CAST")

package stubs.server

import com.google.gson.*
import com.sun.net.httpserver.*
import java.io.File
import java.net.*
import java.text.SimpleDateFormat
import java.time.*
import java.util.*
import kotlin.math.*
import kotlin.random.Random

private typealias M = Map<String, Any?>
private typealias MM = MutableMap<String, Any?>

private class Http(val code: Int, msg: String) : Exception(msg)

private fun m(vararg p: Pair<String, Any?>): MM = linkedMapOf(*p)
private fun M.i(k: String) = (this[k] as? Number)?.toInt() ?: this[k]?.toString()?.toDoubleOrNull()?.toInt() ?: 0
private fun M.d(k: String) = (this[k] as? Number)?.toDouble() ?: 0.0
private fun M.s(k: String) = this[k]?.toString()
private fun M.l(k: String) = this[k] as? List<Any?> ?: emptyList()
private fun M.ml(k: String) = l(k) as List<MM>
private fun M.o(k: String) = this[k] as M
private fun Any?.int() = this?.toString()?.toDoubleOrNull()?.toInt()
private fun r2(x: Double) = Math.round(x * 100) / 100.0
private fun bad(msg: String, code: Int = 400): Nothing = throw Http(code, msg)

class ShopServer(port: Int = 0, seedPath: String? = null) {
    private class Cust(val id: Int, val mobile: String, val created: String) {
        var name = ""; var email = ""; var updated = created; var ver = 0; var device: String? = null
    }
    private class Cart { var zip: String? = null; var coupon: String? = null; val items = mutableListOf<MM>() }
    private class Order(val data: MM, val cust: Int, var checkout: String, val coupon: String?)
    private class Req(val ex: HttpExchange, val g: List<String>, val q: Map<String, String>, val body: M, val c: Cust?) {
        fun h(n: String): String? = ex.requestHeaders.getFirst(n)
        val cust: Cust get() = c ?: bad("Please login to continue", 401)
    }

    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    private val seed = gson.fromJson(seedText(seedPath), Map::class.java) as M
    private val cats = seed.ml("categories"); private val types = seed.ml("fish_types")
    private val vtypes = seed.ml("variant_types"); private val products = seed.ml("products")
    private val zips = seed.ml("zipcodes"); private val vendors = seed.ml("vendors"); private val coupons = seed.ml("coupons")
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
    private fun now() = iso.format(Date())
    private val boot = now()
    private fun hex(n: Int) = (1..n).map { "0123456789abcdef"[Random.nextInt(16)] }.joinToString("")
    private val gateway = m("api_key" to "stub_key_" + hex(12), "api_secret" to hex(24))

    private val customers = mutableListOf<Cust>()
    private val tokens = mutableMapOf<String, Int>()   // token -> customer id
    private val seen = mutableMapOf<String, Int>()     // token -> customer version last handed out
    private val pendingOtp = mutableMapOf<String, String>(); private val sentOtp = mutableMapOf<String, String>()
    private val carts = mutableMapOf<Int, Cart>()
    private val addresses = mutableListOf<MM>()
    private val orders = mutableListOf<Order>()
    val reviews = mutableListOf<MutableMap<String, Any?>>() // tests may add reviews as another server stored them
    private var seq = 0
    private fun nextId() = ++seq
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = http.address.port
    private val routes = mutableListOf<Triple<String, Regex, (Req) -> Pair<Int, Any?>>>()
    private fun r(route: String, f: (Req) -> Pair<Int, Any?>) = route.split(" ").let { (meth, path) ->
        routes += Triple(meth, Regex(path.replace(Regex("\\{\\w+}"), "([^/]+)")), f) }

    init {
        for (sr in seed.ml("reviews")) reviews += (sr + m("id" to nextId(), "orderId" to 0, "orderItemId" to "0", "is_visible" to true,
            "createdAt" to boot, "updatedAt" to boot, "review" to "0~${sr["customerId"]}~${sr["review"]}")).toMutableMap()
        routes()
        http.createContext("/") { ex -> synchronized(this) { serve(ex) } }
    }

    fun start(): ShopServer = apply { http.start() }
    fun stop() = http.stop(0)
    // For tests: last OTP sent to a mobile, its stored device_token, and moving an order on (delivery is outside the app).
    @Synchronized fun lastOtp(mobile: String) = sentOtp[mobile]
    @Volatile var minAppVersion = seed.i("min_app_version") // App-Version below this gets 403
    @Volatile var banners: List<Map<String, Any?>> = seed.ml("banners") // what GET banners answers
    @Volatile var emptyError: String? = null // e.g. "POST /api/customer/orders": answered once with 400 and no body
    @Synchronized fun deviceToken(mobile: String) = customers.firstOrNull { it.mobile == mobile }?.device
    @Synchronized fun orderState(orderId: Int) = orders.firstOrNull { it.data["id"] == orderId }?.data?.s("state")
    /** e.g. ACCEPTED, OUT_FOR_DELIVERY, COMPLETED (these two assign the seed's delivery boy), REJECTED_BY_SELLER; false if no such order. */
    @Synchronized fun setOrderState(orderId: Int, state: String): Boolean {
        val o = orders.firstOrNull { it.data["id"] == orderId } ?: return false
        setState(o, state.uppercase())
        if (o.data["state"] in setOf("OUT_FOR_DELIVERY", "COMPLETED")) seed.ml("delivery_boys").first().let { o.data += m("delivery_boy" to it, "deliveryBoyId" to it["id"]) }
        return true
    }

    private fun seedText(path: String?) = (path ?: System.getProperty("shop.seed"))?.let { File(it).readText() }
        ?: (javaClass.getResourceAsStream("seed.json") ?: javaClass.getResourceAsStream("/seed.json"))?.reader()?.readText() ?: File("stubs/server/seed.json").readText()

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path; val h = ex.requestHeaders
        if ("${ex.requestMethod} $path" == emptyError) { emptyError = null; ex.sendResponseHeaders(400, -1); return ex.close() }
        val res = try {
            if (h.getFirst("Client-Token").isNullOrBlank()) bad("Client-Token header is missing", 401)
            if ((h.getFirst("App-Version")?.toIntOrNull() ?: 999999) < minAppVersion) bad("Please update the app", 403)
            val q = ex.requestURI.rawQuery?.split("&")?.associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") } ?: emptyMap()
            val text = ex.requestBody.reader().readText()
            val body = if (text.isBlank()) emptyMap() else try { gson.fromJson(text, Map::class.java) as M } catch (e: Exception) { bad("Malformed JSON body") }
            val c = customers.firstOrNull { it.id == tokens[h.getFirst("X-Auth-Token")] }
            if (path.startsWith("/api/customer/") && c == null) bad("Please login to continue", 401)
            val (mr, f) = routes.firstNotNullOfOrNull { (meth, re, f) -> re.matchEntire(path)?.takeIf { meth == ex.requestMethod }?.let { it to f } }
                ?: bad("No route for ${ex.requestMethod} $path", 404)
            f(Req(ex, mr.groupValues.drop(1), q, body, c))
        } catch (e: Http) { e.code to m("message" to e.message) } catch (e: Exception) { e.printStackTrace(); 500 to m("message" to "Server error: $e") }
        println("${ex.requestMethod} ${ex.requestURI} -> ${res.first}")
        val bytes = gson.toJson(res.second).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(res.first, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // ---- catalogue ----
    private fun byId(list: List<MM>, id: Int?) = list.firstOrNull { it.i("id") == id }
    private fun zipInfo(zip: String?) = zips.firstOrNull { it.i("zipcode").toString() == zip?.trim() }
    private fun served(p: M, zip: String?) = zipInfo(zip)?.l("vendors")?.any { it.int() == p.i("vendorId") } == true
    private fun variant(id: Int?) = products.firstNotNullOfOrNull { p -> p.ml("variants").firstOrNull { it.i("id") == id }?.let { it to p } }
    private fun avg(typeId: Int) = reviews.filter { it.i("productTypeId") == typeId && it["is_visible"] == true }
        .takeIf { it.isNotEmpty() }?.let { rs -> Math.round(rs.sumOf { it.d("rating") } / rs.size * 10) / 10.0 }
    private fun typeJson(id: Int) = byId(types, id)?.let { it + m("avg_rating" to avg(id)) }
    private fun varJson(v: M, p: M): MM {
        val vt = byId(vtypes, v.i("productVariantTypeId"))
        return (m("description" to p["description"], "image" to p["image"], "thumb_image" to (vt?.get("thumb_image") ?: p["thumb_image"]),
            "is_default" to false, "not_returnable" to false, "is_filterable" to true, "is_packet" to false, "max_order_weight_per_day" to 0,
            "status" to "ACTIVE", "weight_unit" to "gm", "createdAt" to boot, "updatedAt" to boot) + v +
            m("productId" to p["id"], "product_variant_type" to vt)).toMutableMap()
    }
    private fun prodJson(p: M): MM {
        val vs = p.ml("variants").map { varJson(it, p) }
        val dv = vs.firstOrNull { it["is_default"] == true } ?: vs.first()
        val t = typeJson(p.i("productTypeId"))
        return (m("minimum_quantity" to 1, "minimum_weight" to 0, "status" to "ACTIVE", "weight_unit" to "gm", "createdAt" to boot, "updatedAt" to boot) +
            p - "variants" + m("mrp" to dv["mrp"], "selling_price" to dv["selling_price"], "gross_weight_price" to dv["selling_price"],
            "net_weight" to dv["item_weight"], "quantity" to vs.sumOf { it.i("quantity") }, "total_weight" to vs.sumOf { it.i("quantity") * it.i("item_weight") },
            "product_categorie" to byId(cats, p.i("productCategorieId")), "product_type" to t,
            "vendor" to byId(vendors, p.i("vendorId"))?.let { m("id" to it["id"], "name" to it["name"]) },
            "product_variants" to vs, "product_assets" to t?.l("image")?.mapIndexed { n, u ->
                m("id" to p.i("id") * 100 + n, "position" to n, "productId" to p["id"], "asset_url" to u, "asset_type" to "IMAGE") })).toMutableMap()
    }
    private fun prodX(p: M) = prodJson(p).filterKeys { it in setOf("description", "image", "minimum_quantity", "minimum_weight", "name", "vendorId", "product_type") }

    private fun search(b: M): M {
        val q = b["query"] as? Map<*, *> ?: emptyMap<String, Any>()
        val zip = q["zipcode"]?.toString()?.takeIf { it.isNotBlank() }
        val kw = q["product_name"]?.toString()?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val cs = (q["product_categories"] as? List<*>)?.map { it.toString().lowercase() }?.takeIf { it.isNotEmpty() }
        val ids = (q["product_ids"] as? List<*>)?.mapNotNull { it.int() }?.takeIf { it.isNotEmpty() }
        val list = products.filter { p ->
            val cat = byId(cats, p.i("productCategorieId")); val t = byId(types, p.i("productTypeId"))
            (zip == null || served(p, zip)) && (ids == null || p.i("id") in ids) &&
                (cs == null || cs.any { it == cat?.s("category")?.lowercase() || it == cat?.s("id") }) &&
                (kw == null || listOf(p.s("name"), t?.s("type"), t?.s("scientific_name"), cat?.s("category")).any { it?.lowercase()?.contains(kw) == true })
        }.map { prodJson(it) }
        // sort_by: [field, "ASC"|"DESC"] (or "field DESC"); numbers compare as numbers, text ignoring case
        val sort = (b["sort_by"] as? List<*>)?.flatMap { it.toString().split(' ', ',', ':') }?.filter { it.isNotBlank() } ?: emptyList()
        val f = sort.firstOrNull { it.uppercase() !in setOf("ASC", "DESC") } ?: "selling_price"
        val cmp = compareBy<M> { (it[f] as? Number)?.toDouble() ?: it[f]?.toString()?.lowercase() }
        return page(if (sort.isEmpty()) list else list.sortedWith(if (sort.any { it.equals("DESC", true) }) cmp.reversed() else cmp), b["page"], b["size"], b.i("page"))
    }
    private fun page(l: List<Any?>, p: Any?, s: Any?, cur: Any): M {
        val page = p.int()?.coerceAtLeast(0) ?: 0; val size = s.int()?.takeIf { it > 0 } ?: 10
        return m("currentPage" to cur, "data" to l.drop(page * size).take(size), "totalItems" to l.size, "totalPages" to (l.size + size - 1) / size)
    }

    private fun slot(vendorId: Int?): MM? {
        val v = byId(vendors, vendorId) ?: return null
        val t = LocalTime.now(); var d = LocalDate.now()
        var morning = when { t < LocalTime.parse(v.s("morning_cutoff")) -> true; t < LocalTime.parse(v.s("evening_cutoff")) -> false; else -> { d = d.plusDays(1); true } }
        while (d.dayOfWeek.name in v.l("closed_days")) { d = d.plusDays(1); morning = true }
        return m("delivery_date" to d.toString(), "server_current_time" to System.currentTimeMillis(),
            "shift_details" to m("deliver_morning" to morning, "deliver_evening" to !morning), "slot" to v[if (morning) "morning_slot" else "evening_slot"])
    }

    // ---- coupons ----
    private fun couponJson(c: M) = c - "zipcodes" - "min_order_value" + m("createdAt" to boot, "updatedAt" to boot,
        "coupon_zipcodes" to c.l("zipcodes").mapIndexed { n, z -> m("couponId" to c["id"], "id" to c.i("id") * 100 + n, "zipcode" to z) })
    private fun used(code: String, cust: Int?) = orders.count { it.coupon == code && (cust == null || it.cust == cust) && it.data.s("status") != "CANCELLED" }
    private fun couponError(c: M?, zip: String?, sub: Double, cust: Int?): String? {
        val today = LocalDate.now().toString()
        return when {
            c == null || c["is_active"] != true -> "Coupon is invalid"
            today > c.s("end_date")!!.take(10) -> "Coupon has expired"
            today < c.s("start_date")!!.take(10) -> "Coupon is invalid: not active yet"
            c.l("zipcodes").none { it.int().toString() == zip?.trim() } -> "Coupon is invalid for pin code $zip"
            sub < c.d("min_order_value") -> "Coupon is invalid: minimum order value is Rs.${c.i("min_order_value")}"
            c["single_usage"] == true && used(c.s("coupon_code")!!, cust) > 0 -> "Coupon is invalid: already used"
            c.i("max_usage") > 0 && used(c.s("coupon_code")!!, null) >= c.i("max_usage") -> "Coupon is invalid: usage limit reached"
            else -> null
        }
    }
    private fun coupon(code: String?) = coupons.firstOrNull { it.s("coupon_code").equals(code?.trim(), true) }

    // ---- cart ----
    private fun cartOf(c: Cust) = carts.getOrPut(c.id) { Cart() }
    private fun cartJson(c: Cust, zipIn: String? = null): MM {
        val cart = cartOf(c); if (zipIn != null) cart.zip = zipIn
        val zip = cart.zip; val tax = seed.d("tax_percent")
        var sub = 0.0; var disc = 0.0; var oos = false
        val prods = cart.items.map { ci ->
            val (v, p) = variant(ci.i("productVariantId"))!!
            val kg = ci.d("item_weight") / 1000 * ci.i("item_quantity")
            val total = r2(v.d("selling_price") * kg)
            val out = v.i("quantity") <= 0 || !served(p, zip)
            if (out) oos = true else { sub += total; disc += (v.d("mrp") - v.d("selling_price")) * kg }
            varJson(v, p) + m("cart_item" to ci + m("final_total" to total, "included_tax_total" to r2(total * tax / (100 + tax)), "out_of_stock" to out),
                "product" to prodX(p), "productId" to p["id"])
        }
        val cp = coupon(cart.coupon)
        val promo = if (cp == null || couponError(cp, zip, sub, c.id) != null) 0.0
            else if (cp.s("coupon_discount_type")!!.contains("PERCENT", true)) floor(sub * cp.d("coupon_discount_value") / 100) else minOf(cp.d("coupon_discount_value"), sub)
        val zi = zipInfo(zip)
        val del = if (zi != null && sub > 0 && sub < zi.d("minimum_order_value")) zi.d("delivery_charge") else 0.0
        return m("cart" to m("id" to c.id, "customerId" to c.id, "delivery_charge" to del, "discount" to r2(disc), "promo_discount" to promo,
            "final_total" to r2(sub - promo + del), "included_tax_total" to r2((sub - promo) * tax / (100 + tax)), "out_of_stock" to oos,
            "createdAt" to c.created, "updatedAt" to now()), "cart_coupon" to cp?.let { couponJson(it) - "notes" }, "products" to prods)
    }
    private fun sub(ct: M) = ct.d("final_total") + ct.d("promo_discount") - ct.d("delivery_charge")
    private fun methods(c: Cust) = seed.ml("payment_methods").filter { it["mode"] != "COD" || cartJson(c).o("cart").d("final_total") <= seed.d("cod_max_order_value") }

    // ---- customers, addresses, orders ----
    private fun custJson(c: Cust, token: String) = m("id" to c.id, "mobile" to c.mobile, "name" to c.name, "email" to c.email, "password" to "",
        "roles" to listOf(m("id" to 3, "role" to "CUSTOMER", "user_role" to m("roleId" to 3, "userId" to c.id))), "token" to token, "createdAt" to c.created, "updatedAt" to c.updated)
    private fun account(c: Cust) = m("customer" to m("UserId" to c.id, "id" to c.id, "name" to c.name, "email" to c.email, "createdAt" to c.created, "updatedAt" to c.updated),
        "user" to m("id" to c.id, "mobile" to c.mobile, "createdAt" to c.created, "updatedAt" to c.updated))
    private fun addrOf(c: Cust, id: String) = addresses.firstOrNull { it["customerId"] == c.id && it["id"].toString() == id } ?: bad("Address not found", 404)
    private fun saveAddress(c: Cust, a: MM, b: M): MM {
        val zip = b.s("zipcode")?.trim() ?: ""; val phone = b.s("contact_number")?.trim() ?: ""
        if (b.s("name").isNullOrBlank()) bad("Please enter a valid name")
        if (!zip.matches(Regex("\\d{6}"))) bad("Please enter a valid postal code")
        if (!phone.matches(Regex("\\d{10}"))) bad("Please enter a valid contact number")
        for (k in listOf("name", "city", "state", "address1", "address2", "landmark", "house_no", "lat", "lon")) a[k] = b.s(k)?.trim() ?: ""
        a["zipcode"] = zip; a["contact_number"] = phone; a["updatedAt"] = now()
        if (a["id"] == 0) { a["id"] = nextId(); addresses += a }
        val mine = addresses.filter { it["customerId"] == c.id }
        if (b["is_default"] == true) mine.forEach { it["is_default"] = it === a } else a["is_default"] = false
        if (mine.none { it["is_default"] == true }) mine.firstOrNull()?.set("is_default", true)
        return a
    }
    private fun orderOf(c: Cust, id: String) = orders.firstOrNull { it.cust == c.id && it.data["id"].toString() == id } ?: bad("Order not found", 404)
    private fun setState(o: Order, state: String) {
        o.data["state"] = state; o.data["updatedAt"] = now(); if ("REJECT" in state) o.data["status"] = "CANCELLED"
        o.data.ml("order_items").forEach { it["status"] = state; it["updatedAt"] = now() }
    }

    private fun placeOrder(r: Req): Pair<Int, Any?> {
        val c = r.cust; val b = r.body; val cart = cartOf(c)
        if (cart.items.isEmpty()) bad("Your cart is empty")
        val mode = b.s("payment_mode")?.uppercase()
        val a = addresses.firstOrNull { it["customerId"] == c.id && it["id"].int() == b["address_id"].int() } ?: bad("Please select a valid delivery address")
        val zip = a.s("zipcode")!!
        if (zipInfo(zip) == null) bad("We do not deliver to pin code $zip yet")
        val cj = cartJson(c, zip); val ct = cj.o("cart")
        if (ct["out_of_stock"] == true) bad("Some items in your cart are not available for pin code $zip")
        cart.coupon?.let { code -> couponError(coupon(code), zip, sub(ct), c.id)?.let { bad(it) } }
        if (mode !in setOf("COD", "POD", "GATEWAY")) bad("Invalid payment mode")
        if (mode != "GATEWAY" && ct.d("final_total") > seed.d("cod_max_order_value")) bad("Cash on delivery is not available above Rs.${seed.i("cod_max_order_value")}")
        val prods = cj.ml("products"); val v = byId(vendors, prods.first().o("product").i("vendorId"))!!
        val sl = slot(v.i("id"))!!
        val date = b.s("delivery_date")?.takeIf { it.isNotBlank() } ?: sl.s("delivery_date")!!
        runCatching { LocalDate.parse(date) }.getOrNull()?.takeIf { !it.isBefore(LocalDate.now()) } ?: bad("Invalid delivery date: $date")
        val id = nextId(); val ts = now(); val ref = "ORD" + LocalDate.now().toString().replace("-", "") + id
        val items = prods.mapIndexed { n, p ->
            val ci = p.o("cart_item")
            m("id" to nextId(), "sub_order_reference_no" to "$ref-${n + 1}", "status" to "PENDING", "item_process_type" to ci["item_process_type"],
                "item_quantity" to ci["item_quantity"], "item_weight" to ci["item_weight"], "item_included_tax_total" to ci["included_tax_total"],
                "item_final_total" to ci["final_total"], "additional_data" to ci["additional_data"], "product_details" to p.filterKeys { it !in setOf("cart_item", "is_filterable", "not_returnable", "max_order_weight_per_day") },
                "createdAt" to ts, "orderId" to id, "productTypeId" to p.o("product").o("product_type").i("id"), "updatedAt" to ts)
        }
        val data = m("id" to id, "order_reference_no" to ref, "payment_mode" to mode, "state" to "PENDING", "status" to if (mode == "GATEWAY") "DRAFT" else "CONFIRMED", "customerId" to c.id,
            "customer" to m("User" to m("id" to c.id, "mobile" to c.mobile, "name" to c.name), "name" to c.name),
            "customer_address" to a.filterKeys { it !in setOf("house_no", "landmark", "lat", "lon") } + m("zipcode" to zip.toInt()), "delivery_date" to date,
            "delivery_time_slot" to (b.s("delivery_time_slot")?.takeIf { it.isNotBlank() } ?: sl["slot"]),
            "delivery_otp" to "%04d".format(Random.nextInt(10000)), "delivery_charge" to ct["delivery_charge"],
            "discount" to r2(ct.d("discount") + ct.d("promo_discount")), "final_total" to ct["final_total"], "included_tax_total" to ct["included_tax_total"],
            "order_items" to items, "vendorId" to v["id"], "vendor" to m("id" to v["id"], "name" to v["name"]), "createdAt" to ts, "updatedAt" to ts)
        val o = Order(data, c.id, "CHK" + hex(12).uppercase(), cart.coupon?.let { coupon(it)!!.s("coupon_code") })
        orders += o; carts.remove(c.id)
        println("Order ${data["order_reference_no"]} ($mode) placed by ${c.mobile}: total ${data["final_total"]}, checkout ${o.checkout}")
        return 201 to m("gateway" to if (mode == "GATEWAY") gateway else m("api_key" to "", "api_secret" to ""), "order_checkout_number" to o.checkout)
    }

    private fun rate(r: Req): Pair<Int, Any?> {
        val c = r.cust
        val (o, item) = orders.filter { it.cust == c.id }.firstNotNullOfOrNull { o -> o.data.ml("order_items").firstOrNull { it["id"].toString() == r.g[0] }?.let { o to it } }
            ?: bad("Order item not found", 404)
        if (o.data.s("state")?.contains("COMPLETE", true) != true) bad("Only items of delivered orders can be rated")
        val rating = r.body["rating"].int() ?: 0
        if (rating !in 1..5) bad("Rating must be between 1 and 5")
        val raw = r.body.s("review")?.trim() ?: ""
        val text = raw.split("~").let { if (it.size >= 3) it.drop(2).joinToString("~") else raw }.trim()
        val old = reviews.firstOrNull { it["orderItemId"] == item["id"].toString() && it["customerId"] == c.id }
        val rv = old ?: m("id" to nextId(), "createdAt" to now(), "customerId" to c.id, "orderItemId" to item["id"].toString(), "orderId" to o.data["id"],
            "productTypeId" to item["productTypeId"], "productVariantTypeId" to item.o("product_details")["productVariantTypeId"], "is_visible" to true).also { reviews += it }
        rv.putAll(m("customer_name" to c.name.ifBlank { "Customer" }, "rating" to rating, "review" to "${item["id"]}~${c.id}~$text", "updatedAt" to now()))
        item["rating_review"] = rv
        return (if (old == null) 201 else 200) to m("created" to (old == null), "updated" to (old != null),
            "message" to if (old == null) "Thank you for your review" else "Your review has been updated", "data" to rv)
    }

    private fun routes() { // one line per ApiInterface endpoint; /api/customer/* need X-Auth-Token (checked in serve)
        // catalogue
        r("GET /api/client/banners") { 200 to banners }
        r("GET /api/client/categories") { 200 to cats }
        r("GET /api/client/fish-types") { 200 to types.map { it - "image" - "thumb_image" } }
        r("POST /api/client/products/search") { 200 to search(it.body) }
        r("GET /api/client/products/{id}") { 200 to (products.firstOrNull { p -> p["id"].toString() == it.g[0] }?.let { prodJson(it) } ?: bad("No product found", 404)) }
        r("GET /api/client/misc/zipcode-info/{zip}") {
            val z = zipInfo(it.g[0]) ?: bad("We do not deliver to pin code ${it.g[0]} yet", 404)
            200 to m("minimum_order_value" to z["minimum_order_value"], "zipcode" to z["zipcode"])
        }
        r("GET /api/client/misc/operational-slot/{vendor}") { 200 to ((slot(it.g[0].toIntOrNull()) ?: bad("Vendor not found", 404)) - "slot") }
        r("GET /api/client/coupons") { rq ->
            val zip = rq.q["zipcode"] ?: bad("zipcode is required")
            200 to m("data" to coupons.filter { it["hide_from_user"] != true && couponError(it, zip, Double.MAX_VALUE, rq.c?.id) == null }.map { couponJson(it) - "createdAt" - "updatedAt" - "is_active" })
        }
        // login
        r("POST /api/client/send-otp") {
            val mobile = it.body.s("mobile")?.trim() ?: ""
            if (!mobile.matches(Regex("\\d{10}"))) bad("Please enter a valid 10 digit mobile number")
            val otp = "%04d".format(Random.nextInt(10000)); pendingOtp[mobile] = otp; sentOtp[mobile] = otp
            println("OTP for $mobile: $otp")
            200 to m("message" to "OTP sent to $mobile")
        }
        r("POST /api/client/verify-otp") {
            val mobile = it.body.s("mobile")?.trim() ?: ""
            val otp = it.body["otp"].int() ?: bad("Please enter the OTP")
            if (pendingOtp[mobile]?.toInt() != otp) bad("Invalid OTP, please try again")
            pendingOtp.remove(mobile)
            val c = customers.firstOrNull { it.mobile == mobile } ?: Cust(nextId(), mobile, now()).also { customers += it }
            c.device = it.h("device_token")
            val token = hex(32); tokens[token] = c.id; seen[token] = c.ver
            200 to custJson(c, token)
        }
        r("POST /api/client/validate-user") {
            val token = it.h("X-Auth-Token"); val c = it.c
            if (c == null || c.id != it.body["user_id"].int() || it.body.s("role")?.equals("CUSTOMER", true) == false) bad("Unknown user", 401)
            if (seen[token] == c.ver) 200 to m("message" to "Valid user", "id" to c.id)
            else { seen[token!!] = c.ver; 201 to custJson(c, token) }
        }
        // account
        r("GET /api/customer/myaccount") { 200 to account(it.cust) }
        r("PUT /api/customer/myaccount") {
            val c = it.cust
            it.body.s("name")?.trim()?.let { if (it.length < 2) bad("Please enter a valid name"); c.name = it }
            it.body.s("email")?.trim()?.let { if (!it.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) bad("Please enter a valid email address"); c.email = it }
            c.updated = now(); c.ver++
            200 to account(c)
        }
        // cart
        r("GET /api/customer/carts") { 200 to cartJson(it.cust, it.q["zipcode"]?.trim()?.takeIf { it.isNotEmpty() } ?: bad("zipcode is required")) }
        r("POST /api/customer/carts") {
            val c = it.cust; val b = it.body
            val (v, p) = variant(b["variant_id"].int()) ?: bad("No product found", 404)
            val qty = b["quantity"].int() ?: 0; val w = b["weight"].int() ?: 0
            val add = (b["additional_data"] as? M) ?: emptyMap()
            val zip = add.s("zip_code")?.takeIf { it.isNotBlank() } ?: cartOf(c).zip
            if (qty < 1 || w < 1) bad("Please enter a valid quantity")
            if (v.i("quantity") <= 0) bad("${v["name"]} is out of stock")
            if (w < (p["minimum_weight"].int() ?: 0)) bad("Minimum order quantity is ${p["minimum_weight"].int()}gm")
            if (v.i("max_order_weight_per_day") > 0 && w * qty > v.i("max_order_weight_per_day")) bad("You are allowed to order ${v.i("max_order_weight_per_day")}gm/day only")
            if (!served(p, zip)) bad("${p["name"]} is not available for pin code $zip")
            val cart = cartOf(c); val ts = now()
            val ci = cart.items.firstOrNull { it["productVariantId"] == v.i("id") } ?: m("id" to nextId(), "cartId" to c.id, "productVariantId" to v.i("id"), "createdAt" to ts).also { cart.items += it }
            ci.putAll(m("item_process_type" to (b.s("process_type") ?: p["process_type"]), "item_quantity" to qty, "item_weight" to w, "updatedAt" to ts,
                "additional_data" to m("customer_note" to (add.s("customer_note") ?: ""), "zip_code" to zip, "customer_preference_text" to (add.s("customer_preference_text") ?: ""))))
            201 to cartJson(c, zip)
        }
        r("DELETE /api/customer/carts/{id}") { rq ->
            if (!cartOf(rq.cust).items.removeIf { it["id"].toString() == rq.g[0] }) bad("Cart item not found", 404)
            200 to cartJson(rq.cust)
        }
        r("GET /api/customer/carts/payment-methods") { 200 to methods(it.cust) }
        r("GET /api/customer/carts/time-slot") {
            val v = byId(vendors, cartOf(it.cust).items.firstOrNull()?.let { variant(it.i("productVariantId"))?.second?.i("vendorId") } ?: vendors.first().i("id"))!!
            200 to m("start_time" to v["start_hour"], "end_time" to v["end_hour"], "time_format" to "24H")
        }
        r("GET /api/customer/carts/check-product-servicable/{pin}") {
            200 to m("productsServicable" to cartOf(it.cust).items.count { ci -> variant(ci.i("productVariantId"))?.let { v -> served(v.second, it.g[0]) } == true })
        }
        r("POST /api/customer/coupon") {
            val c = it.cust; val cart = cartOf(c)
            if (cart.items.isEmpty()) bad("Your cart is empty")
            val cp = coupon(it.body.s("coupon_code"))
            couponError(cp, cart.zip, sub(cartJson(c).o("cart")), c.id)?.let { bad(it) }
            cart.coupon = cp!!.s("coupon_code")
            200 to cartJson(c) + m("message" to "Coupon ${cart.coupon} applied")
        }
        r("DELETE /api/customer/coupon") { cartOf(it.cust).coupon = null; 200 to cartJson(it.cust) + m("message" to "Coupon removed") }
        // addresses
        r("GET /api/customer/address") { rq -> 200 to addresses.filter { it["customerId"] == rq.cust.id }.sortedByDescending { it["is_default"] == true } }
        r("POST /api/customer/address") {
            201 to saveAddress(it.cust, m("id" to 0, "customerId" to it.cust.id, "createdAt" to now()), it.body)
        }
        r("PUT /api/customer/address/{id}") { 200 to saveAddress(it.cust, addrOf(it.cust, it.g[0]), it.body) }
        r("DELETE /api/customer/address/{id}") { rq ->
            addresses.remove(addrOf(rq.cust, rq.g[0]))
            addresses.filter { it["customerId"] == rq.cust.id }.let { l -> if (l.none { it["is_default"] == true }) l.firstOrNull()?.set("is_default", true) }
            200 to m("message" to "Address deleted")
        }
        // orders
        r("POST /api/customer/orders") { placeOrder(it) }
        r("GET /api/customer/orders") {
            val id = it.cust.id; 200 to page(orders.filter { it.cust == id }.reversed().map { it.data }, it.q["page"], it.q["size"], it.q["page"] ?: "0")
        }
        r("PUT /api/customer/orders/cancel/{id}") {
            val o = orderOf(it.cust, it.g[0])
            if (o.data.s("state") !in setOf("PENDING", "NEW", "ACCEPTED") || o.data["deliveryBoyId"] != null) bad("This order can no longer be cancelled (${o.data["state"]})")
            setState(o, "REJECTED_BY_CUSTOMER")
            200 to o.data
        }
        r("PUT /api/customer/orders/prepaid/{id}") {
            val o = orderOf(it.cust, it.g[0])
            if (o.data["payment_mode"] != "POD" || o.data.s("state")?.contains("ACCEPT") != true) bad("Only accepted pay-on-delivery orders can be paid online")
            o.checkout = "CHK" + hex(12).uppercase()
            200 to m("gateway" to gateway, "order_checkout_number" to o.checkout)
        }
        r("PUT /api/customer/payment/Status") {
            val num = it.body.s("order_checkout_number") ?: ""; val pid = it.body.s("payment_id")?.trim() ?: ""
            val id = it.cust.id; val o = orders.firstOrNull { it.cust == id && it.checkout == num }
            val msg = when {
                o == null -> "No order found for checkout number $num"
                o.data["status"] == "PAID" -> "Payment already received"
                o.data["status"] == "CANCELLED" -> "Order was cancelled"
                pid.isEmpty() -> "Payment not completed"
                else -> {
                    o.data.putAll(m("status" to "PAID", "payment_mode" to "GATEWAY", "prepaid_payment_mode" to "ONLINE", "payment_reference_no" to pid))
                    if (o.data["state"] == "PENDING") setState(o, "ACCEPTED")
                    "Payment received"
                }
            }
            200 to m("order_checkout_number" to num, "payment_status" to if (o?.data?.get("status") == "PAID") "PAID" else "UNPAID", "message" to msg)
        }
        r("POST /api/customer/orders/rating_review/{id}") { rate(it) }
        r("GET /api/{user}/rating-reviews") {
            if (it.g[0] !in setOf("client", "customer")) bad("No route", 404)
            if (it.g[0] == "customer") it.cust
            val t = it.q["product_type_id"]?.toIntOrNull() ?: bad("product_type_id is required")
            val rs = reviews.filter { it.i("productTypeId") == t && it["is_visible"] == true }.sortedByDescending { it.s("updatedAt") }
            200 to m("ratings" to (1..5).associate { s -> s.toString() to rs.count { it.i("rating") == s } },
                "reviews" to rs.map { m("id" to it["id"], "is_visible" to 1, "rating" to it["rating"], "review" to it["review"], "customer_name" to it["customer_name"]) })
        }
    }

    companion object {
        /** Starts a server on 127.0.0.1:[port] (0 = any free port; see [ShopServer.port]). */
        fun start(port: Int = 0, seedPath: String? = null) = ShopServer(port, seedPath).start()

        @JvmStatic fun main(args: Array<String>) {
            val s = start(args.firstOrNull()?.toIntOrNull() ?: System.getProperty("shop.port")?.toIntOrNull() ?: 8080)
            println("Calnoria shop stand-in listening on http://127.0.0.1:${s.port}")
        }
    }
}
