package com.calretro.rmisubstitute.param.dotcom;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
* A class used for communication with RMI. Extends RmiEradDevice.
* @see RmiEradDevice
*/
public class RmiDotcomDevice extends RmiEradDevice {
	private static final long serialVersionUID = 1L;

	String backupSource;
	String backupTarget;
	String parent;
	HashSet<String> children;
	HashSet<String> mediaCreators;
	HashSet<String> mediaPacsServers;
	List<String> licenses;
	
	/**
	* Default constructor. Used for serialization.
	*/
	public RmiDotcomDevice() 
	{
		// Leaves every field null, including the sets and the license list; only the ID
		// constructor creates them.
		super();
	}

	/**
	* Constructor.
	* @param id The device ID.
	*/
	public RmiDotcomDevice(String id) 
	{
		super(id);
		
		// Null means no backup source, backup target or parent has been set.
		backupSource = null;
		backupTarget = null;
		parent = null;
		// Sets hold device IDs, so adding the same ID twice keeps one entry.
		children = new HashSet<String>();
		mediaCreators = new HashSet<String>();
		mediaPacsServers = new HashSet<String>();
		// Starts as a LinkedList; setLicenses replaces it with an ArrayList copy, so later changes
		// to the caller's list do not reach this device.
		licenses = new LinkedList<String>();
	}

	/**
	* Getter for parent.
	* @return Returns parent.
	*/
	public String getParent() { return parent; }
	
	/**
	* Getter for backupSource.
	* @return Returns backupSource.
	*/
	public String getBackupSource() { return backupSource; }
	
	/**
	* Getter for backupTarget.
	* @return Returns backupTarget.
	*/
	public String getBackupTarget() { return backupTarget; }
	
	/**
	* Getter for children.
	* @return Returns children.
	*/
	public Set<String> getChildren() { return children; }
	
	/**
	* Getter for mediaCreators.
	* @return Returns mediaCreators.
	*/
	public Set<String> getMediaCreatorDevices() { return mediaCreators; }
	
	/**
	* Getter for mediaPacsServers.
	* @return Returns mediaPacsServers.
	*/
	public Set<String> getMediaPacsDevices() { return mediaPacsServers; }
	
	/**
	* Sets the parent device ID.
	* @param parent The parent's device ID.
	*/
	public void setParent(String parent)
	{
		// Only this field changes; the parent's children set is not updated to match.
		this.parent = parent;
	}
	
	/**
	* Adds a child device to children.
	* @param child The device ID of the child.
	*/
	public void addChild(String child)
	{
		// The child's parent field is not set here; the two links are kept separately.
		children.add(child);
	}
	
	/**
	* Sets backupSource to the specified device ID.
	* @param backupSource The backup source device ID.
	*/
	public void setBackupSource(String backupSource)
	{
		this.backupSource = backupSource;
	}
	
	/**
	* Sets backupTarget to the specified device ID.
	* @param backupTarget The backup target device ID.
	*/
	public void setBackupTarget(String backupTarget)
	{
		this.backupTarget = backupTarget;
	}
	
	/**
	* Adds a media creator to mediaCreators.
	* @param creator The device ID of a media creator.
	*/
	public void addMediaCreator(String creator)
	{
		mediaCreators.add(creator);
	}
	
	/**
	* Adds a media PACS to mediaPacsServers.
	* @param pacsServer The device ID of a media PACS.
	*/
	public void addMediaPacs(String pacsServer)
	{
		mediaPacsServers.add(pacsServer);
	}
	
	/**
	* Getter for licenses.
	* @return Returns licenses.
	*/
	public List<String> getLicenses(){ return licenses; }
	
	/**
	* Setter for licenses.
	* @param licenseList The new licenses.
	*/
	public void setLicenses(List<String> licenseList){ licenses = new ArrayList<String>(licenseList); }
}
