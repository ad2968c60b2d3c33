package com.quatetix.device.socket.bean;

import com.quatetix.util.Bytes;

/**
 * Request: totalLength | taskSN | command | parameters; totalLength counts the 12-byte header.
 */
public class Request {
	private static int lastTaskSN = 0;

	private int command;
	private byte[] params;
	private int nTaskSN;

	public Request(int command) {
		this(command, new byte[0]);
	}

	public Request(int command, byte[] params) {
		this.command = command;
		this.params = params;
		this.nTaskSN = nextTaskSN();
	}

	private static synchronized int nextTaskSN() {
		return ++lastTaskSN;
	}

	protected void setParams(byte[] params) {
		this.params = params;
	}

	public int getnTaskSN() {
		return nTaskSN;
	}

	public byte[] encode() {
		byte[] out = new byte[12 + params.length];
		System.arraycopy(Bytes.int2bytes(out.length), 0, out, 0, 4);
		System.arraycopy(Bytes.int2bytes(nTaskSN), 0, out, 4, 4);
		System.arraycopy(Bytes.int2bytes(command), 0, out, 8, 4);
		System.arraycopy(params, 0, out, 12, params.length);
		return out;
	}

	/**
	 * True for the commands that store keys in the device, which every HSM must receive.
	 */
	public boolean forSync() {
		return command == 0x0004000E || command == 0x0004000F || command == 0x00040011 || command == 0x00040012;
	}
}
