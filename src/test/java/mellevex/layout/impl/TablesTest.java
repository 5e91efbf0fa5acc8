/*
 * Runs the practice admin page and ComboAction on the records of tables.sql, with setUp reloading
 * them and setting DOTCOM_CONFIG before every test and tearDown clearing the system properties
 * afterwards. The page tests render through practicePage and read their effects back from PRACTICE
 * and OPERLOG with query. The ComboAction tests take rows from the broker through row, or build a
 * local Result from name/value pairs through values. The checks cover each combo type and rights
 * string, that row menus leave no prepared statement open, and how link markers, row numbers, the
 * changed flag and the deletable status are derived from row fields.
 */
package mellevex.layout.impl;

import static mellevex.layout.impl.TablesExample.combo;
import static mellevex.layout.impl.TablesExample.field;
import static mellevex.layout.impl.TablesExample.practicePage;
import static mellevex.layout.impl.TablesExample.row;
import static mellevex.layout.impl.TablesExample.tdesc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calretro.pacs.app.broker.table.internals.LinkAction;
import com.calretro.pacs.app.broker.table.internals.imtables.ComboAction;
import com.calretro.pacs.common.interfaces.result.Result;
import com.calretro.pacs.common.interfaces.table.TableDescriptor;
import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.ResultSet;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The practice admin page and ComboAction on the records of mellevex/tables/tables.sql, then the
 * rules they rest on.
 */
public class TablesTest {

	/**
	 * Runs before every test rather than once, since several tests commit to PRACTICE and write
	 * OPERLOG rows.
	 */
	@Before
	public void setUp() throws Exception {
		TablesExample.setUp();
	}

	@After
	public void tearDown() {
		// System properties are JVM-wide: CHANGED_PRESENTATION, as changedFlagFollowsTheMode sets
		// it, would otherwise hold for the tests run after it.
		System.clearProperty( "CHANGED_PRESENTATION" );
		System.clearProperty( "DOTCOM_CONFIG" );
	}

	/**
	 * Returns the first column of the first row, or null when the query returns nothing; the
	 * result set is closed on return.
	 */
	private static String query( String sql ) throws Exception {
		try ( ResultSet rs = IMEnv.getDB().createStatement().executeQuery( sql ) ) {
			return rs.next() ? rs.getString( 1 ) : null;
		}
	}

	@Test
	public void practiceTableHasDeleteOnlyForRowsNotDeleted() throws Exception {
		// With cSeeDeleted every practice gets an Edit link, while Delete is offered for practice
		// 2 and not for practice 3, the deleted one.
		String html = practicePage( "cSeeDeleted", "yes" );
		assertTrue( html.contains( "<title>Practices</title>" ) );
		for ( String id : new String[] { "1", "2", "3" } )
			assertTrue( html.contains( "cPIID=" + id + "&amp;cOp=Edit" ) );
		assertTrue( html.contains( "cPIID=2&amp;cOp=Delete" ) );
		assertFalse( html.contains( "cPIID=3&amp;cOp=Delete" ) );
		// ada's own and her group's practice lists, not another group's
		assertTrue( html.contains( ">My practices<" ) && html.contains( ">All practices<" ) && !html.contains( "Rad practices" ) );
		// The table carries a right-aligned link to another admin page and no full-width
		// attribute.
		assertTrue( html.contains( "<td align=\"right\"><a href=\"/imadmin/dicomsrv.jsp\">" ) );
		assertFalse( html.contains( "width=\"100%\"" ) );
		// without cSeeDeleted the deleted practice is left out
		assertFalse( practicePage().contains( "Old Clinic" ) );
	}

	@Test
	public void editCommitIsSavedAndLogged() throws Exception {
		// The edit form keeps cPIID as a hidden value and shows the stored name; a New form has no
		// cPIID at all.
		String form = practicePage( "cOp", "Edit", "cPIID", "1" );
		assertTrue( form.contains( "<title>Practice</title>" ) );
		assertTrue( form.contains( "name=\"cPIID\" value=\"1\"" ) && form.contains( "value='North Clinic'" ) );
		assertFalse( practicePage( "cOp", "New" ).contains( "cPIID" ) );

		// The new name goes under the field's input name and the prior name under the qo_ name;
		// the response is the practice table again.
		String table = practicePage( "cOp", "Commit", "cPIID", "1", field( "PINM", "1" ), "North Clinic East", "qo_" + field( "PINM", "1" ), "North Clinic" );
		assertTrue( table.contains( "North Clinic East" ) );
		assertEquals( "North Clinic East", query( "select PINM from PRACTICE where PIID = 1" ) );
		// The log row holds a line with the practice's PIUD, then one line for each changed field
		// in the form code: value, at level Practice.
		assertEquals( "Practice ID: P-100\nPINM: North Clinic East", query( "select LOGINFO from OPERLOG" ) );
		assertEquals( "Practice", query( "select LOGLEVEL from OPERLOG" ) );

		// Without cPIID and with instance id new, the commit inserts a practice that is then found
		// by its PIUD.
		practicePage( "cOp", "Commit", field( "PIUD", "new" ), "P-400", field( "PINM", "new" ), "West" );
		assertEquals( "West", query( "select PINM from PRACTICE where PIUD = 'P-400'" ) );
	}

	@Test
	public void deleteAsksThenMarksDeleted() throws Exception {
		String html = practicePage( "cOp", "Delete", "cPIID", "2" );
		assertTrue( html.contains( "<p>Delete this practice?</p>" ) );
		// (?s) lets . cross line breaks, and the greedy leading .* picks the last qe_ input whose
		// value is yes; the whole page is replaced by that name, and if nothing matches,
		// replaceAll returns the page unchanged.
		String flag = html.replaceAll( "(?s).*name=\"(qe_[^\"]*)\" value=\"yes\".*", "$1" );
		// Posting yes for that flag marks practice 2 deleted, and only the flag is logged.
		practicePage( "cOp", "Commit", "cPIID", "2", flag, "yes" );
		assertEquals( "yes", query( "select PIDD from PRACTICE where PIID = 2" ) );
		assertEquals( "Practice ID: P-200\nPIDD: yes", query( "select LOGINFO from OPERLOG" ) );
	}

	@Test
	public void worklistCombo() throws Exception {
		TableDescriptor wl = tdesc( "worklist" );
		// Every worklist row is rendered at its own cell row, 0 to 3, with rights rwd and 1 as the
		// highest status a deletable row may have.
		String local = combo( new ComboAction( wl, "SYUI", "rwd", 1, false ), row( "worklist", "SYUI", "1.1" ), 0 );
		assertTrue( local.startsWith( "<SCRIPT>comboWrite2Node({" ) );
		// An unlocked local row has no locker, is editable, and carries server id A and a server
		// name taken from the request's Host header.
		assertTrue( local.contains( "\"locker\":null" ) && local.contains( "\"editable\":true" ) && local.contains( "\"isShortcut\":false" )
				&& local.contains( "\"serverID\":\"A\"" ) && local.contains( "\"serverName\":\"pacs.example:8080\"" ) );
		String locked = combo( new ComboAction( wl, "SYUI", "rwd", 1, false ), row( "worklist", "SYUI", "1.2" ), 1 );
		// A row locked by another user shows that locker, with ownlock false and the lock known.
		assertTrue( locked.contains( "\"locker\":\"bob\"" ) && locked.contains( "\"ownlock\":false" ) && locked.contains( "\"isLockKnown\":true" ) );
		String shortcut = combo( new ComboAction( wl, "SYUI", "rwd", 1, false ), row( "worklist", "SYUI", "1.3" ), 2 );
		// A shortcut row is not editable, and its lock is not known.
		assertTrue( shortcut.contains( "\"isShortcut\":true" ) && shortcut.contains( "\"isLockKnown\":false" ) && shortcut.contains( "\"editable\":false" ) );
		// A row that is not local gets no script at all, only a retrieve link whose title and alt
		// text name the patient.
		assertEquals( "<a href=\"/archive/get.jsp?cDevStudy=PACS2+1.4\" title=\"Retrieve Roe^Ann\"><script language=\"JavaScript\">getImage(\"get\", 16, 20, \" alt=\\\"Retrieve Roe^Ann\\\"\");</script></a>",
				combo( new ComboAction( wl, "SYUI", "rwd", 1, false ), row( "worklist", "SYUI", "1.4" ), 3 ) );
	}

	@Test
	public void comboOfEachOtherType() throws Exception {
		TableDescriptor wl = tdesc( "worklist" );
		assertTrue( combo( new ComboAction( wl, ComboAction.TYPE_QR, "rm" ), row( "worklist", "SYUI", "2.1" ), 0 )
				.startsWith( "<SCRIPT>comboWriteQR(\"rm\", \"Q3%40A\", \"2.1\", \"Far^Away\", true, true, true, {" ) );
		// Quotes in the patient name are escaped with a backslash inside the JavaScript string.
		assertTrue( combo( new ComboAction( wl, ComboAction.TYPE_MEDIA, "ra" ), row( "worklist", "SYUI", "1.1" ), 0 )
				.startsWith( "<SCRIPT>comboWriteMedia(\"ra\", \"1.1\", \"Doe^\\\"Jane\\\"\", true, {" ) );
		Properties back = new Properties();
		back.setProperty( "cBack", "/back" );
		assertTrue( combo( new ComboAction( wl, ComboAction.TYPE_ORDERGROUP, "r", back ), row( "worklist", "SYUI", "1.1" ), 0 )
				.startsWith( "<SCRIPT>comboWriteOrderGrouping(\"1.1.0\", \"/back\", {" ) );
		// For row 1.2 the group argument is the empty string, where row 1.1 gives 1.1.0.
		assertTrue( combo( new ComboAction( wl, ComboAction.TYPE_ORDERGROUP, "r", back ), row( "worklist", "SYUI", "1.2" ), 0 )
				.startsWith( "<SCRIPT>comboWriteOrderGrouping(\"\", " ) );
		assertTrue( combo( new ComboAction( tdesc( "tasks" ), ComboAction.TYPE_TASK, "d" ), row( "tasks", "TSKF", "" ), 0 )
				.startsWith( "<SCRIPT>comboWriteTask(\"d\", \"nightly+backup.task\", {" ) );
		assertTrue( combo( new ComboAction( tdesc( "folders" ), ComboAction.TYPE_FOLDER, "d" ), row( "folders", "FLDR", "" ), 0 )
				.startsWith( "<SCRIPT>comboWriteFolder(\"d\", \"ada\", \"Today\", {" ) );
		// Batch menus are chosen by the raw type numbers 1, 3 and 9, take a null row, and start
		// their script call with the rights alone.
		for ( String[] batch : new String[][] { { "1", "comboWriteBatch" }, { "3", "comboWriteListBatch" }, { "9", "comboWriteTaskBatch" } } )
			assertTrue( combo( new ComboAction( wl, Integer.parseInt( batch[0] ), "rw" ), null, 0 ).startsWith( "<SCRIPT>" + batch[1] + "(\"rw\", {" ) );
		try {
			new ComboAction( tdesc( "lists" ), ComboAction.TYPE_LIST, "d" );
			// Reached only when construction succeeds; an AssertionError is no
			// NumberFormatException, so it escapes the catch and fails the test.
			throw new AssertionError( "a list ComboAction needs listType" );
		} catch ( NumberFormatException e ) {
			// as the constructor says
		}
	}

	@Test
	public void listRightsAndDeletable() throws Exception {
		Properties list = new Properties();
		list.setProperty( "listType", "1" );
		// The rights string, the first argument of comboWriteList, traced: d on the Today row
		// becomes do; d on another user's row stays d; d on the #rad group row becomes w; dG on
		// #rad stays dG; dG on #admin becomes dGw.
		TableDescriptor lists = tdesc( "lists" );
		// in a folder: not deletable; its owner's group has no such list: "o"
		assertTrue( combo( new ComboAction( lists, ComboAction.TYPE_LIST, "d", list ), row( "lists", "LLST", "Today" ), 0 )
				.startsWith( "<SCRIPT>comboWriteList(\"do\", \"ada\", \"Today\", \"Today\", false, {" ) );
		// bob's group rad has a list Mine of the type: no "o"
		assertTrue( combo( new ComboAction( lists, ComboAction.TYPE_LIST, "d", list ), row( "lists", "LUSR", "bob" ), 0 ).contains( "(\"d\", \"bob\", \"Mine\"" ) );
		// a group list: without G only "w"; with G "w" is added for the profile user's own group
		assertTrue( combo( new ComboAction( lists, ComboAction.TYPE_LIST, "d", list ), row( "lists", "LUSR", "#rad" ), 0 ).contains( "(\"w\", \"%2523rad\"" ) );
		assertTrue( combo( new ComboAction( lists, ComboAction.TYPE_LIST, "dG", list ), row( "lists", "LUSR", "#rad" ), 0 ).contains( "(\"dG\", " ) );
		assertTrue( combo( new ComboAction( lists, ComboAction.TYPE_LIST, "dG", list ), row( "lists", "LUSR", "#admin" ), 0 ).contains( "(\"dGw\", " ) );
	}

	@Test
	public void rowMenusCloseTheirStatements() throws Exception {
		// prepared on the server, where a statement left open stays counted
		String url = IMEnvBase.getEnv( "DB_URL" );
		// The open connection is closed before DB_URL changes; the new URL turns on server-side
		// preparation and turns off the prepared-statement cache, joined with & when the URL
		// already has a query and with ? otherwise.
		IMEnv.getDB().close();
		System.setProperty( "DB_URL", url + ( url.contains( "?" ) ? "&" : "?" ) + "useServerPrepStmts=true&cachePrepStmts=false" );
		try {
			// A global server status variable, read before and after the four combos.
			String count = "SELECT VARIABLE_VALUE FROM information_schema.GLOBAL_STATUS WHERE VARIABLE_NAME = 'PREPARED_STMT_COUNT'";
			String before = query( count );
			Properties list = new Properties();
			list.setProperty( "listType", "1" );
			combo( new ComboAction( tdesc( "worklist" ), ComboAction.TYPE_QR, "rm" ), row( "worklist", "SYUI", "2.1" ), 0 );
			combo( new ComboAction( tdesc( "worklist" ), ComboAction.TYPE_MEDIA, "ra" ), row( "worklist", "SYUI", "1.1" ), 0 );
			combo( new ComboAction( tdesc( "lists" ), ComboAction.TYPE_LIST, "dG", list ), row( "lists", "LUSR", "#rad" ), 0 );
			combo( new ComboAction( tdesc( "lists" ), ComboAction.TYPE_LIST, "d", list ), row( "lists", "LUSR", "bob" ), 0 );
			// Equal only if every statement that the four combos prepared was closed again.
			assertEquals( before, query( count ) );
		} finally {
			// In finally, so the connection opened with these settings is closed and DB_URL is
			// cleared even after a failed assertion.
			IMEnv.getDB().close();
			System.clearProperty( "DB_URL" );
		}
	}

	/** A row of the given field values, local. */
	private static Result values( final String... values ) {
		// values are name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		final Properties p = new Properties();
		for ( int i = 0; i < values.length; i += 2 )
			p.setProperty( values[i], values[i + 1] );
		// Both getValue variants ignore the session; a missing field gives null or def, and the
		// record source is always LOCAL.
		return new Result() {
			@Override
			public String getValue( Session s, String f ) {
				return p.getProperty( f );
			}

			@Override
			public String getValue( Session s, String f, String def ) {
				return p.getProperty( f, def );
			}

			@Override
			public String getRecordSource() {
				return "LOCAL";
			}
		};
	}

	private static String worklist( int maxStat, String... values ) throws Exception {
		// Uses rights r, the given highest deletable status and cell row 0, on a row built by
		// values.
		return combo( new ComboAction( tdesc( "worklist" ), "SYUI", "r", maxStat, false ), values( values ), 0 );
	}

	@Test
	public void linkMarkersAreFilledFromTheRow() {
		// The values need escaping: a space, an apostrophe, an ampersand and angle brackets.
		Result r = values( "SYUI", "1.2 3", "PANM", "O'Neil & <Co>" );
		// With true, each $$FIELD$$ is replaced URL-encoded (space as +, ' as %27, & as %26, < as
		// %3C, > as %3E), and NONE, a field the row lacks, becomes empty.
		assertEquals( "/get?s=1.2+3&n=O%27Neil+%26+%3CCo%3E&x=", LinkAction.fill( null, "/get?s=$$SYUI$$&n=$$PANM$$&x=$$NONE$$", r, true ) );
		// With false, the value is HTML-escaped instead (' as &#39;, & as &amp;, < as &lt;, > as
		// &gt;), and $$open, which has no closing $$, stays as written.
		assertEquals( "Retrieve O&#39;Neil &amp; &lt;Co&gt; $$open", LinkAction.fill( null, "Retrieve $$PANM$$ $$open", r, false ) );
	}

	@Test
	public void rowNumberComesFromTheCellId() throws Exception {
		// Cell row 7 reappears as rowNum 7 in the script's data.
		assertTrue( combo( new ComboAction( tdesc( "worklist" ), "SYUI", "r", 1, false ), values( "SYUI", "1.1", "SSUI", "1.1" ), 7 ).contains( "\"rowNum\":7" ) );
	}

	@Test
	public void changedFlagFollowsTheMode() throws Exception {
		String[] viewedChanged = { "SYUI", "1.1", "SSUI", "1.1", "STAT", "1", "CHGD", "changed" };
		String[] viewedNew = { "SYUI", "1.1", "SSUI", "1.1", "STAT", "1", "CHGD", "new" };
		String[] unviewedNew = { "SYUI", "1.1", "SSUI", "1.1", "STAT", "0", "CHGD", "new" };
		// In the default mode, STAT 1 with CHGD changed is flagged, and STAT 0 with CHGD new is
		// not.
		assertTrue( worklist( 1, viewedChanged ).contains( "\"isChanged\":true" ) );
		assertTrue( worklist( 1, unviewedNew ).contains( "\"isChanged\":false" ) );
		// Under newOnly, with STAT 1, changed is no longer flagged while new is.
		System.setProperty( "CHANGED_PRESENTATION", "newOnly" );
		assertTrue( worklist( 1, viewedChanged ).contains( "\"isChanged\":false" ) );
		assertTrue( worklist( 1, viewedNew ).contains( "\"isChanged\":true" ) );
		// Under none, not even a new row with STAT 1 is flagged.
		System.setProperty( "CHANGED_PRESENTATION", "none" );
		assertTrue( worklist( 1, viewedNew ).contains( "\"isChanged\":false" ) );
	}

	@Test
	public void deletableUpToMaxStatus() throws Exception {
		// With 1 as the highest deletable status, STAT 1 is deletable and STAT 2 is not.
		assertTrue( worklist( 1, "SYUI", "1.1", "SSUI", "1.1", "STAT", "1" ).contains( "\"deletable\":true" ) );
		assertTrue( worklist( 1, "SYUI", "1.1", "SSUI", "1.1", "STAT", "2" ).contains( "\"deletable\":false" ) );
		// no status counts as 0
		assertTrue( worklist( 0, "SYUI", "1.1", "SSUI", "1.1" ).contains( "\"deletable\":true" ) );
	}
}
