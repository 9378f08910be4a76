/*
 * Runs local fb303 Thrift servers and writes the configuration file the proxy service reads. start
 * launches a server on a daemon thread and records it by port so stop can shut it down. writeConf
 * stores the server list as a Properties XML file. main starts two servers and makes four getName
 * calls through an LB service.
 */
package com.yy.ent.clients.thrift;

import com.facebook.fb303.FacebookBase;
import com.facebook.fb303.FacebookService;
import com.facebook.fb303.fb_status;
import com.yy.ent.clients.thrift.service.ThriftProxyHalService;
import com.yy.ent.commons.halbproxy.HALBProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;

/**
 * 
 * DESC : 示例：启动两个 FacebookService 服务（代替用户自己的 thrift 服务），按 LB 轮询调用 getName
 */
public class ThriftProxyExample {

	/**
	 * Keyed by the actual bound port; stop on a port not in this map throws NullPointerException.
	 */
	private static Map<Integer, TServer> servers = new HashMap<Integer, TServer>();

	/**
	 * 在 127.0.0.1 上启动一个 getName 返回 name 的服务，port 为 0 时取空闲端口；返回端口
	 */
	public static int start(String name, int port) throws Exception {
		TServerSocket socket = new TServerSocket(new InetSocketAddress("127.0.0.1", port));
		FacebookBase handler = new FacebookBase(name) {
			@Override
			public fb_status getStatus() {
				return fb_status.ALIVE;
			}

			@Override
			public String getVersion() {
				return "";
			}

			@Override
			public String getCpuProfile(int profileDurationInSec) {
				return "";
			}
		};
		final TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
				.processor(new FacebookService.Processor<FacebookService.Iface>(handler))
				.transportFactory(new TFramedTransport.Factory())
				.executorService(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r);
					t.setDaemon(true);
					return t;
				})));
		Thread t = new Thread(server::serve);
		t.setDaemon(true);
		t.start();
		// Read back after binding, because port 0 means the system picked the port.
		port = socket.getServerSocket().getLocalPort();
		servers.put(port, server);
		return port;
	}

	public static void stop(int port) {
		servers.remove(port).stop();
	}

	/**
	 * 写配置文件，thriftProxy 每行一个 ip:port；返回文件路径
	 */
	public static String writeConf(String thriftProxy) throws Exception {
		File file = File.createTempFile("thriftProxy", ".xml");
		// Removed when the JVM exits; the returned path is what init receives.
		file.deleteOnExit();
		Properties conf = new Properties();
		conf.setProperty("thriftProxy", thriftProxy);
		try (OutputStream out = new FileOutputStream(file)) {
			conf.storeToXML(out, null);
		}
		return file.getPath();
	}

	public static void main(String[] args) throws Exception {
		int a = start("server-A", 0);
		int b = start("server-B", 0);
		ThriftProxyHalService service = new ThriftProxyHalService();
		service.init(HALBProxy.Strategy.LB, 1000,
				writeConf("127.0.0.1:" + a + "\n127.0.0.1:" + b), 3);
		Method getName = FacebookService.Client.class.getMethod("getName");
		// Under LB the calls are expected to alternate between server-A and server-B, as
		// lbTakesServersInTurn checks.
		for (int i = 1; i <= 4; i++) {
			System.out.println("call " + i + " answered by "
					+ service.callRemote(FacebookService.Client.class, getName));
		}
	}
}
