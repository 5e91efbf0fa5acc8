package com.calretro.rmisubstitute.param.dotcom;

import java.util.HashSet;

/**
* A class that extends RmiDeviceInterface for specifically describing DICOM connections.
* @see RmiDeviceInterface
*/
public class RmiDicomInterface extends RmiDeviceInterface {
	private static final long serialVersionUID = 1L;

	String aeTitle;
	String protocol;
	HashSet<String> services;
	
	/**
	* Constructor for the object serialization process.
	*/
	public RmiDicomInterface()
	{
		// Leaves aeTitle, protocol and services null; only the full constructor creates the
		// services set.
		super();
	}
	
	/**
	* The constructor.
	* @param id The interface ID.
	* @param name The interface name.
	* @param host The host name.
	* @param url The URL.
	* @param secret The connection secret.
	* @param port The port number.
	* @param aeTitle The Application Entity Title.
	* @param protocol The connection protocol.
	*/
	public RmiDicomInterface(String id, String name, String host, String url, String secret, int port, String aeTitle, String protocol)
	{
		super(id, name, host, url, secret, port);
		this.aeTitle = aeTitle;
		this.protocol = protocol;
		// Starts empty; as a HashSet it keeps each service name once.
		services = new HashSet<String>();
	}
	
	/**
	* Getter for aeTitle.
	* @return Returns aeTitle.
	*/
	public String getAETitle() { return aeTitle; }
	
	/**
	* Getter for protocol.
	* @return Returns protocol.
	*/
	public String getProtocol() { return protocol; }
	
	/**
	* Getter for services.
	* @return Returns services.
	*/
	public HashSet<String> getServices() { return services; }
	
	/**
	* Adds a service to services.
	* @param service The name of the service.
	*/
	public void addService(String service)
	{
		// A name already present is ignored; after the no-argument constructor services is null
		// and this throws NullPointerException.
		services.add( service );
	}
}
