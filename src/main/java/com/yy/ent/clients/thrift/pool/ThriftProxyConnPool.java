/*
 * Wraps a commons-pool GenericObjectPool of Thrift transports to one server. init must run before
 * borrowConn and returnConn, and each borrowed transport is meant to be returned.
 */
package com.yy.ent.clients.thrift.pool;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThriftProxyConnPool {
	private static Logger logger = LoggerFactory
			.getLogger(ThriftProxyConnPool.class);
	private GenericObjectPool<TTransport> m_pool;

	public void init(final String ip, final int port) throws Exception {
		// Calling init again discards the old pool and builds a new one for the new address.
		if (m_pool != null) {
			m_pool.close();
			m_pool.clear();
		}
		logger.info("open connect ip:" + ip + ", open connect port：" + port);
		ThriftProxyConnFactory factory = new ThriftProxyConnFactory(ip, port);
		m_pool = new GenericObjectPool<TTransport>(factory);
		// At most 100 transports are out at once, and the pool tries to keep 20 idle.
		m_pool.setMaxActive(100);
		m_pool.setMinIdle(20);
	}

	public TTransport borrowConn() throws Exception {
		return m_pool.borrowObject();
	}

	public void returnConn(TTransport tt) throws Exception {
		m_pool.returnObject(tt);
	}

}
