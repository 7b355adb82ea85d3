/*
 * Runs a TCP server on the fixed remote port, announces it over DNS-SD, and turns each
 * newline-terminated JSON line from a connected client into a RemoteCommand. Volume actions are
 * applied locally through AudioManager before every parsed command is published on commands. start
 * launches one accept loop on the IO dispatcher, and each client is read in its own child
 * coroutine. stop shuts down the job, the sockets and the mDNS registration, after which start can
 * build a fresh server.
 */
package ge.senseitv.player.remote

import android.content.Context
import android.media.AudioManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class LanRemoteServer(private val context: Context) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var acceptJob: Job? = null
    private var serverSocket: ServerSocket? = null
    /**
     * Synchronized because client coroutines add and remove sockets concurrently while stop
     * iterates the set under the same lock.
     */
    private val clients = Collections.synchronizedSet(mutableSetOf<Socket>())
    private var nsdManager: NsdManager? = null
    private var regListener: NsdManager.RegistrationListener? = null
    /**
     * With no replay, commands emitted while nobody collects are lost; with collectors, up to 32
     * can queue before tryEmit returns false and drops the command.
     */
    private val _commands = MutableSharedFlow<RemoteCommand>(extraBufferCapacity = 32)
    val commands: SharedFlow<RemoteCommand> = _commands.asSharedFlow()

    fun start() {
        // Repeated calls do nothing while the loop runs; once stop nulls the job, a new server is
        // bound.
        if (acceptJob?.isActive == true) return
        acceptJob = scope.launch {
            // Absorbs a bind failure, such as the port already being in use, and the exception
            // accept throws once stop closes the socket, so the loop ends quietly.
            runCatching {
                val socket = ServerSocket(SENSEI_REMOTE_PORT).also { serverSocket = it }
                // Registration happens only after the bind succeeded, using the bound port.
                registerMdns(socket.localPort)
                while (isActive && !socket.isClosed) {
                    val client: Socket = socket.accept().also { clients += it }
                    // Child of the accept job, so cancelling it also cancels the readers, though a
                    // blocked readLine returns only when its socket is closed.
                    launch {
                        runCatching {
                            client.use { s ->
                                val reader = BufferedReader(InputStreamReader(s.getInputStream()))
                                var line = reader.readLine()
                                while (line != null && isActive) {
                                    // A line that fails to parse yields null and is skipped
                                    // without dropping the connection.
                                    RemoteCommand.fromJsonLine(line)?.let {
                                        handleSystemShortcuts(it)
                                        _commands.tryEmit(it)
                                    }
                                    line = reader.readLine()
                                }
                            }
                        }
                        // Runs after use has closed the socket, whether the client disconnected or
                        // reading threw.
                        clients -= client
                    }
                }
            }
        }
    }

    private fun handleSystemShortcuts(cmd: RemoteCommand) {
        // Volume actions still reach tryEmit afterwards, so collectors see them too.
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        when (cmd.action) {
            RemoteAction.VOL_UP -> audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
            RemoteAction.VOL_DOWN -> audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
            RemoteAction.MUTE -> audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI)
            else -> {}
        }
    }

    private fun registerMdns(port: Int) {
        runCatching {
            val mgr = context.getSystemService(Context.NSD_SERVICE) as NsdManager
            nsdManager = mgr
            val info = NsdServiceInfo().apply {
                // "SenseiTV-" takes 9 characters, so only the first 23 characters of a longer
                // model name are kept.
                serviceName = "SenseiTV-${Build.MODEL}".take(32)
                serviceType = SENSEI_NSD_SERVICE_TYPE
                this.port = port
            }
            val listener = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {}
                override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
                override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {}
                override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
            }
            // Kept so stop can pass NsdManager the same listener instance it registered.
            regListener = listener
            mgr.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
        }
    }

    fun stop() {
        acceptJob?.cancel()
        acceptJob = null
        // Closing the socket makes a pending accept throw, which ends the accept loop.
        runCatching { serverSocket?.close() }
        serverSocket = null
        // Cancelling does not interrupt a blocking readLine, so connected remotes are closed here.
        synchronized(clients) { clients.forEach { runCatching { it.close() } }; clients.clear() }
        runCatching { regListener?.let { nsdManager?.unregisterService(it) } }
        regListener = null
    }
}
