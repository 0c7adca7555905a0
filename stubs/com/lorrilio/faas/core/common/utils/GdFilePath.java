package com.lorrilio.faas.core.common.utils;

import java.io.File;
import java.util.UUID;

/**
 * 平台类的替身：临时文件路径
 */
public class GdFilePath {

	/**
	 * 临时文件夹，以分隔符结尾
	 */
	public static String getTempPath() {
		return new File(System.getProperty("java.io.tmpdir"), "lorrilio").getPath() + File.separator;
	}

	/**
	 * 临时文件夹下新的随机文件夹
	 */
	public static String getRandTempPath() {
		return getTempPath() + UUID.randomUUID() + File.separator;
	}
}
