package com.lorrilio.faas.core.common.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * 平台类的替身：系统启动后运行的钩子
 */
public class SystemRunHook {

	private static final List<Runnable> HOOKS = new ArrayList<>();

	/**
	 * 登记钩子
	 */
	public static synchronized void addhook(Runnable hook) {
		HOOKS.add(hook);
	}

	/**
	 * 系统启动后运行登记的钩子，运行后清空
	 */
	public static synchronized void runHooks() {
		HOOKS.forEach(Runnable::run);
		HOOKS.clear();
	}
}
