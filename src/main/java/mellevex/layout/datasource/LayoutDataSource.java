package mellevex.layout.datasource;

import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.jsputil.JspSession;
import mellevex.layout.datasource.pointer.FieldPointer;

/**
 * Where the parts of a layout read the values of a record, whether a field may be edited and
 * under which form input name it is posted.
 */
public abstract class LayoutDataSource {

	/** The current value of the field, null if it has none. */
	public abstract String getValue( Session session, FieldPointer fp );

	public abstract boolean isEditable( Session session, FieldPointer fp );

	/** A name starting with "_FFP_" that identifies the field and its record. */
	public abstract String getFormInputName( Session session, FieldPointer fp );

	public String getValue( Session session, FieldPointer fp, String def ) {
		String value = getValue( session, fp );
		return value == null ? def : value;
	}

	public String getValue( JspSession js, FieldPointer fp ) {
		return getValue( js.m_session, fp );
	}

	public boolean isEditable( JspSession js, FieldPointer fp ) {
		return isEditable( js.m_session, fp );
	}

	public String getFormInputName( JspSession js, FieldPointer fp ) {
		return getFormInputName( js.m_session, fp );
	}
}
