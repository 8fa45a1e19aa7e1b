/*
 * Runs a UDP link to a server over two sockets: a client socket on a free local port that sends
 * every datagram and receives the one-byte acknowledgements, and a socket bound to port that gets
 * connect replies, discovery replies and stream data. Discovery either broadcasts a request or
 * only listens, and passes each parsed reply to a ServerListener. connectToPc or connectTo then
 * resend a request until the server answers, and reply 6 stores the server in connectedServer.
 * After that, send, enqueue and write only queue datagrams in sendList under the sendNotify lock,
 * and SendThread delivers them, while the send*Surely methods send and wait for an acknowledgement
 * themselves; close flushes the queue, closes both sockets and stops the thread.
 */
package app.connection;

import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import profile.ConnectProfile;

public class UdpConnection implements Connection {
    /**
     * Largest payload one queued datagram may carry; send splits longer data into chunks of this
     * size.
     */
    public static final int sendBufferSize = 1464;
    /**
     * Bound to a free local port; every datagram leaves through it, and the send*Surely methods
     * read their one-byte acknowledgements from it.
     */
    public DatagramSocket mUDPClientSocket = null;
    /**
     * Lock guarding sendList; send, enqueue and close hold it, and SendThread waits on it for a
     * notify.
     */
    private final Object sendNotify = new Object();
    /**
     * Bound to port in the constructor; receives connect replies, discovery replies and the data
     * read by readInto.
     */
    public DatagramSocket m_udpRecvSocket = null;
    /**
     * Datagrams waiting for SendThread; touched only while holding sendNotify.
     */
    private ArrayList<byte[]> sendList = new ArrayList<>();
    /**
     * Set by stopSearch; the discovery loops clear it on entry and test it between receive
     * windows.
     */
    private boolean needStopScan = false;
    private final SendThread sendThread = new SendThread();
    /**
     * Both the server's destination port and the local port the receive socket binds to; the
     * constructor replaces this default.
     */
    public int port = 28451;
    /**
     * Set when a connect attempt gets reply 6 or by setServer; while it is null, SendThread leaves
     * queued data in sendList.
     */
    public ServerInfo connectedServer;


    /**
     * Drains sendList to connectedServer each time it is notified. The first IOException ends the
     * loop, and with it this thread, as does close().
     */
    private class SendThread extends Thread {
        @Override
        public void run() {
            try {
                while (true) {
                    synchronized (sendNotify) {
                        // Waits only when nothing is queued, so data added before the thread
                        // reached wait is still sent; wait releases sendNotify so send can add
                        // meanwhile.
                        if (sendList.isEmpty()) sendNotify.wait();
                        try {
                            //没连上的话，不发送数据
                            if (connectedServer == null || mUDPClientSocket == null)
                                continue;

                            for (int i = 0; i < sendList.size(); i++) {
                                //找到服务端地址
                                DatagramPacket packet = new DatagramPacket(sendList.get(i), sendList.get(i).length, connectedServer.getInetAddress(), port);
                                mUDPClientSocket.send(packet);
                            }
                            // Cleared only after every datagram went out; if a send throws, the
                            // loop ends and the rest stays in sendList for close to flush.
                            sendList.clear();
                        } catch (IOException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.e("udp", "send thread quit: ");
        }

    }

    /**
     * 在客户端模式下使用
     *
     * @param port    通信端口
     * @throws SocketException
     */
    public UdpConnection(int port) throws SocketException {

        // The client socket takes any free local port; its 1000 ms timeout bounds every
        // acknowledgement wait in the send*Surely methods.
        if (mUDPClientSocket == null) {
            mUDPClientSocket = new DatagramSocket();
            mUDPClientSocket.setSoTimeout(1000);
        }
        // Created unbound so SO_REUSEADDR can be set before bind, letting another socket share the
        // same port.
        if (m_udpRecvSocket == null) {
            m_udpRecvSocket = new DatagramSocket(null);
            m_udpRecvSocket.setReuseAddress(true);
            m_udpRecvSocket.bind(new InetSocketAddress(port));
            m_udpRecvSocket.setSoTimeout(1000);
        }
        this.port = port;
        // Started last, once both sockets and port are set, since the thread reads them when it
        // delivers.
        sendThread.start();
    }

    /**
     * Reply bytes 6 through 14 count as an answer; the connect loops also set 14 themselves when a
     * send or receive fails, so such failures end those loops too.
     */
    private boolean isServerFeedback(byte b) {
        boolean result = false;
        switch (b) {
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Sends bytes unchanged and waits for a one-byte reply: 127 gives true and 126 gives false at
     * once. Five timeouts or any other IOException give false. Example: timeout, timeout, then 127
     * returns true after three sends.
     */
    private boolean sendSurelyAndTestBusy(byte[] bytes, InetAddress address, int port) {
        boolean result = false;
        DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, port);

        // This sets the receive socket's timeout; the waits below read from the client socket,
        // which keeps its own 1000 ms timeout.
        setReceiveTimeout(1000);

        int i = 0;
        while (i < 5) {
            try {
                mUDPClientSocket.send(packet);
                byte[] feedback = new byte[1];
                DatagramPacket feedbackPacket = new DatagramPacket(feedback, feedback.length);

                mUDPClientSocket.receive(feedbackPacket);

                //其他回复不计入尝试次数
                if (feedback[0] == 126) {
                    break;
                } else if (feedback[0] == 127) {
                    result = true;
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (e instanceof SocketTimeoutException) {
                    //很有可能网络状况不太好，继续尝试（直到5次）
                    i++;
                    continue;
                }
                break;
            }
        }
        return result;
    }

    /**
     * 释放资源
     *
     * @return
     */
    @Override
    public Boolean close() {
        // Flushes what is still queued from the calling thread while holding the lock, so
        // SendThread cannot send the same data; a failed send drops that datagram and all after
        // it.
        synchronized (sendNotify) {
            try {
                for (byte[] data : sendList)
                    if (connectedServer != null && mUDPClientSocket != null)
                        mUDPClientSocket.send(new DatagramPacket(data, data.length, connectedServer.getInetAddress(), port));
            } catch (IOException e) {
                e.printStackTrace();
            }
            sendList.clear();
        }
        // The sockets close only after the flush, which needs the client socket.
        if (mUDPClientSocket != null)
            mUDPClientSocket.close();
        if (m_udpRecvSocket != null)
            m_udpRecvSocket.close();
        // Wakes the send thread from its wait, so it ends.
        sendThread.interrupt();

        // True even when the flush failed.
        return true;
    }

    /**
     * 控制端连接上目标主机
     *
     * @param profile
     * @return 服务端返回的结果
     */
    public byte connectToPc(ConnectProfile profile) {
        // Builds one registration datagram from the profile, resends it until the server answers,
        // and returns the last reply byte.
        ServerInfo serverInfo = profile.getServerInfo();
        String serName = profile.getClientName();
        String verifyCode = null;
        byte[] androidIDinBytes = profile.getHardwareId();
        try {
            // Replies arrive on the bound receive socket; 1000 ms per pass bounds the loop to
            // about five seconds when nothing answers.
            m_udpRecvSocket.setSoTimeout(1000);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        byte[] stringInBytes;
        try {
            // Java's UTF-16 encoder writes a big-endian byte order mark first, so "Pad" gives 2 +
            // 6 = 8 bytes; the length byte below is a cast, so more than 255 bytes would wrap.
            stringInBytes = serName.getBytes("UTF-16");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Returns 0, the same value as no reply.
            return 0;
        }

        // A single zero byte is sent as the version if it cannot be encoded.
        byte[] nameInBytes = {0};
        try {
            nameInBytes = profile.getClientVer().getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        // Holds "Android_" followed by the OS release in the platform default charset, e.g.
        // release "13" gives the 10 bytes "Android_13".
        byte[] AndroidInfoInBytes = new byte[8 + android.os.Build.VERSION.RELEASE.getBytes().length];

        AndroidInfoInBytes[0] = 'A';
        AndroidInfoInBytes[1] = 'n';
        AndroidInfoInBytes[2] = 'd';
        AndroidInfoInBytes[3] = 'r';
        AndroidInfoInBytes[4] = 'o';
        AndroidInfoInBytes[5] = 'i';
        AndroidInfoInBytes[6] = 'd';
        AndroidInfoInBytes[7] = '_';
        for (int i = 8; i <= 7 + android.os.Build.VERSION.RELEASE.getBytes().length; i++) {
            AndroidInfoInBytes[i] = android.os.Build.VERSION.RELEASE.getBytes()[i - 8];
        }

        byte[] bytes = null;

        if (verifyCode == null) {
            //消息头(1) + 设备类型(1) + ANDROIDID(8) + 名称长度(1) + 名称 + 版本长度(1) + 版本 + 系统信息长度(1) + 系统信息
            bytes = new byte[1 + 1 + androidIDinBytes.length + 1 + stringInBytes.length + 1 + nameInBytes.length + 1 + AndroidInfoInBytes.length];
            bytes[0] = 18;
        } else {
            //在上面的基础上追加 验证码长度(1) + 验证码
            bytes = new byte[1 + 1 + androidIDinBytes.length + 1 + stringInBytes.length + 1 + nameInBytes.length + 1 + AndroidInfoInBytes.length + 1 + verifyCode.length()];
            bytes[0] = 17;
            bytes[1 + 1 + androidIDinBytes.length + 1 + stringInBytes.length +
                    1 + nameInBytes.length + 1 + AndroidInfoInBytes.length] =
                    (byte) verifyCode.length();
            byte[] tokens = null;
            try {
                tokens = verifyCode.getBytes("US-ASCII");
                for (int i = 0; i < verifyCode.length(); i++) {
                    bytes[1 + 1 + androidIDinBytes.length + 1 +
                            stringInBytes.length + 1 + nameInBytes.length + 1 +
                            AndroidInfoInBytes.length + 1 + i] = tokens[i];
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Byte 1 is the device type; bytes 2 to 9 take the first 8 id bytes, and the fixed offsets
        // from 10 on take the id as exactly that long; a shorter id throws
        // ArrayIndexOutOfBoundsException.
        bytes[1] = 1;
        bytes[2] = androidIDinBytes[0];
        bytes[3] = androidIDinBytes[1];
        bytes[4] = androidIDinBytes[2];
        bytes[5] = androidIDinBytes[3];
        bytes[6] = androidIDinBytes[4];
        bytes[7] = androidIDinBytes[5];
        bytes[8] = androidIDinBytes[6];
        bytes[9] = androidIDinBytes[7];
        bytes[10] = (byte) stringInBytes.length;

        System.arraycopy(stringInBytes, 0, bytes, 11, stringInBytes.length);
        // In the 34-byte example the version length sits at 11 + 8 = 19, the version at 20 to 22,
        // the info length at 23 and the info at 24 to 33.
        bytes[11 + stringInBytes.length] = (byte) nameInBytes.length;

        for (int i = 0; i < nameInBytes.length; i++) {
            bytes[12 + stringInBytes.length + i] = nameInBytes[i];
        }

        bytes[12 + stringInBytes.length + nameInBytes.length]
                = (byte) AndroidInfoInBytes.length;

        for (int i = 0; i < AndroidInfoInBytes.length; i++) {
            bytes[13 + stringInBytes.length + i + nameInBytes.length]
                    = AndroidInfoInBytes[i];
        }

        // One byte is enough, since a longer reply datagram is cut to its first byte on receive;
        // the array also carries the result from one pass to the next.
        byte[] feedback = {0};

        int counter = 0;
        //客户端可能会遇到发送失败的情况，重复发送直到服务端返回结果或者达到尝试的次数
        needStopConnect = false;
        boolean result = false;
        do {
            DatagramPacket packet = null;
            try {
                // The address is resolved on every pass; failing to resolve returns the current
                // reply, which is 0 on the first pass.
                packet = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(serverInfo.getAddress()), port);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                return feedback[0];
            }
            try {
                //这里发送的时候应该直接用连接后的地址套接字就可以了
                mUDPClientSocket.send(packet);
            } catch (IOException e) {
                e.printStackTrace();
                //发送失败了。虽然很不靠谱。通过本协议可以简单确定是发送的问题。
                feedback[0] = 14;
            }

            DatagramPacket recvPacket = new DatagramPacket(feedback, feedback.length);
            try {
                // A timeout leaves the previous pass's value in feedback[0].
                m_udpRecvSocket.receive(recvPacket);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // Any receive error other than a timeout is reported as 14, the same code as a
                // failed send.
                feedback[0] = 14;
            }

            //只有连接返回后，才设置服务端信息
            if (feedback[0] == 6)
                this.connectedServer = serverInfo;

            // Example: the send fails (14) and the receive times out, so 14 stays, counts as an
            // answer and ends the loop; five silent passes return 0.
            result = isServerFeedback(feedback[0]);
            counter++;

            //服务端要求确认或没有有效返回时继续尝试，最多5次，可通过stopConnect()中止
        } while ((feedback[0] == 10
                || feedback[0] == 9
                || !result) && counter < 5 && !needStopConnect);
        // 9 and 10 make the loop repeat even though they count as answers; after five passes the
        // last of them is returned.
        return feedback[0];
    }

    public int discoverServers(byte[] androidIDinBytes, NetworkInterface networkInterface, InetAddress broadcastAddress, ServerListener serverListener) {
        // The request is 10 bytes: header 16, device type 1 and the first 8 id bytes; a shorter id
        // throws ArrayIndexOutOfBoundsException.
        byte[] buf = {16, 1,
                androidIDinBytes[0], androidIDinBytes[1], androidIDinBytes[2], androidIDinBytes[3],
                androidIDinBytes[4], androidIDinBytes[5], androidIDinBytes[6], androidIDinBytes[7]};

        // This device's address on the interface, which receiveServers uses to skip datagrams that
        // came from this device.
        String myIP = getInterfaceIp(networkInterface);

        // Broadcasts once, then reads replies until a 1-second silence, then broadcasts again
        // until stopSearch(). Returns 3 on a non-timeout receive error and 0 when stopped.
        needStopScan = false;
        while (!needStopScan) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length, broadcastAddress, port);
                mUDPClientSocket.send(packet);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // receiveServers ends a window only when the receive socket times out with nothing
            // arriving, so stopSearch takes effect at the end of the current window.
            if (receiveServers(myIP, serverListener) != 0) {
                return 3;
            }
        }
        return 0;
    }

    /**
     * Only reads replies and announcements, without broadcasting, until stopSearch().
     */
    public int discoverServersListening(byte[] androidIDinBytes, NetworkInterface networkInterface, InetAddress broadcastAddress, ServerListener serverListener) {
        // Since nothing is sent, only servers that send datagrams on their own are found.
        String myIP = getInterfaceIp(networkInterface);
        needStopScan = false;
        while (!needStopScan) {
            if (receiveServers(myIP, serverListener) != 0) {
                return 3;
            }
        }
        return 0;
    }

    /**
     * Reads datagrams until the receive socket times out (0) or fails otherwise (3); each parsed
     * reply from another host goes to serverListener as it arrives, so a server that answers every
     * broadcast is reported every round.
     */
    private int receiveServers(String myIP, ServerListener serverListener) {
        while (true) {
            // A null socket returns 0, as if the window had ended with no datagram.
            if (mUDPClientSocket == null || m_udpRecvSocket == null) {
                break;
            }
            try {
                // 3 header bytes, up to 255 name bytes, the version int and the 32-byte hardware id.
                byte[] data = new byte[294];
                DatagramPacket recvData = new DatagramPacket(data, data.length);
                //忽略本机发出的包
                m_udpRecvSocket.receive(recvData);
                // Compares the sender's text address with myIP; when myIP is empty every sender is
                // kept.
                if (recvData.getAddress().getHostAddress().compareTo(myIP) != 0) {
                    // info is null for packets that are not server announcements.
                    ServerInfo info = ServerInfo.PARSER.parse(Arrays.copyOf(data, recvData.getLength()), recvData.getAddress().getHostAddress());
                    if (serverListener != null && info != null) {
                        serverListener.onServerFound(info);
                    }
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                break;
            } catch (IOException e) {
                e.printStackTrace();
                return 3;
            }
        }
        return 0;
    }

    /**
     * Returns the address of the last InterfaceAddress that has a broadcast address, which Java
     * gives only for IPv4, or an empty string when there is none.
     */
    private static String getInterfaceIp(NetworkInterface networkInterface) {
        String ip = "";
        for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
            if (address.getBroadcast() != null) {
                ip = address.getAddress().getHostAddress();
            }
        }
        return ip;
    }

    /**
     * Finds the USB tethering interface (usb true) or the Wi-Fi/hotspot interface (usb false)
     * that has an IPv4 broadcast address, or null.
     */
    public static NetworkInterface getLocalAddress(boolean usb) {
        try {
            // The "pc.address" setting points discovery at that PC (runs here: the PC stand-in on loopback).
            if (System.getProperty("pc.address") != null) {
                // With the property set, the loopback interface is returned whatever usb says, and
                // getBroadcastAddress then aims discovery at the property's host.
                return NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
            }
            // Interfaces are checked in enumeration order and the first match that is up and has
            // an IPv4 broadcast address wins; e.g. with usb false, "wlan0" or "ap0" match but
            // "rndis0" does not.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = networkInterface.getName();
                boolean isUsb = name.startsWith("rndis") || name.startsWith("usb");
                boolean isWifi = name.startsWith("wlan") || name.startsWith("swlan") || name.startsWith("ap");
                if ((usb ? isUsb : isWifi) && networkInterface.isUp()
                        && !getInterfaceIp(networkInterface).isEmpty()) {
                    return networkInterface;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 本机在该接口上的广播地址
     *
     * @param networkInterface
     * @return
     */
    public InetAddress getBroadcastAddress(NetworkInterface networkInterface) {
        // When the pc.address property is set, its host replaces the broadcast address, so
        // discovery goes straight to that host; a name that cannot be resolved gives null.
        String pcAddress = System.getProperty("pc.address");
        if (pcAddress != null) {
            try {
                return InetAddress.getByName(pcAddress);
            } catch (UnknownHostException e) {
                return null;
            }
        }
        // Takes the first IPv4 broadcast address of the interface, or null when it has none.
        for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
            if (address.getBroadcast() != null) {
                return address.getBroadcast();
            }
        }
        return null;
    }

    public String getServerDescription() {
        String info = "unknown";
        info = connectedServer != null ? connectedServer.toString() : info;
        return info;
    }

    public String getServerAddress() {
        return connectedServer != null ? connectedServer.getAddress() : "unknown";
    }

    public ServerInfo getServer() {
        return connectedServer;
    }

    public void setServer(ServerInfo server) {
        connectedServer = server;
    }

    /**
     * 本机到服务端所用的地址
     */
    public String getLocalIp() {
        if (connectedServer == null)
            return "unknown";
        // Connecting a datagram socket only picks the route; nothing is sent.
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(connectedServer.getInetAddress(), port);
            return probe.getLocalAddress().getHostAddress();
        } catch (SocketException e) {
            e.printStackTrace();
            return "unknown";
        }
    }

    public boolean isOpen() {
        // False after close, since this class creates the sockets only in the constructor.
        return mUDPClientSocket != null && !mUDPClientSocket.isClosed()
                && m_udpRecvSocket != null && !m_udpRecvSocket.isClosed();
    }

    public boolean isConnected() {
        // True once a connect got reply 6 or setServer gave a server; close does not clear it.
        return connectedServer != null;
    }

    /**
     * Datagrams that the link's own reader (the control session's rumble reader) took from the
     * receive socket and handed on. Bounded like a socket's buffer: a datagram that finds it full
     * is dropped.
     */
    private final LinkedBlockingQueue<byte[]> handedOn = new LinkedBlockingQueue<>(64);
    private volatile boolean ownReader;

    /** While one reader owns the receive socket, readInto takes the datagrams that it hands on. */
    public void setOwnReader(boolean owns) {
        ownReader = owns;
    }

    public void handOn(byte[] datagram, int length) {
        // Copies only the first length bytes, so the reader may reuse its buffer at once.
        handedOn.offer(Arrays.copyOf(datagram, length));
    }

    /**
     * 接受服务端信息 或者说是心跳包
     */
    @Override
    public int readInto(byte[] buffer) throws IOException {
        int len = 0;
        // Handed-on datagrams still queued are read first even after ownership ends, so none are
        // skipped when reading goes back to the socket.
        if (ownReader || !handedOn.isEmpty()) {
            // The receive socket's timeout also bounds this wait, so callers see the same
            // SocketTimeoutException on either path; 0, also returned when the socket is null,
            // waits without limit.
            int timeout = getReceiveTimeout();
            byte[] datagram;
            try {
                datagram = timeout == 0 ? handedOn.take() : handedOn.poll(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // take and poll clear the thread's interrupt status when they throw; the interrupt
                // is reported as InterruptedIOException to fit the IOException signature.
                throw new InterruptedIOException();
            }
            if (datagram == null)
                throw new SocketTimeoutException("Receive timed out");
            // A datagram longer than buffer is cut to buffer.length, as the socket does.
            len = Math.min(datagram.length, buffer.length);
            System.arraycopy(datagram, 0, buffer, 0, len);
        } else if (m_udpRecvSocket != null) {
            DatagramPacket recvData = new DatagramPacket(buffer, buffer.length);
            m_udpRecvSocket.receive(recvData);
            len = recvData.getLength();
        }
        // 0 when the receive socket is null and nothing was handed on.
        return len;
    }

    @Override
    public int readRange(byte[] bytes, int start, int length) {
        return 0;
    }

    @Override
    public Boolean write(byte[] data) {
        // Queues through send, so it returns before anything is on the wire and always gives true.
        return send(data);
    }

    /**
     * 将数据加入发送队列并通知发送线程，超过sendBufferSize的数据会被拆分
     */
    public Boolean send(byte[] tempBuffer) {
        synchronized (sendNotify) {
            // The data is copied in both branches, so the caller may change its array after the
            // call.
            if (tempBuffer.length <= sendBufferSize) {
                byte[] tempBytes = tempBuffer.clone();
                sendList.add(tempBytes);
                sendNotify.notify();
            } else {
                // Example: 3000 bytes become chunks of 1464, 1464 and 72, each sent as its own
                // datagram with nothing marking the split.
                int restData = tempBuffer.length;
                int needCheckIndex = 0;
                while (restData > 0) {
                    int thisPacketSize = restData > sendBufferSize ? sendBufferSize : restData;
                    byte[] buffer = new byte[thisPacketSize];
                    System.arraycopy(tempBuffer, needCheckIndex, buffer, 0, buffer.length);
                    restData -= buffer.length;
                    needCheckIndex += buffer.length;

                    sendList.add(buffer);
                    sendNotify.notify();
                }
            }
        }
        return true;
    }

    //这个版本的send并没有处理tempBuffer大于sendBufferSize的情况
    public Boolean enqueue(byte[] tempBuffer, int len) {
        synchronized (sendNotify) {
            // Copies the first len bytes; a len beyond tempBuffer's length makes arraycopy throw
            // ArrayIndexOutOfBoundsException.
            byte[] tempBytes = new byte[len];
            System.arraycopy(tempBuffer, 0, tempBytes, 0, len);
            sendList.add(tempBytes);
            sendNotify.notify();
        }
        return true;
    }

    public boolean sendToServer(byte[] buffer) {
        // connectedServer must be set, or this throws NullPointerException.
        return sendSurely(buffer, connectedServer.getInetAddress(), port);
    }

    public boolean sendSurely(byte[] buffer, InetAddress address, int port) {
        boolean result = false;

        // Prefixes header byte 127, so the datagram is one byte longer than buffer; e.g. 4 data
        // bytes go out as 5.
        byte[] packetSend = new byte[1 + buffer.length];
        packetSend[0] = 127;

        System.arraycopy(buffer, 0, packetSend, 1, buffer.length);

        DatagramPacket packet = new DatagramPacket(packetSend, packetSend.length, address, port);
        // Acknowledgement waits below use the client socket's 1000 ms timeout; this call changes
        // the receive socket and, through getReceiveTimeout, readInto's wait.
        setReceiveTimeout(1000);
        int i = 0;
        while (i < 5) {
            try {
                mUDPClientSocket.send(packet);
                byte[] feedback = new byte[1];
                DatagramPacket feedbackPacket = new DatagramPacket(feedback, feedback.length);

                mUDPClientSocket.receive(feedbackPacket);

                //其他回复不计入尝试次数
                if (feedback[0] == 127) {
                    // Only an acknowledgement of 127 succeeds; five timeouts, about five seconds,
                    // or another IOException give false.
                    result = true;
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (e instanceof SocketTimeoutException) {
                    //很有可能网络状况不太好，继续尝试（直到5次）
                    i++;
                    continue;
                }
                break;
            }
        }
        return result;
    }

    public boolean sendVerdictToServer(byte[] bytes) {
        // Sends bytes without a prefix; a 126 reply ends with false at once. Throws
        // NullPointerException while connectedServer is null.
        return sendSurelyAndTestBusy(bytes, connectedServer.getInetAddress(), port);
    }

    public boolean sendSurelyAndTestConflict(byte[] bytes, InetAddress address, int port) {
        // Same retry loop as sendSurelyAndTestBusy, but reply 6 ends with false and 127 with true;
        // the caller gives the address and port, so connectedServer is not needed.
        boolean result = false;
        DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, port);

        setReceiveTimeout(1000);

        int i = 0;
        while (i < 5) {
            try {
                mUDPClientSocket.send(packet);
                byte[] feedback = new byte[1];
                DatagramPacket feedbackPacket = new DatagramPacket(feedback, feedback.length);

                mUDPClientSocket.receive(feedbackPacket);

                //其他回复不计入尝试次数
                if (feedback[0] == 6) {
                    break;
                } else if (feedback[0] == 127) {
                    result = true;
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (e instanceof SocketTimeoutException) {
                    //很有可能网络状况不太好，继续尝试（直到5次）
                    i++;
                    continue;
                }
                break;
            }
        }
        return result;
    }

    /**
     * 设置接受等待时间
     *
     * @param timeout 时间毫秒数
     */
    public void setReceiveTimeout(int timeout) {
        // Changes the discovery windows and readInto's wait, which use this socket's timeout; 0
        // means wait without limit. Does nothing while the socket is null.
        if (m_udpRecvSocket != null)
            try {
                m_udpRecvSocket.setSoTimeout(timeout);
            } catch (SocketException e) {
                e.printStackTrace();
            }
    }

    public int getReceiveTimeout() {
        // 0 is also returned when the socket is null or the query fails, which readInto treats as
        // no limit.
        int timeout = 0;
        if (m_udpRecvSocket != null) {
            try {
                timeout = m_udpRecvSocket.getSoTimeout();
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        return timeout;
    }

    public int getReceiveBufferSize() {
        int size = 0;
        if (m_udpRecvSocket != null) {
            try {
                size = m_udpRecvSocket.getReceiveBufferSize();
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        return size;
    }

    /**
     * @param bytes 通过socket接受返回指定字节数组
     * @return 字节数
     */
    public int receiveDirect(byte[] bytes) throws IOException {
        int recvLength = 0;
        if (m_udpRecvSocket != null) {
            DatagramPacket recvData = new DatagramPacket(bytes, bytes.length);
            // Reads from the client socket, which gets datagrams sent to its own free port rather
            // than the bound port; returns 0 without reading while the receive socket is null.
            mUDPClientSocket.receive(recvData);
            recvLength = recvData.getLength();
        }
        return recvLength;
    }

    /**
     * Set by stopConnect; cleared at the start of connectToPc and connectTo and tested once per
     * pass.
     */
    private boolean needStopConnect = false;

    /**
     * 停止连接
     */
    public void stopConnect() {
        needStopConnect = true;
    }

    /**
     * 停止搜索服务器
     */
    public void stopSearch() {
        needStopScan = true;
    }

    @Override
    public String readUtf16String() {
        return null;
    }

    @Override
    public void readFully(final byte[] targetSize, int recvModel) {

    }

    /**
     * Returns the last reply byte: 6 once connected, 14 on a local send or receive error, 0 if
     * nothing arrived in five passes or the address failed to resolve on the first pass.
     */
    public byte connectTo(ServerInfo serverInfo) {
        try {
            m_udpRecvSocket.setSoTimeout(1000);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        // Two-byte message 37, 1. The retry and feedback rules match connectToPc.
        byte[] bytes = {37, 1};
        byte[] feedback = {0};

        int counter = 0;
        //客户端可能会遇到发送失败的情况，重复发送直到服务端返回结果或者达到尝试的次数
        needStopConnect = false;
        boolean result = false;
        do {
            DatagramPacket packet = null;
            try {
                packet = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(serverInfo.getAddress()), port);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                return feedback[0];
            }
            try {
                mUDPClientSocket.send(packet);
            } catch (IOException e) {
                e.printStackTrace();
                //发送失败了。虽然很不靠谱。通过本协议可以简单确定是发送的问题。
                feedback[0] = 14;
            }

            DatagramPacket recvPacket = new DatagramPacket(feedback, feedback.length);
            try {
                m_udpRecvSocket.receive(recvPacket);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                feedback[0] = 14;
            }

            //只有连接返回后，才设置服务端信息
            if (feedback[0] == 6)
                this.connectedServer = serverInfo;

            result = isServerFeedback(feedback[0]);
            counter++;

            //服务端要求确认或没有有效返回时继续尝试，最多5次，可通过stopConnect()中止
        } while ((feedback[0] == 10
                || feedback[0] == 9
                || !result) && counter < 5 && !needStopConnect);
        return feedback[0];
    }
}
