package com.quatetix.util;

import java.io.File;

public class JarUtil {

	private Class<?> clazz;

	public JarUtil(Class<?> clazz) {
		this.clazz = clazz;
	}

	/**
	 * The folder that holds the jar of the class, or the class folder itself.
	 */
	public String getJarPath() {
		try {
			File file = new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
			return file.isFile() ? file.getParent() : file.getPath();
		} catch (Exception e) {
			return ".";
		}
	}
}
