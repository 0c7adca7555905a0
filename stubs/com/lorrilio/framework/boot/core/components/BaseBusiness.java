package com.lorrilio.framework.boot.core.components;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

/**
 * 平台类的替身：平台组件的基类
 */
public abstract class BaseBusiness {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	@Autowired
	protected Environment environment;
}
