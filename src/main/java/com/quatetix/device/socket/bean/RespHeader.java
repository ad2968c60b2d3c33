/*
 * Decodes the 12-byte reply header from the start of the given array, which must hold at least 12
 * bytes. For example, getErrorInfo renders 0x01000008 as 0x1000008.
 */
package com.quatetix.device.socket.bean;

import com.quatetix.util.Bytes;

/**
 * Response header: totalLength | taskSN | errorCode, each 4 bytes big-endian.
 */
public class RespHeader {
	private int totalLength;
	private int taskSN;
	private int errorCode;

	public RespHeader(byte[] header) {
		totalLength = Bytes.bytes2int(header, 0);
		taskSN = Bytes.bytes2int(header, 4);
		errorCode = Bytes.bytes2int(header, 8);
	}

	public int getTotalLength() {
		return totalLength;
	}

	public int getTaskSN() {
		return taskSN;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorInfo() {
		return "0x" + Integer.toHexString(errorCode);
	}

	/**
	 * The header length, which is fixed regardless of totalLength.
	 */
	public int size() {
		return 12;
	}
}
