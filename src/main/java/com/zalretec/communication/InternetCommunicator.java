/*
 * Serves a single TCP client for the Communicator interface. start launches a thread that opens a
 * server socket, waits for one connection and sets up the streams; a second thread then polls the
 * input stream and appends each chunk it reads to rxQueue. dataExchange writes a request, pauses,
 * then reads with a timeout scaled by ten. It needs a client to have connected first, because out
 * is only assigned after accept. disconnect closes both sockets and nulls the streams, which also
 * ends the receive loop, and failed connection attempts call it themselves.
 */
package com.zalretec.communication;

import android.util.Log;

import com.zalretec.Common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class InternetCommunicator extends Communicator{
	/**
	 * Non-null marks the server as enabled; it is assigned on the connection thread, not by start
	 * itself.
	 */
	private ServerSocket serverSocket;
	private Socket  socket;
	
	private DataInputStream in;
	private DataOutputStream out;
	
	public static final int SERVER_PORT = 6000;
	public static final int SERVER_PORT_MIN = 1;
	public static final int SERVER_PORT_MAX = 65535;
	
	public InternetCommunicator(CommunicationCallback callback) {
		this.callback = callback;
		rxQueue = new ConcurrentLinkedQueue<byte[]>();
	}

	@Override
	public byte[] dataExchange(byte[] packToWrite, int timeoutIn10ms) {
		byte[] receivedResult = Common.emptyData;
		
		if(writeData(packToWrite)){
			Common.delay(ServiceConst.WAIT_RESPONSE_INT);
			
			// The timeout is multiplied by ten before reading, so 50 becomes 500.
			receivedResult = readData(timeoutIn10ms*10);
		}
		
		return receivedResult;
	}

	@Override
	public boolean isCommunicationEnabled() {
		return serverSocket != null;
	}
	
	private boolean writeData(byte[] data){
		try {
			out.write(data);
			out.flush();
	    } catch (IOException e) {
	    	// Any write failure makes dataExchange skip the read and return Common.emptyData.
	    	return false;
	    }
		return true;
	}	

	public void start(int serverPort) {
		// Returns early while a server socket exists; clearing rxQueue drops chunks left over from
		// an earlier session.
		if(serverSocket != null)	return;
		
		Log.d(Common.TAG, "Starting server");
		rxQueue.clear();
		
		new Thread(new ServerConnection(serverPort)).start();
	}

	@Override
	public void disconnect() {
		try {
			if (serverSocket != null) {
				// Closing the server socket while accept is blocked makes accept throw
				// SocketException, which the connection thread logs as stopped.
				serverSocket.close();
				serverSocket = null;
			}
			
			if(socket != null){
				socket.close();
				socket = null;
			}
			in = null;	out = null;
			Log.d(Common.TAG, "Server stopped");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private class ServerConnection implements Runnable {
		private final int port;
		
		private ServerConnection(int serverPort) {
			this.port = serverPort;
		}

		@Override
		public void run() {
			try {
				serverSocket = new ServerSocket(this.port);

				Log.d(Common.TAG, "Waiting for client connection");
				callback.onCommunicationResult(ServiceConst.RESULT_INT_WAITING_CONNECT);

				// Gives a client 300000 ms, five minutes, to connect before accept throws
				// SocketTimeoutException.
				serverSocket.setSoTimeout(300000);
				socket = serverSocket.accept();

				Log.d(Common.TAG, "Client has been connected");

				out = new DataOutputStream(socket.getOutputStream());
				in = new DataInputStream(socket.getInputStream());
				callback.onCommunicationResult(ServiceConst.RESULT_INT_CONNECTED);

				new Thread(new ReceiveThread()).start();
				// Success skips the disconnect below; each failure path falls through to it.
				return;

			} catch (SocketException e) {
				Log.d(Common.TAG, "Stopped");
			} catch (SocketTimeoutException e) {
				Log.d(Common.TAG, "Connection timeout");
				callback.onCommunicationResult(ServiceConst.RESULT_INT_CONNECTION_TIMEOUT);
			} catch (IOException e) {
				callback.onCommunicationResult(ServiceConst.RESULT_INT_CONNECTION_ERROR);
				Log.d(Common.TAG, "IO exception");
			}

			disconnect();
		}
	}
			
	private class ReceiveThread implements Runnable{
	    	@Override
	   		public void run() {
	    		Log.d(Common.TAG,"Server receiving started");
	    		
	    		while(InternetCommunicator.this.in != null){
	    			try {
	    				// Reading only what available reports keeps readFully from blocking, so
	    				// the loop keeps rechecking in and stops once disconnect nulls it; IO
	    				// errors are logged and polling continues.
	    				int available = InternetCommunicator.this.in.available();
	    				if (available > 0) {
	    					byte[] received = new byte[available];
	    					InternetCommunicator.this.in.readFully(received, 0, available);

	    					InternetCommunicator.this.rxQueue.add(received);
	    				}
	    			} catch (IOException e) {
	    				Log.d(Common.TAG, "Receive data GSM IO exception");
	    			}
	    			Common.delay(10);
	    		}
	    		Log.d(Common.TAG,"Server receiving stopped");
	  	}
	}
}
