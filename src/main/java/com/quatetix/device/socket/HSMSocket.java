/*
 * Manages one TCP connection to one device. login opens the socket, sends a login request and sets
 * status 0 on an error-free reply. sendAndReceive writes a command and reads one framed reply: a
 * 12-byte header whose total length tells how many more bytes to read. repair is close followed by
 * login, and sendAndReceive calls it first when leftover input is waiting or the socket is closed
 * or unconnected. status is 1 from construction until a login succeeds, and close does not change
 * it.
 */
package com.quatetix.device.socket;

import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.socket.bean.ReqLogin;
import com.quatetix.device.socket.bean.RespHeader;
import com.quatetix.device.socket.bean.Response;
import com.quatetix.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 到一台密码机的连接，按响应头中的总长度读取完整的响应数据.
 * 
 */
public class HSMSocket {
	private Logger logger = GlobalData.logger;

	private String ip;

	private int port;

	private String passwd;

	private int connectTimeout; // second

	private int serviceTimeout; // second

	/**
	 * 0 means logged in and usable, 1 means not usable; callers in this package skip or repair
	 * sockets whose status is not 0.
	 */
	private int status;
	

	private Socket socket;

	private OutputStream out;

	private InputStream in;

	public HSMSocket(String ip, String passwd, int port, int connectTimeout,
			int serviceTimeout) {
		super();
		status = 1;
		this.ip = ip;
		this.passwd = passwd;
		this.port = port;
		this.connectTimeout = connectTimeout;
		this.serviceTimeout = serviceTimeout;
	}

	/**
	 * 修复套接字
	 * 
	 * @throws HSMSocketException
	 */
	public void repair(long threadid) throws HSMSocketException {
		logger.finer("-> repair()...");
		// Closing first releases the old streams and socket, so login always builds a fresh
		// connection.
		close();
		login();
		logger.finer("<- repair() end");
	}

	public Response sendAndReceive(byte[] command) throws HSMSocketException {
		logger.finer("-> sendAndReceive()...");
		logger.finest("=> command=" + Bytes.hexEncode(command));
		/**
		 * 输入流中还有残留数据，或连接已断开时，先修复连接
		 */
		boolean doRepair = false;
		// Bytes already waiting before a command is sent would be read as this command's reply, so
		// any pending data forces a reconnect; an exception from available, such as on a closed
		// stream, is ignored and leaves doRepair false.
		try {
			int available = in.available();
			if (available > 0) {
				doRepair = true;
			}
		} catch (Exception e) {
		}
		logger.finest("=> doRepair=" + doRepair);
		logger.finest("=> socket.isClosed()=" + socket.isClosed());
		logger.finest("=> socket.isConnected()=" + socket.isConnected());
		if (doRepair || socket.isClosed() || !socket.isConnected()) {
			repair(Thread.currentThread().getId());
		}

		try {
			out.write(command);
			out.flush();
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Write command to out error",e);
			throw new HSMSocketException("发送命令失败[ " + e.getMessage() + " ]", e);
		}

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		RespHeader header = null;
		int retLen = 0;
		try {
			byte[] buf = new byte[12];
			// The header must arrive in a single read of exactly 12 bytes; a short read or end of
			// stream (-1) fails the call.
			retLen = in.read(buf, 0, buf.length);
			if (buf.length != retLen) {
				throw new HSMSocketException("读取返回头错误,retLen=" + retLen
						+ ",buf=" + Bytes.hexEncode(buf));
			}
			outStream.write(buf);
			
			header = new RespHeader(buf);
			// Example: a header total of 40 with header.size() of 12 leaves 28 bytes, read into a
			// buffer of min(28, MAX_BUFFER_SIZE); a negative remainder makes the array allocation
			// throw, which is reported as a read failure.
			int iLeftLen = header.getTotalLength() - header.size();		
			buf = new byte[(iLeftLen > GlobalData.MAX_BUFFER_SIZE) ?  
					GlobalData.MAX_BUFFER_SIZE : iLeftLen ];
			

			while (iLeftLen > 0) {
				retLen = in.read(buf, 0, buf.length);
				// End of stream before the announced length is reached is an error; a read timeout
				// from the service timeout surfaces as an exception and is wrapped below.
				if (retLen==-1) {
					throw new HSMSocketException("读取响应错误");
				}
				outStream.write(buf, 0, retLen);
				iLeftLen -= retLen;
			}
		} catch (Exception e) {
			throw new HSMSocketException("读取返回响应失败[ " + e.getMessage() + " ]",
					e);
		}
		logger.finer("<- sendAndReceive() end");
		// The Response receives header and body together, exactly as read.
		return new Response(outStream.toByteArray());
	}

	public void login() throws HSMSocketException {

		logger.finer("-> login()...");
		logger.finest("=> ip=" + ip);
		logger.finest("=> port=" + port);
		logger.finest("=> passwd=******");
		logger.finest("=> status=" + status);
		logger.finest("=> connectTimeout=" + connectTimeout);
		logger.finest("=> serviceTimeout=" + serviceTimeout);

		ReqLogin loginRequest = new ReqLogin();
		// Password bytes are taken in the platform default charset.
		loginRequest.setConnectPwd(passwd.getBytes());
		Response response = null;
		byte[] sendBuffer = loginRequest.encode();

		// Connect to HSM
		try {
		    
			socket = new Socket();
			// Timeouts are configured in seconds and converted to milliseconds here.
			socket.connect(new InetSocketAddress(ip, port), connectTimeout * 1000);
			socket.setSoTimeout(serviceTimeout * 1000);
			socket.setKeepAlive(true);
			in = socket.getInputStream();
			out = socket.getOutputStream();
		} catch (IOException e) {
			close();
			logger.log(Level.FINER,"The first connection to hsm failed, try again...",e);
			
            try {
                
                // The single retry uses a fixed one-second connect timeout instead of
                // connectTimeout.
                socket = new Socket();
                socket.connect(new InetSocketAddress(ip, port), 1000);
                socket.setSoTimeout(serviceTimeout * 1000);
                socket.setKeepAlive(true);
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e1) {
				close();
				throw new HSMSocketException("Try to connect to hsm failed again", e1);
            }
		}

		// Send login request
		try {
			// The login itself goes through sendAndReceive; on a fresh socket nothing is pending,
			// so it normally does not trigger a repair.
			response = sendAndReceive(sendBuffer);
		} catch (HSMSocketException e) {
			close();
			throw new HSMSocketException("Send login request failed", e);
		}

		// Any non-zero device error code rejects the login; status is left as it was, so a socket
		// marked 1 stays unusable.
		if (response.getErrorCode() != 0) {
			// Login failed, close socket
			close();
			throw new HSMSocketException("Socket[" + this + "] 返回["
					+ response.getErrorInfo() + "]");
		}
		// Status becomes 0 only here, after both connect and login succeeded.
		this.status = 0;
		logger.finer("<- login() end");
	}

	public void close() {
		logger.finer("-> close()...");
		try {
			// Each reference is cleared after closing, so a repeated close skips what is already
			// closed; errors while closing are swallowed and status is not touched.
			if (in != null) {
				in.close();
				in = null;
			}
			if (out != null) {
				out.close();
				out = null;
			}
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Exception e) {
		}
		logger.finer("<- close() end");
	}

	@Override
	public String toString() {
		// The password is never printed; once connected, the socket's own description is used.
		if (socket == null) {
			return "[IP=" + ip + ",Port=" + port + ",Password=******]";
		} else {
			return socket.toString();
		}
	}

	/**
	 * @return ip
	 */
	public String getIp() {
		return ip;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

    /**
     * @return the connectTimeout
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }
}
