/*
 * Splits a received frame into a fixed 12-byte header and a body whose length comes from the total
 * length the header reports.
 */
package com.quatetix.device.socket.bean;

import com.quatetix.util.Bytes;

/**
 * 解析接受到的数据
 */
public class Response extends RespHeader {

	private byte[] header;
	private byte[] data;

	public Response(byte[] recvData) {
		super(recvData);
		header = new byte[12];
		System.arraycopy(recvData, 0, header, 0, 12);
		int nDataLength = getTotalLength() - 12; // 数据块的长度为，总长度减去头长度
		// Example: with 20 bytes received and a total of 16, the body is 4 bytes and the bytes
		// past the total are ignored. A total below 12, or one beyond the buffer, is rejected.
		if (nDataLength < 0 || nDataLength > recvData.length - 12) {
			throw new IllegalArgumentException("invalid response length: " + getTotalLength());
		}
		data = new byte[nDataLength];
		System.arraycopy(recvData, 12, data, 0, data.length);
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ResponseHeader=").append(Bytes.hexEncode(header));
		sb.append(",ResponseBody=").append(Bytes.hexEncode(data));
		return sb.toString();
	}

}
