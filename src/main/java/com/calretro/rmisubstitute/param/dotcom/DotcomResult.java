package com.calretro.rmisubstitute.param.dotcom;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
* A class that contains two objects; a map of devices by ID and a list of problems.
*/
public class DotcomResult implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Null after any fail call, and nothing sets it back, so a failed result stays failed and
	 * getMap then returns null. An empty map also makes isGood false.
	 */
	HashMap<String, RmiDevice> deviceMap;
	List<Problem> problems;
		
	/**
	* The DotcomResult constructor. All objects are initialized.
	*/
	public DotcomResult()
	{
		deviceMap = new HashMap<String, RmiDevice>();
		problems = new LinkedList<Problem>();
	}
	
	/**
	* Adds a device to the report's device map. The key is the device ID.
	* If deviceMap is null, then this method does nothing.
	* If a device already exists with this ID, then it gets overwritten.
	* @param device The device to be added to the report.
	*/
	public void putDevice( RmiDevice device )
	{
		// After a fail the device is silently dropped; a null device throws NullPointerException
		// at getId.
		if ( deviceMap != null ) { deviceMap.put( device.getId(), device ); }
	}
	
	/**
	* Adds a device to the report's device map. The key is the device ID.
	* If deviceMap is null, then this method does nothing. Unlike putDevice,
	* this method avoids overwriting an existing device that has the same ID.
	* @param device The device to be added to the report.
	* @return True if the device was successfully added, false if it wasn't.
	*/
	public boolean putDeviceIfAbsent( RmiDevice device )
	{
		// Returns false both for a duplicate ID and for a failed result, so the return value alone
		// cannot tell the two apart.
		if ( deviceMap != null && !deviceMap.containsKey( device.getId()) )
		{
			deviceMap.put( device.getId(), device );
			return true;
		}
		return false;
	}

	/**
	* Getter for deviceMap.
	* @return A reference to deviceMap.
	*/
	public HashMap<String, RmiDevice> getMap() { return deviceMap; }
	
	/**
	* Adds all of the problems from a collection.
	* @param collection The collection containing problems.
	*/
	public void addProblems(Collection<Problem> collection)
	{
		// Appends without removing duplicates; a null collection throws NullPointerException.
		problems.addAll(collection);
	}
	
	/**
	* Adds a warning to the list of warnings and does not destroy deviceMap.
	* @param reportingDevice The device sending the warning.
	* @param affectedDevice The ID of the device affected by the warning.
	* @param message The message for the warning.
	*/
	public void warn( String reportingDevice, String affectedDevice, String message )
	{
		// Warnings leave deviceMap alone, so a result can carry warnings and still be good.
		problems.add( new Problem(reportingDevice, affectedDevice, Problem.Severity.WARNING, message) );
	}
	
	/**
	* Adds a warning to the list of warnings and does not destroy deviceMap.
	* @param reportingDevice The device sending the warning.
	* @param affectedDevice The ID of the device affected by the warning.
	* @param message The message for the warning.
	* @param cause A list of problems to describe the cause of this warning.
	*/		
	public void warn( String reportingDevice, String affectedDevice, String message, List<Problem> cause )
	{
		// The cause list is stored as given, not copied.
		problems.add( new Problem(reportingDevice, affectedDevice, Problem.Severity.WARNING, message, cause) );
	}

	/**
	* Sets deviceMap to null and adds an error to the list of problems.
	* @param reportingDevice The device sending the error.
	* @param affectedDevice The ID of the device affected by the error.
	* @param message The message for the error.
	*/
	public void fail( String reportingDevice, String affectedDevice, String message )
	{
		// The error is recorded before the map is dropped, so problems are kept while devices are
		// discarded.
		problems.add( new Problem(reportingDevice, affectedDevice, Problem.Severity.ERROR, message) );
		deviceMap = null;
	}
	
	/**
	* Sets deviceMap to null and adds an error to the list of problems.
	* @param reportingDevice The device sending the error.
	* @param affectedDevice The ID of the device affected by the error.
	* @param message The message for the error.
	* @param cause A list of problems to describe the cause of this error.
	*/
	public void fail( String reportingDevice, String affectedDevice, String message, List<Problem> cause )
	{
		problems.add( new Problem(reportingDevice, affectedDevice, Problem.Severity.ERROR, message, cause) );
		// Same as the three-argument form: every device collected so far is discarded.
		deviceMap = null;
	}
	
	/**
	* Determines if the result was successful.
	* @return True if deviceMap is not null and not empty. False otherwise.
	*/
	public boolean isGood() { return ( deviceMap != null && !deviceMap.isEmpty() ); }
	
	/**
	* Getter for problems.
	* @return Returns the list of problems.
	*/
	public List<Problem> getMessages() { return problems; }
}
