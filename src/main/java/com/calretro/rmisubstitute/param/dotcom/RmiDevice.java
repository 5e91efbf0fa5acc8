package com.calretro.rmisubstitute.param.dotcom;

import java.io.Serializable;

/**
* A device of the dotcom hierarchy as sent over RMI. Used bare for generic devices
* (DICOM, viewer, web service) that are known only by their ID.
*/
public class RmiDevice implements Serializable {
	private static final long serialVersionUID = 1L;

	String id;

	/**
	* Constructor for the object serialization process.
	*/
	protected RmiDevice() {}

	/**
	* The constructor.
	* @param id The device ID.
	*/
	public RmiDevice(String id)
	{
		this.id = id;
	}

	/**
	* Getter for id.
	* @return Returns the device ID.
	*/
	public String getId() { return id; }
}
