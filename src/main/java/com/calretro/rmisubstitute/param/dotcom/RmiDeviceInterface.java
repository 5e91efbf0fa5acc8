package com.calretro.rmisubstitute.param.dotcom;

import java.io.Serializable;

/**
* A connection from a device to another device. The ID is the ID of the device it points to.
*/
public class RmiDeviceInterface implements Serializable {
	private static final long serialVersionUID = 1L;

	String id;
	String name;
	String host;
	String url;
	String secret;
	int port;
	String device;
	String deviceType;

	/**
	* Constructor for the object serialization process.
	*/
	public RmiDeviceInterface() {}

	/**
	* The constructor.
	* @param id The interface ID (the ID of the device it points to).
	* @param name The interface name.
	* @param host The host name.
	* @param url The URL.
	* @param secret The connection secret.
	* @param port The port number.
	*/
	public RmiDeviceInterface(String id, String name, String host, String url, String secret, int port)
	{
		this.id = id;
		this.name = name;
		this.host = host;
		this.url = url;
		this.secret = secret;
		this.port = port;
	}

	public String getId() { return id; }
	public String getHost() { return host; }

	/**
	* Getter for device.
	* @return Returns the name of the device the interface points to.
	*/
	public String getDevice() { return device; }
	public void setDevice(String device) { this.device = device; }

	/**
	* Getter for deviceType.
	* @return Returns the type code of the device the interface points to.
	*/
	public String getDeviceType() { return deviceType; }
	public void setDeviceType(String deviceType) { this.deviceType = deviceType; }

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof RmiDeviceInterface)) return false;
		String other = ((RmiDeviceInterface) o).id;
		return id == null ? other == null : id.equals(other);
	}

	@Override
	public int hashCode() { return id == null ? 0 : id.hashCode(); }
}
