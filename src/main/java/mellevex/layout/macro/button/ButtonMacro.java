package mellevex.layout.macro.button;

import mellevex.jsputil.JspSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;

/**
 * A macro that holds no field value, so nothing is mandatory.
 */
public abstract class ButtonMacro extends Macro {

	protected ButtonMacro( LayoutPart parent ) {
		super( parent );
	}

	@Override
	public void checkMandatory( JspSession js, Validator v ) {
		return;
	}
}
