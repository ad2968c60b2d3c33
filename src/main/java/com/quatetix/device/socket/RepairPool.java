/*
 * Background task that reconnects one device until it succeeds. A static, synchronized list of IPs
 * under repair lets only one thread work on an IP; threads started while that IP is listed return
 * at once. The working thread marks matching sockets in every pooled session as unusable. It then
 * calls repair on each of them every 10 seconds until its status is 0, and finally removes the IP
 * so a later failure can start a new repair.
 */
package com.quatetix.device.socket;

import com.quatetix.device.bean.GlobalData;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * 修复与某台密码机的连接的线程
 */
public class RepairPool implements Runnable {
	private Logger logger = GlobalData.logger;
	
	private HSMSocket hsmSocket;

	// 正在修复的密码机IP
	private static List<String> repairHsmIP = new ArrayList<String>();

	static HSMPool pool = HSMPool.getPool();
	/**
	 * Read once when the class is initialised; both CheckHsmIP and run walk this list.
	 */
	static List<HSMSession> allSessions = pool.getAllSessions();

	public RepairPool(HSMSocket hsmSocket) {
		this.hsmSocket = hsmSocket;
	}

	// 返回1表示该IP已在修复中；否则登记该IP，把各session中对应的socket标为断开，返回0
	public static synchronized int CheckHsmIP(String IP) {
		// The IP string is matched case-insensitively.
		for (int i = 0; i < repairHsmIP.size(); i++) {
			if (repairHsmIP.get(i).equalsIgnoreCase(IP)) {
				return 1;
			}
		}
		repairHsmIP.add(IP);

		HSMSession session;
		int size;
		HSMSocket hsmSocket = null;
		for (int i = 0; i < allSessions.size(); i++) {
			session = allSessions.get(i);
			size = session.getSize();
			for (int j = 0; j < size; j++) {
				// Calling getHsmSocket size times visits each socket once and leaves the session's
				// cursor where it started.
				hsmSocket = session.getHsmSocket();
				if (hsmSocket.getIp() == IP) {
					hsmSocket.setStatus(1);
				}
			}
		}
		return 0;
	}

	public void run() {
		Thread curthread = Thread.currentThread();
		logger.info("class RepairPool ->run......first line...... , curthread.getId="+curthread.getId());

		if (CheckHsmIP(hsmSocket.getIp()) == 1) {
			logger.finest("class RepairPool -> CheckHsmIP(hsmSocket.getIp())==1......return , curthread.getId="+curthread.getId());
			return;
		}
		
		// 逐个修复各session中与该IP对应的socket，直到修复成功
		HSMSession session;
		int size;
		HSMSocket sessionSocket = null;
		for (int i = 0; i < allSessions.size(); i++) {
			session = allSessions.get(i);
			size = session.getSize();
			for (int j = 0; j < size; j++) {
				sessionSocket = session.getHsmSocket();
				
                if (sessionSocket.getIp() == hsmSocket.getIp()) {
					// Retries without limit; an interrupt during the sleep is only logged and the
					// loop goes on.
					while (sessionSocket.getStatus() != 0) {
						try {
							logger.info("class RepairPool -> hsmSocket.repair() run...... , curthread.getId="+curthread.getId());
							sessionSocket.repair(curthread.getId());
						} catch (HSMSocketException e) {
							logger.info("class RepairPool -> hsmSocket.repair() CryptoException ,IP:"
									+ hsmSocket.getIp() + " " + e.getMessage());
						}
						if (sessionSocket.getStatus() != 0) {
							try {
								Thread.sleep(10000);
							} catch (InterruptedException e) {
								logger.info("class RepairPool -> Thread.sleep InterruptedException ,IP:"
										+ hsmSocket.getIp() + " " + e.getMessage());
							}
						}
					}
				}
			}
		}

		// Reached only after every matching socket has status 0.
		RemoveHsmIP(hsmSocket.getIp());
		logger.info("class RepairPool -> hsmSocket.repair()   success......last line..... , curthread.getId="+curthread.getId());
	}

	/**
	 * 从正在修复的IP列表中移除该IP，移除成功返回0，否则返回1
	 */
	public static synchronized int RemoveHsmIP(String IP) {
		for (int i = 0; i < repairHsmIP.size(); i++) {
			if (repairHsmIP.get(i).equalsIgnoreCase(IP)) {
				repairHsmIP.remove(i);
				return 0;
			}
		}
		return 1;
	}

}
