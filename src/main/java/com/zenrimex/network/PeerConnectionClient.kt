/*
 * Sets up a WebRTC peer connection with one data channel and exchanges its offer, answer and ICE
 * candidates either as binary packets over a UDP transport or as JSON over a websocket signalling
 * server. initPeerConnection builds the connection and creates the offer; the SDP and ICE
 * callbacks hand each local item to sendRtcCommand or sendRtcJson, which number it from a shared
 * counter and queue it until the peer acknowledges it. Incoming transport packets reach
 * handleRtcCommand through receiveLoop, while websocket text is parsed in the listener; both paths
 * apply remote answers and candidates and drop acknowledged items from the queues. resendLostMsg
 * repeats queued items each second until the data channel opens, closed is set or 10 s pass. Once
 * the channel is open, payloads go out through send or sendToMBusChannel and incoming ones reach
 * the registered listeners.
 */
package com.zenrimex.network

import android.content.Context
import android.util.Log
import app.connection.UdpConnection
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import app.crypto.HttpClient
import app.crypto.AndroidUtils.readIntBE
import app.crypto.AndroidUtils.writeIntBE

/**
 * WebRTC peer connection client. Signalling messages travel either through a
 * websocket server or over a direct transport.
 */
class PeerConnectionClient(
    val context: Context,
    val connectionEvent: ConnectionEvents,
    val alias: String,
    debug: Boolean,
) {

    /**
     * Of these values, this class itself reports only Authenticated (channel open), Disconnected
     * (channel closed while closed is false), RejectRemote (server rejection) and Failed (resend
     * timeout).
     */
    enum class ConnectionState {
        Connecting, Authenticated, Failed, RequirePsw, WaitForConfirm, Disconnected, Authenticating, Connected,
        Rejected, WrongPsw, ApplyCredential, SendCredential, WrongCredential, CredentialExpired, ApplyCredentialFailed,
        CredentialNotAllow, RejectRemote
    }

    /**
     * Stays null on the signalling-server path, which receives through the websocket listener
     * instead.
     */
    private var receiveJob: Job? = null

    // this is the observers that we may need to inform what's happening
    interface ConnectionListener {
        /**
         * The default body does nothing; each call gets a new array holding one data channel
         * message.
         */
        fun onMessage(bytes: ByteArray) {}
    }

    /**
     * Guards rtcMsgId, localMsgs and pendingCmds, which are used by the send paths, the resend
     * coroutine and the ack handlers on different threads.
     */
    private val cmdLock = Any()
    /**
     * Guards only the listeners list; callbacks are invoked outside it, on a snapshot.
     */
    private val listenerLock = Any()
    private val listeners = ArrayList<ConnectionListener>()

    /**
     * Registered on the data channel in initPeerConnection; it turns channel state into connection
     * events and fans incoming messages out to listeners.
     */
    private val dataChannelObserver = object : DataChannel.Observer {

        override fun onStateChange() {
            // Returns early once close() has cleared dataChannel, so a late callback reports
            // nothing.
            val state = dataChannel?.state() ?: return
            Log.e("ds", "data channel onStateChange $state")
            when (state) {
                DataChannel.State.OPEN -> {
                    // Setting this flag is what stops receiveLoop and resendLostMsg, since both
                    // check it on every pass.
                    isChannelOpen = true
                    connectionEvent.onConnectionStateChanged(context, ConnectionState.Authenticated)
                }
                DataChannel.State.CLOSED -> {
                    // closed is set first in close() and on a remote rejection, so a closure the
                    // client caused is not reported as Disconnected.
                    if (!closed) {
                        connectionEvent.onConnectionStateChanged(context, ConnectionState.Disconnected)
                    }
                }
                else -> {
                }
            }
        }

        override fun onBufferedAmountChange(previousAmount: Long) {

        }

        override fun onMessage(buffer: DataChannel.Buffer) {
            // Copies just the remaining bytes into a new array, so listeners get a standalone
            // payload rather than the library's buffer.
            val bytes = ByteArray(buffer.data.remaining())
            buffer.data.get(bytes)
            // The snapshot is taken under the lock and iterated outside it, so a listener may add
            // or remove listeners from inside onMessage without holding up addListener.
            val targets = synchronized(listenerLock) { ArrayList(listeners) }
            targets.forEach { it.onMessage(bytes) }
        }

    }

    private var dataChannel: DataChannel? = null
    private val iceServers = ArrayList<PeerConnection.IceServer>()

    private var receivedMsgIds = ArrayList<Int>() // ids of rtc messages already handled
    var localMsgs = ArrayList<ByteArray>() // messages resent until the peer acknowledges them

    private var resendJob: Job? = null
    var pendingCmds = ArrayList<JSONObject>() // cmds pending, waiting to be acknowledged by target

    var closed: Boolean = false
    var isChannelOpen: Boolean = false
        private set
    /**
     * Reads the live channel state on each call, unlike isChannelOpen, which is set when the OPEN
     * state is seen.
     */
    val isConnected: Boolean
        get() = dataChannel?.state() == DataChannel.State.OPEN

    /**
     * One counter numbers both binary commands and JSON messages; it is incremented under cmdLock
     * before use, so the first id sent is 1.
     */
    private var rtcMsgId = 0

    /**
     * Stays empty on the transport path; on the server path every outgoing JSON carries it as
     * targetHostId.
     */
    private var targetId = ""
    private var webSocket: WebSocket? = null
    private var peerConnection: PeerConnection? = null
    private var peerConnectionFactory: PeerConnectionFactory? = null
    /**
     * A non-null value selects binary packets in the ICE and SDP callbacks and in resendLostMsg;
     * null selects the websocket path.
     */
    var transport: UdpConnection? = null
        private set

    /**
     * for a host reached over a direct transport
     */
    constructor(
        context: Context,
        alias: String,
        connectionEvent: ConnectionEvents,
        transport: UdpConnection?,
        debug: Boolean,
    ) : this(context, connectionEvent, alias, debug) {
        // Assigned before initPeerConnection, because the offer and candidate callbacks check
        // transport to choose binary packets over JSON.
        this.transport = transport
        initPeerConnection()

        // Both jobs end only through closed or isChannelOpen, or for the resend loop through
        // its 10 s timeout.
        receiveJob = GlobalScope.launch(Dispatchers.IO) { receiveLoop() }
        resendJob = GlobalScope.launch(Dispatchers.IO) { resendLostMsg() }
    }

    /**
     * for a host reached through a signalling server
     */
    constructor(
        context: Context,
        alias: String,
        connectionEvent: ConnectionEvents,
        severUrl: String,
        targetID: String,
        debug: Boolean,
    ) : this(context, connectionEvent, alias, debug) {
        // Stored before the socket opens, since every JSON sent from then on gets it as
        // targetHostId.
        this.targetId = targetID

        val request = Request.Builder()
            .url(severUrl)
            .build()

        // The peer connection is built only in onOpen, so the offer is not produced before the
        // signalling socket can carry it.
        webSocket = HttpClient.ClientProvider.create().build()
            .newWebSocket(request, object : WebSocketListener() {
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    super.onClosed(webSocket, code, reason)
                    Log.e("ds", "websocket onclose")
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    super.onFailure(webSocket, t, response)
                    Log.e("ds", "websocket onFailure, ${t.localizedMessage}, $response")
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    super.onMessage(webSocket, bytes)
                    Log.e("ds", "bin onMessage")
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    super.onMessage(webSocket, text)
                    val json: JSONObject
                    try {
                        json = JSONObject(text)
                        Log.e("ds", "text onMessage $text, $json, ${json.has("rejected")} ")
                        when {
                            // Setting closed stops the resend loop on its next pass and keeps a
                            // later channel close from reporting Disconnected.
                            json.has("rejected") -> {
                                /**
                                 * Peer denied client connection
                                 */
                                closed = true
                                this@PeerConnectionClient.connectionEvent.onConnectionStateChanged(
                                    context, ConnectionState.RejectRemote
                                )
                            }
                            json.has("receivedMsg") -> {
                                /**
                                 * RTC_CMD_MSG_RECEIVED
                                 */
                                synchronized(cmdLock) {
                                    val rtcMsgId = json.getInt("receivedMsg")
                                    // Acks are matched from the head of the list: dropWhile
                                    // removes leading entries while their rtcMsgId equals the
                                    // acked id, so pending ids [3, 4] with ack 3 leave [4].
                                    pendingCmds = pendingCmds.dropWhile {
                                        Log.e("rtc", "dropWhile ${it.getInt("rtcMsgId")}, $rtcMsgId")
                                        it.getInt("rtcMsgId") == rtcMsgId
                                    }.toCollection(ArrayList())
                                    Log.e("rtc", "RTC_CMD_MSG_RECEIVED left ${pendingCmds.count()}")
                                }
                            }
                            // Only an answer that carries an sdp field is applied, since this side
                            // always creates the offer.
                            json.has("type") -> {
                                if (json.getString("type") == "answer") {
                                    if (json.has("sdp")) {
                                        val sdp = SessionDescription(
                                            SessionDescription.Type.ANSWER, json.getString("sdp")
                                        )
                                        peerConnection?.setRemoteDescription(sdpObserver, sdp)
                                    }
                                }
                            }
                            // A message counts as a candidate only when all three fields are
                            // present; any other shape falls through to the empty else.
                            json.has("sdpMid") && json.has("sdpMLineIndex") && json.has("candidate") -> {
                                val candidate = IceCandidate(
                                    json.getString("sdpMid"),
                                    json.getInt("sdpMLineIndex"),
                                    json.getString("candidate")
                                )

                                peerConnection?.addIceCandidate(candidate)
                            }
                            else -> {

                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        // A malformed message is rethrown as an IOException without the
                        // JSONException as its cause; the stack trace is printed just before.
                        throw IOException("parse json failed", null)
                    }
                }

                override fun onOpen(webSocket: WebSocket, response: Response) {
                    super.onOpen(webSocket, response)

                    Log.e("ds", "websocket server connected, connecting to target pc")
                    // Builds the connection, data channel and offer at this point, once the socket
                    // can carry the offer.
                    initPeerConnection()
                }
            })
        // Launched at once, so the 10 s timeout in resendLostMsg also covers the time spent
        // opening the websocket.
        resendJob = GlobalScope.launch(Dispatchers.IO) { resendLostMsg() }
    }

    /**
     * Order matters: the data channel is created before createOffer so the offer describes it, and
     * the offer then arrives in sdpObserver.onCreateSuccess, which sends it on.
     */
    private fun initPeerConnection() {
        val initializationOptions =
            PeerConnectionFactory.InitializationOptions.builder(context)
                .createInitializationOptions()
        PeerConnectionFactory.initialize(initializationOptions)
        val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        peerConnectionFactory = factory

        // Each call appends these nine STUN servers to the shared list before the configuration is
        // built from it.
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.services.mozilla.com").createIceServer())
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
        iceServers.add(PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer())
        iceServers.add(PeerConnection.IceServer.builder("stun:stun2.l.google.com:19302").createIceServer())
        iceServers.add(PeerConnection.IceServer.builder("stun:stun3.l.google.com:19302").createIceServer())
        iceServers.add(PeerConnection.IceServer.builder("stun:stun4.l.google.com:19302").createIceServer())
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.iptel.org").createIceServer())
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.xten.com").createIceServer())
        iceServers.add(PeerConnection.IceServer.builder("stun:stunserver.org").createIceServer())
        peerConnection = factory.createPeerConnection(PeerConnection.RTCConfiguration(iceServers), peerObserver)

        val dcInit = DataChannel.Init()
        // The observer is registered right away so the transition to OPEN is not missed.
        dataChannel = peerConnection?.createDataChannel("mbus", dcInit)?.also {
            it.registerObserver(dataChannelObserver)
        }

        // An empty MediaConstraints asks for a default offer; no audio or video tracks are added
        // here.
        peerConnection?.createOffer(sdpObserver, MediaConstraints())
    }

    private val peerObserver = object : PeerConnection.Observer {
        override fun onSignalingChange(newState: PeerConnection.SignalingState) {

        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) {
            Log.e("ds", "onIceConnectionReceivingChange $receiving")
        }

        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
            Log.e("ds", "onIceGatheringChange $newState")
        }

        // Trickles each local candidate as soon as it is gathered, as a numbered message that is
        // resent until acknowledged.
        override fun onIceCandidate(candidate: IceCandidate) {
            Log.e("ds", "onIceCandidate $candidate")
            if (transport != null) {
                val mid = candidate.sdpMid.toByteArray(Charset.forName("US-ASCII"))
                val cand = candidate.sdp.toByteArray(Charset.forName("US-ASCII"))
                // RTC_CMD_CANDIDATE, laid out as handleRtcCommand reads it
                val cmd = ByteArray(17 + mid.size + cand.size)
                // Layout: byte 0 is type 3, bytes 1-4 the id filled in by sendRtcCommand, 5-8
                // sdpMLineIndex, 9-12 the mid length, then the mid, a 4-byte candidate length and
                // the candidate; a 1-byte mid and a 50-byte candidate give 68 bytes, with the
                // length at 14 and the candidate from 18.
                cmd[0] = 3
                writeIntBE(candidate.sdpMLineIndex, cmd, 5)
                writeIntBE(mid.size, cmd, 9)
                mid.copyInto(cmd, 13)
                writeIntBE(cand.size, cmd, 13 + mid.size)
                cand.copyInto(cmd, 17 + mid.size)
                sendRtcCommand(cmd)
            } else {
                // Keys match those the websocket listener reads back when the peer sends its own
                // candidates.
                val json = JSONObject()
                json.put("sdpMid", candidate.sdpMid)
                json.put("sdpMLineIndex", candidate.sdpMLineIndex)
                json.put("candidate", candidate.sdp)
                sendRtcJson(json)
            }
        }

        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {
        }

        override fun onAddStream(stream: MediaStream) {
        }

        override fun onRemoveStream(stream: MediaStream) {
        }

        override fun onDataChannel(channel: DataChannel) {
        }

        override fun onRenegotiationNeeded() {
        }
    }

    /**
     * Shared by createOffer, setLocalDescription and setRemoteDescription, so onSetSuccess and
     * onSetFailure log the results of both set calls.
     */
    private val sdpObserver = object : SdpObserver {
        override fun onSetFailure(error: String) {
            Log.e("ds", "onSetFailure $error")
        }

        override fun onSetSuccess() {
            Log.e("ds", "onSetSuccess")
        }

        override fun onCreateSuccess(description: SessionDescription) {
            Log.e("ds", "onCreateSuccess $description")
            // Applying the offer locally starts ICE gathering, which leads to the onIceCandidate
            // calls above.
            peerConnection?.setLocalDescription(this, description)
            if (transport != null) {
                val sdp = description.description.toByteArray(Charset.forName("US-ASCII"))
                // RTC_CMD_OFFER, laid out like the answers handleRtcCommand reads
                val cmd = ByteArray(10 + sdp.size)
                // Offer layout: byte 0 is type 1, bytes 1-4 the id set by sendRtcCommand, byte 5
                // the SessionDescription.Type ordinal, 6-9 the SDP length and the SDP from 10; a
                // 300-byte SDP gives a 310-byte packet.
                cmd[0] = 1
                cmd[5] = description.type.ordinal.toByte()
                writeIntBE(sdp.size, cmd, 6)
                sdp.copyInto(cmd, 10)
                sendRtcCommand(cmd)
            } else {
                val json = JSONObject()
                // The type is sent as the lower-case enum name, the same form the listener
                // compares against for answers.
                json.put("type", description.type.name.lowercase())
                json.put("sdp", description.description)
                sendRtcJson(json)
            }
        }

        override fun onCreateFailure(error: String) {
            Log.e("ds", "onCreateFailure")
        }
    }

    /**
     * Parses one signalling packet with its leading 51 already stripped; lengths are range-checked
     * against bs.size before copying, and packets that fail a check are dropped without notice.
     */
    private fun handleRtcCommand(bs: ByteArray) {
        if (bs.isEmpty()) return
        when (bs[0].toInt()) {
            2 -> {
                /**
                 * RTC_CMD_ANSWER
                 */
                if (bs.size < 10) return
                val typeIndex = bs[5].toInt()
                val types = SessionDescription.Type.values()
                if (typeIndex !in types.indices) return
                // The SDP must fit after the 10-byte header: a 110-byte packet allows sdpLen up to
                // 100.
                val sdpLen = readIntBE(bs, 6)
                if (sdpLen < 0 || sdpLen > bs.size - 10) return

                // The ack goes out before the duplicate check, so a resent copy is acknowledged
                // again in case the earlier ack was lost and the sender is still retrying.
                val rtcMsgId = readIntBE(bs, 1)
                val reply = ByteArray(5)
                reply[0] = 4//RTC_CMD_MSG_RECEIVED
                writeIntBE(rtcMsgId, reply, 1)
                // Replies carry the same 51 prefix that receiveLoop expects on incoming packets.
                transport?.write(byteArrayOf(51) + reply)

                // skip messages that were already handled
                if (receivedMsgIds.any { it == rtcMsgId }) return
                // Ids are kept for the whole life of the object, so each id is applied at most
                // once.
                receivedMsgIds.add(rtcMsgId)

                val type = types[typeIndex]
                val sdpBB = ByteBuffer.allocate(sdpLen)
                sdpBB.put(bs, 10, sdpLen)
                (sdpBB as Buffer).flip()
                val sdpStr: CharBuffer = Charset.forName("US-ASCII").decode(sdpBB)
                val sdp = SessionDescription(type, sdpStr.toString())
                peerConnection?.setRemoteDescription(sdpObserver, sdp)
                Log.e("ds", "setRemoteDescription, $sdpStr")
            }
            3 -> {
                /**
                 * RTC_CMD_CANDIDATE
                 */
                if (bs.size < 13) return
                val rtcMsgId = readIntBE(bs, 1)
                val reply = ByteArray(5)
                reply[0] = 4//RTC_CMD_MSG_RECEIVED
                writeIntBE(rtcMsgId, reply, 1)
                transport?.write(byteArrayOf(51) + reply)

                // skip messages that were already handled
                if (receivedMsgIds.any { it == rtcMsgId }) return
                receivedMsgIds.add(rtcMsgId)

                val sdpMLineIndex = readIntBE(bs, 5)
                var pos = 9
                val sdpMidLen = readIntBE(bs, pos)
                // The mid may use at most the bytes after the 13-byte header; the check after it
                // then requires 4 more bytes for the candidate length.
                if (sdpMidLen < 0 || sdpMidLen > bs.size - 13) return
                val midBB = ByteBuffer.allocate(sdpMidLen)
                midBB.put(bs, pos + 4, sdpMidLen)
                (midBB as Buffer).flip()
                val sdpMid = Charset.forName("US-ASCII").decode(midBB).toString()

                // pos moves past the mid length field and the mid: with a 1-byte mid, pos becomes
                // 14.
                pos += sdpMidLen + 4
                if (pos > bs.size - 4) return
                val candidateLen = readIntBE(bs, pos)
                // The candidate must end within the packet: with pos 14 in a 68-byte packet,
                // candidateLen may be at most 50.
                if (candidateLen < 0 || candidateLen > bs.size - pos - 4) return
                val sdpBB = ByteBuffer.allocate(candidateLen)
                sdpBB.put(bs, pos + 4, candidateLen)
                (sdpBB as Buffer).flip()
                val candidate = Charset.forName("US-ASCII").decode(sdpBB).toString()

                val iceCandidate = IceCandidate(
                    sdpMid, sdpMLineIndex, candidate
                )

                peerConnection?.addIceCandidate(iceCandidate)
                Log.e("ds", "addIceCandidate, $iceCandidate")
            }
            4 -> {
                /**
                 * RTC_CMD_MSG_RECEIVED
                 */
                if (bs.size < 5) return
                synchronized(cmdLock) {
                    val rtcMsgId = readIntBE(bs, 1)
                    Log.e("rtc", "RTC_CMD_MSG_RECEIVED before ${localMsgs.count()}")
                    // Same head-only matching as the websocket ack, with the id read from bytes
                    // 1-4 of each stored command.
                    localMsgs =
                        localMsgs.dropWhile {
                            val candidateId = readIntBE(it, 1)
                            Log.e("rtc", "dropWhile $candidateId, $rtcMsgId")
                            candidateId == rtcMsgId
                        }.toCollection(ArrayList())
                    Log.e("rtc", "RTC_CMD_MSG_RECEIVED left ${localMsgs.count()}")
                }
            }
            else -> {
            }
        }
    }

    /**
     * Runs once per client on an IO coroutine; each pass sends every unacknowledged item again,
     * then checks for exit and waits a second, so on the transport path the first pass repeats
     * what sendRtcCommand has just sent.
     */
    private suspend fun resendLostMsg() {
        val startTime = System.currentTimeMillis()
        if (transport != null) {
            while (true) {
                // The lock is held while sending, so an ack handler cannot swap the queue in the
                // middle of a pass.
                synchronized(cmdLock) {
                    Log.e("rtc", "resendLostMsg ${localMsgs.count()}")
                    localMsgs.forEach { localCmd ->
                        transport?.write(byteArrayOf(51) + localCmd)
                    }
                }
                if (isChannelOpen || closed) {
                    Log.e("rtc", "resendLostMsg quit $isChannelOpen")
                    break
                } else {
                    // The 10 s count starts when the loop starts, not at the last ack: unless
                    // closed or isChannelOpen is set within about 10 s, Failed is reported,
                    // even with nothing left to resend.
                    if (System.currentTimeMillis() - startTime > 1000 * 10) {
                        // local peer failed to connect to target - 10 seconds timeout
                        Log.e("rtc", "connect failed after 10 seconds, stop resend")
                        connectionEvent.onConnectionStateChanged(
                            this@PeerConnectionClient.context, ConnectionState.Failed
                        )
                        Log.e("rtc", "resendLostMsg quit $isChannelOpen")
                        break
                    } else {
                        delay(1000)
                    }
                }
            }
        } else {
            // pendingCmds holds the same JSON objects that were first sent, so each resend keeps
            // its rtcMsgId and targetHostId.
            while (true) {
                synchronized(cmdLock) {
                    Log.e("rtc", "resendLostMsg ${pendingCmds.count()}")
                    pendingCmds.forEach { localCmd ->
                        sendWebSocketJson(localCmd)
                    }
                }
                if (isChannelOpen || closed) {
                    Log.e("rtc", "resendLostMsg quit $isChannelOpen")
                    break
                }
                if (System.currentTimeMillis() - startTime > 1000 * 10) {
                    // local peer failed to connect to target - 10 seconds timeout
                    connectionEvent.onConnectionStateChanged(
                        this@PeerConnectionClient.context, ConnectionState.Failed
                    )
                    Log.e("rtc", "resendLostMsg quit $isChannelOpen")
                    break
                } else {
                    delay(1000)
                }
            }
        }

    }

    /**
     * Polls the transport until closed or the channel is open; only packets tagged 51 are passed
     * on, without the tag, and an IOException is printed before the next read.
     */
    private fun receiveLoop() {
        // Reused for every packet; handleRtcCommand gets a copy of just the received bytes, so the
        // next read does not alter it.
        val tb = ByteArray(1024)

        while (!closed && !isChannelOpen) {
            try {
                // read incoming packets and handle rtc commands
                val count = transport?.receiveDirect(tb) ?: continue
                // Counts outside 1..1024 are skipped, so the slice below never runs past the
                // buffer.
                if (count <= 0 || count > tb.size) continue

                when (tb[0].toInt()) {
                    51 -> handleRtcCommand(tb.sliceArray(1 until count))
                    else -> {
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Gives the command (bytes 1..4 left free) the next message id, keeps it in localMsgs until it
     * is acknowledged and sends it once now.
     */
    private fun sendRtcCommand(cmd: ByteArray) {
        synchronized(cmdLock) {
            writeIntBE(++rtcMsgId, cmd, 1)
            localMsgs.add(cmd)
        }
        // The write happens outside the lock; resendLostMsg repeats it until the ack for this id
        // removes the entry.
        transport?.write(byteArrayOf(51) + cmd)
    }

    /**
     * JSON counterpart of sendRtcCommand: it numbers, queues and sends the message while holding
     * cmdLock.
     */
    private fun sendRtcJson(json: JSONObject) {
        synchronized(cmdLock) {
            json.put("rtcMsgId", ++rtcMsgId)
            pendingCmds.add(json)
            sendWebSocketJson(json)
        }
    }

    /**
     * Changes the given object by adding targetHostId; nothing is sent while webSocket is null, as
     * on the transport path.
     */
    fun sendWebSocketJson(json: JSONObject) {
        json.put("targetHostId", targetId)
        Log.e("ds", "webSocketSendCipher $json")
        webSocket?.send(json.toString())
    }

    /**
     * A listener that is already registered is ignored, so each listener gets each message once.
     */
    fun addListener(event: ConnectionListener) =
        synchronized(listenerLock) {
            if (!listeners.contains(event))
                listeners.add(event)
        }

    fun removeListener(event: ConnectionListener) {
        synchronized(listenerLock) {
            listeners.remove(event)
        }
    }


    interface ConnectionEvents {
        fun onConnectionStateChanged(context: Context, state: ConnectionState)
    }

    /**
     * closed is set first so the CLOSED callback reports nothing and both loops stop; the peer
     * connection is disposed before its factory, and the websocket is closed with the
     * normal-closure code 1000.
     */
    fun close() {
        closed = true
        dataChannel?.close()
        Log.e("ds", "peerConnection close end $peerConnection, ${peerConnection?.connectionState()}")
        peerConnection?.close()
        peerConnection?.dispose()
        peerConnection = null
        dataChannel = null
        peerConnectionFactory?.dispose()
        peerConnectionFactory = null
        webSocket?.close(1000, null)
        Log.e("ds", "webrtc closed")
    }

    // Packets leave one after another, in the order of the calls.
    private val mBusDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * Returns at once; the send runs later on the single-lane dispatcher and uses whatever
     * dataChannel holds at that moment.
     */
    fun sendToMBusChannel(array: ByteArray) {
        GlobalScope.launch(mBusDispatcher) {
            dataChannel?.send(DataChannel.Buffer(ByteBuffer.wrap(array), true))
        }
    }

    /**
     * Sends on the caller's thread as a binary buffer, outside the ordering kept by
     * sendToMBusChannel.
     */
    fun send(array: ByteArray) {
        dataChannel?.send(DataChannel.Buffer(ByteBuffer.wrap(array), true))
    }

    companion object
}
