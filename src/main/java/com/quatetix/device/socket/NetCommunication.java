/*
 * Sends a request to a device taken from the shared pool and returns its reply.
 * socketCommunication borrows one session, walks its sockets round-robin and calls primaryService
 * on those with status 0. An asynchronous request stops at the first success, while a synchronous
 * one must succeed on every socket in the session. primaryService makes at most two attempts and
 * repairs the connection before the second. Failed repairs hand the socket to a background
 * RepairPool thread, and the session is always returned to the pool, even on error.
 */
package com.quatetix.device.socket;

import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.bean.SwError;
import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.socket.bean.Request;
import com.quatetix.device.socket.bean.Response;
import com.quatetix.util.Bytes;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 网络通讯类 用于与密码机进行网络通讯
 * 
 */
public class NetCommunication {
	Logger logger = GlobalData.logger;

	private int[] resHeader = new int[3]; // 返回信息头

	private byte[] resParams = null; // 密码机返回的数据协议部分

	/**
	 * Fetched once per instance; each call borrows a session from it and releases it in the
	 * finally block.
	 */
	private HSMPool pool = HSMPool.getPool();

	/**
	 * 返回密码机返回的信息头
	 */
	public int[] getResHeader() {
		return resHeader;
	}

	/**
	 * 返回密码机返回的数据协议部分
	 */
	public byte[] getResParams() {
		return resParams;
	}

	public int getReturenValue() {
		return resHeader[2];
	}

	/**
	 * 返回数据协议部分中从 offset 开始的 len 个字节，越界或没有数据时返回null
	 */
	public byte[] getResParams(int offset, int len) {
		// Example: with 10 bytes of data, offset 4 and len 6 copies bytes 4..9, while len 7
		// returns null.
		if (offset < 0) {
			return null;
		}

		if (resParams != null && offset + len <= resParams.length) {
			byte[] datas = new byte[len];
			System.arraycopy(resParams, offset, datas, 0, len);
			return datas;
		} else {
			return null;
		}
	}

	/**
	 * 从连接池取一个session，把请求发给其中状态正常的密码机
	 * 
	 * @param request
	 *            请求报文
	 * @throws CryptoException
	 */
	public Response socketCommunication(Request request)
			throws CryptoException {

		logger.fine("-> socketCommunication()...");
		
		logger.finest("=> request="+Bytes.hexEncode(request.encode()));

		Response response = null;

		HSMSession session = pool.getSession();
		// Trying size sockets visits each socket of the session once, because getHsmSocket moves
		// the cursor by one per call.
		int size = session.getSize();

		try {
			for (int i = 0; i < size; i++) {

				HSMSocket hsmSocket = session.getHsmSocket();

				/*
				 * 处于断开状态的socket跳过，等修复线程恢复状态后再使用
				 */
				if (hsmSocket.getStatus() != 0) {

					/*
					 * 同步类型的报文遇到断开的连接直接抛出异常；异步类型就选择下一台密码机
					 */
					if (request.forSync()) {
						// A synchronous request needs every device, so one unusable socket fails
						// it at once.
						throw new CryptoException("This is sync request, but hsm is not ok, so throw exception");
					} 
					
					// Only the last attempt raises; otherwise an asynchronous request just moves
					// on to the next socket.
					if ( i==size-1 ) {
						logger.severe("error: all Socket( in session ) can not connected failed! session size="+size);
						throw new CryptoException("all hsm can not connected ");
					}

				} else { // 连接正常时才发送
					try {
						response = primaryService(session, hsmSocket, request,
								false);
					} catch (Exception e) {
						/*
						 * 修复失败时启动修复线程；CryptoException 直接抛出；
						 * 其他情况下选择下一台密码机
						 */
						if ( e instanceof SocketRepairException ){
							// A failed repair means the device is down: a daemon thread keeps
							// reconnecting it in the background, and this request then follows the
							// same sync and last-socket rules as other failures.
							logger.finest("info: new Thread.RepairPool(hsmSocket)).start(), ip="+hsmSocket.getIp()+" status="+hsmSocket.getStatus());
							RepairPool repairPool = new RepairPool(hsmSocket);
							Thread repairThread = new Thread(repairPool);
							repairThread.setDaemon(true);  
							repairThread.setName("RepairPool");
							repairThread.start();
						}
						else if ( e instanceof CryptoException )
							throw (CryptoException) e;
						
						// Reached for failed repairs and socket errors only; a CryptoException was
						// rethrown above, so errors reported by a device never move the request to
						// another device.
						if (request.forSync()) {
							throw new CryptoException("This is sync request, but hsm is not ok, so throw exception",e);
						} 
							
						if ( i==size-1 ) {
							logger.severe("error: all Socket( in session ) can not connected failed!... session size="+size);
							throw new CryptoException("all hsm can not connected ",e);
						}
							
						logger.severe("select another hsm,continue");
						continue;	
					}
					/* 异步操作一次成功就退出 */
					if (!request.forSync())
						break;
				}
			}

		} finally {
			pool.release(session);
		}
		logger.fine("<- socketCommunication() end");

		// Null if the loop ran zero times; for a synchronous request this is the reply from the
		// last socket in the cycle.
		return response;
	}

	/**
	 * 
	 * @param session
	 * @param hsmSocket
	 * @param request
	 * @param repair
	 *            是否先修复socket
	 * @return
	 * @throws CryptoException 
	 * @throws SocketRepairException 
	 * @throws HSMSocketException 
	 */
	private Response primaryService(HSMSession session, HSMSocket hsmSocket,
			Request request, boolean repair) throws CryptoException, SocketRepairException, HSMSocketException {
		
		logger.fine("-> primaryService()...");
		logger.finest("=> hsmSocket="+hsmSocket);
        logger.finest("=> request="+Bytes.hexEncode(request.encode()));
        logger.finest("=> repair="+repair);
        
		// With repair set, an asynchronous request re-logs every socket in the session and
		// continues on the next socket in turn, which may be a different device; a synchronous
		// request repairs only its own socket, so it stays on the same device.
		if (repair) { //如果repair，才这样去执行，否则继续往下走
			try {
				if (!request.forSync()) {
					session.repair();
					/* session 修复后重新取socket */
					hsmSocket = session.getHsmSocket();
				}
				else 
					hsmSocket.repair(Thread.currentThread().getId());

			} catch (HSMSocketException ex) {
				logger.log(Level.SEVERE, hsmSocket+" repair socket failed: ", ex);
				// Wrapped as SocketRepairException so that socketCommunication starts a background
				// repair thread for this socket.
				throw new SocketRepairException(hsmSocket+"修复失败: " + ex.getMessage(), ex);
			}
		}

		Response response = null;
		try {
			response = hsmSocket.sendAndReceive(request.encode());
		} catch (HSMSocketException ex) {
			/**
			 * 第一次发送失败时修复后重试一次
			 */
			if (!repair) {
				logger.log(Level.WARNING, hsmSocket+" first sendAndReceive failded: ",ex);
				// The recursive call with repair set to true is the only retry; a second failure
				// throws instead of recursing again.
				return primaryService(session, hsmSocket, request, true);
			} else {
				logger.log(Level.SEVERE, hsmSocket+" second sendAndReceive failded: ", ex);
				throw new HSMSocketException(hsmSocket+" sendAndReceive failded", ex);
			}
		}
		
		// Errors reported by the device are not retried. A failed verification is an answer, not
		// an error: SDSCmd.sm2Verify turns it into false.
		if (response.getErrorCode() != 0 && response.getErrorCode() != SwError.SDR_VERIFYERR) {
			logger.severe(hsmSocket+" sendAndReceive return: "
					+ response.getErrorInfo());
			/* 密码机返回错误时直接抛错，不再重试 */
			throw new CryptoException(hsmSocket +" return( " + response.getErrorInfo()+" )");
		}
		
		/**
		 * 响应的任务号与请求不一致时修复后重试一次
		 */
		if (response.getTaskSN() != request.getnTaskSN()) {
			// A task number mismatch means the reply belongs to another request, so the connection
			// is reset and the request is sent once more.
			if (!repair) {
				logger.warning(hsmSocket+" first sendAndReceive response.getTaskSN() [" + response.getTaskSN()
						+ "] != request.getnTaskSN() [ " + request.getnTaskSN()
						+ "] ");
				return primaryService(session, hsmSocket, request, true);
			} else {
				logger.severe(hsmSocket+" second sendAndReceive response.getTaskSN() [" + response.getTaskSN()
						+ "] != request.getnTaskSN() [ " + request.getnTaskSN()
						+ "] ");
				throw new CryptoException(hsmSocket+" task not equal");
			}
		}
		logger.fine("<- primaryService() end");
		return response;
	}

}
