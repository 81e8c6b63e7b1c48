package com.zenlelin

import org.json.JSONObject
import java.io.File
import java.util.Collections
import kotlin.concurrent.thread

/** The MiMo stand-in (stubs/mimo_stub.py), started once per JVM; [requests] holds what it received. */
object MimoStub {
    val requests: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    val baseUrl: String

    init {
        val p = ProcessBuilder("python3", "stubs/mimo_stub.py", "0").directory(File(System.getProperty("user.dir")))
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val out = p.inputStream.bufferedReader()
        // The stub was started with port 0, so its first stdout line is "PORT <n>" for the port it
        // bound; every later line is one received request as JSON.
        baseUrl = "http://127.0.0.1:" + out.readLine().removePrefix("PORT ").trim()
        thread(isDaemon = true) { out.forEachLine { requests.add(JSONObject(it)) } }
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
    }
}
