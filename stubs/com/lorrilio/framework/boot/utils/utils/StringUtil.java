package com.lorrilio.framework.boot.utils.utils;

import java.util.Arrays;
import java.util.Objects;

/**
 * 平台类的替身：字符串工具
 */
public class StringUtil {

	/**
	 * 是否相等，可为 null
	 */
	public static boolean equals(String a, String b) {
		return Objects.equals(a, b);
	}

	/**
	 * 是否为 null 或空串
	 */
	public static boolean isNull(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * 任一为 null 或空白时为真
	 */
	public static boolean isBlankOne(String... values) {
		return Arrays.stream(values).anyMatch(value -> value == null || value.trim().isEmpty());
	}
}
