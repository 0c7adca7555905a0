/*
 * Wraps one S3 client that all callers share through a single instance. Every operation comes in a
 * pair: the plain name works on the private bucket and the "Web" name on the public one. If
 * initProxy is used, it must run before init, which builds the client with path-style addressing
 * and stores the bucket names and the link lifetime. Every other method needs init to have run
 * first, because they all use the client. Since the instance is shared, a second init swaps the
 * client and buckets for every caller.
 */
package com.zalvario.plugin.oss.aws.util;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.util.IOUtils;
import com.lorrilio.framework.boot.utils.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * 功能描述：亚马逊云存储客户端，私密桶与公有桶
 */
public class AwsOSS {

	/**
	 * Created when the class loads, and getInstance always returns it, so all callers share one
	 * client and one pair of buckets.
	 */
	private static final AwsOSS INSTANCE = new AwsOSS();

	/**
	 * 下次 init 建立客户端所用的配置（代理）
	 */
	private ClientConfiguration config = new ClientConfiguration();

	/**
	 * Null until init runs, so any file call made before that throws NullPointerException.
	 */
	private AmazonS3 client;

	private String privateBucket;

	private String publicBucket;

	/**
	 * Lifetime of private links in whole days; with 7, getFileUrl sets the expiry 604,800,000 ms
	 * ahead of now.
	 */
	private int timeoutDays;

	public static AwsOSS getInstance() {
		return INSTANCE;
	}

	/**
	 * 设置代理，在 init 前调用
	 */
	public void initProxy(String host, String port, String userName, String password) {
		config.setProxyHost(host);
		// A null or non-numeric port throws NumberFormatException here, after the host is already
		// set but before the user name and password are.
		config.setProxyPort(Integer.parseInt(port));
		config.setProxyUsername(userName);
		config.setProxyPassword(password);
	}

	/**
	 * 初始化客户端
	 * @param rooturl 服务地址
	 * @param timeoutDays 私密文件链接有效天数
	 */
	public void init(String rooturl, String privateBucket, String publicBucket, String ak, String sk, String region, int timeoutDays) {
		// A null or empty region goes to the endpoint as null. Path-style access puts the bucket
		// in the path, so links take the form endpoint/private/key rather than a bucket subdomain.
		this.client = AmazonS3ClientBuilder.standard()
				.withEndpointConfiguration(new EndpointConfiguration(rooturl, StringUtil.isNull(region) ? null : region))
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(ak, sk)))
				.withPathStyleAccessEnabled(true)
				.withClientConfiguration(config)
				.build();
		// 代理只用于本次建立的客户端
		this.config = new ClientConfiguration();
		// These are set only after build returns, so if building throws they keep their earlier
		// values.
		this.privateBucket = privateBucket;
		this.publicBucket = publicBucket;
		this.timeoutDays = timeoutDays;
	}

	public void putFile(String filePath, byte[] buf) {
		put(privateBucket, filePath, buf);
	}

	public void putFile(String filePath, File file) {
		client.putObject(privateBucket, filePath, file);
	}

	public void putWebFile(String filePath, byte[] buf) {
		put(publicBucket, filePath, buf);
	}

	public void putWebFile(String filePath, File file) {
		client.putObject(publicBucket, filePath, file);
	}

	private void put(String bucket, String filePath, byte[] buf) {
		ObjectMetadata metadata = new ObjectMetadata();
		// Declaring the exact length gives the upload a known size; a null array throws
		// NullPointerException here, before any request is sent.
		metadata.setContentLength(buf.length);
		client.putObject(bucket, filePath, new ByteArrayInputStream(buf), metadata);
	}

	/**
	 * 下载私密桶文件到本地文件
	 */
	public void getFile(String filePath, File file) {
		// Writes the object's content into the given local file, replacing what it held.
		client.getObject(new GetObjectRequest(privateBucket, filePath), file);
	}

	/**
	 * 下载公有桶文件到本地文件
	 */
	public void getWebFile(String filePath, File file) {
		client.getObject(new GetObjectRequest(publicBucket, filePath), file);
	}

	public byte[] getFile(String filePath) throws IOException {
		return get(privateBucket, filePath);
	}

	public byte[] getWebFile(String filePath) throws IOException {
		return get(publicBucket, filePath);
	}

	private byte[] get(String bucket, String filePath) throws IOException {
		// try-with-resources closes the object and its content stream once the bytes are read; a
		// missing key surfaces as an AmazonS3Exception from getObject.
		try (S3Object object = client.getObject(bucket, filePath)) {
			return IOUtils.toByteArray(object.getObjectContent());
		}
	}

	public void delFile(String filePath) {
		client.deleteObject(privateBucket, filePath);
	}

	public void delWebFile(String filePath) {
		client.deleteObject(publicBucket, filePath);
	}

	public boolean isFileExists(String filePath) {
		return client.doesObjectExist(privateBucket, filePath);
	}

	public boolean isWebFileExists(String filePath) {
		return client.doesObjectExist(publicBucket, filePath);
	}

	/**
	 * 私密文件的签名链接，有效 timeoutDays 天
	 * @return 链接的路径与参数，不含域名
	 */
	public String getFileUrl(String filePath) {
		Date expiration = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(timeoutDays));
		// getFile on the URL keeps only the path and query, such as /private/u/a.txt?X-Amz-..., so
		// callers must put a host in front.
		return client.generatePresignedUrl(privateBucket, filePath, expiration).getFile();
	}
}
