/*
 * Opens a TCP connection to a host and port, then reads and writes typed values over the socket's
 * streams. Every fixed-size receive goes through receiveTargetSize, which repeats recv until the
 * buffer is full. Sends write and flush directly on the caller's thread, with no queue. Strings
 * travel as a 4-byte byte count followed by UTF-16 bytes.
 */
package com.zenrimex.classroom.network;

import com.zenrimex.classroom.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetworkTCP implements INetwork 
{
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	
	public NetworkTCP(InetAddress ip, int port) throws IOException
	{
		socket = new Socket();
		// The connect blocks for at most 3000 ms. A host that doesn't answer in time makes the
		// constructor throw a SocketTimeoutException, which is an IOException.
		socket.connect(new InetSocketAddress(ip,port), 3000);
		socket.setReuseAddress(true);
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
	}
	
	@Override
	public Boolean cleanUp() 
	{
		try 
		{
			outputStream.close();
			inputStream.close();
			socket.close();			
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return null;
	}	
	
	public byte receiveByte() throws IOException
	{
		byte[] buffer = new byte[1];
		receiveTargetSize(buffer,1);
		return buffer[0];
	}
	
	public float receiveFloat() throws IOException
	{
		byte[] byFloat = new byte[4];
		receiveTargetSize(byFloat, 4);
		return ByteUtils.bytesToFloat(byFloat, 0);
	}
	
	@Override
	public int receiveInteger() throws IOException
	{		
		byte[] byInt = new byte[4];
		receiveTargetSize(byInt, 4);
		return ByteUtils.bytesToInt(byInt, 0);
	}
	
	public long receiveLongInteger() throws IOException
	{
		byte[] byLong = new byte[8];
		receiveTargetSize(byLong, 8);
		return ByteUtils.bytesToLong(byLong, 0, 8);
	}
	
	public String receiveString() throws IOException
	{
		int length = receiveInteger();
		if (length < 0)
		{
			throw new IOException("Invalid string length: " + length);
		}
		// The string is read in pieces of at most 8192 bytes, so a large length never allocates
		// one huge buffer up front. For example, a length of 20000 reads 8192, 8192 and then 3616
		// bytes, or fewer per read. A length of 0 skips the loop and returns an empty string.
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream byStr = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0)
		{
			int sRecv = recv(chunk, 0, Math.min(chunk.length, remaining));
			if (sRecv < 0)
			{
				throw new IOException("Connection closed while receiving string");
			}
			byStr.write(chunk, 0, sRecv);
			remaining -= sRecv;
		}
		return new String(byStr.toByteArray(),"UTF-16LE");
	}

	@Override
	public void receiveTargetSize(byte[] buf, int size) throws IOException 
	{
		int recvBytes = 0;
		int sRecv;
		// A single read may return fewer bytes than asked for, so the loop keeps reading until
		// size bytes are in. A size of 0 returns at once.
		while (recvBytes < size) 
		{
			sRecv = recv(buf, recvBytes, size - recvBytes);
			if (sRecv < 0)
			{
				throw new IOException("Connection closed while receiving data");
			}
			recvBytes += sRecv;
		}
	}
	
	@Override
	public int recv(byte[] bts) throws IOException 
	{
		return inputStream.read(bts);
	}

	@Override
	public int recv(byte[] bts, int start, int length) throws IOException 
	{
		return inputStream.read(bts,start,length);		
	}
	
	@Override
	public Boolean send(byte[] bts) throws IOException
	{
		outputStream.write(bts);
		outputStream.flush();
		return null;
	}
	
	public Boolean send(byte[] bts, int length) throws IOException
	{
		outputStream.write(bts, 0, length);
		outputStream.flush();
		return null;
	}

	@Override
	public Boolean send(byte[] bts, int start, int length) throws IOException
	{
		outputStream.write(bts,start,length);
		outputStream.flush();
		return null;
	}
	
	public Boolean sendInteger(int i) throws IOException
	{
		byte[] byInt = new byte[4];
		ByteUtils.writeInt(i, byInt, 0);
		return send(byInt);
	}
	
	public Boolean sendString(String s) throws IOException
	{
		byte[] byName = s.getBytes("UTF-16");
		// The prefix is the encoded byte count, not the character count.
		sendInteger(byName.length);
		send(byName);
		return true;
	}
}
