/*
 * Finds TVs on the local network by DNS-SD discovery of two service types and publishes them as a
 * list in a StateFlow. It then opens a TCP socket to a chosen device and writes remote commands to
 * it. Both discovery listeners feed onServiceFound, which runs resolves one at a time through a
 * shared queue and flag. connect must succeed before send writes anything, and a failed write
 * tears the connection down.
 */
package ge.senseitv.player.remote

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LanRemoteClient(context: Context) {
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val _devices = MutableStateFlow<List<DiscoveredTvDevice>>(emptyList())
    val devices: StateFlow<List<DiscoveredTvDevice>> = _devices.asStateFlow()
    private val _connectedDevice = MutableStateFlow<DiscoveredTvDevice?>(null)
    val connectedDevice: StateFlow<DiscoveredTvDevice?> = _connectedDevice.asStateFlow()

    private var senseiListener: NsdManager.DiscoveryListener? = null
    private var androidTvListener: NsdManager.DiscoveryListener? = null
    private var socket: Socket? = null
    private var writer: OutputStreamWriter? = null
    // NsdManager runs one resolve at a time and fails an overlapping one as already active, so
    // services found meanwhile wait here with the listener that found them.
    private val pendingResolves = ArrayDeque<Pair<NsdManager.DiscoveryListener, NsdServiceInfo>>()
    /**
     * True while a resolve is in flight; read and written only under the pendingResolves monitor,
     * together with the queue.
     */
    private var resolving = false

    fun startDiscovery() {
        // Stops any earlier listeners first, so repeated calls never leave old discoveries
        // running.
        stopDiscovery()
        senseiListener = createDiscoveryListener(isSensei = true).also {
            // Registration errors are swallowed, so a type that fails to start just yields no
            // devices.
            runCatching { nsdManager.discoverServices(SENSEI_NSD_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, it) }
        }
        androidTvListener = createDiscoveryListener(isSensei = false).also {
            runCatching { nsdManager.discoverServices(ANDROID_TV_NSD_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, it) }
        }
    }

    private fun createDiscoveryListener(isSensei: Boolean): NsdManager.DiscoveryListener = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(regType: String) = Unit
        override fun onServiceFound(service: NsdServiceInfo) {
            synchronized(pendingResolves) {
                // `this` is the discovery listener, so a queued service later re-enters the same
                // onServiceFound with its own isSensei.
                if (resolving) { pendingResolves.addLast(this to service); return }
                resolving = true
            }
            runCatching {
                nsdManager.resolveService(service, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = resolveNext()
                    override fun onServiceResolved(info: NsdServiceInfo) {
                        // Releases the flag before using the result, so the queue keeps moving
                        // even when host is null and this returns early.
                        resolveNext()
                        val host = info.host?.hostAddress ?: return
                        // Non-Sensei TVs are contacted on the player's fixed port, not the advertised one
                        val port = if (isSensei) info.port else SENSEI_REMOTE_PORT
                        val dev = DiscoveredTvDevice(info.serviceName, host, port, isSensei)
                        // A Sensei entry and an Android TV entry on one host both stay, but a
                        // second Sensei entry on that host replaces the first. Descending order
                        // puts Sensei players (true) first.
                        _devices.value = (_devices.value.filterNot { it.host == dev.host && it.isSenseiPlayer == dev.isSenseiPlayer } + dev)
                            .sortedByDescending { it.isSenseiPlayer }
                    }
                })
            }.onFailure { resolveNext() }
        }
        override fun onServiceLost(service: NsdServiceInfo) {
            // Matches by service name only, so entries of both kinds with that name are dropped.
            _devices.value = _devices.value.filterNot { it.name == service.serviceName }
        }
        override fun onDiscoveryStopped(serviceType: String) = Unit
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
    }

    private fun resolveNext() {
        val next = synchronized(pendingResolves) {
            resolving = false
            pendingResolves.removeFirstOrNull()
        } ?: return
        // Called outside the lock; onServiceFound sets the flag again itself.
        next.first.onServiceFound(next.second)
    }

    fun stopDiscovery() {
        senseiListener?.let { runCatching { nsdManager.stopServiceDiscovery(it) } }
        androidTvListener?.let { runCatching { nsdManager.stopServiceDiscovery(it) } }
        senseiListener = null
        androidTvListener = null
    }

    suspend fun connect(device: DiscoveredTvDevice): Result<Unit> = withContext(Dispatchers.IO) {
        // The previous connection is closed even if the new one fails, leaving no device
        // connected.
        disconnect()
        runCatching {
            val s = Socket()
            // Times out after 3000 ms. On failure, the Result holds the exception and socket and
            // writer stay null.
            s.connect(InetSocketAddress(device.host, device.port), 3000)
            socket = s
            writer = OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8)
            _connectedDevice.value = device
        }
    }

    /**
     * Only the host is trimmed; the name shows the ip as given.
     */
    suspend fun connectManualIp(ip: String): Result<Unit> = connect(
        DiscoveredTvDevice(name = "TV Box ($ip)", host = ip.trim(), port = SENSEI_REMOTE_PORT, isSenseiPlayer = true)
    )

    suspend fun send(action: RemoteAction, payload: String = ""): Boolean = withContext(Dispatchers.IO) {
        // No writer means not connected, so nothing is attempted.
        val w = writer ?: return@withContext false
        runCatching {
            w.write(RemoteCommand(action, payload).toJsonLine())
            w.flush()
            true
        }.getOrElse {
            // A failed write also clears connectedDevice, so later sends return false until
            // connect is called again.
            disconnect()
            false
        }
    }

    fun disconnect() {
        // Each close is wrapped separately, so a failing writer close still closes the socket.
        runCatching { writer?.close() }
        runCatching { socket?.close() }
        writer = null
        socket = null
        _connectedDevice.value = null
    }
}
