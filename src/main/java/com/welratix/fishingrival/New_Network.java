/*
 * Holds one static TCP connection to the game server and moves raw bytes over it for the manager
 * class. connection() opens the socket and streams and sets bConnect. recvData reads exact byte
 * counts, receive and receiveSize store what it reads in the shared recvBuf, read slices bytes off
 * its front, and write sends a whole buffer. All state is static, so every caller shares one
 * socket; clear() closes it and resets the flag so the next connection() opens a new one.
 */
package com.welratix.fishingrival;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class New_Network {	

	/**
	 * The server address can be overridden through a system property; the port is fixed.
	 */
	private final static String BP_SERVER_IP	=System.getProperty("fishingrival.server.ip", "203.0.113.10");
	private final static int 	BP_SERVER_PORT	=13600;
	public final static byte GAME_HEADER = 0x02;
	public static String GAME_NAME = "RealFishing 2015";
	
	private static Socket socket = null;
	private static DataOutputStream dos = null;
	private static DataInputStream dis = null;
	
	private static boolean bConnect = false;
	private final static String LOG_TAG = "UnityNetwork";
	
	public static byte[] recvBuf = null;	
	
	/**
	 * Reads the last four bytes as a little-endian int, filling missing leading positions with
	 * zero. For example, {0x10,0,0,0} gives 16.
	 */
	private static int byteArrayToInt(byte[] bytes) {
		
		byte[] intBytes = new byte[4];		
		for(int i=0;i<4;i++){
			if(bytes.length+i < 4){
				intBytes[i] = 0;
				continue;
			}
			intBytes[i] = bytes[bytes.length+i-4];
		}			
		ByteBuffer buff = ByteBuffer.wrap(intBytes);
        buff.order(ByteOrder.LITTLE_ENDIAN);
		return buff.getInt();		
	}

	public byte [] getRecvBuffer(){
		return recvBuf;
	}
	
	/**
	 * Returns 1 when already connected or after a successful connect, and 0 if creating the socket
	 * or its streams throws. Reads on the new socket time out after 30 seconds.
	 */
	public static byte connection() {
		
		Log.d(LOG_TAG, "bConnect : " +bConnect);
		
		int result = 1;
		
		if(!bConnect)
		{
			try {
				socket = new Socket(BP_SERVER_IP,BP_SERVER_PORT);
				socket.setSoTimeout(30000);
				dos = new DataOutputStream(socket.getOutputStream());
				dis = new DataInputStream(socket.getInputStream());
				bConnect = true;
				result = 1;
				Log.d(LOG_TAG, "socket setting 성공");
			} catch (Exception e) {
				result = 0;
			}
		}
		
		return (byte) result;
	}	

	/**
	 * Takes the first nSize bytes of recvBuf and keeps the rest as the new recvBuf, or null when
	 * nothing remains. For example, 10 buffered bytes and nSize 4 leave 6. Returns null when not
	 * connected.
	 */
	public static byte[] read(int nSize) throws Exception 
	{ 
		byte[] ret_Buff = null;
		if(bConnect){
			int nTotalSize = recvBuf.length;
				ret_Buff = new byte[nSize];
				System.arraycopy(recvBuf, 0, ret_Buff, 0, nSize);
				if(nTotalSize > nSize)
				{
					byte[] temp = new byte[nTotalSize-nSize];
					System.arraycopy(recvBuf, nSize, temp, 0, nTotalSize-nSize);
					recvBuf = temp;
				}
				else
					recvBuf = null;
		}		
		return ret_Buff; 
	} 
	
	/**
	 * Returns -1 when disconnected, at end of stream or on a read error; otherwise returns the
	 * 4-byte little-endian length prefix.
	 */
	public static int recvDataSize() {
		int ret = -1;		
		try {
			byte[] retBuf = recvData(4);
			if(retBuf == null)
				ret = -1;
			else
				ret = byteArrayToInt(retBuf);
		} catch (Exception e) {
		}
		
		return ret;
	}	
	
	public static byte[] recvData(int size) throws IOException {
		byte[] readBuff = null;
		
        if(!bConnect) {
			Log.d(LOG_TAG, "recvData -> null");

			return null;
        }
        
        if(bConnect)
        {	
			try {
				Log.d(LOG_TAG, "recvData start ---->");
				//binary
				readBuff = new byte[size];

		        // Blocks until exactly size bytes arrive, the stream ends (giving a null result)
		        // or the 30-second socket timeout fires (rethrown as IOException).
		        dis.readFully(readBuff, 0, readBuff.length);
		        
		        Log.d(LOG_TAG, "readByte = " + readBuff.length);
	
			}catch(EOFException eofe) {
				Log.d(LOG_TAG, " recvData EOFException : " + eofe.toString());
				readBuff = null;
			} catch (OutOfMemoryError oome) {
				Log.d(LOG_TAG, " recvData size error : " + size);
				throw new IOException("invalid size : " + size);
	        } catch (Exception e) {
	        	Log.d(LOG_TAG, " recvData Exception : " + e.toString());
				e.printStackTrace();
				throw new IOException(e.getMessage());
			}
        }
        Log.d(LOG_TAG, "recvData end --------> ");
		return readBuff;
	}
	
	public static boolean receive(int nTotalSize, int nKind)
	{
		boolean bReturn = false;
		
		try { 
			Log.d(LOG_TAG, "receive start");
    		// Replaces recvBuf, so any bytes left from an earlier read are dropped.
    		recvBuf = recvData(nTotalSize);

    		bReturn = recvBuf != null;
    	} catch (Exception e) {
    		Log.e(LOG_TAG, " receive Error = " + e.toString() + " , " +nKind );		
    		bReturn = false;
    	}
		return bReturn;
	}
	
	public static boolean receiveSize(int nSize)
	{
		boolean bReturn = false;
		
		try { 
    		recvBuf = recvData(nSize);
			Log.d(LOG_TAG, "receiveSize : " + recvBuf[4]);    
 			bReturn = true;
    	} catch (Exception e) {
    		Log.e(LOG_TAG, " receive Error2222 = " + e.toString());		
    		bReturn = false;
    	}
		return bReturn;
	}
	
	public static boolean write(byte[] sendBuf, int nSize) throws Exception 
	{ 
		boolean result = false;

		Log.d(LOG_TAG, "################## write : "+ nSize + " /// "+ new String(sendBuf));
		if(!bConnect){
			Log.d(LOG_TAG, "write bConnect : " + (bConnect == false));
		}else {
			try {
				Log.d(LOG_TAG, "write data : " + nSize + " /// "+ sendBuf);
				//binary
				dos.write(sendBuf);			

				result = true;
			}catch(Exception e){
				Log.d(LOG_TAG, "Exception e :" + e);
			}	
		}
		return result; 
	}	
	
	public static void clear()
	{
		try { 
			if(socket != null) 
			{ 
				// The socket is closed before its streams, and bConnect is reset only when a
				// socket existed.
				socket.close(); 
				socket = null; 
				if(dis != null) { 
					try{ 
						dis.close();	
						dis = null; 
					} catch(Exception e){} 
				} 
				if(dos != null) { 
					try{ 
						dos.close();	
						dos = null; 
					} catch(Exception e){} 
				} 
				
				bConnect = false; 
				
				Log.d(LOG_TAG, "clear -> bConnect : " + bConnect);
				
			} 
			
			System.gc(); 
			Runtime.getRuntime().gc();
		} catch (Exception ex) {}
	}
	
	public static boolean isConnect() { return bConnect; }
}
