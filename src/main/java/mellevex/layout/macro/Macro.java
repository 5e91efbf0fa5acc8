package mellevex.layout.macro;

import mellevex.jsputil.JspSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;

/**
 * A leaf widget of a layout.
 */
public abstract class Macro extends LayoutPart {

	protected Macro( LayoutPart parent ) {
		super( parent );
	}

	@Override
	public abstract void checkMandatory( JspSession js, Validator v );

	@Override
	public boolean isVisible( JspSession js, OperatingMode operatingMode, LayoutDataSource ds ) {
		return isVisible( operatingMode, ds );
	}

	/** Visibility that needs no session; macros override either form. */
	public boolean isVisible( OperatingMode operatingMode, LayoutDataSource ds ) {
		return true;
	}
}
