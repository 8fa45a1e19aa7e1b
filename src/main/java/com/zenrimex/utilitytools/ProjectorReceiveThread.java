package com.zenrimex.utilitytools;

import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;

import app.connection.UdpConnection;
import app.crypto.AndroidUtils;

/**
 * Reads datagrams from the projector connection and turns them into broadcasts or the end of the
 * session.
 */
public final class ProjectorReceiveThread extends Thread{
	final VideoProjectorService service;
	
	ProjectorReceiveThread(VideoProjectorService service){
		this.service = service;
	}
	
	@Override
	public void run()
	{
		// One 1024-byte buffer and one Intent are reused, so each message overwrites the previous
		// extras. dp[0] holds the message type.
		byte[] dp = new byte[1024];
		Intent i = new Intent("com.zenrimex.Videoprojector");

		UdpConnection connection = VideoProjectorService.Companion.getConnection();
		if (connection != null) {
			connection.setReceiveTimeout(0);
		}
		while (true) {
			try {
				UdpConnection receiver = VideoProjectorService.Companion.getConnection();
				if (receiver != null) {
					receiver.receiveDirect(dp);
				}
				// Type 2 carries a little-endian float at bytes 1–4 and a big-endian int at bytes
				// 5–8.
				if (dp[0] == 0x2) {
					Log.e(VideoProjectorService.getLogTag(), "recv: PROJECTORACK_PTS");
					i.putExtra("UpdatePTS", AndroidUtils.readFloatLE(dp, 1));
					i.putExtra("UpdateDuration", AndroidUtils.readIntBE(dp, 5));
					service.sendBroadcast(i);
				} else if (dp[0] == 0x04) {
					Log.e(VideoProjectorService.getLogTag(), "recv: PROJECTORACK_SESSIONFINISHED");
					VideoProjectorService.finishSession(service);
				}
			} catch (IOException e) {
				e.printStackTrace();
				boolean isSocketTimeout = e instanceof SocketTimeoutException;
				// Timeouts keep the loop running. Any other I/O error, such as the socket being
				// closed in onDestroy, ends the thread.
				if (!isSocketTimeout) break;
			}
		}
	}
}
