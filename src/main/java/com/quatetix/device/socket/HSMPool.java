package com.quatetix.device.socket;

import com.quatetix.device.bean.config.Profile;
import com.quatetix.device.crypto.CryptoException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The pool of HSM sessions. It is made without I/O; open logs in poolsize sessions.
 */
public class HSMPool {
	private static final HSMPool pool = new HSMPool();

	/** RepairPool keeps this list reference, so it is filled, never replaced */
	private final List<HSMSession> allSessions = new ArrayList<HSMSession>();

	private final LinkedList<HSMSession> freeSessions = new LinkedList<HSMSession>();

	private HSMPool() {
	}

	public static HSMPool getPool() {
		return pool;
	}

	public List<HSMSession> getAllSessions() {
		return allSessions;
	}

	public synchronized void open(Profile profile) throws CryptoException {
		for (int i = 0; i < profile.getConnectPoolSize(); i++) {
			HSMSession session = new HSMSession(profile.getServer(), profile.getConnectTimeout(),
					profile.getServiceTimeout());
			allSessions.add(session);
			freeSessions.add(session);
		}
	}

	/**
	 * Waits until a session is free.
	 */
	public synchronized HSMSession getSession() throws CryptoException {
		while (freeSessions.isEmpty()) {
			if (allSessions.isEmpty()) {
				throw new CryptoException("HSM pool is not open");
			}
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new CryptoException(e);
			}
		}
		return freeSessions.removeFirst();
	}

	public synchronized void release(HSMSession session) {
		freeSessions.addLast(session);
		notifyAll();
	}
}
