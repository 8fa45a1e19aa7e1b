package app.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import app.crypto.AndroidUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import profile.ConnectProfile;

/**
 * Bluetooth RFCOMM transport. Outgoing data is queued and written by a background thread, while
 * incoming data is read directly on the caller's thread.
 */
public class BluetoothChannel implements Connection {
	
	private BluetoothAdapter m_Adapter = null;
	
	private BluetoothSocket m_bthsocket = null;
    
    private InputStream m_ipstream = null;
    
    private OutputStream m_opstream = null;
    
    private BluetoothDevice m_bthdevice = null;
    
    private final Object m_Lock = new Object();
    
    /**
     * Pending outgoing messages, guarded by m_Lock, and cleared after every queued message has
     * been written or when a write fails.
     */
    private ArrayList<byte[]> m_lidata = new ArrayList<byte[]>();
    
    public BluetoothChannel()
    {
    	m_Adapter = BluetoothAdapter.getDefaultAdapter();
    	
    	// Started once per instance and runs until it is interrupted.
    	SendThread st = new SendThread();
    	st.start();
    }
    
    /**
     * Opens RFCOMM channel 1 through the reflected createRfcommSocket(int), making up to five
     * attempts one second apart. Reflection failures return false without retrying. Streams and
     * m_bthdevice are set only on success.
     */
    private boolean Connect(BluetoothDevice device) 
    {
    	Method m = null;

			try 
			{
				m = device.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
			} 
			catch (SecurityException e1) 
			{
				e1.printStackTrace();
				return false;
			} 
			catch (NoSuchMethodException e1) 
			{
				e1.printStackTrace();
				return false;
			}	    		   
	    
	    int iconctimes = 0;
	    boolean bcreatesocket = false;
	    while(!bcreatesocket && iconctimes < 5)
	    {		    	
	    	try 
	    	{
				m_bthsocket = (BluetoothSocket) m.invoke(device, 1);
			} 
	    	catch (IllegalArgumentException e) 
			{
				e.printStackTrace();
				return false;
			} 
			catch (IllegalAccessException e) 
			{
				e.printStackTrace();
				return false;
			} 
			catch (InvocationTargetException e) 
			{
				e.printStackTrace();
				return false;
			}
	    	
	    	try
	    	{
	    		if(null != m_bthsocket)
		    	{
		    		// Discovery is cancelled before each attempt, because an active scan slows
		    		// connecting.
		    		m_Adapter.cancelDiscovery();
		    		m_bthsocket.connect();
		    		bcreatesocket = true;
		    	}	    		
	    	}
	    	catch(IOException e)
	    	{
	    		iconctimes++;
	    		e.printStackTrace();
	    		// The failed socket is closed and dropped, so the next attempt, or a later connect,
	    		// starts from a new one.
	    		if(null != m_bthsocket)
	    		{
	    			try
	    			{
	    				m_bthsocket.close();		    		
	    			}
	    			catch(IOException ec)
	    			{
	    				ec.printStackTrace();
	    			}	    			
	    			m_bthsocket = null;
	    		}
	    		try 
	    		{
					Thread.sleep(1000);
				} 
	    		catch (InterruptedException e1) 
				{
					e1.printStackTrace();
				}
	    	}
	    }
	    
	    if(!bcreatesocket)
	    	return false;
	    
		try 
		{
			m_ipstream = m_bthsocket.getInputStream();
		    m_opstream = m_bthsocket.getOutputStream();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			return false;
		} 
		
		m_bthdevice = device;
		Log.e("bth","Connect: " + m_bthdevice);
		return true;
	}
    
    // Sends model, manufacturer and OS version in turn; each must be acknowledged with 0x7F
    private int ConfirmConnection()
    {
			// buffer[0] starts at 0, so each stage sends at least once. Only failed receives, and
			// a closed link, count toward the five attempts. Returns 3 when a stage is never
			// acknowledged, 0 when all three are.
			byte[] buffer = new byte[4];
			buffer[0] = 0;
			byte[] byt = new byte[Build.MODEL.getBytes().length + 1];
			byt[0] = 0;
			for(int i = 1; i <= Build.MODEL.getBytes().length; i++)
			{
				byt[i] = Build.MODEL.getBytes()[i - 1];
			}
			int iConfirmation = 0;
			while(buffer[0] != 0x7F && iConfirmation < 5)
			{			
				// Each message is a fixed 1024-byte frame: tag, payload, zero fill, and 0x02 in
				// the last byte. Payloads longer than 1022 bytes are cut off.
				byte[] byTemp = new byte[1024];
				byTemp[1023] = 0x02;
				if(byt.length > 1023)
					System.arraycopy(byt, 0, byTemp, 0, 1023);							
				else
					System.arraycopy(byt, 0, byTemp, 0, byt.length);
        		        		
				write(byTemp);
				
				try 
				{
					if(readInto(buffer) < 0)
						throw new IOException("Connection closed");
				} 
		    	catch (IOException e) 
				{
		    		e.printStackTrace();
		    		iConfirmation++;
				}
			}

			if(buffer[0] != 0x7F)
				return 3;
			else
			{
				// Reset so this stage waits for its own acknowledgement.
				buffer[0] = 0;
				byt = new byte[Build.MANUFACTURER.getBytes().length + 1];
				byt[0] = 1;		        
				for(int i = 1; i <= Build.MANUFACTURER.getBytes().length; i++)
				{
					byt[i] = Build.MANUFACTURER.getBytes()[i - 1];
				}
				iConfirmation = 0;
				while(buffer[0] != 0x7F && iConfirmation < 5)
				{			
					byte[] byTemp = new byte[1024];
					byTemp[1023] = 0x02;
					if(byt.length > 1023)
						System.arraycopy(byt, 0, byTemp, 0, 1023);							
					else
						System.arraycopy(byt, 0, byTemp, 0, byt.length);
	        		        		
					write(byTemp);

					try 
					{
						if(readInto(buffer) < 0)
							throw new IOException("Connection closed");
					} 
			    	catch (IOException e) 
					{
			    		e.printStackTrace();
			    		iConfirmation++;
					}
				}

				if(buffer[0] != 0x7F)
					return 3;
				else
				{
					buffer[0] = 0;
					// Tag 7, then "Android_" and the release string, for example "Android_10".
					byt = new byte[Build.VERSION.RELEASE.getBytes().length + 9];
					byt[0] = 7;
					byt[1] = 'A';
					byt[2] = 'n';
					byt[3] = 'd';
					byt[4] = 'r';
					byt[5] = 'o';
					byt[6] = 'i';
					byt[7] = 'd';
					byt[8] = '_';
					for(int i = 9; i <= Build.VERSION.RELEASE.getBytes().length + 8; i++)
					{
						byt[i] = Build.VERSION.RELEASE.getBytes()[i-9];
					}
					iConfirmation = 0;
					while(buffer[0] != 0x7F && iConfirmation < 5)
					{			
						byte[] byTemp = new byte[1024];
						byTemp[1023] = 0x02;
						if(byt.length > 1023)
							System.arraycopy(byt, 0, byTemp, 0, 1023);							
						else
							System.arraycopy(byt, 0, byTemp, 0, byt.length);
		        		        		
						write(byTemp);

						try 
						{
							if(readInto(buffer) < 0)
								throw new IOException("Connection closed");
						} 
				    	catch (IOException e) 
						{
				    		e.printStackTrace();
				    		iConfirmation++;
						}
					}

					if(buffer[0] != 0x7F)
						return 3;
				}		
			}			
		
		return 0;
    }
    
    /**
     * Requires a completed Connect, since m_bthdevice is null until then.
     */
    public String GetCurDeviceString()
    {
    	return m_bthdevice.getName() + "(" + m_bthdevice.getAddress() +")";
    }
    
    public boolean IsScanning()
    {
    	return (m_Adapter.isDiscovering());
    }
    
    /**
     * Closes the current link and reconnects to the last connected device, so m_bthdevice must
     * already be set. Returns 3 when the device can't be reached, else ConfirmConnection's 0 or 3.
     */
    public int reset()
    {
    	close();
    	if(!Connect(m_bthdevice))
    		return 3;
		return ConfirmConnection();	    	   
    }
    
	/**
	 * Closes output, input, then socket. Each field is nulled only if its close succeeds, and a
	 * null socket lets a later connect proceed. While m_opstream is null, SendThread keeps queued
	 * data unwritten.
	 */
	@Override
	public Boolean close() 
	{
		if(null != m_opstream)
    	{
    		try
    		{
    			m_opstream.close();
				m_opstream = null;
    		}
    		catch(IOException e)
    		{
    			e.printStackTrace();
    		}    		
    	}
		if(null != m_ipstream)
		{
			try 
			{
				m_ipstream.close();
				m_ipstream = null;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		if(null != m_bthsocket)
		{
			try 
			{
				m_bthsocket.close();
				m_bthsocket = null;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		return true;
	}
	
	/**
	 * Connects and sends one connect request, then waits for a single reply byte whose value is
	 * not checked. Returns false if a socket already exists, connecting fails, or any I/O fails or
	 * the link closes before the reply; the link is then closed.
	 */
	public boolean connect(ConnectProfile profile)
	{
		BluetoothDevice device = profile.getBluetoothDevice();
		String strName = profile.getClientName();
		String sztoken = null;
		byte[] m_byandroidid = profile.getHardwareId();
		boolean bret = false;
		// Only proceeds when no socket exists yet and a new connection succeeds
		if(null != m_bthsocket || !Connect(device))
			return bret;
		
			try
			{
				// The "UTF-16" encoder writes a byte-order mark first, so "Al" becomes 6 bytes.
				byte[] byName = strName.getBytes("UTF-16");
				
				byte[] byVersion = profile.getClientVer().getBytes("US-ASCII");
				
				byte[] byVersionRelease = new byte[Build.VERSION.RELEASE.getBytes().length+8];
				byVersionRelease[0] = 'A';
				byVersionRelease[1] = 'n';
				byVersionRelease[2] = 'd';
				byVersionRelease[3] = 'r';
				byVersionRelease[4] = 'o';
				byVersionRelease[5] = 'i';
				byVersionRelease[6] = 'd';
				byVersionRelease[7] = '_';
				for(int i = 8; i <= Build.VERSION.RELEASE.getBytes().length + 7; i++)
				{
					byVersionRelease[i] = Build.VERSION.RELEASE.getBytes()[i-8];
				}
		    	   
				// Layout: command (0x11 with token, 0x12 without), then 2, then 8 id bytes. Next
				// come name, app version and "Android_" release, each preceded by a one-byte
				// length. The token and its length follow if present, and one zero byte ends the
				// message. Lengths above 255 wrap when cast to byte.
				byte[] byConnect = null;
				if(sztoken == null)
				{
					byConnect = new byte[1 + 1 + 8 + 1 + byName.length + 1 + byVersion.length + 1 + byVersionRelease.length + 1];
					byConnect[0] = 0x12;
				}
				else
				{
					byConnect = new byte[1 + 1 + 8 + 1 + byName.length + 1 + byVersion.length + 1 + byVersionRelease.length + 1 + sztoken.length() + 1];
					byConnect[0] = 0x11;
					byConnect[1 + 1 + 8 + 1 + byName.length + 1 + byVersion.length + 1 + byVersionRelease.length + 1] = (byte)(sztoken.length());			       
				    byte[] bytoken = sztoken.getBytes("US-ASCII");
				    for(int i = 0; i < sztoken.length(); i++)
				    {
				    	byConnect[1 + 1 + 8 + 1 + byName.length + 1 + byVersion.length + 1 + byVersionRelease.length + 1 + 1 + i] = bytoken[i];
				    }
				}
		       
		        byConnect[1] = 2;        
		        for(int i = 2; i <= 9; i++)
		 		   byConnect[i] = m_byandroidid[i-2];
		        byConnect[10] = (byte) (byName.length);
		        System.arraycopy(byName, 0, byConnect, 1 + 1 + 8 + 1, byName.length);
		        byConnect[1 + 1 + 8 + 1 + byName.length] = (byte)(byVersion.length);
		        for(int i = 0; i < byVersion.length; i++)
		        	byConnect[1 + 1 + 8 + 1 + byName.length + 1 + i] = byVersion[i];
		        byConnect[1 + 1 + 8 + 1 + byName.length + 1 + byVersion.length] = (byte)(byVersionRelease.length);
		        for(int i = 0; i < byVersionRelease.length; i++)
		        	byConnect[1 + 1 + 8 + 1 + byName.length + 1 + byVersion.length + 1 + i] = byVersionRelease[i];
		        // Only queued here; SendThread writes it.
		        write(byConnect);
		        byte[] recvph = new byte[1];
		        readFully(recvph, 1);
		        bret = true;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				close();
			}		
		return bret;
	}
	

	/**
	 * Returns 1 when discovery started, 2 otherwise. enable() returns before the adapter is on, so
	 * discovery right after enabling may give 2.
	 */
	public boolean startDiscovery()
	{
		if(!m_Adapter.isEnabled())
		{
			m_Adapter.enable();
		}
		
		return m_Adapter.startDiscovery();
	}

	public int receiveInteger() throws IOException
	{		
		byte[] byInt = new byte[4];
		readFully(byInt, 4);
		return AndroidUtils.readIntBE(byInt, 0);
	}

	/**
	 * Reads a 4-byte byte-count prefix, then that many bytes decoded as UTF-16LE.
	 */
	@Override
	public String readUtf16String() throws IOException
	{
		int length = receiveInteger();
		byte[] byStr = new byte[length];
		readFully(byStr, length);
		return new String(byStr, "UTF-16LE");
	}

	public boolean isConnected()
	{
		return null != m_bthsocket && m_bthsocket.isConnected();
	}

	/**
	 * Blocks until exactly size bytes are stored from index 0.
	 */
	@Override
	public void readFully(byte[] buf, int size) throws IOException 
	{
		int recvBytes = 0;
		int sRecv;
		while (recvBytes < size) 
		{
			sRecv = readRange(buf, recvBytes, size - recvBytes);
			if (sRecv < 0)
			{
				throw new IOException("Connection closed while receiving data");
			}
			recvBytes += sRecv;
		}
	}

	@Override
	public int readInto(byte[] bts) throws IOException 
	{
		return m_ipstream.read(bts);
	}

	@Override
	public int readRange(byte[] bts, int start, int length) throws IOException 
	{
		return m_ipstream.read(bts,start,length);		
	}
	
	/**
	 * Queues a copy, so the caller may reuse bts immediately. Always returns true, even with no
	 * open stream.
	 */
	@Override
	public Boolean write(byte[] bts)
	{
		synchronized(m_Lock)
		{
			byte[] byTemp = bts.clone();
			m_lidata.add(byTemp);
			m_Lock.notify();
		}
		return true;
	}
	
	public Boolean send(byte[] bts, int start, int length)
	{
		synchronized(m_Lock)
		{
			byte[] byTemp = new byte[length];
			System.arraycopy(bts, start, byTemp, 0, length);			
			m_lidata.add(byTemp);
			m_Lock.notify();
		}
		return true;
	}
	
	/**
	 * Waits for a notify while it has nothing to write, then writes every queued message in order
	 * and clears the queue. m_Lock is held while writing, so write() blocks until the batch is
	 * flushed. A failed write drops the queue, which was meant for the broken link.
	 */
	private class SendThread extends Thread
    {    	
	    @Override
	    public void run()
	    {	    	
        	try
        	{
	    		while(true)
		    	{
					synchronized(m_Lock)
		        	{
		        		// A message queued before this wait is not missed.
		        		if(m_lidata.isEmpty() || null == m_opstream)
		        			m_Lock.wait();
		        		// close() may null the field meanwhile; the closed stream throws instead.
		        		OutputStream opstream = m_opstream;
		        		try
				    	{
				    		if(null != opstream)
				    		{
				    			for(int i = 0; i < m_lidata.size(); i++)
				    			{
				    				opstream.write(m_lidata.get(i));
				    				opstream.flush();
				    			}				    			
				    			m_lidata.clear();
				    		}
				    	}
		        		catch(IOException e)
		        		{
		        			e.printStackTrace();
		        			m_lidata.clear();
		        		}
		        	}
		    	}
        	}
        	catch(InterruptedException e)
        	{
        		e.printStackTrace();
        	}        	      
	    }
    }
	
	public void cancelDiscovery2()
	{
		m_Adapter.cancelDiscovery();
	}

	public String getDeviceName()
	{
		return m_bthdevice.getName();
	}
	
	public String getDeviceAddress()
	{
		return m_bthdevice.getAddress();
	}
	
	/**
	 * Connects and sends the two-byte command 0x25, 2 instead of a full connect request. Returns
	 * false under the same conditions as connect.
	 */
	public boolean connectAndPing(BluetoothDevice device) 
	{
		boolean bret = false;
		// Only proceeds when no socket exists yet and a new connection succeeds
		if(null != m_bthsocket || !Connect(device))
			return bret;
	   	   
		try
		{
			byte[] byCommand = new byte[2];
			byCommand[0] = 0x25;
			byCommand[1] = 2;        
			write(byCommand);			       
			byte[] recvph = new byte[1];
			readFully(recvph, 1);
			bret = true;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			close();
		}		
		return bret;
	}
}
