package com.calretro.rmisubstitute.param.dotcom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
* This class exists to abstract some common functionality between a Dotcom device
* and an External device.
* @see RmiDotcomDevice
*/
public abstract class RmiEradDevice extends RmiDevice {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Uniqueness follows RmiDeviceInterface's equals and hashCode.
	 */
	HashSet<RmiDeviceInterface> interfaces;
	/**
	 * Version as ordered integer parts, for example 4, 2 and 17 for a three-part version.
	 */
	ArrayList<Integer> serverVersion; 
	Properties archiveSettings;
	Properties limitSettings;
	Properties processModeSettings;
	Properties hl7ServerSettings;
	Properties dicomSettings;
	Properties schedulerSettings;
	
	/**
	* The constructor. Used for serialization.
	*/
	protected RmiEradDevice() 
	{
		// Leaves interfaces and serverVersion null; addInterface and
		// setVersionParts then throw NullPointerException.
		super();
	}
	
	/**
	 * Constructor.
	 * @param id The device ID.
	 */
	public RmiEradDevice( String id ) 
	{
		super(id);
		interfaces = new HashSet<RmiDeviceInterface>();
		serverVersion = new ArrayList<Integer>();
		// Null means no settings of that kind have been supplied.
		archiveSettings = null;
		limitSettings = null;
		processModeSettings = null;
		hl7ServerSettings = null;
		dicomSettings = null;
		schedulerSettings = null;
	}
	
	/**
	* A constructor that copies an existing object into a new instance.
	* WARNING: Given the use of reference variables in Java, any changes to the new
	*	instance may result in an undeserved change to the old instance.
	* @param source The source object to copy.
	*/
	protected RmiEradDevice( RmiEradDevice source ) 
	{
		// Reads the id field directly. Every field below is a shared reference, so setVersionParts
		// or a Properties change on either device shows on both; a null source throws
		// NullPointerException.
		super( source.id );
		interfaces = source.interfaces;
		serverVersion = source.serverVersion;
		archiveSettings= source.archiveSettings;
		limitSettings = source.limitSettings;
		processModeSettings = source.processModeSettings;
		hl7ServerSettings = source.hl7ServerSettings;
		dicomSettings = source.dicomSettings;
		schedulerSettings = source.schedulerSettings;
	}
	
	/**
	* Getter for archiveSettings.
	* @return Returns archiveSettings.
	*/
	public Properties getArchiveSettings() { return archiveSettings; }
	
	/**
	* Setter for archiveSettings.
	* @param newSettings The new settings.
	*/
	public void setArchiveSettings(Properties newSettings) { archiveSettings = newSettings; }
	
	/**
	* Getter for limitSettings.
	* @return Returns limitSettings.
	*/
	public Properties getLimitSettings() { return limitSettings; }
	
	/**
	* Setter for limitSettings.
	* @param newSettings The new settings.
	*/
	public void setLimitSettings(Properties newSettings) { limitSettings = newSettings; }
	
	/**
	* Getter for processModeSettings.
	* @return Returns processModeSettings.
	*/
	public Properties getProcessModeSettings() { return processModeSettings; }
	
	/**
	* Setter for processModeSettings.
	* @param newSettings The new settings.
	*/
	public void setProcessModeSettings(Properties newSettings) { processModeSettings = newSettings; }
	
	/**
	* Getter for hl7ServerSettings.
	* @return Returns hl7ServerSettings.
	*/
	public Properties getHL7ServerSettings() { return hl7ServerSettings; }
	
	/**
	* Setter for hl7ServerSettings.
	* @param newSettings The new settings.
	*/
	public void setHL7ServerSettings(Properties newSettings) { hl7ServerSettings = newSettings; }
	
	/**
	* Getter for dicomSettings.
	* @return Returns dicomSettings.
	*/
	public Properties getDICOMSettings() { return dicomSettings; }
	
	/**
	* Setter for dicomSettings.
	* @param newSettings The new settings.
	*/
	public void setDICOMSettings(Properties newSettings) { dicomSettings = newSettings; }
	
	/**
	* Getter for schedulerSettings.
	* @return Returns schedulerSettings.
	*/
	public Properties getSchedulerSettings() { return schedulerSettings; }
	
	/**
	* Setter for schedulerSettings.
	* @param newSettings The new settings.
	*/
	public void setSchedulerSettings(Properties newSettings) { schedulerSettings = newSettings; }
	
	/**
	* Adds an interface to interfaces, if it is not already present.
	* @param deviceInterface The interface to be added.
	*/
	public void addInterface(RmiDeviceInterface deviceInterface)
	{
		// A duplicate interface leaves the set unchanged.
		interfaces.add( deviceInterface );
	}
	
	/**
	* Getter for serverVersion.
	* @return Returns serverVersion.
	*/	
	public Integer[] getVersionParts()
	{
		// Returns a new array, so changing it does not alter serverVersion; a list of 4, 2, 17
		// gives {4, 2, 17}; null when no version is set.
		if (serverVersion == null) return null;
		return serverVersion.toArray(new Integer[serverVersion.size()]);
	}
	
	/**
	* Setter for serverVersion.
	* @param version The list of integers that defines the version.
	*/	
	public void setVersionParts(Integer[] version)
	{
		// Refills the same list in place, so devices made with the copy constructor from this one
		// see the new version too. A null array throws after the clear, leaving the version empty.
		serverVersion.clear();
		serverVersion.addAll(Arrays.asList(version));
	}
	
	/**
	* Getter for interfaces.
	* @return Returns interfaces.
	*/	
	public Set<RmiDeviceInterface> getInterfaces() { return interfaces; }
}
