/*
 * Renders input, button and complex macros against two study records loaded once from layout.sql,
 * one with values and one whose fields are blank or out of the user's reach, and checks fragments
 * of the HTML for each operating mode. Every test builds its macro through macro, which puts it
 * into a fresh root Layout beside an Iframe and a TimeLine, applies the properties, then runs
 * check before init on the root. html renders with the shared session, so a test that needs other
 * request parameters calls getHtml with its own page. A property set after macro returns takes
 * effect only after check or checkProperties runs again.
 */
package mellevex.layout;

import static mellevex.layout.LayoutExample.page;
import static mellevex.layout.LayoutExample.part;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.TestDB;
import mellevex.jsputil.JspSession;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.layout.macro.button.AddNoteButtonMacro;
import mellevex.layout.macro.button.CopyButtonMacro;
import mellevex.layout.macro.button.CopyUserButtonMacro;
import mellevex.layout.macro.button.DictationButtonMacro;
import mellevex.layout.macro.complex.CannedReportMacro;
import mellevex.layout.macro.complex.TimeLineButtonsMacro;
import mellevex.layout.macro.input.CheckBoxInputMacro;
import mellevex.layout.macro.input.DateTimeInputMacro;
import mellevex.layout.macro.input.MultiValueInputMacro;
import mellevex.layout.macro.input.PopupIDSelectorInputMacro;
import mellevex.layout.macro.input.RadTypeAheadInputMacro;

import java.util.function.Function;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each macro rendered in a checked layout for the records of layout.sql. */
public class MacrosTest {

	/**
	 * Shared by every test; its session also backs both data sources.
	 */
	static JspSession js;
	/**
	 * Built on study 1.2.3, whose fields hold values, and on 1.2.4, whose fields the tests find
	 * blank and whose access group the user is not in.
	 */
	static ReportDataSource full, empty;

	@BeforeClass
	public static void load() throws Exception {
		// Loaded before page is called, since the session and both data sources are built on these
		// records.
		TestDB.load( "mellevex/layout/layout.sql" );
		js = page();
		full = new ReportDataSource( js.m_session, "1.2.3" );
		empty = new ReportDataSource( js.m_session, "1.2.4" );
	}

	/** The macro made in a layout that also holds the iframe and time line it may name, checked. */
	static LayoutPart macro( Function<LayoutPart, LayoutPart> make, String... props ) throws Exception {
		// A fresh root without a parent for each macro, so a property set in one test never
		// reaches another.
		Layout root = new Layout( null );
		// Placed before the macro so the names that the addNote and timeLineButtons tests give in
		// iframe and timelineId match parts of the same root.
		part( new Iframe( root ), "id", "noteFrame" );
		part( new TimeLine( root ), "id", "studyTL" );
		// make is a constructor reference such as CheckBoxInputMacro::new, called with the root as
		// parent; props are name/value pairs.
		LayoutPart macro = part( make.apply( root ), props );
		// check runs before init, and both run on the root so that they reach the macro and its
		// siblings.
		root.check( js );
		root.init( js );
		return macro;
	}

	static String html( LayoutPart macro, OperatingMode mode, ReportDataSource ds ) {
		return macro.getHtml( js, "", mode, ds, "r1" );
	}

	@Test
	public void checkBox() throws Exception {
		LayoutPart cb = macro( CheckBoxInputMacro::new, "content", "study_URGT" );
		String edit = html( cb, LayoutPart.EDITING, full );
		// The whole HTML is the failure message, so a failed assertion shows what was rendered;
		// the set box posts yes and has a hidden qo_ input beside it.
		assertTrue( edit, edit.contains( "value=\"yes\"><input type=hidden name=\"qo__FFP_study__URGT__1_2E2_2E3\"" ) );
		assertTrue( edit, edit.contains( "checked=\"checked\" type=checkbox" ) );
		// On the blank record the box posts no and its hidden qo_ input is empty.
		assertTrue( html( cb, LayoutPart.EDITING, empty ).contains( "value=\"no\"><input type=hidden name=\"qo__FFP_study__URGT__1_2E2_2E4\" id=\"qo__FFP_study__URGT__1_2E2_2E4\" value=\"\">" ) );
		assertEquals( "yes", html( cb, LayoutPart.VIEW, full ) );
	}

	@Test
	public void dateTime() throws Exception {
		// One macro over two fields joined by +: the date field STDA and the time field STTM each
		// get an input of their own.
		LayoutPart dt = macro( DateTimeInputMacro::new, "content", "study_STDA+STTM" );
		String edit = html( dt, LayoutPart.CREATE, full );
		assertTrue( edit, edit.contains( "id=\"_FFP_study__STDA__1_2E2_2E3\" value=\"01/31/2024\"" ) );
		assertTrue( edit, edit.contains( "id=\"_FFP_study__STTM__1_2E2_2E3\" value=\"09:30\"" ) );
		// In a read-only mode the two values are joined by one space; on the blank record the
		// result is the empty string.
		assertEquals( "01/31/2024 09:30", html( dt, LayoutPart.BATCHAPPROVING, full ) );
		assertEquals( "", html( dt, LayoutPart.PRINTFRIENDLY, empty ) );
	}

	@Test
	public void multiValue() throws Exception {
		// rows sets the textarea height; range DB: is passed as given.
		LayoutPart mv = macro( MultiValueInputMacro::new, "content", "study_BPEX", "range", "DB:", "rows", "3" );
		String edit = html( mv, LayoutPart.EDITING, full );
		// The Java literal HEAD\\NECK is the text HEAD, one backslash, NECK.
		assertTrue( edit, edit.contains( "<input type=hidden name='qe__FFP_study__BPEX__1_2E2_2E3' value='HEAD\\NECK'" ) );
		assertTrue( edit, edit.contains( "<textarea cols='35' rows='3'" ) );
		// Each Java \\\\ yields two backslashes in the page, which a JavaScript string reads as
		// one backslash, passed next to a semicolon.
		assertTrue( edit, edit.contains( "registerMSH( \"_FFP_study__BPEX__1_2E2_2E3\", null, \"_FFP_study__BPEX__x\", \"\\\\\", \";\", false, 10);" ) );
		assertEquals( "HEAD\\NECK", html( mv, LayoutPart.VIEW, full ) );
	}

	@Test
	public void popupIDSelector() throws Exception {
		LayoutPart pid = macro( PopupIDSelectorInputMacro::new, "content", "study_RFPH", "disptables", "LAY_PHYSICIAN", "dispid", "PHID", "dispcols",
				"PHNM, PHDP", "adjustcols", "MODY" );
		// The edit view pairs a read-only text input that shows the looked-up name with a hidden
		// input that holds the stored id P1, and puts the adjustcols column into the popup link's
		// cAdjustQuery.
		String edit = html( pid, LayoutPart.EDITING, full );
		assertTrue( edit, edit.contains( "<input type=text id=_FFDP_study__RFPH__1_2E2_2E3 readonly=true value=\"Dr. House\">" ) );
		assertTrue( edit, edit.contains( "id=\"qe__FFP_study__RFPH__1_2E2_2E3\" value=\"P1\"" ) );
		assertTrue( edit, edit.contains( "&amp;cAdjustQuery=MODY%253DMR%25255CCT" ) );
		assertEquals( "Dr. House", html( pid, LayoutPart.VIEW, full ) );
		// With displayall both dispcols columns are shown, joined by one space, where VIEW showed
		// only the first one before.
		pid.setProperty( "displayall", "true" );
		pid.check( js );
		// the looked-up text is shown as text
		assertEquals( "Dr. House X-Ray &amp; Diagnostics", html( pid, LayoutPart.VIEW, full ) );
	}

	@Test
	public void radTypeAhead() throws Exception {
		// Built with no properties at all.
		LayoutPart rad = macro( RadTypeAheadInputMacro::new );
		String edit = html( rad, LayoutPart.EDITING, full );
		// For a record with an author, the script gets the stored name twice and then a display
		// form, and a hidden input ending in _authorID holds the author's id.
		assertTrue( edit, edit.contains( "\"Roe^Richard\", \"Roe^Richard\", \"Richard Roe\" );" ) );
		assertTrue( edit, edit.contains( "_authorID\" value=\"R-RR\">" ) );
		// an empty author is the current user, with the radiologist id from the user manager
		String prefilled = html( rad, LayoutPart.EDITING, empty );
		assertTrue( prefilled, prefilled.contains( "value=\"Edward Doe\"" ) && prefilled.contains( "_authorID\" value=\"R-ED\">" ) );
		assertEquals( "Richard Roe", html( rad, LayoutPart.VIEW, full ) );
	}

	@Test
	public void addNote() throws Exception {
		LayoutPart note = macro( AddNoteButtonMacro::new, "iframe", "noteFrame" );
		// Inside the onclick attribute the study id is quoted with &quot;, and the other arguments
		// with single quotes.
		assertTrue( html( note, LayoutPart.VIEW, full ).contains( "onclick=\"showNote( &quot;1.2.3&quot;, 'new', 'noteFrame')\"" ) );
		// 1.2.4 belongs to an access group the user is not in
		assertEquals( "", html( note, LayoutPart.VIEW, empty ) );
	}

	@Test
	public void copy() throws Exception {
		LayoutPart copy = macro( CopyButtonMacro::new, "id", "copyStudy", "table", "study" );
		// When batch approving, the button is a refresh of the save form whose target name
		// contains the id copyStudy.
		assertTrue( html( copy, LayoutPart.BATCHAPPROVING, full ).contains( "refresh(self.document.saveForm,'_MIP_copyStudy__1_2E2_2E3__','Refresh','button')" ) );
		assertFalse( copy.isVisible( js, LayoutPart.PRINTFRIENDLY, full ) );
		assertEquals( "&nbsp;", html( copy, LayoutPart.VIEW, full ) );
	}

	@Test
	public void copyUser() throws Exception {
		// A second page with a cTempID parameter; the render below uses it instead of the shared
		// session.
		JspSession chosen = page( "cTempID", "kim" );
		LayoutPart copy = macro( CopyUserButtonMacro::new, "id", "copyUser", "table", "UM_USER" );
		// CREATE lists the legal users as options and preselects the one given in cTempID.
		String create = copy.getHtml( chosen, "", LayoutPart.CREATE, full, "r1" );
		// the admin is no legal user for a user without the admin right
		assertTrue( create, create.contains( "<OPTION value=\"ed\"> ed<OPTION value=\"kim\" selected > kim</select>" ) );
		assertFalse( copy.isVisible( js, LayoutPart.EDITING, full ) );
	}

	@Test
	public void dictation() throws Exception {
		// By default the player points at a .wav.mp3 file named after the study.
		LayoutPart dict = macro( DictationButtonMacro::new );
		String html = html( dict, LayoutPart.VIEW, full );
		assertTrue( html, html.contains( "var currentDictationPanelId = \"/dictation/1.2.3.wav.mp3\";" ) );
		assertTrue( html( dict, LayoutPart.EDITING, empty ).endsWith( " disabled>" ) );
		assertEquals( "&nbsp;", html( dict, LayoutPart.PRINTFRIENDLY, full ) );
		// useMediaControl FALSE is applied by checkProperties alone, without a full check, and the
		// output becomes a plain link to the .wav file.
		dict.setProperty( "useMediaControl", "FALSE" );
		dict.checkProperties( js );
		assertTrue( html( dict, LayoutPart.VIEW, full ).startsWith( "<A HREF=\"/dictation/1.2.3.wav\"" ) );
	}

	@Test
	public void cannedReport() throws Exception {
		LayoutPart canned = macro( CannedReportMacro::new );
		String edit = html( canned, LayoutPart.EDITING, full );
		assertTrue( edit, edit.contains( "var currentModalities = [\"CT\",\"MR\"];" ) );
		// In the JSON the Java \\\\ becomes an escaped backslash, so the modalities value holds
		// CT, one backslash, MR.
		assertTrue( edit, edit.contains( "addCannedReport( {\"name\":\"Normal head\",\"modalities\":\"CT\\\\MR\",\"content\":\"No acute findings.\"} );" ) );
		// a study without modalities
		assertTrue( html( canned, LayoutPart.EDITING, empty ).contains( "var currentModalities = [\"\"];" ) );
		// the framework asks the macro's own visibility
		assertTrue( canned.isVisible( js, LayoutPart.CREATE, full ) );
		// Not visible in VIEW, though visible in CREATE.
		assertFalse( canned.isVisible( js, LayoutPart.VIEW, full ) );
	}

	@Test
	public void timeLineButtons() throws Exception {
		LayoutPart tlb = macro( TimeLineButtonsMacro::new, "id", "tlb", "timelineId", "studyTL" );
		// Rendered with a page whose cIntegrated parameter is true instead of the shared session.
		String html = tlb.getHtml( page( "cIntegrated", "true" ), "", LayoutPart.CREATE, full, "r1" );
		// On load the script hands the macro id tlb and the time line id studyTL to the timeline
		// buttons object.
		assertTrue( html, html.contains( "var sid='s-ed';addLoadEvent(function(){ new IMTimeLineButtons( 'tlb', 'studyTL', true, true );}, 1);" ) );
		assertEquals( "&nbsp;", html( tlb, LayoutPart.VIEWEREDITING, full ) );
	}
}
