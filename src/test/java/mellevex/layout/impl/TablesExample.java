/*
 * Builds what the practice admin page and ComboAction are run with, and prints each result from
 * main. setUp must run first, since it loads tables.sql and points DOTCOM_CONFIG at the bundled
 * properties file. page turns name/value pairs into a request answered by a dynamic proxy, always
 * with a fixed session id added, and opens a JspSession on it. practicePage renders the practice
 * form through LayoutImpl for such a request. row and tdesc fetch broker rows and descriptors, and
 * combo renders a ComboAction for a row at a chosen cell row.
 */
package mellevex.layout.impl;

import com.calretro.pacs.app.broker.table.TableBrokerFacade;
import com.calretro.pacs.app.broker.table.internals.CellImpl;
import com.calretro.pacs.app.broker.table.internals.imtables.ComboAction;
import com.calretro.pacs.common.interfaces.result.Result;
import com.calretro.pacs.common.interfaces.result.SingleRowResult;
import com.calretro.pacs.common.interfaces.table.TableDescriptor;
import com.calretro.pacs.common.interfaces.table.TableParams;
import com.calretro.pacs.connector.Connector;
import com.calretro.pacs.toolbox.ServiceContainer;

import mellevex.TestDB;
import mellevex.imsession.IMEnv;
import mellevex.jsputil.JspSession;
import mellevex.layout.Layout;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.input.CheckBoxInputMacro;
import mellevex.layout.macro.input.MultiValueInputMacro;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * The tables example (README): the practice admin page of user ada from mellevex/tables/tables.sql
 * (table, New, Edit, a committed edit and its log row, Delete), then ComboAction for each kind of
 * row and the three batch menus, and a list ComboAction without listType.
 */
public class TablesExample {

	/** Loads the schema and the records, and points DOTCOM_CONFIG at this device A. */
	public static void setUp() throws Exception {
		// Must run before page and the broker helpers, which all work on these records.
		TestDB.load( "mellevex/tables/tables.sql" );
		// Going through toURI and File turns the resource URL into a file system path, undoing URL
		// escapes such as %20; a missing resource makes getResource return null and fails with
		// NullPointerException.
		System.setProperty( "DOTCOM_CONFIG", new File( TablesExample.class.getResource( "/mellevex/tables/dotcom.properties" ).toURI() ).getPath() );
	}

	/** The request of ada's session to /imadmin/practice.jsp with the given parameters. */
	public static JspSession page( String... params ) throws Exception {
		// LinkedHashMap keeps the given order, which getParameterNames then enumerates.
		Map<String, String> map = new LinkedHashMap<>();
		// params are name/value pairs: i steps by two, and an odd count throws
		// ArrayIndexOutOfBoundsException when it reads past the last name.
		for ( int i = 0; i < params.length; i += 2 )
			map.put( params[i], params[i + 1] );
		// Put after the loop, so it replaces any sessionid given among params.
		map.put( "sessionid", "s-ada" );
		// The proxy answers the four request methods the switch names, and every other call
		// returns null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance( TablesExample.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, ( proxy, method, args ) -> {
					switch ( method.getName() ) {
					case "getParameter":
						return map.get( args[0] );
					case "getParameterNames":
						return Collections.enumeration( map.keySet() );
					case "getRequestURI":
						return "/imadmin/practice.jsp";
					case "getHeader":
						// Only the exact header name Host gets a value, because equals is
						// case-sensitive; host in lower case gets null.
						return "Host".equals( args[0] ) ? "pacs.example:8080" : null;
					default:
						return null;
					}
				} );
		return new JspSession( request, ServiceContainer.getUserManager().getSessitaSession( request, null ) );
	}

	/** The practice form: its ID and name, and the deleted flag. */
	public static LayoutPart practiceForm() {
		Layout root = new Layout( null );
		for ( String field : new String[] { "PIUD", "PINM" } ) {
			LayoutPart input = new MultiValueInputMacro( root );
			// Each macro binds one practice field with range DB: and uses the field code itself as
			// its label.
			input.setProperty( "content", "practice_" + field );
			input.setProperty( "range", "DB:" );
			input.setProperty( "label", field );
		}
		// The deleted flag PIDD is a check box; the delete test posts yes to its qe_ input.
		new CheckBoxInputMacro( root ).setProperty( "content", "practice_PIDD" );
		return root;
	}

	public static String practicePage( String... params ) throws Exception {
		// A new form is built for every call, so no property set for one page reaches the next.
		return LayoutImpl.create( page( params ), "practice", practiceForm() ).getHtml();
	}

	/** The form input name of a practice field. */
	public static String field( String field, String piid ) {
		// When a commit is posted, the same name prefixed by qo_ carries the value from before the
		// edit, as main and the tests pass it.
		return new FieldInstancePointer( new FieldPointer( "practice", field ), piid ).composeFormInputName();
	}

	/** The first row of a broker table whose field starts with the value. */
	public static SingleRowResult row( String table, String field, String value ) {
		// The broker is taken from the Connector singleton by its caller key.
		TableBrokerFacade tb = (TableBrokerFacade) Connector.getInstance().get( TableBrokerFacade.Caller );
		TableDescriptor tdesc = tdesc( table );
		// The filter goes onto the TableParams of the descriptor that tdesc just made, so it
		// applies to this query only.
		tdesc.getTableParams().m_filters.setProperty( field, value );
		return tb.getRows( null, tdesc )[0];
	}

	public static TableDescriptor tdesc( String table ) {
		TableBrokerFacade tb = (TableBrokerFacade) Connector.getInstance().get( TableBrokerFacade.Caller );
		// A new TableParams for each call keeps the filters of one row lookup off every other
		// descriptor.
		return tb.getTableDescriptor( table, new TableParams() );
	}

	public static String combo( ComboAction combo, Result row, int rowNum ) throws Exception {
		// Each call opens a new page with no parameters; the cell id from row rowNum and column 0
		// gives the combo its row number.
		return combo.getContent( page(), row, CellImpl.makeID( rowNum, 0 ) );
	}

	public static void main( String[] args ) throws Exception {
		setUp();
		System.out.println( "===== practice table, deleted ones too =====\n" + practicePage( "cSeeDeleted", "yes" ) );
		System.out.println( "===== New =====\n" + practicePage( "cOp", "New" ) );
		System.out.println( "===== Edit practice 1 =====\n" + practicePage( "cOp", "Edit", "cPIID", "1" ) );
		// Commits a new name for practice 1 along with the old one under qo_; the OPERLOG rows are
		// printed next.
		practicePage( "cOp", "Commit", "cPIID", "1", field( "PINM", "1" ), "North Clinic East", "qo_" + field( "PINM", "1" ), "North Clinic" );
		// Prints the user, info and level of every OPERLOG row.
		try ( ResultSet rs = IMEnv.getDB().createStatement().executeQuery( "select USERID, LOGINFO, LOGLEVEL from OPERLOG" ) ) {
			while ( rs.next() )
				System.out.println( "===== log row =====\n" + rs.getString( 1 ) + " | " + rs.getString( 2 ) + " | " + rs.getString( 3 ) );
		}
		System.out.println( "===== Delete practice 2 =====\n" + practicePage( "cOp", "Delete", "cPIID", "2" ) );

		TableDescriptor wl = tdesc( "worklist" );
		// Titles for worklist rows 1.1 to 1.4 in that order; row i is fetched by SYUI 1.(i+1) and
		// rendered at cell row i.
		String[] titles = { "local", "locked by another user", "a shortcut", "not local" };
		for ( int i = 0; i < titles.length; i++ ) {
			System.out.println( "===== worklist row " + i + ", " + titles[i] + " =====\n"
					+ combo( new ComboAction( wl, "SYUI", "rwd", 1, false ), row( "worklist", "SYUI", "1." + ( i + 1 ) ), i ) );
		}
		// A Q/R combo on row 2.1 and a media combo on row 1.1, each with its own rights string.
		System.out.println( "===== Q/R row =====\n" + combo( new ComboAction( wl, ComboAction.TYPE_QR, "rm" ), row( "worklist", "SYUI", "2.1" ), 0 ) );
		System.out.println( "===== media row =====\n" + combo( new ComboAction( wl, ComboAction.TYPE_MEDIA, "ra" ), row( "worklist", "SYUI", "1.1" ), 0 ) );
		// cBack reaches the order group combo through Properties and appears in its script.
		Properties back = new Properties();
		back.setProperty( "cBack", "/cases/worklist.jsp" );
		System.out.println( "===== order group =====\n" + combo( new ComboAction( wl, ComboAction.TYPE_ORDERGROUP, "r", back ), row( "worklist", "SYUI", "1.1" ), 0 ) );
		// The task and folder rows are fetched with an empty filter value.
		System.out.println( "===== task =====\n" + combo( new ComboAction( tdesc( "tasks" ), ComboAction.TYPE_TASK, "des" ), row( "tasks", "TSKF", "" ), 0 ) );
		// A list combo needs listType; without it the constructor throws NumberFormatException,
		// which is shown last.
		Properties list = new Properties();
		list.setProperty( "listType", "1" );
		System.out.println( "===== list =====\n" + combo( new ComboAction( tdesc( "lists" ), ComboAction.TYPE_LIST, "dr", list ), row( "lists", "LLST", "Today" ), 0 ) );
		System.out.println( "===== folder =====\n" + combo( new ComboAction( tdesc( "folders" ), ComboAction.TYPE_FOLDER, "dr" ), row( "folders", "FLDR", "" ), 0 ) );
		// Batch menus take no row, so null is passed.
		for ( int type : new int[] { ComboAction.TYPE_BATCH, ComboAction.TYPE_LIST_BATCH, ComboAction.TYPE_TASK_BATCH } )
			System.out.println( "===== batch menu " + type + " =====\n" + combo( new ComboAction( wl, type, "rwd" ), null, 0 ) );
		try {
			// Only a NumberFormatException is caught and printed; if construction succeeds,
			// nothing is printed.
			new ComboAction( tdesc( "lists" ), ComboAction.TYPE_LIST, "dr" );
		} catch ( NumberFormatException e ) {
			System.out.println( "===== list ComboAction without listType =====\n" + e );
		}
	}
}
