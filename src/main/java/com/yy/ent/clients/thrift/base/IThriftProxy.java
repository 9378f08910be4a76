/*
 * Contract for sending a reflected Thrift client call to a remote server.
 */
package com.yy.ent.clients.thrift.base;

import java.lang.reflect.Method;

public interface IThriftProxy {
	public void init() throws Exception;
	public Object callRemote (Class client,Method m,Object... args) throws Exception;
}
