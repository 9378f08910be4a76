/*
 * Tests the Thrift proxy against live local servers: a single-server ThriftProxyImpl, and
 * ThriftProxyHalService under LB and HA with servers stopped and restarted. Each scenario starts
 * fresh servers A and B on free ports through service and keeps their ports in a and b for stop
 * and info.
 */
package com.yy.ent.clients.thrift;

import static com.yy.ent.clients.thrift.ThriftProxyExample.start;
import static com.yy.ent.clients.thrift.ThriftProxyExample.stop;
import static com.yy.ent.clients.thrift.ThriftProxyExample.writeConf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.facebook.fb303.FacebookService.Client;
import com.yy.ent.clients.thrift.base.ThriftProxyImpl;
import com.yy.ent.clients.thrift.service.ThriftProxyHalService;
import com.yy.ent.commons.halbproxy.HALBProxy.Strategy;
import com.yy.ent.commons.halbproxy.ServerInfo;

import java.net.ServerSocket;

import org.junit.Test;

public class ThriftProxyTest {

	private int a;
	private int b;

	@Test
	public void implCallsServer() throws Exception {
		ThriftProxyImpl proxy = new ThriftProxyImpl(info(start("A", 0)));
		proxy.init();
		assertEquals("A", proxy.callRemote(Client.class, Client.class.getMethod("getName")));
		proxy.callRemote(Client.class,
				Client.class.getMethod("setOption", String.class, String.class), "k", "v");
		assertEquals("v", proxy.callRemote(Client.class,
				Client.class.getMethod("getOption", String.class), "k"));

		// The port was free when checked and nothing listens on it, so the call is expected to
		// fail to connect.
		int port = unusedPort();
		proxy = new ThriftProxyImpl(info(port));
		proxy.init();
		try {
			proxy.callRemote(Client.class, Client.class.getMethod("getName"));
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("ThriftProxy ip:127.0.0.1 port:" + port));
			assertTrue(e.getMessage().contains("method:getName"));
		}
	}

	@Test
	public void lbTakesServersInTurn() throws Exception {
		ThriftProxyHalService service = service(Strategy.LB, 1000, 3);
		String first = name(service);
		String second = name(service);
		assertTrue(!first.equals(second));
		assertEquals(first, name(service));
		assertEquals(second, name(service));
	}

	@Test
	public void haMovesOnAfterAccessPolicyFailures() throws Exception {
		// A limit of 2 means two failed calls before the switch, and the 60000 ms period keeps A
		// set aside for the rest of the test.
		ThriftProxyHalService service = service(Strategy.HA, 60000, 2);
		assertEquals("A", name(service));
		assertEquals("A", name(service));
		stop(a);
		int failures = 0;
		String name = "A";
		// The loop stops at the first answer other than A, so failures counts only the calls lost
		// before failover; 10 caps the loop.
		for (int i = 0; i < 10 && "A".equals(name); i++) {
			try {
				name = name(service);
			} catch (Exception e) {
				failures++;
			}
		}
		assertEquals(2, failures);
		assertEquals("B", name);
		assertEquals("B", name(service));
	}

	@Test
	public void lbTriesSetAsideServerAgainAfterPeriod() throws Exception {
		// Limit 1 sets A aside on its first failure, and four calls under LB are enough to reach
		// it.
		ThriftProxyHalService service = service(Strategy.LB, 1000, 1);
		stop(a);
		for (int i = 0; i < 4; i++) {
			try {
				name(service);
			} catch (Exception e) {
			}
		}
		assertEquals("B", name(service));
		assertEquals("B", name(service));
		// Restarted on its old port so the configured address answers again; the sleep outlasts
		// the 1000 ms period.
		start("A", a);
		Thread.sleep(1100);
		// Concatenation evaluates left to right; after B answered, round-robin turns to A first
		// and then B.
		assertEquals("AB", name(service) + name(service));
	}

	@Test
	public void changeClientMovesCalls() throws Exception {
		ThriftProxyHalService service = service(Strategy.HA, 1000, 3);
		assertEquals("A", name(service));
		service.changeThriftProxyClient(info(b));
		assertEquals("B", name(service));
		// An address not in the configuration must leave calls on B.
		service.changeThriftProxyClient(info(unusedPort()));
		assertEquals("B", name(service));
	}

	private ThriftProxyHalService service(Strategy strategy, long period, int accessPolicy)
			throws Exception {
		a = start("A", 0);
		b = start("B", 0);
		ThriftProxyHalService service = new ThriftProxyHalService();
		service.init(strategy, period, writeConf("127.0.0.1:" + a + "\n127.0.0.1:" + b),
				accessPolicy);
		return service;
	}

	private static String name(ThriftProxyHalService service) throws Exception {
		return (String) service.callRemote(Client.class, Client.class.getMethod("getName"));
	}

	private static ServerInfo info(int port) {
		ServerInfo info = new ServerInfo();
		info.setIp("127.0.0.1");
		info.setPort(port);
		return info;
	}

	private static int unusedPort() throws Exception {
		// Binding port 0 gets a free port, which is released again when the socket closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
