/*
 * Checks parsing of the thriftProxy list. Blank lines are skipped, spaces around ip and port are
 * trimmed, servers get indexes in order and the first is default. A line without a port, or a list
 * of only blanks, makes construction fail with a matching message.
 */
package com.yy.ent.clients.thrift.halb;

import static com.yy.ent.clients.thrift.ThriftProxyExample.writeConf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.yy.ent.commons.halbproxy.HALBProxy;
import com.yy.ent.commons.halbproxy.ServerInfo;

import java.util.List;

import org.junit.Test;

public class ThriftProxyHalbTest {

	@Test
	public void readsServersAndRefusesBadConf() throws Exception {
		String conf = writeConf("\n 127.0.0.1:9090 \n\nlocalhost : 9091\n");
		List<ServerInfo> servers = new ThriftProxyHalb(HALBProxy.Strategy.HA, 1000, conf, 3)
				.initServerInfo(conf);
		assertEquals(2, servers.size());
		assertEquals("ServerInfo [index=0, ip=127.0.0.1, port=9090, isDefault=true]",
				servers.get(0).toString());
		assertEquals("ServerInfo [index=1, ip=localhost, port=9091, isDefault=false]",
				servers.get(1).toString());
		assertRefused("127.0.0.1:9090\n127.0.0.1", "must be ip:port");
		assertRefused(" \n ", "thriftProxy conf list is empty");
	}

	private void assertRefused(String thriftProxy, String message) throws Exception {
		try {
			// Construction alone must fail, because the HALBProxy constructor calls
			// initServerInfo.
			new ThriftProxyHalb(HALBProxy.Strategy.HA, 1000, writeConf(thriftProxy), 3);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains(message));
		}
	}
}
