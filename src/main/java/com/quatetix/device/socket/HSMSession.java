/*
 * Opens one connection per configured device and hands them out round-robin. The constructor
 * connects and logs in to each device in list order. A device that fails is marked status 1 and
 * gets a daemon RepairPool thread. Construction fails only when no device logged in, which
 * includes an empty list. getHsmSocket advances a shared cursor, repair re-logs every connection
 * in order and stops at the first failure, and close shuts all of them.
 */
package com.quatetix.device.socket;

import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.socket.bean.HSMInfo;

import java.util.List;
import java.util.logging.Logger;

/**
 * 持有到各台密码机的连接，按轮询方式分配连接
 */
public class HSMSession {
	private Logger logger = GlobalData.logger;

	private HSMSocket[] sockets = null;

	/**
	 * Index of the next socket to hand out; it stays within 0..size-1 because of the modulo below.
	 */
	private int cnt = 0;

	public HSMSession(List<HSMInfo> allHsm, int connectTimeout,
			int serviceTimeout) throws CryptoException {
		sockets = new HSMSocket[allHsm.size()];

		boolean connect = false;

		// 每个连接不上的密码机都启动一个线程去尝试连接
		for (int i = 0; i < allHsm.size(); i++) {

			HSMInfo info = allHsm.get(i);
			try {
				sockets[i] = new HSMSocket(info.getIp(), info.getConnectPwd(),
						info.getPort(), connectTimeout, serviceTimeout);
				sockets[i].login();
				connect = true;
			} catch (Exception e) {
				logger
						.warning("初始化 -- IP地址( " + info.getIp() + " )密码机连接不上");
				sockets[i].setStatus(1);

				// 连接不上时直接启动修复线程
				try{
					logger.info("info: new Thread.RepairPool(hsmSocket)).start(), ip="+sockets[i].getIp()+" status="+sockets[i].getStatus());
					RepairPool repairPool = new RepairPool(sockets[i]);
					Thread repairThread = new Thread(repairPool);
					repairThread.setDaemon(true);  
					repairThread.setName("RepairPool");
					repairThread.start();
				} catch (Exception e1) {
					logger.severe("error: create RepairPool Thread failed! ip="+sockets[i].getIp()+e1.getMessage());
					throw new CryptoException(e1.getMessage());
				}
			}
		}
		// Thrown only when every login failed; repair threads for the failed devices have already
		// been started by this point.
		if (!connect)
			throw new CryptoException("初始化 -- 所有密码机连接不上");
	}

	public void repair() throws HSMSocketException {
		logger.finer("repair");
		for (int i = 0; i < getSize(); i++) {
			sockets[i].repair(0);
		}
		logger.finer("repair->return");
	}

	public HSMSocket getHsmSocket() {
		HSMSocket socket = sockets[cnt];
		// With three sockets the cursor goes 0, 1, 2, 0, so each call returns the next device in
		// turn.
		cnt = (cnt + 1) % getSize();
		return socket;
	}

	public int getSize() {
		return sockets.length;
	}

	public void close() {
		for (int i = 0; i < getSize(); i++) {
			sockets[i].close();
		}
	}
}
