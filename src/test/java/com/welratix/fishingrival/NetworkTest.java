package com.welratix.fishingrival;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Runs against the stand-in game server on 127.0.0.1 (the pom points fishingrival.server.ip there).
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private StandInGameServer server;
	private New_NetworkMgr mgr;

	@Before
	public void setUp() throws Exception {
		New_Network.clear();
		New_Network.recvBuf = null;
		Field buff = New_NetworkMgr.class.getDeclaredField("buff");
		buff.setAccessible(true);
		buff.set(null, null);
		New_NetworkMgr.networkState = 0;
		server = new StandInGameServer(13600);
		server.start();
		mgr = new New_NetworkMgr(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() throws Exception {
		New_Network.clear();
		server.close();
	}

	// run() stores networkState just after disconnect() turns the state to DISCONNECT
	private void awaitEnd() throws InterruptedException {
		// Waits at most 200 × 50 ms = 10 s, so a stuck request fails the assertion below instead
		// of hanging.
		for (int i = 0; i < 200 && mgr.getState() != New_NetworkMgr.DISCONNECT; i++)
			Thread.sleep(50);
		Thread.sleep(300);
		assertEquals(New_NetworkMgr.DISCONNECT, mgr.getState());
	}

	private static byte[] coins(int amount) {
		// Little-endian: the casts keep the low 8 bits, so 500 gives {0xF4, 0x01, 0, 0}.
		return new byte[] { (byte) amount, (byte) (amount >> 8), (byte) (amount >> 16), (byte) (amount >> 24) };
	}

	@Test
	public void linkWritesRequestAndReadsFramedReply() throws Exception {
		assertEquals(1, New_Network.connection());
		assertTrue(New_Network.isConnect());
		// The prefix 6 counts the bytes after it: header, kind and the 4-byte amount 25.
		byte[] request = { 6, 0, 0, 0, New_Network.GAME_HEADER, New_NetworkMgr.PACKET_H_IAP_RECORD, 25, 0, 0, 0 };
		assertTrue(New_Network.write(request, request.length));
		// The server's reply is [6][kind][result][balance], and recvDataSize reports the 6 from
		// its prefix.
		assertEquals(6, New_Network.recvDataSize());
		assertTrue(New_Network.receive(6, New_NetworkMgr.PACKET_H_IAP_RECORD));
		assertArrayEquals(new byte[] { New_NetworkMgr.PACKET_H_IAP_RECORD, 1 }, New_Network.read(2));
		// The 4 bytes left after the two read here are the balance, 25.
		assertArrayEquals(coins(25), new New_Network().getRecvBuffer());
		New_Network.clear();
		assertFalse(New_Network.isConnect());
	}

	@Test
	public void tutorialEndLeavesResultCode() throws Exception {
		mgr.send(New_NetworkMgr.PACKET_H_TUTORIALEND, new byte[0], 0);
		awaitEnd();
		// 1 is the result byte the server sends for any kind other than IAP_RECORD.
		assertEquals(1, New_NetworkMgr.networkState);
		assertEquals(New_NetworkMgr.PACKET_H_TUTORIALEND, mgr.getReceivedData()[0]);
	}

	@Test
	public void iapRecordChargesAndZeroAmountWaits() throws Exception {
		mgr.send(New_NetworkMgr.PACKET_H_IAP_RECORD, coins(500), 4);
		awaitEnd();
		assertEquals(New_NetworkMgr.CHARGED, New_NetworkMgr.networkState);
		assertEquals(500, mgr.byteToInt(mgr.getReceivedData(), 2));

		// Same server, so the balance stays 500; an amount of 0 gets result 0, which must leave
		// networkState WAITING.
		mgr.send(New_NetworkMgr.PACKET_H_IAP_RECORD, coins(0), 4);
		awaitEnd();
		assertEquals(New_NetworkMgr.WAITING, New_NetworkMgr.networkState);
		assertEquals(0, mgr.getReceivedData()[1]);
		assertEquals(500, mgr.byteToInt(mgr.getReceivedData(), 2));
	}

	@Test
	public void noServerEndsDisconnectedWithNoReply() throws Exception {
		// With the port closed, connection() returns 0, so no reply is stored and networkState
		// keeps the 0 from setUp.
		server.close();
		assertEquals(0, New_Network.connection());
		mgr.send(New_NetworkMgr.PACKET_H_TUTORIALEND, new byte[0], 0);
		awaitEnd();
		assertNull(mgr.getReceivedData());
		assertEquals(0, New_NetworkMgr.networkState);
		assertFalse(New_Network.isConnect());
	}

	@Test
	public void blacklistReplyInTwoSegmentsIsReadWhole() throws Exception {
		server.close();
		try (ServerSocket own = new ServerSocket()) {
			// Address reuse lets this socket take the port right after the server above closed it.
			own.setReuseAddress(true);
			own.bind(new InetSocketAddress("127.0.0.1", 13600));
			Thread answer = new Thread(() -> {
				try (Socket socket = own.accept()) {
					// 7 bytes: the 4-byte prefix, header, kind and the single data byte.
					new DataInputStream(socket.getInputStream()).readFully(new byte[7]);
					socket.getOutputStream().write(new byte[] { 6, 0, 0, 0, New_NetworkMgr.PACKET_H_BLACKLIST });
					// The pause splits the 6-byte reply into two writes, so the manager must keep
					// reading until the length is met: kind, then result 1 and balance 7.
					Thread.sleep(500);
					socket.getOutputStream().write(new byte[] { 1, 7, 0, 0, 0 });
				} catch (Exception e) {
				}
			});
			answer.start();
			mgr.send(New_NetworkMgr.PACKET_H_USE_COIN, new byte[] { 1 }, 1);
			awaitEnd();
			answer.join(5000);
		}
		assertTrue(mgr.blacklist);
		assertArrayEquals(new byte[] { New_NetworkMgr.PACKET_H_BLACKLIST, 1, 7, 0, 0, 0 }, mgr.getReceivedData());
		// A blacklist reply sets the flag and leaves networkState at -1.
		assertEquals(-1, New_NetworkMgr.networkState);
	}
}
