/*
 * Spreads one file or folder change to the PC peers through the inherited ProliferateItem.execute.
 * On each receiving device, runLocal either deletes the resource or fetches it and puts it in
 * place, and the same object is then passed on.
 */
package com.calretro.rmisubstitute.call.proliferate;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiFileTransfer;
import com.calretro.rmisubstitute.param.FileResource;

/**
 * Spreads a file or folder: NORMAL fetches it from the device it came from and puts it in place,
 * DELETE deletes it.
 */
public class ProliferateFileResource extends ProliferateItem {
	private static final long serialVersionUID = 1L;
	public static final String CALLNAME = "Proliferate.FileResource";

	public static enum ProliferateMode { NORMAL, DELETE }

	private final FileResource m_res;
	private final ProliferateMode m_mode;

	public ProliferateFileResource(FileResource res, ProliferateMode mode) {
		m_res = res;
		m_mode = mode;
	}

	@Override
	public int prepareForSending(RMIContext ctx, String devID) {
		// Nothing is loaded per peer, so no peer is ever skipped. Each receiver pulls the file
		// itself in runLocal.
		return 0;
	}

	@Override
	public int runLocal(RMIContext ctx) throws StopProliferationException {
		// The result of doDelete is returned as it is. Any non-zero value makes execute stop here
		// instead of passing the change on.
		if (m_mode == ProliferateMode.DELETE)
			return m_res.doDelete();
		try {
			RmiFileTransfer.fetchResource(ctx, m_res, true);
			return 0;
		}
		catch (Exception e) {
			HELPER.ERRORLOG("ProliferateFileResource", "fetching " + m_res + " failed: " + HELPER.toString(e));
			// A failed fetch also returns non-zero, so peers beyond this device never receive the
			// item.
			return 1;
		}
	}

	@Override
	public String getDuplicateID() { return m_mode + ":" + m_res.getResourceID(); }

	@Override
	public String getCallName() { return CALLNAME; }
}
