package mellevex.dotcom.proliferate;

import com.calretro.pacs.services.usermanager.client.Session;
import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.call.proliferate.ProliferateItem;

/**
 * A proliferation item that loads what it sends with the user's session: sent like any
 * ProliferateItem, prepared with the session attached to the call's context.
 */
public abstract class ProliferateItemObsolete extends ProliferateItem {
	private static final long serialVersionUID = 1L;

	/** load what must travel; 0 ok, non-zero skips the sending */
	public abstract int prepareForSending(Session session);

	@Override
	public int prepareForSending(RMIContext ctx, String devID) {
		return prepareForSending((Session) ctx.getSession());
	}

	@Override
	public String getCallName() {
		return "Proliferate." + getClass().getSimpleName();
	}
}
