/*
 * Checks device response frames and reduces each one to a response code or a pass/fail flag. The
 * checkers run the shared header, length and CRC tests in that order, then compare the bytes from
 * index 5 on with the reply each request expects. As read here, a frame starts with 0x80, SRC_ADDR
 * and the destination byte, and carries a little-endian data length in bytes 3 and 4. It ends with
 * a little-endian CRC, for a total of data length plus 7 bytes.
 */
package com.zalretec.communication;

import com.zalretec.Common;
import com.zalretec.data.MyConst;

import java.util.Arrays;

class VerifyDataManager {

	static byte verifyReadWritePGN(byte destinationByte, byte[] rsp,
			boolean readPGN) {

		// Empty and short frames get their own codes, so only frames of at least 12 bytes reach
		// the index-based checks.
		if (rsp.length == 0)
			return MyConst.ResponseCode.RESP_NO;

		if (rsp.length < 12)
			return MyConst.ResponseCode.RESP_SHORT;

		if (!verifyHeader(destinationByte, rsp))
			return MyConst.ResponseCode.RESP_HEADER;
		if (!verifyDataLength(rsp))
			return MyConst.ResponseCode.RESP_LENGHT;
		if (!verifyReceivedCRC(rsp))
			return MyConst.ResponseCode.RESP_CRC;

		if (readPGN) {
			if (rsp[5] == (byte) 0x7F && rsp[6] == (byte) 0x21)
				return MyConst.ResponseCode.RESP_NEGATIVE;
			if (rsp[5] == (byte) 0x61 && rsp[6] == (byte) 0xFA)
				return MyConst.ResponseCode.RESP_OK;
		} else {
			if (rsp[5] == (byte) 0x7F && rsp[6] == (byte) 0x3B)
				return MyConst.ResponseCode.RESP_NEGATIVE;
			if (rsp[5] == (byte) 0x7B && rsp[6] == (byte) 0xFA)
				return MyConst.ResponseCode.RESP_OK;
		}

		// 0 means a valid frame whose bytes 5 and 6 match neither the OK pair nor the negative
		// pair for the requested direction.
		return 0;
	}

	static boolean verifySecurityAccessResponse(byte destinationByte,
			byte[] rsp, byte level) {
		if (!verifyHeader(destinationByte, rsp))
			return false;
		if (!verifyDataLength(rsp))
			return false;
		if (!verifyReceivedCRC(rsp))
			return false;
		if (rsp[5] == 0x67 && rsp[6] == level)
			return true;

		return false;
	}

	static boolean verifyTesterPresent(byte destinationByte, byte[] rsp) {
		// Exactly 8 bytes means a data length of 1, the single byte 5, which must be 0x7E.
		if (rsp.length != 8)
			return false;
		if (rsp[0] != (byte) 0x80 || rsp[1] != MyConst.Const.SRC_ADDR
				|| rsp[2] != destinationByte)
			return false;
		if (!verifyDataLength(rsp))
			return false;
		if (!verifyReceivedCRC(rsp))
			return false;
		if (rsp[5] == 0x7E)
			return true;

		return false;
	}

	static boolean verifyStopCommunication(byte destinationByte, byte[] rsp) {
		if (!verifyHeader(destinationByte, rsp))
			return false;
		if (!verifyDataLength(rsp))
			return false;
		if (!verifyReceivedCRC(rsp))
			return false;
		if (rsp[5] == (byte) 0xC2)
			return true;

		return false;
	}

	static boolean verifyStartCommunication(byte destinationByte, byte[] rsp) {
		if (!verifyHeader(destinationByte, rsp))
			return false;
		if (!verifyDataLength(rsp))
			return false;
		if (!verifyReceivedCRC(rsp))
			return false;
		if (rsp[5] == (byte) 0xC1 && rsp[6] == (byte) 0xEA
				&& rsp[7] == (byte) 0x8F)
			return true;

		return false;
	}

	private static boolean verifyHeader(byte destinationByte, byte[] rsp) {
		return (rsp[0] == (byte) 0x80 && rsp[1] == MyConst.Const.SRC_ADDR && (rsp[2] == destinationByte));
	}

	private static boolean verifyDataLength(byte[] rsp) {
		// Example: rsp[3] = 0x05 and rsp[4] = 0x00 give dataLen 5, so the frame must be 12 bytes
		// long.
		int dataLen = (rsp[4] << 8) | (rsp[3] & 0xFF);
		return (rsp.length == dataLen + 7);
	}

	private static boolean verifyReceivedCRC(byte[] rsp) {
		// The CRC covers every byte but the last two and starts from 0xFFFF; trailing bytes 0x34,
		// 0x12 read as 0x1234.
		short crcReceived = (short) ((rsp[rsp.length - 1] << 8) | (rsp[rsp.length - 2] & 0xFF));
		short crcCalculated = Common.Crc16(
				Arrays.copyOfRange(rsp, 0, rsp.length - 2), (short) 0xFFFF);
		return crcReceived == crcCalculated;
	}

	static byte verifyFWUpdate(byte destinationByte, byte[] rsp, byte step) {
		// Only the header is checked here; 0 is returned both for a bad header and for a reply
		// that matches neither expected pair.
		if (!verifyHeader(destinationByte, rsp))
			return 0;

		if (rsp[5] == 0x76 && rsp[6] == step)
			return MyConst.ResponseCode.RESP_OK;
		if (rsp[5] == 0x7F && rsp[6] == 0x36)
			return MyConst.ResponseCode.RESP_NEGATIVE;
		return 0;
	}

}
