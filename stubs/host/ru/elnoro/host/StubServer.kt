// Stand-in for the company's server: a small HTTP server on this machine that answers the app's
// requests from stubs/server-data.json (users with passwords and full names, each user's TODOs,
// the current app version). It keeps sessions in the PHPSESSID cookie, answers status -40 to an
// unknown session, and stores and prints what the app uploads.
package ru.elnoro.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class StubServer(dataFile: File = File("stubs/server-data.json")) {
    private val data = JSONObject(dataFile.readText())
    private val sessions = ConcurrentHashMap<String, String>()
    /**
     * What the app uploaded, under "<login> <request name>", one request's params each.
     */
    val uploads = ConcurrentHashMap<String, JSONArray>()
    private val httpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://127.0.0.1:${httpServer.address.port}/"

    init {
        httpServer.createContext("/") { exchange -> handle(exchange) }
        httpServer.start()
    }

    fun stop() = httpServer.stop(0)

    private fun user(login: String) = (0 until data.getJSONArray("users").length())
        .map { data.getJSONArray("users").getJSONObject(it) }
        .firstOrNull { it.getString("login") == login }

    private fun handle(exchange: HttpExchange) {
        val requestName = exchange.requestURI.path.trim('/')
        val params = JSONObject(exchange.requestBody.readBytes().decodeToString())
        val sessionId = Regex("PHPSESSID=([^;]+)")
            .find(exchange.requestHeaders.getFirst("Cookie") ?: "")?.groupValues?.get(1)
        val answer = try {
            JSONObject().put("status", 0).put("message", "")
                .put("data", answer(exchange, requestName, params, sessionId))
        } catch (refusal: Refusal) {
            JSONObject().put("status", refusal.status).put("message", refusal.message)
        }
        val bytes = answer.toString().toByteArray()

        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private class Refusal(val status: Int, message: String) : Exception(message)

    private fun answer(exchange: HttpExchange, requestName: String, params: JSONObject,
        sessionId: String?): JSONObject {
        val answerData = JSONObject()

        if (requestName == "log_in") {
            val user = user(params.optString("login"))
            if (user == null || user.getString("password") != params.optString("password"))
                throw Refusal(-10, "Неверный логин или пароль")
            val newSessionId = UUID.randomUUID().toString()
            sessions[newSessionId] = user.getString("login")
            exchange.responseHeaders.add("Set-Cookie", "PHPSESSID=$newSessionId; path=/")
            return answerData.put("full_name", user.getString("full_name"))
        }

        val login = sessionId?.let { sessions[it] } ?: throw Refusal(-40, "Неизвестная сессия")
        when (requestName) {
            "log_out" -> sessions.remove(sessionId)
            "get_user_todos" -> answerData.put("user_todos", user(login)!!.getJSONArray("todos"))
            "get_app_version" -> answerData.put("app_version", data.getString("app_version"))
            "add_user_locations", "add_user_log_entries", "add_todo_content_item" -> {
                if (requestName == "add_todo_content_item") {
                    val todos = user(login)!!.getJSONArray("todos")
                    if ((0 until todos.length()).none { todos.getJSONObject(it).getLong("id") == params.getLong("todo_id") })
                        throw Refusal(-20, "Задача ${params.getLong("todo_id")} не найдена")
                }
                uploads.getOrPut("$login $requestName") { JSONArray() }.put(params)
                println("[stub server] $login $requestName: $params")
            }
            else -> throw Refusal(-1, "Неизвестный запрос $requestName")
        }
        return answerData
    }
}
