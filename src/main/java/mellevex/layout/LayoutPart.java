package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.jsputil.JspSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * One node of a layout tree. Its settings are string properties; "id" names the part. A part built
 * with a parent is appended to the parent's children.
 */
public abstract class LayoutPart {

	public static final OperatingMode EDITING = new OperatingMode( "EDITING", null );
	public static final OperatingMode CREATE = new OperatingMode( "CREATE", EDITING );
	public static final OperatingMode BATCHAPPROVING = new OperatingMode( "BATCHAPPROVING", EDITING );
	public static final OperatingMode VIEWEREDITING = new OperatingMode( "VIEWEREDITING", EDITING );
	public static final OperatingMode PRINTFRIENDLY = new OperatingMode( "PRINTFRIENDLY", null );
	/** Read-only display of a record. */
	public static final OperatingMode VIEW = new OperatingMode( "VIEW", null );

	/** Root property: buttons are drawn as images rather than as localized text buttons. */
	public static final String GRAPHICBUTTONS = "graphicbuttons";

	protected Properties m_properties = new Properties();
	protected final LayoutPart m_parent;
	protected final List<LayoutPart> m_children = new ArrayList<>();

	protected LayoutPart( LayoutPart parent ) {
		m_parent = parent;
		if ( parent != null )
			parent.m_children.add( this );
	}

	public String getProperty( String name ) {
		return m_properties.getProperty( name );
	}

	public String getProperty( String name, String def ) {
		return m_properties.getProperty( name, def );
	}

	public void setProperty( String name, String value ) {
		m_properties.setProperty( name, value );
	}

	public String getID() {
		return getProperty( "id" );
	}

	public LayoutPart getRoot() {
		return m_parent == null ? this : m_parent.getRoot();
	}

	/** Depth-first search by id from this part down; null if no part has that id. */
	public LayoutPart getDescendant( String id ) {
		if ( id.equals( getID() ) )
			return this;
		for ( LayoutPart child : m_children ) {
			LayoutPart found = child.getDescendant( id );
			if ( found != null )
				return found;
		}
		return null;
	}

	public boolean preferGraphicButtons() {
		return "true".equals( getRoot().getProperty( GRAPHICBUTTONS ) );
	}

	/**
	 * Checks this part's properties, then its children's. Run it on the complete tree, before
	 * getHtml.
	 */
	public void check( JspSession js ) throws IMException {
		checkProperties( js );
		for ( LayoutPart child : m_children )
			child.check( js );
	}

	public abstract void checkProperties( JspSession js ) throws IMException;

	public abstract void init( JspSession js ) throws IMException;

	public boolean isVisible( JspSession js, OperatingMode operatingMode, LayoutDataSource ds ) {
		return true;
	}

	public abstract String getHtml( JspSession js, String prefix, OperatingMode operatingMode, LayoutDataSource ds, String renderID );

	/** Reports the empty mandatory fields of the children to the validator. */
	public void checkMandatory( JspSession js, Validator v ) {
		for ( LayoutPart child : m_children )
			child.checkMandatory( js, v );
	}

	protected abstract LayoutPart createCloneInstance( LayoutPart parent );

	/** A copy of this part and its children with the same properties, under the given parent. */
	public LayoutPart clone( LayoutPart parent ) {
		LayoutPart copy = createCloneInstance( parent );
		copy.m_properties = (Properties) m_properties.clone();
		for ( LayoutPart child : m_children )
			child.clone( copy );
		return copy;
	}

	protected static void append( StringBuilder sb, String... parts ) {
		for ( String part : parts )
			sb.append( part );
	}

	protected static String indent( String prefix ) {
		return prefix + "  ";
	}

	protected static String unIndent( String prefix ) {
		return prefix.length() < 2 ? "" : prefix.substring( 2 );
	}
}
