/*
 * Declares no fields and hands every constructor call unchanged to RmiEradDevice's matching
 * constructor.
 */
package com.calretro.rmisubstitute.param.dotcom;

public class RmiMediaCreatorDevice extends RmiEradDevice 
{
	private static final long serialVersionUID = 1L;

	public RmiMediaCreatorDevice() { super(); }
	public RmiMediaCreatorDevice(String id)	{ super(id); }
	public RmiMediaCreatorDevice( RmiEradDevice source ) { super( source ); }
	
}
