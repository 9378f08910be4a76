/*
 * Holds one configured server address plus its position and default flag. It does not override
 * equals or hashCode, so as a map key it matches only the same instance; index appears only in
 * toString.
 */
package com.yy.ent.commons.halbproxy;

/**
 * 
 * DESC : 服务器信息，配置中的一行 ip:port
 */
public class ServerInfo {

	private int index;
	private String ip;
	private int port;
	private boolean isDefault;

	public void setIndex(int index) {
		this.index = index;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	@Override
	public String toString() {
		return "ServerInfo [index=" + index + ", ip=" + ip + ", port=" + port
				+ ", isDefault=" + isDefault + "]";
	}
}
