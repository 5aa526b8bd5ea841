package com.privetro.core.enums;

/**
 * <p>Title		: ActorType</p>
 * <p>Description	: 创建器类型枚举类</p>
 */
public enum ActorType {
	// field配置解析
	FIELD_DATA,
	// 缓存表配置解析
	RELATE_FIELD_CACHE;
}
