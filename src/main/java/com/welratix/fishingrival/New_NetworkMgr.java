/*
 * Runs one request/response exchange with the game server on a background thread and exposes the
 * outcome through static fields. send() stores the packet kind and payload and calls connect(),
 * which stamps the start time and starts run(). run() connects through New_Network, then polls
 * onDrawNetProcess every 100 ms while m_bConnect is set. The state moves from CONNECTED, where the
 * framed packet is written, to RECEIVING, where read() pulls the reply into buff, to RECEIVED,
 * where the connection is closed and the result is published in networkState. m_nState, m_bConnect
 * and PacketResult are static and shared by all instances, and the static disconnect() can end the
 * loop from any step.
 */
package com.welratix.fishingrival;

import android.content.Context;
import android.util.Log;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class New_NetworkMgr implements Runnable {
	private final static String LOG_TAG = "UnityNetworkMgr";
	
	public final static int PACKET_H_USE_COIN = 2; //코인 사용
	public final static int PACKET_H_DAILYGIFT = 5; //출석체크 및 코인 받기
	public final static int PACKET_H_RECV_QUESTINFO = 3;//퀘스트 정보
	public final static int PACKET_H_QUESTCLEAR = 4;//퀘스트 클리어
	public final static int PACKET_H_TUTORIALEND = 8;
	private static int m_nHeader;	 
	private static byte[] buff;
	
	public final static int PACKET_H_SMS = 100;
	public final static int PACKET_H_SMSCONFIRM = 101;
	public final static int PACKET_H_NOTICE = 102;
	public final static int PACKET_H_GET_PRESENT = 0X67; //페이스북 초대보상
	public final static int PACKET_H_IAP_RECORD = 17;//과금기록에 쓰이는 packet header
	public final static int PACKET_H_BLACKLIST = 0x63;
	public final static int PACKET_H_CLOSE = 0;
	
	public static Context context = null;
	
	public final static int	PACKET_H_IDLE	= 0x6E;
	public final static int PACKET_H_UPDATE_NOTICE = 106;
	public final static int PACKET_H_SERVER_ERROR = 0x75;//오류처리를 위한 서버응답
	public int m_iNetworkFrame = 0;
	
	//접속에 따라서...된다 안된다 보내자		 
    public static boolean m_bConnect = false;
    public boolean m_bCharge = false;//과금시 마지막 결과처리까지 기달기위한 변수    
    public boolean blacklist = false;
    
    public int nTest;
    public int nNetKind = 0;
	
	public static int m_nNoticeResult = 0;//공지사항 결과값
	public static int m_nCount = 0;
	public static int m_nCoin = 0; //로그인시 금액정보
	public static String m_strNotice = null;//공지사항 str
	public static String m_strUrl = null;//공지사항 str
	
	public static ArrayList<Integer> m_arIndex = new ArrayList<Integer>();//0~백은 코인충전
	public static ArrayList<Integer> m_arAmount = new ArrayList<Integer>();//충전금액들
	
	private int totalSize =0;
	private byte[] sendData = null;//send()로 받은 보낼 데이터
	/**
	 * disconnect() sets this to true and a successful connectToServer() resets it to false, so
	 * true means the last exchange has ended or failed.
	 */
	public static boolean PacketResult = false;//패킷응답을 받았는지 체크하는 변수 기본은 false
	
	public static int m_nState;
	public static int networkState = 0;
	
	public long m_lconnectTime;
	public long m_lDisconnectTime;
	public int m_nResult = 0;
	
	public static final int INITIAL = 0;
	public static final int CONNECTING = 1;//서버에 접속하기 전
	public static final int CONNECTED = 2;//서버 접속함
	public static final int WAITING = 3;//요청을 날려놓은 상황
	public static final int CHARGED = 4;//요청보냄
	public static final int CHARGEERROR = 5;//요청보냄
	public static final int SENDING = 6;
	public static final int RECEIVING = 7;
	public static final int RECEIVED = 8;
	public static final int NETWORKERROR = 9;
	public static final int DISCONNECT = 10;
	public static final int NET_ERR_UPGRADE = 11;
	
	/**
	 * Parallel to itemPrice: the name at index i pairs with the price at the same index.
	 */
	private final String[] itemPriceName = {
			"BUCKS 100",
			"BUCKS 200",
			"BUCKS 480",
			"BUCKS 750",
			"BUCKS 1330",
			"BUCKS 3300",
			"Gold Membership"
	};
	
	private final int[] itemPrice = {
			5000,
			10000,
			20000,
			30000,
			50000,
			100000,
			5000
	};
	
	/**
	 * The argument is stored in the static field, so the most recently constructed manager's
	 * context is the one kept. Flags and state are reset to a disconnected start.
	 */
	public New_NetworkMgr(Context context)
	{		
		this.context = context;
		m_bConnect = false;
		m_bCharge = false;
		blacklist = false;
		m_nState = DISCONNECT;
	}
	
	public void connect()
	{
		m_nState = CONNECTING;
		// This timestamp starts the 30-second budget that onDrawNetProcess checks. A new thread is
		// started on every call.
		m_lDisconnectTime = System.currentTimeMillis()/1000;
		new Thread(this).start();
	}
	
	@Override
	public void run() 
	{                          // Thread의 run()
		Log.d(LOG_TAG, "--------- Network Start -----------");
		
		try 
		{
			Log.d(LOG_TAG, "NetworkMgr run m_nState : " + m_nState );
	    	if( m_nState == CONNECTING )            // 접속 중이면
	    	{					
	    		Log.d(LOG_TAG, "m_nState == CONNECTING");
				
				// 게임 서버에 접속
	    		connectToServer();				
			}			
			
	    	// The loop ends once disconnect() clears m_bConnect, whether after the reply is
	    	// handled, on timeout or on a failed step. An exception thrown anywhere in the loop
	    	// also disconnects.
	    	while(m_bConnect) 
	    	{ 
	    		Thread.yield(); 
				networkState = onDrawNetProcess();
				
				//패킷 받았다면 수행
				if(  m_nState == RECEIVING   )
				{
					m_nState = WAITING;
					// WAITING is set before reading, so a failed read leaves the state out of
					// RECEIVING and the reply is not read again. The failure path in receiveResult
					// disconnects.
					if( read() )
					{
						m_nState = RECEIVED;
					}
				}
	    		
	    		// 스레드 잠시 정지
	    		Thread.sleep( 100 ); 
	    	}								
			
		} catch(Exception e) {
			disconnect();
		}	
	}
	
	public void connectToServer()
	{
		try 
		{
			Log.d(LOG_TAG, "접속 시도.......");	
			
			int res = New_Network.connection() ;	

			Log.d(LOG_TAG, "접속 결과 : " + res + "");
			
			if( res == 1 )            // 접속 성공 시
			{
				Log.d(LOG_TAG, "connectToServer() -> 네트워크 연결성공!");
				
				// 접속 성공 상태로 변경
				m_nState = CONNECTED;
				m_bConnect = true;	
				PacketResult = false;
			}
			else
			{
				Log.d(LOG_TAG, "connectToServer() -> 네트워크 연결실패!");
				disconnect();
			}
		} 
		catch( Exception e )
		{
			Log.d(LOG_TAG, "connectToServer() -> Exception" );
			
			disconnect();
		} 
		
		m_iNetworkFrame = 0;
	}	
	
	/**
	 * Stores what to send and opens a fresh connection. The packet itself is built later from
	 * these fields, when the state reaches CONNECTED.
	 */
	public void send(int nKind, byte[] buf, int size) {
		nNetKind = nKind;
		sendData = buf;
		totalSize = size;
		connect();
	}	
	
	private void SendPacketValue()
	{
		byte[] packet = buildSendPacket(totalSize);
		try {
			// Success moves the state to RECEIVING, so the next loop pass in run() reads the
			// reply.
			if( New_Network.write(packet, packet.length) )
				m_nState = RECEIVING;
			else
				disconnect();
		} catch(Exception e) {
			disconnect();
		}
	}
	
	/**
	 * Called once per loop pass. Returns -1000 when more than 30 seconds have passed since
	 * connect(), and -1 while the exchange is in progress. On RECEIVED it returns CHARGED or
	 * WAITING for IAP records, the server result code for tutorial end, and -1 for other kinds.
	 */
	public  int onDrawNetProcess() 
	{		
		int nResult = 0;
		m_lconnectTime = System.currentTimeMillis()/1000;
		if(m_lconnectTime - m_lDisconnectTime > 30)//처리가 30초가 지나면 초과됨.....
		{	
			disconnect();
			nResult = -1000;
		}	
		else 
		{
			Log.d(LOG_TAG, "PacketResult : " + PacketResult);
			Log.d(LOG_TAG, "netWorkState : " + getState());
			
			switch( getState())
			{
				case CONNECTED:            // 접속 중인 상태가 끝났을 경우
				{
					Log.d(LOG_TAG, "Connected --> SendPacket Type : " +nNetKind);
					SendPacketValue();
					nResult = -1;
				}				
				break;	
			
				case RECEIVED:		// 받기 완료를 경우		
				{
					Log.d(LOG_TAG, "New_NetworkMgr.RECEIVED: 받기 완료 " +nNetKind);
					
					nResult = -1;
					disconnect();	
					
					if( nNetKind == PACKET_H_IAP_RECORD )//과금 코드에 따라 메세지 처리가 달라짐
					{
						byte[] coin = new byte[4];	
						// recvBuf now holds the reply body, and clear() leaves it untouched, so
						// the four bytes at offset 2 are still readable after disconnect. They are
						// decoded as little-endian only for the log.
						System.arraycopy(New_Network.recvBuf, 2, coin, 0, 4);
						Log.d(LOG_TAG, "과금 구매 확인 코드 resultCode : " + m_nResult + " myCoin : " + byte2int(coin));
						nResult = CHARGED;
						// A server result code of 0 maps an IAP record to WAITING; any other code
						// keeps CHARGED.
						if(m_nResult == 0){			
							nResult = WAITING;
						}
					}	
					else if( nNetKind == PACKET_H_TUTORIALEND )
					{
						Log.d(LOG_TAG, "튜토리얼 끝...");
						
						nResult = m_nResult;
					}
				}				 
				break;						
			
				default:
				{
					nResult = -1;
				}				
				break;
			}
		}
	return nResult;
				
	}	
	
	/**
	 * Frame layout is a 4-byte little-endian length counting header and kind, then GAME_HEADER,
	 * the kind byte and the payload. A 3-byte payload gives 9 bytes with length 5:
	 * {5,0,0,0,header,kind,p0,p1,p2}. Only the low 8 bits of nNetKind are sent.
	 */
	private byte[] buildSendPacket(int nSize)
	{
		//길이(4) + GAME_HEADER + 종류 + 데이터
		byte[] buff = makeSendBuffer(4 + 2 + nSize);
		System.arraycopy(int2byte(2 + nSize), 0, buff, 0, 4);
		buff[4] = New_Network.GAME_HEADER;
		buff[5] = (byte)nNetKind;
		if( nSize > 0 )
			System.arraycopy(sendData, 0, buff, 6, nSize);
		
		return buff;
	}
	
	/**
	 * Encodes the local date as the eight-digit decimal number yyyyMMdd, stored little-endian in
	 * four bytes.
	 */
	private byte[] clientTime()
    {
    	long now = System.currentTimeMillis(); 
        Date date = new Date(now); 
        SimpleDateFormat CurDateFormat = new SimpleDateFormat("yyyyMMdd"); 
        String strCurDate = CurDateFormat.format(date); 
        int tempInt = Integer.parseInt(strCurDate);
        
        byte[] sendByte = int2byte(tempInt);
    	
    	return sendByte;
    }
	
	private int sendIAPData( byte[] rawData, int size )
	{
		int nResult = 0;

		return nResult;	
	}
	
	/**
	 * Static, so any step can stop the exchange. It does nothing once the state is DISCONNECT and
	 * the flag is false, and setting PacketResult to true marks the exchange as finished.
	 */
	public static void disconnect()
	{
	 	Log.d(LOG_TAG, "disconnect() : " + m_nState + " == 10 && " + m_bConnect + " == false");
	    if( !( m_nState == DISCONNECT && m_bConnect == false ) )  // 이미 끊긴 상태가 아니면
		{
			try 
			{
				m_nState = DISCONNECT;
				m_bConnect = false; 
				PacketResult = true;

				New_Network.clear();				
			} 
			catch(Exception e) {}	
		} 		
	}
	
	/**
	 * Assembles four bytes from start_idx as a little-endian unsigned value; adding 256 turns
	 * negative Java bytes into 0..255. For example, {0x2C,0x01,0,0} gives 300.
	 */
	public	int byteToInt( byte[]byte_src,int start_idx){
		int x,p,q,r,s;
		int hex_int;
		
		x = start_idx;
		//offset - little endian
		p= (byte_src[x+3]);
		if (p<0)  p =p+256;
		q= (byte_src[x+2]);
		if (q<0)  q =q+256;
		r= (byte_src[x+1]);
		if (r<0)  r =r+256;
		s= (byte_src[x]);
		if (s<0)  s =s+256;
        
		hex_int = (p << 24) + (q << 16) + (r << 8) + s;
		return hex_int;
	}
	
	public boolean read()
	{		
		if( receiveResult(nNetKind) == -1 )
			return false;
		
		// buff[1] is the server's result code; buff[0] was already taken as the header in
		// receiveResult.
		m_nResult = buff[1];//결과 코드
		return true;
	}
	
	private byte[] getPacketResult(int offset, int size)
	{
		byte[] ar = new byte[size];
		System.arraycopy(buff, offset, ar, 0, size);
		return ar;
	}
	
	/**
	 * Reads the 4-byte length prefix, then exactly that many body bytes into buff, and returns the
	 * first body byte as the header. It disconnects and returns -1 when either read fails or the
	 * body is empty or short. A blacklist header also sets the blacklist flag.
	 */
	public int receiveResult(int nKind){
		int result = 0;

		if( New_Network.receive(4, nKind) == false )
		{
			Log.d(LOG_TAG, "데이터 받기 실패");
			disconnect();
			result = -1;
		}
		else 
		{
			int len = byteToInt(New_Network.recvBuf, 0);	//전체 길이
			Log.d(LOG_TAG, "총 바이트 길이 len : " + len);			
			
			buff = null;
			// A length of zero or less leaves buff null, which the next check treats as failure.
			if( len > 0 )
			{
				New_Network.receiveSize(len);
				if( New_Network.recvBuf == null || New_Network.recvBuf.length < len )
				{
					Log.d(LOG_TAG, "데이터 받기 실패");
					disconnect();
					return -1;
				}
				buff = new byte[len];

				System.arraycopy(New_Network.recvBuf, 0, buff, 0, len);
			}
			
			if( buff == null || buff.length < 1 )
			{
				Log.d(LOG_TAG, "데이터 받기 실패");
				disconnect();
				return -1;
			}
			
			m_nHeader = buff[0];
			if(m_nHeader == PACKET_H_BLACKLIST){
				blacklist = true;
			}
			
			Log.d(LOG_TAG, "m_nHeader 받아라~! : " + m_nHeader);
			result = m_nHeader;
		}
		return result;
	}
	
	public int getState()
	{
		return m_nState;
	}
	
	public byte[] getReceivedData()
	{
		return buff;
	}
	
	private byte[] makeSendBuffer(int nSize)
	{
        byte[] buff = new byte[nSize];
		return buff;
	}
	
	/**
	 * XORs the first size bytes with the low 8 bits of count. The returned array has buff's
	 * length, and positions from size onward are left zero.
	 */
	private byte[] byteXor(byte buff[], int size, int count) {
		//size : 1개의 패킷중에 xor 암호화를 적용할 길이.
		byte[] xored = new byte[buff.length];
		for(int i = 0; i < size; i++){
			xored[i] = (byte) (buff[i] ^ count);
		}
		return xored;
	}
	
    // UTC 시간으로 변경해주는 함수
    public static long GetUTCTime()
    {
        long pv_localDateTime = System.currentTimeMillis();

        // Subtracts the default zone's offset at this instant, daylight saving included; at UTC+9
        // that is 32,400,000 ms.
        TimeZone z = TimeZone.getDefault();
        int offset = z.getOffset(pv_localDateTime);
        long lv_UTCTime = pv_localDateTime - offset;

        return lv_UTCTime; 
    }

	/**
	 * Little-endian encoding, so 300 becomes {0x2C,0x01,0,0}. byte2int reverses it, masking each
	 * shifted byte so sign extension does not leak into higher bits.
	 */
	private static byte[] int2byte(int res){
			byte result[] = new byte[4];
			result[0] = (byte)(res & 0xFF);
			result[1] = (byte)((res >> 8) & 0xFF);	
			result[2] = (byte)((res >> 16) & 0xFF);
			result[3] = (byte)((res >> 24) & 0xFF);
			
			return result;
	}
	
	private static int byte2int(byte[] res){
			int    result;
			int    temp;
		
			temp   = (res[3] << 24)   & 0xFF000000;
			result = temp;
		
			temp   = (res[2] << 16)   & 0x00FF0000;
			result = result | temp;
		
			temp   = (res[1] << 8) & 0x0000FF00;
			result = result | temp;
		
			temp   = (res[0] << 0)          & 0x000000FF;
			result = result | temp;
	
	    return result;
	}
	
	/**
	 * Big-endian encoding with the most significant byte first, unlike int2byte; byte2Long is its
	 * inverse.
	 */
	private static byte[] Long2byte(long res){
		byte result[] = new byte[8];
		result[0] = (byte)((res >> 56) & 0xFF);
		result[1] = (byte)((res >> 48) & 0xFF);	
	    result[2] = (byte)((res >> 40) & 0xFF);
	    result[3] = (byte)((res >> 32) & 0xFF);
	    result[4] = (byte)((res >> 24) & 0xFF);
	    result[5] = (byte)((res >> 16) & 0xFF);
	    result[6] = (byte)((res >> 8) & 0xFF);
	    result[7] = (byte)((res >> 0) & 0xFF);
	
		return result;
	}
	
	private static long byte2Long(byte[] res) {
	    long result = 0;
	    result |= ((long)(res[0] & 0xFF) << 56);
	    result |= ((long)(res[1] & 0xFF) << 48);
	    result |= ((long)(res[2] & 0xFF) << 40);
	    result |= ((long)(res[3] & 0xFF) << 32);
	    result |= ((long)(res[4] & 0xFF) << 24);
	    result |= ((long)(res[5] & 0xFF) << 16);
	    result |= ((long)(res[6] & 0xFF) << 8);
	    result |= ((long)(res[7] & 0xFF));
	    return result;
	}		
}
