/*
 * Turns a configuration file into the list of Thrift servers for the load-balancing,
 * high-availability proxy and builds one client per server. initServerInfo reads the thriftProxy
 * property from an XML properties file, one host:port per line. createClient wraps a
 * ThriftProxyImpl for a server in a ProxyHandler proxy with an AccessPolicy, then initializes it.
 */
package com.yy.ent.clients.thrift.halb;

import com.yy.ent.clients.thrift.base.IThriftProxy;
import com.yy.ent.clients.thrift.base.ThriftProxyImpl;
import com.yy.ent.commons.base.accessctrl.AccessPolicy;
import com.yy.ent.commons.base.valid.BlankUtil;
import com.yy.ent.commons.halbproxy.HALBProxy;
import com.yy.ent.commons.halbproxy.ProxyHandler;
import com.yy.ent.commons.halbproxy.ServerInfo;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 
 * DESC :ThriftProxyHalb 负载均衡、高可用适配器
 */
public class ThriftProxyHalb extends HALBProxy<IThriftProxy> {

	/**
	 * Static, so every instance loads into and shares the same Properties.
	 */
	private static Properties configuration = new Properties();

	private int accessPolicy = 10;

	public ThriftProxyHalb(HALBProxy.Strategy strategy, long period, String conf,
			int accessPolicy) throws Exception {
		super(strategy, period, conf);
		this.accessPolicy = accessPolicy;
	}

	protected List<ServerInfo> initServerInfo(String conf) throws Exception {
		// Lines are checked for a colon here but trimmed only when parsed below; a line host:9090
		// becomes ip host and port 9090, and a non-numeric port throws NumberFormatException.
		configuration.loadFromXML(new FileInputStream(conf));
		String urls = configuration.getProperty("thriftProxy");
		String[] v_urls = urls.trim().split("\n");
		List<String> urlList = new ArrayList<String>();
		if (!BlankUtil.isBlank(v_urls)) {
			for (String url : v_urls) {
				if (!BlankUtil.isBlank(url)) {
					String[] tmp = url.split(":", 2);
					if (tmp.length != 2) {
						throw new Exception(
								"if \"load_balance_strategy\" is false then the value of \"thriftProxy\" must be ip:port");
					}
					urlList.add(url);
				}
			}
		}

		if (BlankUtil.isBlank(urlList)) {
			throw new Exception("thriftProxy conf list is empty");
		}
		List<ServerInfo> storageServers = new ArrayList<ServerInfo>();
		int i = 0;
		for (String url : urlList) {
			ServerInfo server = new ServerInfo();
			String[] tmp = url.split(":", 2);
			String ip = tmp[0].trim();
			int port = Integer.valueOf(tmp[1].trim());
			server.setIndex(i);
			server.setIp(ip);
			server.setPort(port);
			// The first listed server, index 0, is marked as the default.
			if (0 == i) {
				server.setDefault(true);
			}
			storageServers.add(server);
			i++;

		}
		return storageServers;
	}

	@Override
	protected IThriftProxy createClient(ServerInfo serverInfo) throws Exception {
		ThriftProxyImpl thriftProxy = new ThriftProxyImpl(serverInfo);
		logger.info("ThriftProxy createClient info :" + thriftProxy.toString());
		// The accessPolicy value given to the constructor configures the AccessPolicy handed to
		// each proxy.
		AccessPolicy policy = new AccessPolicy(this.accessPolicy);
		IThriftProxy thriftProxyCreator = (IThriftProxy) ProxyHandler
				.getProxyInstance(thriftProxy, this, policy);
		thriftProxyCreator.init();
		return thriftProxyCreator;
	}

}
