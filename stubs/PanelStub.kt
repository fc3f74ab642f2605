// Stand-in for the IPTV panel that the app talks to (player_api.php and /live/ streams), on the JDK's
// HTTP server, answering from stubs/panel.json. The tests and the start command run it in-process.
package com.example.teleaccesplus.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.BindException
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object PanelStub {
    private val data = JSONObject(File("stubs/panel.json").readText())

    /** Listens on the loopback port; one already running in this JVM serves as well. */
    fun start(port: Int) {
        try {
            HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                createContext("/") { exchange -> exchange.use { handle(it) } }
                executor = Executors.newCachedThreadPool()
                start()
            }
        } catch (_: BindException) {
        }
    }

    private fun account(username: String?, password: String?) =
        data.getJSONObject("accounts").optJSONObject(username.orEmpty())?.takeIf { it.getString("password") == password }

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        val path = exchange.requestURI.path.split("/")
        val streams = data.getJSONArray("get_live_streams")
        if (path == listOf("", "player_api.php")) {
            val account = account(query["username"], query["password"])
            val body = when {
                account == null -> JSONObject().put("user_info", JSONObject().put("auth", 0))
                query["action"] == null -> JSONObject().put(
                    "user_info",
                    JSONObject().put("auth", 1).put("status", "Active").put("exp_date", account["exp_date"]).put("username", query["username"]),
                )
                else -> data.optJSONArray(query["action"]!!) ?: JSONArray()
            }.toString().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        } else if (path.size == 5 && path[1] == "live" && account(path[2], path[3]) != null &&
            (0 until streams.length()).any { "${streams.getJSONObject(it)["stream_id"]}.ts" == path[4] }
        ) {
            // An MPEG-TS packet every few milliseconds, until the client hangs up.
            exchange.sendResponseHeaders(200, 0)
            val packet = ByteArray(188).also { it[0] = 0x47 }
            try {
                while (true) {
                    exchange.responseBody.apply { write(packet); flush() }
                    Thread.sleep(5)
                }
            } catch (_: IOException) {
            }
        } else {
            exchange.sendResponseHeaders(404, -1)
        }
    }
}
