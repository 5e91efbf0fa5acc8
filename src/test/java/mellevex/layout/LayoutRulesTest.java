/*
 * Pins down the behaviour the macros depend on. Operating modes compare by family, with
 * equalsStrict telling them apart. Record and field pointers survive encoding, and field links
 * must name table and field. A study entry loads and commits through its data source, including an
 * addendum record. check enforces required properties and Iframe references over the whole tree,
 * and checkMandatory reports empty mandatory fields. The data and one page session are set up once
 * for the class.
 */
package mellevex.layout;

import static mellevex.layout.LayoutExample.page;
import static mellevex.layout.LayoutExample.part;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mellevex.TestDB;
import mellevex.exception.IMException;
import mellevex.jsputil.JspSession;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.EntryLayoutDataSource;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.RecordPointer;
import mellevex.layout.macro.button.AddNoteButtonMacro;
import mellevex.layout.macro.button.CopyButtonMacro;
import mellevex.layout.macro.input.MultiValueInputMacro;
import mellevex.layout.validator.Validator;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the macros rest on. */
public class LayoutRulesTest {

	/**
	 * Shared by every test; commits in one test change the data later tests read, and JUnit does
	 * not fix the method order.
	 */
	static JspSession js;

	@BeforeClass
	public static void load() throws Exception {
		TestDB.load( "mellevex/layout/layout.sql" );
		js = page();
	}

	@Test
	public void operatingModeFamilies() {
		// EDITING equals CREATE and VIEWEREDITING equals EDITING; equal modes must share a hash
		// code, as EDITING and BATCHAPPROVING do.
		assertTrue( LayoutPart.EDITING.equals( LayoutPart.CREATE ) && LayoutPart.VIEWEREDITING.equals( LayoutPart.EDITING ) );
		assertEquals( LayoutPart.EDITING.hashCode(), LayoutPart.BATCHAPPROVING.hashCode() );
		// equalsStrict separates CREATE from EDITING even though equals joins them.
		assertFalse( LayoutPart.CREATE.equalsStrict( LayoutPart.EDITING ) || LayoutPart.CREATE.equals( LayoutPart.PRINTFRIENDLY ) );
		assertFalse( LayoutPart.VIEW.equals( LayoutPart.EDITING ) || LayoutPart.PRINTFRIENDLY.equals( LayoutPart.VIEW ) );
	}

	@Test
	public void pointersEncodeAndDecode() throws Exception {
		// The table name and row IDs contain underscores, and one ID is empty, so encode must
		// escape them for decode to split them back.
		RecordPointer rp = RecordPointer.decode( new RecordPointer( "a_b", new String[] { "x__y", "", "_1" } ).encode() );
		assertEquals( "a_b", rp.m_table );
		assertArrayEquals( new String[] { "x__y", "", "_1" }, rp.m_rowIDs );
		// A null row-ID array must come back as null, not as an empty array.
		assertNull( RecordPointer.decode( new RecordPointer( "t", null ).encode() ).m_rowIDs );

		// Even with '.', ',' and 'ü' in the instance, the name may hold only letters, digits and
		// underscores after _FFP_.
		String name = new FieldInstancePointer( new FieldPointer( "", "my_f" ), "1.2,ü" ).composeFormInputName();
		assertTrue( name, name.matches( "_FFP_[A-Za-z0-9_]+" ) );
		// decode accepts the name behind a "qe_" prefix.
		FieldInstancePointer fip = FieldInstancePointer.decode( "qe_" + name );
		assertEquals( new FieldPointer( "", "my_f" ), fip.m_field );
		assertEquals( "1.2,ü", fip.m_instance );

		// a link names table and field; a bare field only where allowed
		Layout root = new Layout( null );
		// "study_STDA" splits into table study and field STDA.
		assertEquals( new FieldPointer( "study", "STDA" ), new FieldPointer( root, "study_STDA" ) );
		// The extra true allows a bare field, which gets an empty table.
		assertEquals( new FieldPointer( "", "STDA" ), new FieldPointer( root, "STDA", true ) );
		// A bare field, a missing table and a missing field each fail with a message starting
		// "Invalid field link".
		for ( String bad : new String[] { "STDA", "_STDA", "study_" } ) {
			try {
				new FieldPointer( root, bad );
				fail( bad );
			} catch ( IMException e ) {
				assertTrue( e.getMessage().startsWith( "Invalid field link" ) );
			}
		}
	}

	@Test
	public void recordLoadAndCommit() throws Exception {
		// Before commit, the addendum of 1.2.4 has no ID values, so getIDFieldVals gives null.
		DBLDSEntry entry = DBLDSEntry.createEntryFromDB( js.m_session, "study", new String[] { "1.2.4" } );
		EntryLayoutDataSource ds = new EntryLayoutDataSource( entry );
		assertNull( ds.getIDFieldVals( js.m_session, "addendum" ) );
		// "" names the root record; a value for the unknown column nocolumn must not make the
		// commit fail.
		entry.getRecord( "" ).setCurrentValue( "URGT", "yes" );
		entry.getRecord( "addendum" ).setCurrentValue( "author", "Kim^Lee" );
		entry.getRecord( "addendum" ).setCurrentValue( "nocolumn", "x" );
		// SYUI in the addendum is not editable, yet after reload it holds the study UID.
		assertFalse( ds.isEditable( js.m_session, new FieldPointer( "addendum", "SYUI" ) ) );
		entry.commit( js.m_session );
		// After commit, the original value is the committed value.
		assertEquals( "yes", ds.getOriginalValue( js.m_session, new FieldPointer( "study", "URGT" ) ) );

		DBLDSEntry again = DBLDSEntry.createEntryFromDB( js.m_session, "study", new String[] { "1.2.4" } );
		assertEquals( "yes", again.getRootRecord().getCurrentValue( "URGT", null ) );
		assertEquals( "Kim^Lee", again.getRecord( "addendum" ).getCurrentValue( "author", null ) );
		assertEquals( "1.2.4", again.getRecord( "addendum" ).getCurrentValue( "SYUI", null ) );
		// The reload finds the same addendum row, not a new one.
		assertEquals( entry.getRecord( "addendum" ).getRowIDs()[0], again.getRecord( "addendum" ).getRowIDs()[0] );

		// Setting null clears URGT; the reloaded entry gets its own data source before it is
		// committed.
		again.getRootRecord().setCurrentValue( "URGT", null );
		again.setDataSource( new EntryLayoutDataSource( again ) );
		again.commit( js.m_session );
		assertNull( DBLDSEntry.createEntryFromDB( js.m_session, "study", new String[] { "1.2.4" } ).getRootRecord().getCurrentValue( "URGT", null ) );
		try {
			// An unknown study fails with IMException, naming the table and the key.
			DBLDSEntry.createEntryFromDB( js.m_session, "study", new String[] { "9.9" } );
			fail();
		} catch ( IMException e ) {
			assertEquals( "No study record [9.9]", e.getMessage() );
		}
	}

	@Test
	public void requiredProperties() throws Exception {
		Layout root = new Layout( null );
		part( new CopyButtonMacro( root ), "id", "c1" );
		// The message joins the class name and the id with no separator: CopyButtonMacro plus c1.
		assertCheckFails( root, "Required property \"table\" missing in CopyButtonMacroc1!" );

		// the iframe must name an Iframe anywhere under the root, so check runs on the whole tree
		root = new Layout( null );
		LayoutPart note = part( new AddNoteButtonMacro( root ), "iframe", "tl" );
		// The id tl matches, but the part is a TimeLine in a nested layout, so the reference still
		// fails.
		part( new TimeLine( new Layout( root ) ), "id", "tl" );
		assertCheckFails( root, "Invalid Iframe reference: tl" );
		// a clone keeps the properties and is checked in its new tree
		Layout fixed = new Layout( null );
		part( new Iframe( fixed ), "id", "tl" );
		// The clone is placed under a root with an Iframe tl, so check on that root passes.
		note.clone( fixed ).getRoot().check( js );
	}

	/**
	 * fail throws an AssertionError, not an IMException, so a check that passes is not swallowed
	 * by the catch.
	 */
	static void assertCheckFails( LayoutPart root, String message ) {
		try {
			root.check( js );
			fail( message );
		} catch ( IMException e ) {
			assertEquals( message, e.getMessage() );
		}
	}

	@Test
	public void mandatoryField() throws Exception {
		Layout root = new Layout( null );
		// mandatory is set with an empty FILE: range; check must still pass.
		part( new MultiValueInputMacro( root ), "content", "study_BPEX", "range", "FILE:", "mandatory", "true" );
		root.check( js );
		for ( String study : new String[] { "1.2.3", "1.2.4" } ) {
			Validator v = new Validator( new EntryLayoutDataSource( DBLDSEntry.createEntryFromDB( js.m_session, "study", new String[] { study } ) ) );
			root.checkMandatory( js, v );
			// 1.2.3 has body parts and gives no error; 1.2.4 has none and reports the field as
			// empty.
			assertEquals( study.equals( "1.2.3" ) ? "[]" : "[A mandatory field is empty: Body parts]", v.getErrors().toString() );
		}
	}
}
