/*
 * Carries no extra fields; its three constructors forward directly to the same RmiEradDevice
 * constructors.
 */
package com.calretro.rmisubstitute.param.dotcom;

public class RmiBackupTargetDevice extends RmiEradDevice 
{
	private static final long serialVersionUID = 1L;

	public RmiBackupTargetDevice()	{ super(); }
	public RmiBackupTargetDevice(String id) { super(id); }
	public RmiBackupTargetDevice( RmiEradDevice source ) { super( source ); }
}
