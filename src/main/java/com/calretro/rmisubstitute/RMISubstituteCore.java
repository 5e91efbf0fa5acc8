package com.calretro.rmisubstitute;

import com.calretro.rmisubstitute.call.AbstractSimpleCall;
import com.calretro.rmisubstitute.call.AbstractSingleCall;
import com.calretro.rmisubstitute.call.RmiSubstituteCall;
import com.calretro.rmisubstitute.call.datacollector.AbstractDataCollectorByPeerType;
import com.calretro.rmisubstitute.call.proliferate.ProliferateItem;
import com.calretro.rmisubstitute.call.studybatch.AbstractStudyExecutable;
import com.calretro.rmisubstitute.iface.DeviceTypeOverride;
import com.calretro.rmisubstitute.iface.RmiDotcomHelper;
import com.calretro.rmisubstitute.param.FileResource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

/**
 * Runs calls here by the rule of their family, and sends calls and resource requests over HTTP to
 * a neighbour's RMISubstituteServlet (POST .../call/&lt;callURL&gt;, GET .../resource).
 */
public class RMISubstituteCore {
	static final String CONTEXT_HEADER = "RMI_CONTEXT";
	static final String RESOURCE_HEADER = "RMI_RESOURCE";
	static final String RESULT_HEADER = "RMI_RESULT";
	static final String RESULT_EXCEPTION = "EXCEPTION";
	public static final String SERVLET_PATH = "/rmisubstitute";
	private static final RmiDotcomHelper DOTCOMHELPER = RmiSubstituteStub.getDotcomHelper();
	private static final int CONNECT_TIMEOUT = 10000;
	/** a call or a transfer that has sent nothing for this long is given up */
	private static final int IDLE_TIMEOUT = 600000;

	public static interface StreamConsumer {
		public void consume(InputStream is, ActivityTracker sink) throws IOException;
		public boolean accept(HttpURLConnection c) throws IOException;
	}

	/**
	 * Told of every chunk a transfer moves; a transfer idle for IDLE_TIMEOUT is cut off.
	 */
	public static class ActivityTracker {
		private volatile long m_last = System.currentTimeMillis();

		public void nudge() {
			m_last = System.currentTimeMillis();
		}

		private void watch(final HttpURLConnection c) {
			Thread t = new Thread("rmi transfer watchdog") {
				@Override
				public void run() {
					try {
						while (System.currentTimeMillis() - m_last < IDLE_TIMEOUT)
							Thread.sleep(1000);
						c.disconnect();
					}
					catch (InterruptedException e) {
					}
				}
			};
			t.setDaemon(true);
			t.start();
			m_watchdog = t;
		}

		private Thread m_watchdog;
	}

	/**
	 * Runs the call on this device by its family's rule; parts of it may go on to other devices.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T extends Serializable> T invoke(RMIContext ctx, RmiSubstituteCall<T> call) throws Exception {
		if (call instanceof AbstractSingleCall)
			return ((AbstractSingleCall<T>) call).execute(ctx);
		if (call instanceof AbstractSimpleCall)
			return ((AbstractSimpleCall<T>) call).execute(ctx);
		if (call instanceof AbstractDataCollectorByPeerType)
			return (T) ((AbstractDataCollectorByPeerType) call).execute(ctx);
		if (call instanceof AbstractStudyExecutable)
			return ((AbstractStudyExecutable<T>) call).execute(ctx);
		if (call instanceof ProliferateItem)
			return (T) ((ProliferateItem) call).execute(ctx);
		throw new LocalException("No family rule for call " + call.getCallName());
	}

	/**
	 * Sends the call to a neighbour, which runs it by its family's rule.
	 *
	 * @return the call's result there
	 * @throws LocalException a final error, there or here (a device already on the call's path, a device that is no neighbour)
	 * @throws RMIException any other failure there, or on the way
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T invokeThere(RMIContext ctx, String deviceId, RmiSubstituteCall<T> call) throws Exception {
		if (ctx.getDevices().contains(deviceId))
			throw new LocalException("Call " + call.getCallName() + " would loop back to " + deviceId + " in " + ctx);
		RmiSubstituteCall.CallStatus status = call.getStatus(deviceId);
		if (status != RmiSubstituteCall.CallStatus.OK)
			throw new RMIException("Call " + call.getCallName() + " is " + status + " on " + deviceId);
		Set<RmiPeerType> types = call instanceof DeviceTypeOverride ? ((DeviceTypeOverride) call).getDevTypesToCall() : RmiPeerType.PC;
		if (!DOTCOMHELPER.getPeers(types).contains(deviceId))
			throw new LocalException(deviceId + " is no neighbour of type " + RmiPeerType.setToString(types) + " of " + DOTCOMHELPER.getSelfDeviceID());

		HttpURLConnection c = open(ctx, deviceId, "/call/" + ProliferateItem.URLEncodeUTF8(call.getCallURL()));
		Object rv;
		try {
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/x-java-serialized-object");
			ObjectOutputStream oos = new ObjectOutputStream(c.getOutputStream());
			oos.writeObject(call);
			oos.close();
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new RMIException("Call " + call.getCallName() + " to " + deviceId + ": HTTP " + c.getResponseCode());
			ObjectInputStream ois = new ObjectInputStream(c.getInputStream());
			ois.setObjectInputFilter(RMIContext.PEER_CLASSES);
			rv = ois.readObject();
			ois.close();
		}
		catch (IOException e) {
			throw new RMIException("Call " + call.getCallName() + " to " + deviceId + " failed: " + e, e);
		}
		finally {
			c.disconnect();
		}
		if (RESULT_EXCEPTION.equals(c.getHeaderField(RESULT_HEADER))) {
			if (rv instanceof LocalException || rv instanceof RMIException)
				throw (Exception) rv;
			throw new RMIException((Throwable) rv);
		}
		return (T) rv;
	}

	/**
	 * Fetches a resource from (or, through it, beyond) a neighbour and hands the zip stream to the consumer.
	 *
	 * @param requestHeaders sent as request headers of the same names
	 * @param proxyRes when proxying, the response that is told when the resource is not found
	 * @throws FileNotFoundException when the resource does not exist there
	 */
	public static void fetchResource(RMIContext ctx, String deviceToward, FileResource res, StreamConsumer consumer,
			Properties requestHeaders, HttpServletResponse proxyRes) throws IOException, LocalException {
		if (deviceToward == null || DOTCOMHELPER.getDeviceURL(deviceToward) == null)
			throw new LocalException("No device " + deviceToward + " to fetch " + res + " from");
		HttpURLConnection c = open(ctx, deviceToward, "/resource");
		try {
			c.setRequestProperty(RESOURCE_HEADER, ProliferateItem.URLEncodeUTF8(FileResource.encodeResource(res)));
			for (Map.Entry<Object, Object> e : requestHeaders.entrySet())
				c.setRequestProperty((String) e.getKey(), (String) e.getValue());
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("Fetching " + res + " from " + deviceToward + ": HTTP " + c.getResponseCode());
			if (!consumer.accept(c)) {
				if (proxyRes != null)
					proxyRes.setHeader(RmiFileTransfer.RESOURCE_STATUS_HEADER, RmiFileTransfer.RESOURCE_NOT_FOUND);
				throw new FileNotFoundException(res + " not found on " + deviceToward);
			}
			InputStream is = c.getInputStream();
			ActivityTracker tracker = new ActivityTracker();
			tracker.watch(c);
			try {
				consumer.consume(is, tracker);
			}
			finally {
				tracker.m_watchdog.interrupt();
				is.close();
			}
		}
		finally {
			c.disconnect();
		}
	}

	private static HttpURLConnection open(RMIContext ctx, String deviceId, String path) throws IOException, LocalException {
		String base = DOTCOMHELPER.getDeviceURL(deviceId);
		if (base == null)
			throw new LocalException("No URL for device " + deviceId);
		HttpURLConnection c = (HttpURLConnection) new URL(base + SERVLET_PATH + path).openConnection();
		c.setConnectTimeout(CONNECT_TIMEOUT);
		c.setReadTimeout(IDLE_TIMEOUT);
		c.setRequestProperty(CONTEXT_HEADER, ProliferateItem.URLEncodeUTF8(RMIContext.encodeContext(ctx)));
		return c;
	}
}
