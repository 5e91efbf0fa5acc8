package mellevex.types.enumeration;

import mellevex.imsession.IMEnvBase;

/**
 * The changed flag of a study (CHGD): unchanged, changed since last viewed, or new.
 */
public class IMTypeCHGD {

	public static final String[] CHANGEDSTATES = { "no", "changed", "new" };

	/**
	 * Which rows are shown as changed (setting CHANGED_PRESENTATION): "anyChange" (the default),
	 * "newOnly", or anything else for none.
	 */
	public static String getChangedPresentation() {
		String mode = IMEnvBase.getEnv( "CHANGED_PRESENTATION" );
		return mode == null ? "anyChange" : mode;
	}
}
