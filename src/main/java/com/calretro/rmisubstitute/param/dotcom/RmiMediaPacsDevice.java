/*
 * Holds nothing beyond RmiEradDevice; the three constructors simply delegate to their parent
 * counterparts.
 */
package com.calretro.rmisubstitute.param.dotcom;

public class RmiMediaPacsDevice extends RmiEradDevice 
{
	private static final long serialVersionUID = 1L;
		
	public RmiMediaPacsDevice() { super(); }
	public RmiMediaPacsDevice(String id) {	super(id); }
	public RmiMediaPacsDevice( RmiEradDevice source ) { super( source ); }

}
