/*
 * STAND-IN GAME SERVER. The game's real server is not rebuilt here: this plain stand-in answers
 * New_NetworkMgr's requests by the wire format of ../shared/JOBS.md, so that the plug-in runs and is
 * tested on this machine. It keeps one coin balance for all who connect.
 * Alone: java stubs/com/welratix/fishingrival/StandInGameServer.java [port]   (port 13600 by default)
 */
package com.welratix.fishingrival;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StandInGameServer implements Runnable {
	private final static int PACKET_H_IAP_RECORD = 17;

	private final ServerSocket server;
	private Thread thread;
	private int balance = 0;

	public StandInGameServer(int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}

	public void start() {
		thread = new Thread(this, "StandInGameServer");
		thread.setDaemon(true);
		thread.start();
	}

	// returns once the port is free: a socket closed while accept() waits lets go of it only when accept() ends
	public void close() throws IOException, InterruptedException {
		server.close();
		thread.join(5000);
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				serve(socket);
			} catch (IOException e) {
			}
		}
	}

	// request: [length N][GAME_HEADER][kind][data...], one reply each: [length 6][kind][result][balance]
	private void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		byte[] length = new byte[4];
		while (true) {
			try {
				in.readFully(length);
			} catch (EOFException e) {
				return;
			}
			byte[] body = new byte[ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
			in.readFully(body);
			out.write(answer(body));
		}
	}

	private synchronized byte[] answer(byte[] body) {
		int kind = body[1] & 0xFF;
		int result = 1;
		if (kind == PACKET_H_IAP_RECORD) {
			int amount = body.length >= 6 ? ByteBuffer.wrap(body, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() : 0;
			balance += amount;
			result = amount > 0 ? 1 : 0;
		}
		return ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(6).put((byte) kind).put((byte) result).putInt(balance).array();
	}

	public static void main(String[] args) throws IOException {
		new StandInGameServer(args.length > 0 ? Integer.parseInt(args[0]) : 13600).run();
	}
}
