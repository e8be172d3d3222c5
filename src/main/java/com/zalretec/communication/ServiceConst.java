/*
 * Holds the constants shared by the communication package. They cover action names and keys for
 * service intents, timing periods, the Bluetooth LE service and characteristic UUIDs, and the
 * integer result codes delivered through onCommunicationResult.
 */
package com.zalretec.communication;

import java.util.UUID;

public class ServiceConst {
	/**
	 * Actions are told apart only by their string values, which are all different here, so a new
	 * action needs a fresh string.
	 */
	public static final String ACTION_BLE_SERVICE = "BLE service action";
	public static final String ACTION_MA_STATE_CHANGE = "MA state change";
	public static final String ACTION_MA_PASSWORD_RECOVERY = "Password recovery";
	public static final String ACTION_MA_AUTHORIZATION = "Authorization";
	
	
	public static final String ACTION_MA_CONNECT_UNIT = "Start communication";
	public static final String ACTION_MA_CONNECT_BT = "Connect BT";
	public static final String ACTION_MA_START_SERVER = "Start server";
	
	public static final String ACTION_MA_RECONNECT_UNIT = "Reconnect unit";
	public static final String ACTION_MA_DISCONNECT_UNIT = "Stop communication";
	public static final String ACTION_MA_DISCONNECT_COMMUNICATION = "Disconnect";
	
	//for service intents
	public static final String KEY_COMMUNICATION_RESULT = "BLE result";
	/**
	 * Every key string is distinct, so a value stored under one key cannot overwrite another.
	 */
	public static final String KEY_BYTE_DATA = "Byte data";
	public static final String KEY_STRING_DATA1 = "String data 1";
	public static final String KEY_STRING_DATA2 = "String data 2";
	public static final String KEY_INT_DATA = "Int data";
	public static final String KEY_BLE_ISBOOTLOADER = "Bootloader";
	
	public static final String KEY_BLE_BYTE_DATA1 = "BLE byte data 1";
	public static final String KEY_BLE_BYTE_DATA2 = "BLE byte data 2";
	public static final String KEY_BLE_ACCESS_LEVEL = "Access level";
		
	
	/**
	 * Package-private, so only classes in this package can read the 20-byte write limit.
	 */
	static final byte	MAX_WRITE_PACK_SIZE = 20;
	public static final short	WAIT_READ_PERIOD_BT = 2000;
	public static final short	WAIT_WRITE_PERIOD_BT = 4000;
	/**
	 * InternetCommunicator.dataExchange passes this to Common.delay between writing a request and
	 * reading its response.
	 */
	public static final short	WAIT_RESPONSE_INT = 300;
	public static final short	WAIT_RESEND_PERIOD_BT = 1000;
	public static final short	WAIT_SUBPACKET = 300;
	public static final short	WAIT_STARTSTOP_PERIOD_BT = 300;
	public static final short	REQUEST_PERIOD_BT = 250;
	public static final short	WAIT_TESTER_PERIOD_BT = 500;
	
	
	/**
	 * The three service UUIDs differ only in the last digit of their first group; all four UUIDs
	 * are package-private.
	 */
	static final UUID	SERVICE_UUID 	= 	UUID.fromString("d973f2e0-b19e-11e2-9e96-0800200c9a66");
	static final UUID	RX_UUID 		= 	UUID.fromString("d973f2e1-b19e-11e2-9e96-0800200c9a66");
	static final UUID	TX_UUID 		= 	UUID.fromString("d973f2e2-b19e-11e2-9e96-0800200c9a66");
	static final UUID	RX_DESC_UUID	=	UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	 //communication results after onCommunicationResult
	public static final int RESULT_BLE_DISCONNECTED = 0;
	public static final int RESULT_BLE_CONNECTING = 1;
	public static final int RESULT_BLE_CONNECTED = 2;
	public static final int RESULT_BLE_CHARACTERISTICS_FOUND = 5;
	public static final int RESULT_BLE_CONNECTION_FAILED = 6;
	public static final int RESULT_BLE_RECONNECT = 7;
	public static final int RESULT_BLE_RECONNECT_SUCCESS = 8;
	
	public static final int RESULT_STARTCOMM_SUCCESS = 9;
	public static final int RESULT_STARTCOMM_FAILED = 10;
	
	public static final int RESULT_AUTH_SUCCESS = 12;
	public static final int RESULT_AUTH_FAIL = 13;
	
	public static final int RESULT_STOPCOMM_SUCCESS = 14;
	
	public static final int RESULT_RECONNECT_UNIT_SUCCESS = 15;
	
	public static final int RESULT_PASSWORD_RECOVERY_SUCCESS = 16;
	
	/**
	 * InternetCommunicator's connection thread reports these four: waiting before accept,
	 * connected once the streams are open, and timeout or error when accept or setup fails.
	 */
	public static final int RESULT_INT_WAITING_CONNECT = 17;
	public static final int RESULT_INT_CONNECTED = 18;
	public static final int RESULT_INT_CONNECTION_TIMEOUT = 19;
	public static final int RESULT_INT_CONNECTION_ERROR = 20;
}
