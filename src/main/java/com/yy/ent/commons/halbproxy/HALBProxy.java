/*
 * Picks a client for one of several configured servers. Subclasses parse the configuration and
 * build clients. getClient chooses a server: HA stays on the current one and LB moves one step per
 * call, and both skip servers marked failed within the last period milliseconds. Clients are built
 * on first use and cached per server. serverFailed records the mark and then tells every listener,
 * while changeClient jumps straight to a given server. Selection state is guarded by the object's
 * lock.
 */
package com.yy.ent.commons.halbproxy;

import com.yy.ent.commons.halbproxy.listener.HAEvent;
import com.yy.ent.commons.halbproxy.listener.HAListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * DESC : 高可用(HA)、负载均衡(LB)代理，失败的服务器暂时弃用 period 毫秒
 */
public abstract class HALBProxy<T> {

	public enum Strategy {
		HA, LB
	}

	protected Logger logger = LoggerFactory.getLogger(getClass());

	private Strategy strategy;
	private long period;
	private List<ServerInfo> servers;
	private int current = 0;
	private Map<ServerInfo, T> clients = new HashMap<ServerInfo, T>();
	private Map<ServerInfo, Long> failedTimes = new HashMap<ServerInfo, Long>();
	private List<HAListener> listeners = new CopyOnWriteArrayList<HAListener>();

	public HALBProxy(Strategy strategy, long period, String conf) throws Exception {
		this.strategy = strategy;
		this.period = period;
		this.servers = initServerInfo(conf);
		// When several servers are marked default, the last one wins; with none, selection starts
		// at index 0.
		for (int i = 0; i < servers.size(); i++) {
			if (servers.get(i).isDefault()) {
				current = i;
			}
		}
	}

	protected abstract List<ServerInfo> initServerInfo(String conf) throws Exception;

	protected abstract T createClient(ServerInfo serverInfo) throws Exception;

	/**
	 * HA 用当前服务器，LB 轮询；跳过暂时弃用的服务器，全部弃用时仍用当前选中的
	 */
	public synchronized T getClient() throws Exception {
		// Example with two servers and current 0: LB makes start 1, so server 1 is checked first
		// and then server 0, while HA checks 0 first.
		int start = strategy == Strategy.LB ? current + 1 : current;
		// Fallback pick when every server is set aside; an empty server list makes this modulo
		// throw ArithmeticException.
		current = start % servers.size();
		for (int i = 0; i < servers.size(); i++) {
			int k = (start + i) % servers.size();
			if (!isFailed(servers.get(k))) {
				current = k;
				break;
			}
		}
		return clientFor(servers.get(current));
	}

	public synchronized T changeClient(ServerInfo serverInfo) throws Exception {
		// Maps the given address to the configured instance, because the maps use ServerInfo keys
		// that match only the same instance; an unknown address throws.
		ServerInfo server = findServer(serverInfo);
		failedTimes.remove(server);
		// For LB, the next getClient moves on from this index rather than returning it.
		current = servers.indexOf(server);
		return clientFor(server);
	}

	/**
	 * 服务器连续失败，暂时弃用并通知监听器重新选择
	 */
	public void serverFailed(ServerInfo serverInfo) throws Exception {
		synchronized (this) {
			// Only the mark is taken under the lock; listeners run without it.
			failedTimes.put(findServer(serverInfo), System.currentTimeMillis());
		}
		logger.warn("server failed, set aside for " + period + "ms: " + serverInfo);
		notifyHAListener(new HAEvent(this));
	}

	public void addHAListener(HAListener listener) {
		listeners.add(listener);
	}

	public void notifyHAListener(HAEvent haEvent) {
		// Each listener's exception is logged so the rest are still called, and the copy-on-write
		// list lets listeners be added during the loop.
		for (HAListener listener : listeners) {
			try {
				listener.handleEvent(haEvent);
			} catch (Exception e) {
				logger.error("HAListener handleEvent error! source:" + haEvent.getSource(), e);
			}
		}
	}

	private boolean isFailed(ServerInfo server) {
		Long failedTime = failedTimes.get(server);
		// With period 1000 and a mark at 5000, the server is skipped through 5999 and eligible
		// again at 6000.
		return failedTime != null && System.currentTimeMillis() - failedTime < period;
	}

	private T clientFor(ServerInfo server) throws Exception {
		T client = clients.get(server);
		if (client == null) {
			client = createClient(server);
			clients.put(server, client);
		}
		return client;
	}

	private ServerInfo findServer(ServerInfo serverInfo) throws Exception {
		for (ServerInfo server : servers) {
			if (server.getIp().equals(serverInfo.getIp())
					&& server.getPort() == serverInfo.getPort()) {
				return server;
			}
		}
		throw new Exception("unknown server: " + serverInfo);
	}
}
