/*
 * Runs a TCP client that exchanges newline-delimited JSON with an organ-control server and turns
 * its state messages into callbacks. connect() runs on rxExecutor: it opens the socket, queues a
 * "connect" handshake carrying the secret, and then blocks that thread in the read loop. The
 * connected flag is set only after the server replies "connected". That reply also starts a
 * heartbeat every two seconds. Every write goes through the single txExecutor thread in call
 * order, and the public setters drop requests until authentication succeeds. All callbacks run on
 * the receive thread, and handleDisconnection resets the socket state, firing onDisconnected only
 * for a session that had authenticated.
 */
package id.soltarex.diamondra_controller

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.PrintWriter
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * DiamondraClient - TCP Socket Client for Android
 *
 * Plain socket, newline-delimited JSON.
 */
class DiamondraClient(
    private val host: String,
    private val port: Int,
    private val secret: String
) {
    companion object {
        private const val TAG = "DiamondraClient"
        /**
         * The first heartbeat is sent one interval after authentication, then every 2000 ms.
         */
        private const val HEARTBEAT_INTERVAL_MS = 2000L
        /**
         * Read timeout. readLine throws SocketTimeoutException after 15 s of silence, and the read
         * loop treats that as a reason to keep waiting.
         */
        private const val SOCKET_TIMEOUT_MS = 15000
    }

    /**
     * Set on the receive thread, read by the send thread, and cleared to null by
     * handleDisconnection.
     */
    private var socket: Socket? = null
    private var writer: PrintWriter? = null
    private var reader: BufferedReader? = null
    /**
     * True from connect() until a disconnection; it keeps the read loop alive and gates
     * sendMessage.
     */
    private val running = AtomicBoolean(false)
    /**
     * True only between the server's "connected" reply and the next disconnection; the setters and
     * heartbeat check it.
     */
    private val connected = AtomicBoolean(false)

    /**
     * The connect work and the blocking read loop both run here, so a second connect task would
     * wait until the current loop has ended.
     */
    private val rxExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * A single thread means outgoing lines are written whole and in the order they were queued.
     */
    private val txExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val heartbeatExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Kept so that a repeated "connected" reply cancels the earlier schedule. The task keeps
     * running after a disconnection but sends nothing while connected is false.
     */
    private var heartbeat: ScheduledFuture<*>? = null

    // Callbacks
    var onConnected: (() -> Unit)? = null
    /**
     * Like every callback here except a send-failure path, it runs on the receive thread, so UI
     * code must switch threads itself.
     */
    var onDisconnected: (() -> Unit)? = null
    var onDrawbarsState: ((manual: Int, values: IntArray) -> Unit)? = null
    var onLeslieState: ((enable: Boolean, speed: Int, brake: Boolean) -> Unit)? = null
    var onEffectsState: ((reverbEnable: Boolean, reverbMix: Float, odEnable: Boolean, odAmount: Float) -> Unit)? = null
    var onVolumesState: ((master: Float, expression: Float, swell: Float) -> Unit)? = null
    var onPresetState: ((bank: Int, upper: Int, lower: Int) -> Unit)? = null
    var onPercussionState: ((on: Boolean, volume: Int, decay: Int, harmonic: Int) -> Unit)? = null
    var onVibratoState: ((upper: Boolean, lower: Boolean, vibratoType: Int) -> Unit)? = null
    /**
     * Receives both local connection failures and "error" messages from the server.
     */
    var onError: ((message: String) -> Unit)? = null

    /**
     * All three checks must hold. A socket that is open but has not yet authenticated reports
     * false.
     */
    val isConnected: Boolean get() = connected.get() && socket?.isClosed == false && socket?.isConnected == true

    fun connect() {
        // compareAndSet lets only one caller start a connection until running is cleared again by
        // failure or disconnection.
        if (!running.compareAndSet(false, true)) {
            Log.w(TAG, "Already connecting/connected")
            return
        }

        rxExecutor.execute {
            try {
                running.set(true)
                Log.i(TAG, "Connecting to $host:$port...")

                // The Socket constructor blocks until the TCP connection is made. soTimeout is set
                // afterwards and applies only to reads.
                val socket = Socket(host, port).apply {
                    soTimeout = SOCKET_TIMEOUT_MS
                    // Disables Nagle's algorithm so each short JSON line is sent at once.
                    tcpNoDelay = true
                }
                this.socket = socket
                this.reader = socket.getInputStream().bufferedReader()
                // Autoflush makes every println flush, so each message leaves immediately.
                this.writer = PrintWriter(socket.getOutputStream(), true)

                Log.i(TAG, "Socket connected, sending auth...")

                // Send auth handshake
                sendMessage(JSONObject().apply {
                    put("type", "connect")
                    put("secret", secret)
                    put("clientPort", 9001)
                })

                // Start message receive loop (blocking readLine)
                startReadLoop()

            } catch (e: Exception) {
                Log.e(TAG, "Connection failed: ${e.message}", e)
                // Resetting running lets a later connect() call try again.
                running.set(false)
                onError?.invoke("Connexion échouée: ${e.message}")
            }
        }
    }

    private fun startReadLoop() {
        try {
            while (running.get()) {
                // On a timeout, the loop continues while running is true. Otherwise the timeout
                // yields null, and the loop ends the same way as when the server closes the
                // stream.
                val line = try {
                    reader?.readLine()
                } catch (ste: SocketTimeoutException) {
                    // Timeout is fine — keep waiting
                    if (running.get()) continue else null
                }
                if (line == null) {
                    // Server closed connection
                    Log.i(TAG, "Connection closed by server")
                    break
                }
                // A malformed line is logged and skipped, so one bad message does not end the
                // session.
                try {
                    val json = JSONObject(line)
                    handleMessage(json)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to parse message: $line", e)
                }
            }
        } catch (e: Exception) {
            // Errors caused by disconnect() closing the socket arrive with running already false,
            // so they are not logged.
            if (running.get()) {
                Log.e(TAG, "Read error: ${e.message}", e)
            }
        } finally {
            handleDisconnection()
        }
    }

    private fun handleMessage(json: JSONObject) {
        // A missing type becomes "", which matches no branch. Unknown types are likewise ignored.
        val type = json.optString("type", "")
        Log.d(TAG, "RX: $type")

        when (type) {
            "connected" -> {
                Log.i(TAG, "Authentication successful, version: ${json.optString("version")}")
                // The flag is set before the heartbeat starts, so the first scheduled tick already
                // sends.
                connected.set(true)
                startHeartbeat()
                onConnected?.invoke()
            }
            "heartbeat_ack" -> {
                Log.v(TAG, "Heartbeat ACK received")
            }
            "error" -> {
                val msg = json.optString("message", "Unknown error")
                Log.e(TAG, "Server error: $msg")
                onError?.invoke(msg)
                // Called on the receive thread, this closes the socket and clears connected. The
                // read loop then exits and its finally runs handleDisconnection again, but
                // wasConnected is now false, so onDisconnected fires only once.
                disconnect()
            }
            "state_drawbars" -> {
                val manual = json.optInt("manual", 0)
                val arr = json.optJSONArray("values") ?: JSONArray()
                // Always builds nine values. A short or missing array is padded with 0 and extra
                // entries are ignored, so [8, 6] becomes 8, 6 and seven zeros.
                val values = IntArray(9) { arr.optInt(it, 0) }
                onDrawbarsState?.invoke(manual, values)
            }
            "state_leslie" -> {
                onLeslieState?.invoke(
                    json.optBoolean("enable", true),
                    json.optInt("speed", 1),
                    json.optBoolean("brake", false)
                )
            }
            "state_effects" -> {
                onEffectsState?.invoke(
                    json.optBoolean("reverbEnable", true),
                    json.optDouble("reverbMix", 0.1).toFloat(),
                    json.optBoolean("odEnable", false),
                    json.optDouble("odAmount", 0.0).toFloat()
                )
            }
            "state_volumes" -> {
                onVolumesState?.invoke(
                    json.optDouble("master", 1.0).toFloat(),
                    json.optDouble("expression", 1.0).toFloat(),
                    json.optDouble("swell", 1.0).toFloat()
                )
            }
            "state_percussion" -> {
                onPercussionState?.invoke(
                    json.optBoolean("on", false),
                    json.optInt("volume", 0),
                    json.optInt("decay", 0),
                    json.optInt("harmonic", 0)
                )
            }
            "state_vibrato" -> {
                onVibratoState?.invoke(
                    json.optBoolean("upper", false),
                    json.optBoolean("lower", false),
                    json.optInt("vibratoType", 0)
                )
            }
            "state_preset" -> {
                onPresetState?.invoke(
                    json.optInt("bank", 1),
                    json.optInt("upper", 1),
                    json.optInt("lower", 1)
                )
            }
        }
    }

    private fun startHeartbeat() {
        heartbeat?.cancel(false)
        // The task runs on its own scheduler thread but only queues work, so the actual write
        // still happens on txExecutor.
        heartbeat = heartbeatExecutor.scheduleAtFixedRate({
            if (connected.get()) {
                sendMessage(JSONObject().put("type", "heartbeat"))
            }
        }, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * Messages are dropped without notice when there is no writer or running is false, such as
     * after a disconnection.
     */
    private fun sendMessage(json: JSONObject) {
        txExecutor.execute {
            try {
                val w = writer
                if (w != null && running.get()) {
                    w.println(json.toString())
                    // PrintWriter keeps a failed write to itself; checkError tells of it
                    if (w.checkError()) disconnect()
                    Log.d(TAG, "TX: ${json.optString("type", "?")}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Send error: ${e.message}", e)
            }
        }
    }

    // === Send methods ===

    fun setDrawbar(manual: Int, index: Int, value: Int) {
        // Like every setter below, it returns without sending until the server has acknowledged
        // the handshake.
        if (!connected.get()) return
        sendMessage(JSONObject().apply {
            put("type", "drawbar")
            put("manual", manual)
            put("index", index)
            // Clamped to 0..8, so 11 is sent as 8 and -2 as 0.
            put("value", value.coerceIn(0, 8))
        })
    }

    /**
     * Neither param nor value is checked here; the server receives them as given.
     */
    fun setPercussion(param: String, value: Int) {
        if (!connected.get()) return
        sendMessage(JSONObject().apply {
            put("type", "percussion")
            put("param", param)
            put("value", value)
        })
    }

    fun setVibrato(param: String, value: Int) {
        if (!connected.get()) return
        sendMessage(JSONObject().apply {
            put("type", "vibrato")
            put("param", param)
            put("value", value)
        })
    }

    fun setLeslieSpeed(speed: Int) {
        if (!connected.get()) return
        sendMessage(JSONObject().apply {
            put("type", "leslie")
            put("param", "speed")
            // Clamped to 0..2, so 5 is sent as 2.
            put("value", speed.coerceIn(0, 2))
        })
    }

    fun setExpression(value: Float) {
        if (!connected.get()) return
        sendMessage(JSONObject().apply {
            put("type", "volume")
            put("param", "expression")
            // Clamped to the 0..1 range, so 1.3f is sent as 1.0.
            put("value", value.coerceIn(0f, 1f))
        })
    }

    fun setReverbMix(value: Float) {
        if (!connected.get()) return
        sendMessage(JSONObject().apply {
            put("type", "effect")
            put("effect", "reverb")
            put("param", "mix")
            put("value", value.coerceIn(0f, 1f))
        })
    }

    fun loadPreset(manual: Int, index: Int) {
        if (!connected.get()) return
        sendMessage(JSONObject().apply {
            put("type", "preset")
            put("action", "load")
            put("manual", manual)
            // Clamped to 1..9, so 0 is sent as 1.
            put("index", index.coerceIn(1, 9))
        })
    }

    fun selectBank(bank: Int) {
        if (!connected.get()) return
        sendMessage(JSONObject().apply {
            put("type", "preset")
            put("action", "bank")
            // Clamped to 1..4, so 6 is sent as 4.
            put("index", bank.coerceIn(1, 4))
        })
    }

    fun requestState() {
        if (!connected.get()) return
        sendMessage(JSONObject().put("type", "request_state"))
    }

    private fun handleDisconnection() {
        // getAndSet makes this the single point where a session counts as ended, so repeated calls
        // from disconnect(), the read loop's finally and a send failure fire onDisconnected at
        // most once.
        val wasConnected = connected.getAndSet(false)
        running.set(false)
        // Close errors are ignored because the connection is being dropped anyway; closing also
        // unblocks a pending readLine.
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        writer = null
        reader = null
        if (wasConnected) {
            onDisconnected?.invoke()
        }
    }

    fun disconnect() {
        Log.i(TAG, "Disconnecting...")
        // Clearing running first makes the read loop treat the exception from the closed socket as
        // an expected shutdown and exit quietly.
        running.set(false)
        handleDisconnection()
    }
}
