/*
 * Shared contract for every transport link (UDP, TCP and Bluetooth): the constants both ends of
 * the protocol agree on, plus blocking send and receive methods that callers use through
 * ConnectionMaintainService.m_inet without knowing which transport is behind it. The nested
 * listener interfaces carry discovery, connection results and confirm requests back from the
 * connection code.
 */
package com.zenrimex.classroom.network;

import java.io.IOException;

public interface INetwork {

    /**
     * Each feature has its own port in 28451 to 28460, and the multicast video port 29452 lies
     * outside that range.
     */
    int PORT_TASK_MANAGER = 28453;
    int ZENRIMEX_PORT_PC = 28451;
    int MFSP_PORT = 28452;
    /**
     * Shares 28460 with ZENRIMEX_PORT_MEDIA_CENTER_BLACKBOARD, so the two cannot be told apart by
     * value.
     */
    int ZENRIMEX_PORT_STUDENT = 28460;
    int ZENRIMEX_PORT_MEDIA_CENTER = 28454;
    int ZENRIMEX_FTP_PORT = 28456;
    int ZENRIMEX_PORT_VIDEO_STREAM = 28455;
    int ZENRIMEX_PORT_GAME_CENTER = 28459;
    int ZENRIMEX_PORT_MEDIA_CENTER_BLACKBOARD = 28460;
    int ZENRIMEX_PORT_HEART_BEAT = 28458;
    int ZENRIMEX_MEDIACENTER_PORT_HEART_BEAT = 28457;
    int MULTI_CAST_PORT_VIDEO = 29452;
    String MULTI_CAST_ADDRESS = "224.255.31.1";

    int ERROR_SUCCESS = 0;
    int ERROR_INVALIDIP = 1;
    int ERROR_IPISLOCAL = 2;
    int ERROR_CONNECTIONFAILED = 3;
    int TIME_OUT = 1000;        //in mill second
    int RETYR_TIMES = 5;
    int SERVER_BUFFER_SIZE = 1024;


    /**
     * 0x7F is 127, the largest positive byte, and equals CLIENT_NEED_ACK.
     */
    byte SERVER_ACK =  0x7F;
    byte SERVER_BUSY =  0x7E;

    byte SERVER_GETAPPVER =1;
    byte SERVER_UPDATEAVAILABLE =2;
    byte SERVER_UPDATETCPACCEPTABLE	 = 3;
    byte SERVER_MCTCPACCEPTABLE =4;
    byte SERVER_HOSTINFO	=	5;
    byte SERVER_CONFLICT	=	6;

    byte STUDENT_START_TOUCH_PAD = 0;
    byte STUDENT_START_PC_DESKTOP = 1;
    byte STUDENT_PROJECT_TO_TEACHER = 2;
    byte STUDENT_PROJECT_TO_PC = 3;
    byte STUDENT_SHARE_BALCKBOARD = 4;

    /**
     * Codes passed to ConnectionResultListener.onGotResult are not ordered, for example success is
     * 6 and a wrong password 13, so compare by name, never by range.
     */
    byte CONNECTION_FAILED = 0;
    byte CONNECTION_REQUIERPSW = 7;
    byte CONNECTION_SUCCESS = 6;
    byte CONNECTION_NEEDCONFIRM	= 9;
    byte CONNECTION_REFUSEANYTH = 11;
    byte CONNECTION_NIAL_REQUIERPSW = 8;
    byte CONNECTION_NIAL_REFUSEANYTH = 12;
    byte CONNECTION_NIAL_NEEDCONFIRM =	10;
    byte CONNECTION_PSWERROR = 13;
    byte CONNECTION_NETWORKERR = 14;

    byte PROJECT_TYPE_PIC = 0;
    byte PROJECT_TYPE_VIDEO = 1;

    byte    SECURE_ALLOWANY	= 0;
    byte    SECURE_NEEDCONFIRM	= 1;
    byte    SECURE_NEEDPASSWORD	= 2;
    byte    SECURE_BLOCKANY	= 3;

    /**
     * -1 is byte 0xFF, outside the non-negative range every other command code here uses.
     */
    byte HEART_BEAT = -1;

    /**
     * Stored in ConnectionMaintainService.m_itype to record which link m_inet refers to.
     */
    byte TYPE_WIFI_UDP = 1;
    byte TYPE_BTH = 2;
    byte TYPE_WIFI_TCP = 3;

    //client command type
    byte CLIENT_MODEL = 0;
    /**
     * Codes skip 14 and 26 to 31, and 33 is declared out of order, so a new code must be checked
     * against every existing value.
     */
    byte CLIENT_MANUFACTURER = 1;
    byte CLIENT_MOUSE = 2;
    byte CLIENT_KEYBOARD = 3;
    byte CLIENT_SENSOR = 4;
    byte CLIENT_GAMEPAD = 5;
    byte CLIENT_TRACKPAD = 6;
    byte CLIENT_OSINFO = 7;
    byte CLIENT_CLIENTREADY = 8;
    byte CLIENT_CLIENTAPPVER = 9;
    byte CLIENT_CLIENTACCEPTUPDATE = 10;
    byte CLIENT_CLIENTQUIT = 11;
    byte CLIENT_MYCOMPUTER = 12;
    byte CLIENT_CONSUMER = 13;
    byte CLIENT_HELPERDEVICE =	15;
    byte CLIENT_ID = 16;
    byte CLIENT_PSW = 17;
    byte CLIENT_CONNECT = 18;
    byte CLIENT_GETSCREEN = 19;
    byte CLIENT_TOUCHINPUT = 20;
    byte CLIENT_SENDSCREEN = 21;
    byte CLIENT_SCREENROTATE = 22;
    byte CLIENT_PPTSYNC = 23;
    byte CLIENT_MEDIA_CENTER = 24;
    byte CLIENT_OPENURL = 25;
    byte CLIENT_LAUNCH_MULTI_CAST_VIDEO_RECEIVER = 38;
    byte CLIENT_UPLOAD_FILE = 39;

    byte CLIENT_PASTTEXT = 32;

    byte CLIENT_AUDIO = 34;

    byte CLIENT_TASKMANAGER = 35;

    byte CLIENT_OPEN_URI = 36;
    byte CLIENT_CONNECT_STEALTH = 37;
    byte CLIENT_CAMERA = 33;
    byte CLIENT_NEED_ACK = 0x7F;

    byte VALUE_TYPE_INTEGER = 0;
    byte VALUE_TYPE_LONG_INTEGER = 1;
    byte VALUE_TYPE_STRING = 2;
    byte VALUE_TYPE_END = 3;

      Boolean cleanUp();
      Boolean send(byte[] data) throws IOException;
      /**
       * The size comes before the offset, the reverse of the usual buffer, offset, length order,
       * so arguments must follow this signature.
       */
      Boolean send(byte[] data, int size, int offset) throws IOException;
      int recv(byte[] data) throws IOException;
      int recv(byte[] data, int size, int offset) throws IOException;

      int receiveInteger() throws IOException;
      void receiveTargetSize(byte[] data, int size) throws IOException;

    interface ServerDetectedListener {
        void onServerDetected(ServerInfo serverInfo);
    }

    /**
     * ConnectToServerAsyncTask calls onGotResult from doInBackground, so implementations run on a
     * background thread and must post any UI work to the main thread.
     */
    interface ConnectionResultListener {
        void onGotResult(byte resultCode, ServerInfo serverInfo);
    }

    interface RequireServerConfirmListener {
        void onRequireServerConfirm(byte secure);
    }
}
