package com.lorrilio.framework.boot.utils.exception;

import org.slf4j.helpers.MessageFormatter;

/**
 * 平台类的替身：平台的业务异常
 */
public class BaseException extends RuntimeException {

	public BaseException(String message) {
		super(message);
	}

	/**
	 * 按顺序以参数填入消息中的 {} 并抛出
	 */
	public static void throwException(String message, Object... args) {
		throw new BaseException(MessageFormatter.arrayFormat(message, args).getMessage());
	}
}
