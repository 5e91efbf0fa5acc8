package com.calretro.rmisubstitute;

import com.calretro.rmisubstitute.iface.RmiDotcomHelper;
import com.calretro.rmisubstitute.iface.RmiHelper;
import com.calretro.rmisubstitute.iface.RmiMCSPhoneBook;
import com.calretro.rmisubstitute.iface.RmiSubstitutePhoneBook;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Hands out the server's implementations of the rmisubstitute interfaces. They are read in static
 * initialisers, so each getter returns at once a proxy that never is null; the proxy finds the
 * implementation (META-INF/services) on its first use and fails there if none is registered.
 */
public class RmiSubstituteStub {

	private static final RmiHelper HELPER = proxy(RmiHelper.class);
	private static final RmiDotcomHelper DOTCOMHELPER = proxy(RmiDotcomHelper.class);
	private static final RmiSubstitutePhoneBook PHONEBOOK = proxy(RmiSubstitutePhoneBook.class);
	private static final RmiMCSPhoneBook MCSPHONEBOOK = proxy(RmiMCSPhoneBook.class);

	public static RmiHelper getHelper() { return HELPER; }
	public static RmiDotcomHelper getDotcomHelper() { return DOTCOMHELPER; }
	public static RmiSubstitutePhoneBook getPhonebook() { return PHONEBOOK; }
	public static RmiMCSPhoneBook getMCSPhonebook() { return MCSPHONEBOOK; }

	private static <I> I proxy(final Class<I> iface) {
		final Object[] impl = new Object[1];
		Object p = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, (proxy, method, args) -> {
			synchronized (impl) {
				if (impl[0] == null) {
					Iterator<I> it = ServiceLoader.load(iface, iface.getClassLoader()).iterator();
					if (!it.hasNext())
						throw new IllegalStateException("No implementation of " + iface.getName() + " is registered (META-INF/services)");
					impl[0] = it.next();
				}
			}
			try {
				return method.invoke(impl[0], args);
			}
			catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
		return iface.cast(p);
	}
}
