package mellevex.dotcom.proliferate;

import static mellevex.layout.impl.TablesExample.field;
import static mellevex.layout.impl.TablesExample.practicePage;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import mellevex.TestDB;

/**
 * Runs on device A (started by ProliferateEntryTest): on the practice page, practice 1 is edited
 * and committed, then committed again marked deleted; each commit proliferates it to the peers of
 * types PCB.
 */
public class ProliferateOnA {

	@Test
	public void commitEditedPractice() throws Exception {
		TestDB.load("mellevex/tables/tables.sql");
		assertTrue(practicePage("cOp", "Commit", "cPIID", "1", field("PINM", "1"), "North Clinic East", "qo_" + field("PINM", "1"),
				"North Clinic").contains("North Clinic East"));
		practicePage("cOp", "Commit", "cPIID", "1", field("PIDD", "1"), "yes");
	}
}
