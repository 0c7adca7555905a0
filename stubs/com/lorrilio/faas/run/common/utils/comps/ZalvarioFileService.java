package com.lorrilio.faas.run.common.utils.comps;

import java.io.File;

/**
 * 平台接口的替身：平台调用文件服务适配器的接口
 */
public interface ZalvarioFileService {

	void putFile(String filePath, byte[] buf);

	void putFile(String filePath, File file);

	void putWebFile(String filePath, byte[] buf);

	void putWebFile(String filePath, File file);

	File getTempFile(String filePath);

	void removeTempFile(String filePath);

	int delWebFile(String filePath);

	int delFile(String filePath);

	File downloadFileToTemp(String filePath);

	File downloadWebFileToTemp(String filePath);

	byte[] getFile(String filePath);

	byte[] getWebFile(String filePath);

	String getFileUrl(String url, String disName, String desKey);

	String getWebFileUrl(String url);

	boolean isFileExists(String filePath);

	boolean isWebFileExists(String filePath);
}
