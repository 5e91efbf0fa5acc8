/*
 * Only forwards its no-argument, ID and copy constructors to RmiEradDevice, adding no state.
 */
package com.calretro.rmisubstitute.param.dotcom;

public class RmiExternalEradDevice extends RmiEradDevice 
{
	private static final long serialVersionUID = 1L;

	public RmiExternalEradDevice() { super(); }
	public RmiExternalEradDevice(String id) { super(id); }
	public RmiExternalEradDevice( RmiEradDevice source ) { super( source ); }

}
