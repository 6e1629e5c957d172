// Stand-in for the app's web backend, which can't be had here: a small working server on the
// JDK's HTTP server, written from the app's own calls (util/WebApi.kt, LoginActivity,
// ChangePasswordActivity). Its data comes from data.json beside this file and the files it lists
// from files/. It checks passwords and the X-Session header, filters events by day, and keeps
// quiz results, checklist results and ad clicks in memory. URLs that it hands out point at the
// address the request came to.
package stubs.backend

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
import java.text.SimpleDateFormat
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class BackendStandIn(private val folder: File = File("stubs/server"), port: Int = 0) {
    val data: JsonObject = JsonParser.parseString(File(folder, "data.json").readText()).asJsonObject
    private val passwords = ConcurrentHashMap<String, String>()
    private val sessions = ConcurrentHashMap<String, JsonObject>()
    val events: JsonArray = data.getAsJsonArray("events")
    val quizResults = mutableListOf<Map<String, String>>()
    val checklistResults = mutableListOf<JsonObject>()
    val clicks = ConcurrentHashMap<Int, Int>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        for (user in data.getAsJsonArray("users"))
            passwords[user.asJsonObject["username"].asString] = user.asJsonObject["password"].asString
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, JsonObject().apply { addProperty("error", e.toString()) })
            }
        }
        server.start()
    }

    /** The address the app is pointed at, ending in a slash. */
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        val query = parseForm(exchange.requestURI.rawQuery)
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val method = exchange.requestMethod
        if (method == "GET" && path.startsWith("/files/")) {
            val file = File(folder, path.removePrefix("/"))
            if (!file.canonicalPath.startsWith(File(folder, "files").canonicalPath + File.separator) || !file.isFile)
                return reply(exchange, 404, error("No such file"))
            exchange.sendResponseHeaders(200, file.length())
            exchange.responseBody.use { it.write(file.readBytes()) }
            return
        }
        when ("$method $path") {
            "POST /api/login" -> {
                val form = parseForm(body)
                val username = form["username"]
                if (username == null || passwords[username] == null || passwords[username] != form["password"])
                    return reply(exchange, 401, error("Invalid login id or password"))
                val key = UUID.randomUUID().toString()
                sessions[key] = users().first { it["username"].asString == username }
                return reply(exchange, 200, JsonObject().apply { addProperty("Login_Key", key) })
            }
            "GET /api/data" -> return reply(exchange, 200, withUrls(exchange, data["data"]))
            "GET /api/mines" -> return reply(exchange, 200, data["mines"])
            "GET /api/advertisement" -> {
                val ad = data.getAsJsonArray("advertisements").map { it.asJsonObject }
                        .firstOrNull { it["placement_id"].asString == query["placement_id"] }
                        ?: return reply(exchange, 404, error("No advertisement"))
                return reply(exchange, 200, withUrls(exchange, ad))
            }
            "GET /api/advertisement/recordClick" -> {
                val id = query["id"]!!.toInt()
                val count = clicks.merge(id, 1) { a, b -> a + b }
                return reply(exchange, 200, JsonObject().apply { addProperty("clicks", count.toString()) })
            }
        }

        // Everything below belongs to a logged-in user.
        val user = exchange.requestHeaders.getFirst("X-Session")?.let { sessions[it] }
                ?: return reply(exchange, 401, error("Not logged in"))
        val mineId = user["mine_id"].asInt
        when ("$method $path") {
            "POST /api/changePassword" -> {
                val form = parseForm(body)
                val username = user["username"].asString
                if (passwords[username] != form["oldPassword"])
                    return reply(exchange, 400, error("Current password is wrong"))
                passwords[username] = form["newPassword"]!!
                reply(exchange, 200, JsonObject())
            }
            "GET /api/currentUser" -> reply(exchange, 200, JsonObject().apply {
                add("employee", user["employee"])
                add("login", JsonObject().apply { addProperty("username", user["username"].asString) })
                add("mine", ofMine("mines", mineId, "id").firstOrNull())
            })
            "GET /api/employeeList" -> reply(exchange, 200, listOf("list", ofMine("employees", mineId)))
            "GET /api/quiz" -> reply(exchange, 200, listOf("quizList", ofMine("quizzes", mineId).map { quiz ->
                quiz.deepCopy().apply { remove("questions") }
            }))
            "GET /api/quizQuestion" -> {
                val quiz = ofMine("quizzes", mineId).firstOrNull { it["id"].asString == query["quiz_id"] }
                        ?: return reply(exchange, 404, error("No such quiz"))
                reply(exchange, 200, JsonObject().apply { add("quesList", quiz["questions"]) })
            }
            "POST /api/quizResult" -> {
                val form = parseForm(body)
                synchronized(quizResults) { quizResults.add(form + ("username" to user["username"].asString)) }
                reply(exchange, 200, JsonObject())
            }
            "GET /api/equipmentList" -> reply(exchange, 200, listOf("list", ofMine("equipment", mineId)))
            "GET /api/event" -> {
                val day = SimpleDateFormat("dd/MM/yyyy").parse(query["date_time"]!!).time
                val dayEnd = day + 24 * 60 * 60 * 1000
                reply(exchange, 200, listOf("events", ofMine("events", mineId).filter {
                    it["from_date"].asLong < dayEnd && it["till_date"].asLong >= day
                }))
            }
            "GET /checklist/active" -> {
                val checklist = ofMine("checklists", mineId).firstOrNull { it["active"].asBoolean }
                if (checklist == null) {
                    exchange.sendResponseHeaders(204, -1)
                    exchange.close()
                } else reply(exchange, 200, checklist)
            }
            "POST /checklist/result" -> {
                val result = JsonParser.parseString(body).asJsonObject
                synchronized(checklistResults) { checklistResults.add(result) }
                reply(exchange, 200, result)
            }
            else -> reply(exchange, 404, error("No such endpoint"))
        }
    }

    private fun users() = data.getAsJsonArray("users").map { it.asJsonObject }

    private fun ofMine(list: String, mineId: Int, key: String = "mine_id") =
            data.getAsJsonArray(list).map { it.asJsonObject }.filter { it[key].asInt == mineId }

    private fun listOf(key: String, items: List<JsonObject>) =
            JsonObject().apply { add(key, JsonArray().apply { items.forEach { add(it) } }) }

    private fun error(message: String) = JsonObject().apply { addProperty("error", message) }

    /** Gives the files that the data names by a relative "files/..." path this server's address. */
    private fun withUrls(exchange: HttpExchange, element: JsonElement): JsonElement {
        val base = "http://" + exchange.requestHeaders.getFirst("Host") + "/"
        val copy = element.deepCopy()
        fun walk(e: JsonElement) {
            if (e.isJsonArray) e.asJsonArray.forEach { walk(it) }
            if (e.isJsonObject) for ((key, value) in e.asJsonObject.entrySet().toList()) {
                if (value.isJsonPrimitive && value.asString.startsWith("files/"))
                    e.asJsonObject.addProperty(key, base + value.asString)
                else walk(value)
            }
        }
        walk(copy)
        return copy
    }

    private fun parseForm(text: String?): Map<String, String> = text.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { pair ->
                val parts = pair.split('=', limit = 2)
                URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
            }

    private fun reply(exchange: HttpExchange, status: Int, json: JsonElement?) {
        val bytes = Gson().toJson(json).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** Starts the stand-in on the port given (default 8080) until the process is stopped. */
fun main(args: Array<String>) {
    val server = BackendStandIn(port = args.firstOrNull()?.toInt() ?: 8080)
    println("Backend stand-in listening at ${server.baseUrl}")
}
