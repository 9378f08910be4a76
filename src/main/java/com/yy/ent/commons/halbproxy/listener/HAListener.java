/*
 * Callback for HA events; an exception thrown here is logged, and later listeners still run.
 */
package com.yy.ent.commons.halbproxy.listener;

/**
 * 
 * DESC : HA 事件监听器
 */
public interface HAListener {
	public void handleEvent(HAEvent haEvent) throws Exception;
}
