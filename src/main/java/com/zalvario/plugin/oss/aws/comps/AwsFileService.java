/*
 * Adapts cloud object storage to the ZalvarioFileService contract by forwarding nearly every
 * operation to the shared AwsOSS singleton. The constructor registers init as a SystemRunHook.
 * When that hook runs, it configures AwsOSS only if the configured adapter id equals ID, reading
 * the bucket, credential, region, timeout and optional proxy properties. Operations come in
 * mirrored pairs: plain names use the private bucket and "Web" names use the public bucket. Most
 * delete and read methods log failures and return 1 or null instead of throwing. rootDomain is set
 * during init and prefixes private file URLs.
 */
package com.zalvario.plugin.oss.aws.comps;

import com.lorrilio.faas.core.common.cache.SystemRunHook;
import com.lorrilio.faas.core.common.utils.GdFilePath;
import com.lorrilio.faas.run.common.utils.comps.ZalvarioFileService;
import com.lorrilio.framework.boot.core.components.BaseBusiness;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.zalvario.plugin.oss.aws.util.AwsOSS;

import java.io.File;

import org.springframework.stereotype.Component;

/**
 * 功能描述：亚马逊云存储适配器
 */
@Component(AwsFileService.ID)
public class AwsFileService extends BaseBusiness  implements ZalvarioFileService {
	
	public static final String ID = "com.zalvario.plugin.oss.aws.comps.AwsFileService";
	
	public AwsFileService() {
		// Registering init as a hook means configuration is read when the hook fires rather than
		// during bean construction, and its errors are caught and logged there.
		SystemRunHook.addhook(() -> init());
	}
	
	/***
	 * 初始化
	 *
	 */
	public void init() {

		
		try {
			
			 initFileService();
			
		} catch (Exception e) {
			
			// The exception is swallowed, so startup continues even when configuration is invalid
			// and AwsOSS.init was never reached.
			log.error(e.getMessage());
		}
		

	}
	
	/**
	 * 初始化文件服务
	 *
	 */
	private void initFileService() {


		String adapter = environment.getProperty("zalvario.file-service.adapter");

		// Any other selected adapter makes this a no-op, so several adapters can be deployed while
		// only the configured one sets up AwsOSS.
		if(!StringUtil.equals(ID, adapter)) {
			log.warn("当前谷神服务配置的文件服务为[{}]不是本服务[{}]的适配器", adapter, ID);
			return ;
		}

		
		String rooturl = environment.getProperty("zalvario.file-service.oss.ip");



		if( StringUtil.isNull(rooturl)) {
			BaseException.throwException("云存储文件服务配置错误，文件服务地址[zalvario.file-service.oss.ip]未配置");
		}

		String privateBucket = environment.getProperty("zalvario.file-service.oss.private-bucket");

		String publicBucket = environment.getProperty("zalvario.file-service.oss.public-bucket");



		String region = environment.getProperty("zalvario.file-service.oss.region");

		String ak = environment.getProperty("zalvario.file-service.oss.access-key");


		String sk = environment.getProperty("zalvario.file-service.oss.secret-key");

		String viewtime = environment.getProperty("zalvario.file-service.oss.private-file-url.timeout-days");

		// The expiry falls back to 7 days; a non-numeric value makes Integer.parseInt throw at the
		// AwsOSS.init call, which init then catches and logs.
		if(StringUtil.isNull(viewtime)) {
			viewtime = "7";
		}


		this.rootDomain = environment.getProperty("zalvario.file-service.oss.root-domain");
		if(StringUtil.isNull(rootDomain)) {
			BaseException.throwException("云存储文件服务配置错误，文件服务根域名[{}]未配置", "zalvario.file-service.oss.root-domain");
		}
		
		// Only one trailing slash is removed, e.g. "abc/" becomes "abc", so getFileUrl can append
		// a path that starts with "/" without doubling the slash.
		if(this.rootDomain.endsWith("/")) {
			this.rootDomain = this.rootDomain.substring(0, this.rootDomain.length() -1);
		}


		if(StringUtil.isNull(privateBucket)) {
			BaseException.throwException("云存储文件服务配置错误，私密桶编码[{}]未配置", "zalvario.file-service.oss.private-bucket");
		}

		if(StringUtil.isNull(publicBucket)) {
			BaseException.throwException("云存储文件服务配置错误，公有桶编码[{}]未配置", "zalvario.file-service.oss.public-bucket");
		}

		if(StringUtil.isNull(ak)) {
			BaseException.throwException("云存储文件服务配置错误，秘钥编码[{}]未配置", "zalvario.file-service.oss.access-key");
		}

		if(StringUtil.isNull(sk)) {
			BaseException.throwException("云存储文件服务配置错误，私钥编码[{}]未配置", "zalvario.file-service.oss.secret-key");
		}
		
		// initProxy runs before AwsOSS.init, so any proxy settings are already stored on the
		// singleton when it receives the connection settings.
		this.initProxy();

		// region is passed through without validation and may be null.
		AwsOSS.getInstance().init(rooturl, privateBucket, publicBucket, ak, sk, region, Integer.parseInt(viewtime));
		
		
	}
	
	/**
	 * 初始化代理
	 *
	 */
	private void initProxy() {
		
		
		String host = environment.getProperty("golden.system.proxy.host");
		
		String port = environment.getProperty("golden.system.proxy.port");
		
		// The proxy is applied only when both host and port are present; user name and password
		// are optional and may be null.
		if(StringUtil.isBlankOne(host, port)) {
			return;
		} 
		
		String userName = environment.getProperty("golden.system.proxy.user-name");
		
		String password = environment.getProperty("golden.system.proxy.password");

		AwsOSS.getInstance().initProxy(host, port, userName, password);
	}



	/**
	 * 上传文件到私密桶并且为服务器路径
	 * @param filePath 上传文件路径
	 */
	public void putFile(String filePath, byte[] buf) {
		AwsOSS.getInstance().putFile(filePath, buf);
		
	}

	/**
	 * 上传文件到私密桶并且为服务器路径
	 * @param filePath 上传文件路径
	 */
	public void putFile(String filePath, File file) {
		AwsOSS.getInstance().putFile(filePath, file);
		
	}


	/**
	 * 上传文件到公有桶并且为服务器路径
	 * @param filePath 上传文件路径
	 */
	public void putWebFile(String filePath, byte[] buf) {

		AwsOSS.getInstance().putWebFile(filePath, buf);
		
	}
	
	/**
	 * 上传文件到公有桶并且为服务器路径
	 * @param filePath 上传文件路径
	 */
	public void putWebFile(String filePath, File file) {

		AwsOSS.getInstance().putWebFile(filePath, file);
		
	}




	/**
	 * 下载到临时文件夹并且删除远端文件
	 * @param filePath 远端文件地址
	 * @return 临时文件
	 */
	public File getTempFile(String filePath) {
		
		// filePath is appended to the temp path without adding a separator, keeping the remote
		// directory layout, e.g. "a/b.txt" lands at temp path + "a/b.txt".
		File file = new File(GdFilePath.getTempPath()  + filePath);
		
		// Parent directories must exist before AwsOSS writes the downloaded file.
		file.getParentFile().mkdirs();
		
		AwsOSS.getInstance().getFile(filePath , file);
		// A failed download propagates, but a failed remote delete is only logged and the local
		// file is still returned.
		try {
			// 删除临时文件
			AwsOSS.getInstance().delFile(filePath);
		} catch (Exception e) {
			log.error("删除临时文件[{}]失败：{}" , filePath, e.getMessage());
		}
		return file;
	}



	/**
	 * 删除临时文件
	 * @param filePath 远端文件地址
	 */
	public void removeTempFile(String filePath) {
		// Only the remote object is deleted; no local file is touched.
		try {
			// 删除临时文件
			AwsOSS.getInstance().delFile(filePath);
		} catch (Exception e) {
			log.error("删除临时文件[{}]失败：{}" , filePath, e.getMessage());
		}

	}

	/**
	 * 删除文件
	 * @param filePath 远端文件地址
	 * @return 0 成功，1 失败
	 */
	@Override
	public int delWebFile(String filePath) {


		try {

			AwsOSS.getInstance().delWebFile(filePath);
			return 0;
		} catch (Exception e) {
			log.error("删除文件[{}]失败：{}" , filePath, e.getMessage());
			return 1;

		}
	}


	/**
	 * 删除文件
	 * @param filePath 远端文件地址
	 * @return 0 成功，1 失败
	 */
	@Override
	public int delFile(String filePath) {


		try {

			AwsOSS.getInstance().delFile(filePath);
			return 0;
		} catch (Exception e) {
			log.error("删除文件[{}]失败：{}" , filePath, e.getMessage());
			return 1;

		}
	}

	/**
	 * 下载到随机临时文件夹
	 * @param filePath 远端文件地址
	 * @return 临时文件，失败时为 null
	 */
	public File downloadFileToTemp(String filePath) {
		
		File file = new File(filePath);
		
		// Only the last name segment is kept, placed in a fresh random directory, e.g.
		// "docs/r.pdf" becomes <random dir>/r.pdf, so same-named files from different calls do not
		// collide.
		file = new File(GdFilePath.getRandTempPath() , file.getName());
		
		file.getParentFile().mkdirs();
		
		try {
			AwsOSS.getInstance().getFile(filePath , file);
		} catch (Exception e) {
			log.error("下载文件[{}]失败：{}" , filePath, e.getMessage());
			return null;
		}
		return file;
	}
	
	/**
	 * 从公有桶下载到随机临时文件夹
	 * @param filePath 远端文件地址
	 * @return 临时文件，失败时为 null
	 */
	public File downloadWebFileToTemp(String filePath) {
		
		File file = new File(filePath);
		
		file = new File(GdFilePath.getRandTempPath() , file.getName());
		
		file.getParentFile().mkdirs();
		
		try {
			
			AwsOSS.getInstance().getWebFile(filePath , file);
		} catch (Exception e) {
			
			log.error("下载文件[{}]失败：{}" , filePath, e.getMessage());
			return null;
		}
		return file;
	}
	
	
	/**
	 * 读取私密桶文件内容
	 * @param filePath 远端文件地址
	 * @return 文件内容，失败时为 null
	 */
	public byte[] getFile(String filePath) {
		
		try {
			
			return AwsOSS.getInstance().getFile(filePath );
		} catch (Exception e) {
			
			log.error("下载文件[{}]失败：{}" , filePath, e.getMessage());
			return null;
		}
		
	}
	
	/**
	 * 读取公有桶文件内容
	 * @param filePath 远端文件地址
	 * @return 文件内容，失败时为 null
	 */
	public byte[] getWebFile(String filePath) {
		
		try {
			
			return AwsOSS.getInstance().getWebFile(filePath );
		} catch (Exception e) {
			
			log.error("下载文件[{}]失败：{}" , filePath, e.getMessage());
			return null;
		}
		
	}




	/**
	 * 获取文件完整路径
	 *
	 * @param url 远端文件地址
	 * @return 带根域名的访问地址
	 */
	public String getFileUrl(String url, String disName, String desKey) {

		// The path returned by AwsOSS is prefixed with rootDomain, which init has already stripped
		// of a trailing slash.
		url = AwsOSS.getInstance().getFileUrl(url);

		return this.rootDomain + url;

	}

	/**
	 * 获取公有文件完整路径
	 *
	 * @param url 远端文件地址
	 * @return 原样返回的地址
	 */
	public String getWebFileUrl(String url) {

		// Public files are returned as given, with no root domain added.
		return url;

	}


	/**
	 * 判断文件是否存在
	 * @param filePath 远端地址
	 * @return 是否存在
	 */
	public boolean isFileExists(String filePath) {

		return AwsOSS.getInstance().isFileExists(filePath);

	}


	/**
	 * 判断文件是否存在
	 * @param filePath 远端地址
	 * @return 是否存在
	 */
	public boolean isWebFileExists(String filePath) {

		return AwsOSS.getInstance().isWebFileExists(filePath);

	}

	/**
	 * Assigned only in initFileService, so it stays null if this adapter is not the configured one
	 * or init fails before it is set.
	 */
	private String rootDomain;

	
}
