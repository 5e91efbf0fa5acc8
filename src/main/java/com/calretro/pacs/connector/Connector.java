package com.calretro.pacs.connector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Hands out the outside services. A service's Caller is its interface; the implementation is the
 * first one that ServiceLoader finds (META-INF/services), made once and then shared.
 */
public class Connector {

	private static final Connector INSTANCE = new Connector();

	private final Map<Class<?>, Object> m_services = new HashMap<>();

	public static Connector getInstance() {
		return INSTANCE;
	}

	public synchronized Object get(Class<?> caller) {
		Object service = m_services.get(caller);
		if (service == null) {
			Iterator<?> it = ServiceLoader.load(caller, caller.getClassLoader()).iterator();
			if (!it.hasNext())
				throw new IllegalStateException("no implementation of " + caller.getName());
			service = it.next();
			m_services.put(caller, service);
		}
		return service;
	}
}
