package mellevex.layout.macro.input;

import mellevex.layout.LayoutPart;
import mellevex.util.Helper;

/**
 * This class provides type of input which allows to filter/select  values of text lines by selecting the values from pop up select
 * Subclasses supply the callback URL, its parameters and the dropdown size.
 */
public abstract class CustomTypeAheadInputMacro extends InputMacro {

	public CustomTypeAheadInputMacro( LayoutPart parent ) {
		super( parent );
	}

	/**
	 * This metod has to return URL of method that should be called by AJAX
	 *
	 * @return String Method URL
	 */
	public abstract String getCallbackURL();

	/**
	 * This metod has to return parameters URL of method that should be appended to callback or empty string
	 *
	 * @return String Params URL
	 */
	public abstract String getCallbackParams();

	/**
	 * This method has to return  size (in "lines") of dropdown
	 *
	 * @return String Size of dropdown
	 */
	public abstract String getDropdownSize();

	/**
	 * Builds the text input, the hidden popup select and the init script of the type-ahead control.
	 */
	protected String generateTypeaheadElements( String prefix, String formInputName, String inputDefaultValue, String jsInitFunctionCall ) {
		// Builds a text input named "ctainp_" plus the form input name for typing, and a select
		// named with the bare form input name. The select starts hidden and absolutely positioned
		// with a high z-index so it overlays the page when shown.
		String result = "";

		result += prefix + "<div>";
		// The text input has a fixed size of 15 and maxlength of 20. Only the default value is
		// HTML-encoded.
		result = result + prefix + "<input name=\"ctainp_" + formInputName + "\" id=\"ctainp_" + formInputName + "\" value=\"" +
			Helper.htmlEncode( inputDefaultValue ) + "\"  size=\"" + 15 +
			"\" maxlength=\"" + 20 + "\" ";
		// Key-up and mouse-up pass the same callback URL and parameters, inserted inside
		// single-quoted script strings.
		result += prefix + "onkeyup=\"ctaInputKeyUp(event, '" + formInputName + "', '" + getCallbackURL() + "', '" + getCallbackParams() + "')\" ";
		result += prefix + "onmouseup=\"ctaInputMouseUp(event, '" + formInputName + "', '" + getCallbackURL() + "', '" + getCallbackParams() + "')\" ";
		result += prefix + "onfocus=\"ctaCommonFocus('text', '" + formInputName + "')\" ";
		result += prefix + "onblur=\"ctaCommonBlur('text', '" + formInputName + "')\" ";
		result += prefix + "><br>\n";
		result += prefix + "<select name=\"" + formInputName + "\" id=\"" + formInputName + "\" size=\"" +
			getDropdownSize() + "\" ";
		result += prefix + "style=\"position:absolute; display:none; z-index:10000;\" ";
		result += prefix + "onchange=\"ctaSelectChanged( '" + formInputName + "' );\" ";
		result += prefix + "onfocus=\"ctaCommonFocus('select', '" + formInputName + "')\" ";
		result += prefix + "onblur=\"ctaCommonBlur('select', '" + formInputName + "')\" ";
		result += prefix + ">\n";
		result += prefix + "</select>";
		result += prefix + "</div>";
		// jsInitFunctionCall is inserted verbatim, so it must be a complete script statement.
		result += prefix + "<script language=javascript>\n" + jsInitFunctionCall + "</script>\n";

		return result;
	}

}
