/*
 * Adds nothing to RmiEradDevice; each constructor passes straight to the matching parent
 * constructor.
 */
package com.calretro.rmisubstitute.param.dotcom;

public class RmiBackupSourceDevice extends RmiEradDevice 
{
	private static final long serialVersionUID = 1L;

	public RmiBackupSourceDevice() 	{ super(); }
	public RmiBackupSourceDevice(String id) { super(id); }
	public RmiBackupSourceDevice( RmiEradDevice source ) { super( source ); }
	
}
