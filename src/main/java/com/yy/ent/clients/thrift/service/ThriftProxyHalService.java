/*
 * Routes each callRemote to the client the HALB proxy currently selects. The four-argument init
 * creates that proxy and registers a listener that swaps the held client on HA events.
 * changeThriftProxyClient fires such an event by hand.
 */
package com.yy.ent.clients.thrift.service;

import com.yy.ent.clients.thrift.base.IThriftProxy;
import com.yy.ent.clients.thrift.halb.ThriftProxyHalb;
import com.yy.ent.commons.halbproxy.HALBProxy;
import com.yy.ent.commons.halbproxy.ServerInfo;
import com.yy.ent.commons.halbproxy.listener.HAEvent;
import com.yy.ent.commons.halbproxy.listener.HAListener;

import java.lang.reflect.Method;

/**
 * 
 * DESC :切换服务，通过 HA 事件切换当前使用的客户端
 */
public class ThriftProxyHalService implements IThriftProxy {

	private IThriftProxy thriftProxy = null;
	private ThriftProxyHalb halbProxy;

	/**
	 * Does nothing; the four-argument init must run before callRemote, or halbProxy is null.
	 */
	@Override
	public void init() throws Exception {

	}

	
	@SuppressWarnings("unchecked")
	@Override
	public Object callRemote(Class client, Method m, Object... args)
			throws Exception {
		// The client is fetched from halbProxy on every call, so the value set by the listener is
		// overwritten here.
		thriftProxy = halbProxy.getClient();
		return thriftProxy.callRemote(client, m, args);
	}

	public void init(HALBProxy.Strategy strategy, long period, String config,
			int accessPolicy) throws Exception {
		halbProxy = new ThriftProxyHalb(strategy, period, config, accessPolicy);
		thriftProxy = halbProxy.getClient();

		halbProxy.addHAListener(new HAListener() {
			@Override
			public void handleEvent(HAEvent haEvent) throws Exception {
				Object obj = haEvent.getSource();
				// A ServerInfo source switches to that server; any other source falls back to
				// whatever getClient returns.
				if (obj instanceof ServerInfo) {
					thriftProxy = halbProxy
							.changeClient((ServerInfo) obj);
				} else {
					thriftProxy = halbProxy.getClient();
				}
			}
		});

	}

	/**
	 * 可以手动切换
	 * 
	 * @param obj
	 */
	public void changeThriftProxyClient(Object obj) {
		halbProxy.notifyHAListener(new HAEvent(obj));
	}
}
