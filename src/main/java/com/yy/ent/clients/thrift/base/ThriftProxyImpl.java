/*
 * Forwards Thrift client calls, given as a client class and a reflected method, to one server over
 * pooled transports. init builds the connection pool from the given ServerInfo and must run before
 * callRemote. callRemote borrows a transport, opens it if needed, and has sendToRemote build a
 * fresh client on it and invoke the method. Failures are logged by cause and rethrown, and each
 * borrowed transport goes back to the pool while the call time goes to PrintStopWatch.
 */
package com.yy.ent.clients.thrift.base;

import com.yy.ent.clients.thrift.pool.ThriftProxyConnPool;
import com.yy.ent.commons.base.PrintStopWatch;
import com.yy.ent.commons.halbproxy.ServerInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.commons.lang.time.StopWatch;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * DESC : thrift远程调取转发类
 */
public class ThriftProxyImpl extends ServerInfo implements IThriftProxy {

	private static Logger logger = LoggerFactory
			.getLogger(ThriftProxyImpl.class);

	private ThriftProxyConnPool m_conns = null;
	private ServerInfo serverInfo = null;
	/**
	 * Passed as the last argument to PrintStopWatch.printFuncTimes with every call's timing
	 * message.
	 */
	private static int limit = 5000;

	public ThriftProxyImpl(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	@Override
	public void init() throws Exception {
		// Repeat calls keep the existing pool. The ip and port are copied into the inherited
		// ServerInfo fields so callRemote's messages can name the server.
		if (null != m_conns) {
			return;
		}
		m_conns = new ThriftProxyConnPool();
		String thriftProxy_ip = serverInfo.getIp();
		int thriftProxy_port = serverInfo.getPort();
		this.setIp(thriftProxy_ip);
		this.setPort(thriftProxy_port);
		m_conns.init(thriftProxy_ip, thriftProxy_port);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object callRemote(Class client, Method m, Object... args)
			throws Exception {
		TTransport t = null;
		String ip = this.getIp();
		int port = this.getPort();
		
		StopWatch watch = PrintStopWatch.startWatch();
		try {
			// Without init the pool is null, so this fails inside the try with t still null, and
			// the t == null branch rethrows it wrapped.
			t = m_conns.borrowConn();
			if (!t.isOpen()) {
				t.open();
			}
			return sendToRemote(client, m, t, args);

		} catch (Exception ex) {
			if (t == null) {
				throw new RuntimeException("ThriftProxy ip:"+ip+" port:"+port+" ThriftProxyImpl sendToRemote TTransport is null! method:" + m.getName()
						+ " ,args:" + Arrays.toString(args), ex);
			}
			// Method.invoke wraps errors thrown by the client in InvocationTargetException, so the
			// real exception is its cause; with no cause this is the string null and the last
			// branch logs it.
			String errorString = String.valueOf(ex.getCause());
			if (errorString.indexOf("ConnectException") > -1) {
				logger.error("ThriftProxy ip:"+ip+" port:"+port+" ThriftProxyImpl sendToRemote error! ConnectException method:" + m.getName()
						+ " ,args:" + Arrays.toString(args), ex);
			} else if (errorString.indexOf("SocketException") > -1) {
				logger.error("ThriftProxy ip:"+ip+" port:"+port+" ThriftProxyImpl sendToRemote error! SocketException method:" + m.getName()
						+ " ,args:" + Arrays.toString(args), ex);
			} else if (errorString.indexOf("SocketTimeoutException") > -1) {
				logger.error("ThriftProxy ip:"+ip+" port:"+port+" ThriftProxyImpl sendToRemote error! SocketTimeoutException method:" + m.getName()
						+ " ,args:" + Arrays.toString(args), ex);
			} else {
				logger.error("ThriftProxy ip:"+ip+" port:"+port+" ThriftProxyImpl sendToRemote error! other method:" + m.getName()
						+ " ,args:" + Arrays.toString(args), ex);
			}
			// The closed transport still goes back to the pool in finally, and the isOpen check
			// above reopens it on its next borrow.
			t.close();
			throw ex;
		} finally {
			try {
				if (null != t) {
					m_conns.returnConn(t);
				}
			} catch (Exception e) {
				logger.error("ThriftProxy returnConn error! ip:"+ip+" port:"+port+" ThriftProxyImpl method:" + m.getName() + " ,args:"
						+ Arrays.toString(args), e);
			}
			PrintStopWatch.printFuncTimes(watch, "ThriftProxy ip:"+ip+" port:"+port+" ThriftProxyImpl method:" + m.getName() + " ,args:" + Arrays.toString(args)
					+ " is interval!", limit);
		}
	}

	/**
	 * clientClass needs a public constructor taking a TProtocol, and m must be a method of that
	 * class; every call wraps the transport in a new binary protocol and client.
	 */
	private Object sendToRemote(Class<?> clientClass, Method m, TTransport tt,
			Object... args) throws Exception {
		TBinaryProtocol protocol = new TBinaryProtocol(tt);
		Constructor<?> constructor = clientClass
				.getConstructor(TProtocol.class);
		Object target = constructor.newInstance(protocol);
		return m.invoke(target, args);
	}

}
