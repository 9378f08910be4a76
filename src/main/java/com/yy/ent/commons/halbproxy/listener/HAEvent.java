/*
 * Event whose source tells listeners what to switch to; HALBProxy passes itself after a failure.
 */
package com.yy.ent.commons.halbproxy.listener;

import java.util.EventObject;

/**
 * 
 * DESC : HA 事件，source 为要切换到的服务器，或其他对象表示按策略重新选择
 */
public class HAEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public HAEvent(Object source) {
		super(source);
	}
}
