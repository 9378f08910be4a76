/*
 * Wraps a target in a JDK dynamic proxy over the interfaces declared directly by its class and
 * forwards each call. A normal return resets the AccessPolicy count. A thrown exception counts one
 * failure and, once the policy reports the limit reached, calls serverFailed on the HALBProxy.
 */
package com.yy.ent.commons.halbproxy;

import com.yy.ent.commons.base.accessctrl.AccessPolicy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 
 * DESC : 客户端代理，按访问策略把连续失败的服务器报告给 HALBProxy
 */
public class ProxyHandler implements InvocationHandler {

	private Object target;
	private HALBProxy<?> halbProxy;
	private AccessPolicy policy;

	private ProxyHandler(Object target, HALBProxy<?> halbProxy, AccessPolicy policy) {
		this.target = target;
		this.halbProxy = halbProxy;
		this.policy = policy;
	}

	public static Object getProxyInstance(Object target, HALBProxy<?> halbProxy,
			AccessPolicy policy) {
		return Proxy.newProxyInstance(target.getClass().getClassLoader(), target
				.getClass().getInterfaces(), new ProxyHandler(target, halbProxy, policy));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			Object result = method.invoke(target, args);
			policy.success();
			return result;
		} catch (InvocationTargetException e) {
			if (policy.fail()) {
				halbProxy.serverFailed((ServerInfo) target);
			}
			// Rethrows the target's own exception instead of the reflection wrapper, so callers
			// see what the method threw.
			throw e.getCause();
		}
	}
}
