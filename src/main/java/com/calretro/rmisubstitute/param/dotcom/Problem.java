package com.calretro.rmisubstitute.param.dotcom;

import java.io.Serializable;
import java.util.List;

/**
* A class to hold information on a warning or error.
*/
public class Problem implements Serializable {
    private static final long serialVersionUID = 1L;
    
    String reportingDevice;
    String affectedDevice;
    /**
     * ERROR is what DotcomResult.fail records; WARNING comes from warn.
     */
    Severity severity;
    String message;
    /**
     * Null when built with the four-argument constructor; otherwise nested problems that explain
     * this one.
     */
    List<Problem> cause;
    
	/**
	* The constructor
	* @param reporting The device sending the warning.
	* @param affected The ID of the device affected by the warning.
	* @param level The level of severity.
	* @param text The message for the warning.
	* @param causes A list of problems to describe the cause of this warning.
	*/
    public Problem(String reporting, String affected, Severity level, String text, List<Problem> causes)
    {
        reportingDevice = reporting;
        affectedDevice = affected;
        severity = level;
        message = text;
        // All values are stored as given; the cause list is shared with the caller, not copied.
        cause = causes;
    }
    
	/**
	* The constructor
	* @param reporting The device sending the warning.
	* @param affected The ID of the device affected by the warning.
	* @param level The level of severity.
	* @param text The message for the warning.
	*/
    public Problem(String reporting, String affected, Severity level, String text) {
        // Passes null for cause, so getCause must be null-checked before iterating.
        this(reporting, affected, level, text, null);
    }
    
	/**
	* Getter for reportingDevice
	* @return Returns reportingDevice.
	*/
    public String getReportingDevice() { return reportingDevice; }
    
	/**
	* Getter for affectedDevice
	* @return Returns affectedDevice.
	*/
    public String getAffectedDevice() { return affectedDevice; }
    
    /**
	* Getter for severity
	* @return Returns severity.
	*/    
    public Severity getSeverity() { return severity; }
    
	/**
	* Getter for message
	* @return Returns message.
	*/
    public String getMessage() { return message; }
    
	/**
	* Getter for cause.
	* @return Returns cause.
	*/
    public List<Problem> getCause() { return cause; }
    
	/**
	* An enumeration to describe how severe a problem is.
	*/
    public static enum Severity { WARNING, ERROR }    
}
