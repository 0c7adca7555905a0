/*
 * Runs the file-service adapter end to end against an in-process S3Proxy that serves a jclouds
 * in-memory blob store holding buckets "private" and "public". The proxy starts once per class,
 * and before each test PluginHost starts a fresh Spring context from settings that point the
 * adapter at it. The store outlives single tests, so each test writes under its own key prefix and
 * never sees another test's objects. Some tests start further contexts with changed settings to
 * check timeouts and proxying, and to check that bad settings leave the earlier service working.
 */
package com.zalvario.plugin.oss.aws.comps;

import static org.junit.Assert.*;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.util.IOUtils;
import com.lorrilio.faas.PluginHost;
import com.lorrilio.faas.core.common.utils.GdFilePath;
import com.lorrilio.faas.run.common.utils.comps.ZalvarioFileService;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * 经平台的接口调用适配器，S3 服务为进程内的 s3proxy
 */
public class AwsFileServiceTest {

	/**
	 * Prefix shared by all adapter setting keys.
	 */
	private static final String OSS = "zalvario.file-service.oss.";

	/**
	 * Started once for the class, so its objects persist across tests.
	 */
	private static S3Proxy s3;

	private ZalvarioFileService service;

	@BeforeClass
	public static void startS3() throws Exception {
		BlobStore store = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
		store.createContainerInLocation(null, "private");
		store.createContainerInLocation(null, "public");
		// Port 0 makes the OS choose a free port, which is read later through getPort; the key and
		// secret must match access-key and secret-key in settings.
		s3 = S3Proxy.builder().blobStore(store).endpoint(URI.create("http://127.0.0.1:0"))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "key", "secret").build();
		s3.start();
		// Polls every 10 ms until the server reports STARTED, so no test reads the port or sends a
		// request before that.
		while (!"STARTED".equals(s3.getState())) {
			Thread.sleep(10);
		}
	}

	private static Properties settings() {
		Properties settings = new Properties();
		settings.setProperty("zalvario.file-service.adapter", AwsFileService.ID);
		settings.setProperty(OSS + "ip", "http://127.0.0.1:" + s3.getPort());
		settings.setProperty(OSS + "private-bucket", "private");
		settings.setProperty(OSS + "public-bucket", "public");
		settings.setProperty(OSS + "access-key", "key");
		settings.setProperty(OSS + "secret-key", "secret");
		// root-domain is the prefix that private-file links must start with, as
		// fileUrlIsARootDomainLinkThatLastsTimeoutDays checks.
		settings.setProperty(OSS + "root-domain", "http://127.0.0.1:" + s3.getPort() + "/");
		return settings;
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] read(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	@Before
	public void boot() {
		service = PluginHost.start(settings());
	}

	@Test
	public void putAndGetKeepTheBucketsApart() throws IOException {
		// Resolved against the working directory, so the tests expect to run from the module root
		// where pom.xml lies.
		File local = new File("pom.xml");
		service.putFile("p/a.txt", bytes("a"));
		service.putFile("p/b.txt", local);
		service.putWebFile("w/a.txt", bytes("web a"));
		service.putWebFile("w/b.txt", local);
		assertArrayEquals(bytes("a"), service.getFile("p/a.txt"));
		assertArrayEquals(read(local), service.getFile("p/b.txt"));
		assertArrayEquals(bytes("web a"), service.getWebFile("w/a.txt"));
		assertArrayEquals(read(local), service.getWebFile("w/b.txt"));
		// Asking for a key in the other bucket yields null rather than an exception.
		assertNull(service.getFile("w/a.txt"));
		assertNull(service.getWebFile("p/a.txt"));
	}

	@Test
	public void downloadToTempKeepsTheNameInAFreshFolder() throws IOException {
		service.putFile("d/x/one.txt", bytes("one"));
		service.putWebFile("d/y/one.txt", bytes("web one"));
		File file = service.downloadFileToTemp("d/x/one.txt");
		File webFile = service.downloadWebFileToTemp("d/y/one.txt");
		assertEquals("one.txt", file.getName());
		assertEquals("one.txt", webFile.getName());
		// The two files share a name but sit in different parent folders: each download gets its
		// own folder, so one does not overwrite the other.
		assertNotEquals(file.getParent(), webFile.getParent());
		assertArrayEquals(bytes("one"), read(file));
		assertArrayEquals(bytes("web one"), read(webFile));
	}

	@Test
	public void getTempFileDownloadsThenRemovesTheRemoteFile() throws IOException {
		service.putFile("t/a.txt", bytes("a"));
		service.putFile("t/b.txt", bytes("b"));
		File file = service.getTempFile("t/a.txt");
		// Unlike downloadFileToTemp, the local path mirrors the remote one under the temp folder,
		// and the remote object is deleted afterwards.
		assertEquals(new File(GdFilePath.getTempPath() + "t/a.txt"), file);
		assertArrayEquals(bytes("a"), read(file));
		assertFalse(service.isFileExists("t/a.txt"));
		service.removeTempFile("t/b.txt");
		assertFalse(service.isFileExists("t/b.txt"));
	}

	@Test
	public void missingFileGivesNullOrThrowsFromGetTempFile() {
		// For a missing key, downloadFileToTemp returns null, while getTempFile lets the S3
		// exception through.
		assertNull(service.downloadFileToTemp("m/a.txt"));
		assertThrows(AmazonS3Exception.class, () -> service.getTempFile("m/a.txt"));
	}

	@Test
	public void delRemovesFromItsOwnBucket() {
		service.putFile("x/a.txt", bytes("a"));
		service.putWebFile("x/a.txt", bytes("a"));
		// 0 signals success, and only the private copy is removed.
		assertEquals(0, service.delFile("x/a.txt"));
		assertFalse(service.isFileExists("x/a.txt"));
		assertTrue(service.isWebFileExists("x/a.txt"));
		assertEquals(0, service.delWebFile("x/a.txt"));
		assertFalse(service.isWebFileExists("x/a.txt"));
	}

	@Test
	public void existsLooksInItsOwnBucket() {
		service.putFile("e/a.txt", bytes("a"));
		service.putWebFile("e/b.txt", bytes("b"));
		assertTrue(service.isFileExists("e/a.txt"));
		assertFalse(service.isFileExists("e/b.txt"));
		assertTrue(service.isWebFileExists("e/b.txt"));
		assertFalse(service.isWebFileExists("e/a.txt"));
	}

	@Test
	public void fileUrlIsARootDomainLinkThatLastsTimeoutDays() throws IOException {
		service.putFile("u/a.txt", bytes("a"));
		// The display name and the key argument are both passed as null.
		String url = service.getFileUrl("u/a.txt", null, null);
		assertTrue(url, url.startsWith("http://127.0.0.1:" + s3.getPort() + "/private/u/a.txt?"));
		// The link is presigned, so a plain GET without credentials returns the content.
		assertArrayEquals(bytes("a"), IOUtils.toByteArray(new URL(url).openStream()));
		// With no timeout-days setting the link lasts 7 days, 604800 seconds, and the 5-second
		// delta absorbs the time between signing and checking. Setting 2 below should give 172800.
		assertEquals(7 * 86400, expires(url), 5);
		Properties settings = settings();
		settings.setProperty(OSS + "private-file-url.timeout-days", "2");
		service = PluginHost.start(settings);
		assertEquals(2 * 86400, expires(service.getFileUrl("u/a.txt", null, null)), 5);
	}

	private static int expires(String url) {
		// Pulls out the digits after X-Amz-Expires=; if that parameter is absent, replaceAll
		// returns the whole URL and parseInt throws.
		return Integer.parseInt(url.replaceAll(".*X-Amz-Expires=(\\d+).*", "$1"));
	}

	@Test
	public void webFileUrlIsTheUrlAsGiven() {
		assertEquals("w/a.txt", service.getWebFileUrl("w/a.txt"));
	}

	@Test
	public void settingsOfAnotherAdapterOrIncompleteLeaveAwsOSSAlone() {
		service.putFile("s/a.txt", bytes("a"));
		Properties settings = settings();
		// With an unreachable endpoint and no secret key, start still succeeds, and the earlier
		// service keeps reaching the real store.
		settings.setProperty(OSS + "ip", "http://127.0.0.1:1");
		settings.remove(OSS + "secret-key");
		PluginHost.start(settings);
		assertTrue(service.isFileExists("s/a.txt"));
		settings.setProperty(OSS + "secret-key", "secret");
		settings.setProperty("zalvario.file-service.adapter", "another.Adapter");
		// 平台上没有该适配器
		assertThrows(NoSuchBeanDefinitionException.class, () -> PluginHost.start(settings));
		assertTrue(service.isFileExists("s/a.txt"));
	}

	@Test
	public void requestsGoThroughTheProxy() throws IOException {
		Properties settings = settings();
		settings.setProperty("golden.system.proxy.host", "127.0.0.1");
		// Opening and then closing a socket on port 0 yields a port with nothing listening, so
		// every request sent through the proxy fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			settings.setProperty("golden.system.proxy.port", String.valueOf(socket.getLocalPort()));
		}
		// delFile reports that failure as 1 instead of throwing.
		assertEquals(1, PluginHost.start(settings).delFile("p/a.txt"));
	}
}
