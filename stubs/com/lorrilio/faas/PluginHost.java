package com.lorrilio.faas;

import com.lorrilio.faas.core.common.cache.SystemRunHook;
import com.lorrilio.faas.run.common.utils.comps.ZalvarioFileService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * 示例，代替平台启动插件：载入配置，启动 Spring 容器，运行系统钩子，调用适配器
 */
public class PluginHost {

	/**
	 * 启动插件
	 * @param settings 配置
	 * @return zalvario.file-service.adapter 所指的适配器
	 */
	public static ZalvarioFileService start(Properties settings) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		context.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("settings", settings));
		context.scan("com.zalvario.plugin");
		context.refresh();
		SystemRunHook.runHooks();
		return context.getBean(settings.getProperty("zalvario.file-service.adapter"), ZalvarioFileService.class);
	}

	/**
	 * 参数：配置文件，远端路径，本地文件
	 */
	public static void main(String[] args) throws IOException {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			settings.load(in);
		}
		ZalvarioFileService service = start(settings);
		service.putFile(args[1], new File(args[2]));
		System.out.println(service.isFileExists(args[1]));
		System.out.println(service.getFileUrl(args[1], null, null));
	}
}
