/*
 * Pool factory that makes framed Thrift socket transports to one fixed ip and port.
 */
package com.yy.ent.clients.thrift.pool;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThriftProxyConnFactory extends
		BasePoolableObjectFactory<TTransport> {

	private static Logger logger = LoggerFactory
			.getLogger(ThriftProxyConnFactory.class);
	private String c_ip;
	private int c_port;

	public ThriftProxyConnFactory(String ip, int port) {
		this.c_ip = ip;
		this.c_port = port;
	}

	@Override
	public TTransport makeObject() throws Exception {
		// The 3000 ms timeout applies to connecting and reading; because of the framing, the
		// server must use framed transport too.
		TTransport transport = new TSocket(c_ip, c_port, 3000);
		TTransport tt = new TFramedTransport(transport);
		try {
			// Opened eagerly so that an unreachable server makes the pool's borrow fail; the error
			// is logged and rethrown.
			tt.open();
		} catch (Exception e) {
			logger.error("can not connect to:" + c_ip + ":" + c_port, e);
			throw e;
		}
		logger.debug("socket created, [" + c_ip + ":" + c_port + "]");
		return tt;
	}

	@Override
	public boolean validateObject(TTransport t) {
		// Only a null transport fails this check.
		if (t instanceof TTransport) {
			return true;
		}
		return false;
	}

	@Override
	public void destroyObject(TTransport t) throws Exception {
		if (t instanceof TTransport) {
			// Errors from close are logged, not rethrown.
			try {
				t.close();
			} catch (Exception e) {
				logger.error("Destroy object failed", e);
			}
		} else {
			throw new Exception("Unknow object");
		}
	}

}
