package com.privetro.core.enums;

/**
 * <p>Title		: OperType</p>
 * <p>Description	: 操作类型枚举类</p>
 */
public enum OperType {
	// 缓存数据
	CACHE,
	// 持久化
	SAVE,
	// 读取配置
	READ,
	// 创建数据
	CREATE;
}
