package com.bririzo

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Starts the stand-in server (`stubs/server/server.py`) on localhost:8765 for tests that reach the
 * network. It is started once per JVM, so every test run begins with a fresh server state, and the
 * process is destroyed when the JVM exits. Its log goes to `target/stub-server.log`.
 */
object StubServer {
    const val PORT = 8765

    // Robolectric may load this object once per sandbox class loader; a system property is
    // shared by all of them, so the process is still started only once.
    private const val STARTED = "com.bririzo.stubserver.started"
    private const val TIMEOUT_MS = 15_000L

    @Synchronized
    fun start() {
        if (System.getProperty(STARTED) != null) return
        val root = generateSequence(File("").absoluteFile) { it.parentFile }
            .firstOrNull { File(it, "stubs/server/server.py").isFile }
            ?: error("stubs/server/server.py not found above ${File("").absolutePath}")
        // Another server on the port would hand out its old state; a fresh start is required.
        check(!answers()) { "Port $PORT is already taken; stop the server that holds it" }
        val log = File(root, "target/stub-server.log").apply { parentFile.mkdirs() }
        val process = ProcessBuilder("python3", "stubs/server/server.py", "--port", "$PORT")
            .directory(root)
            .redirectErrorStream(true)
            .redirectOutput(log)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread {
            process.destroy()
            if (!process.waitFor(2, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly()
        })
        val deadline = System.currentTimeMillis() + TIMEOUT_MS
        while (!answers()) {
            // A server that exits early (for example because the port is taken) is reported with
            // its log rather than waited for.
            check(process.isAlive) { "Stand-in server exited: ${log.readText()}" }
            check(System.currentTimeMillis() < deadline) { "Stand-in server did not answer on port $PORT" }
            Thread.sleep(100)
        }
        System.setProperty(STARTED, "true")
    }

    /** What the server has stored: favourites, places, sign-ups (its `/_stub/state`). */
    fun state() = org.json.JSONObject(java.net.URL("http://localhost:$PORT/_stub/state").readText())

    private fun answers(): Boolean = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", PORT), 500) }
        true
    } catch (e: Exception) {
        false
    }
}
