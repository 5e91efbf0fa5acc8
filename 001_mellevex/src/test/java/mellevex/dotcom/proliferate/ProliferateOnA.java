package mellevex.dotcom.proliferate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.param.RmiSessionInfo;

import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.EntryLayoutFactory;

/**
 * Runs on device A (started by ProliferateEntryTest): a study record is saved here, then
 * proliferated to the peers of types PCB; edited and proliferated again.
 */
public class ProliferateOnA {

	@Test
	public void saveAndProliferate() throws Exception {
		DBLDSEntry entry = DBLDSEntry.createNewEntry("study");
		entry.setDataSource(EntryLayoutFactory.getDefaultDBLDS("study"));
		entry.getRootRecord().setCurrentValue("SYUI", "1.2.3");
		entry.getRootRecord().setCurrentValue("PANM", "Doe^Jane");
		entry.commit(null);
		assertEquals(Integer.valueOf(0), send(entry));

		entry = DBLDSEntry.createEntryFromDB(null, "study", new String[] { "1.2.3" });
		entry.setDataSource(EntryLayoutFactory.getDefaultDBLDS("study"));
		entry.getRootRecord().setCurrentValue("MODY", "CT");
		entry.commit(null);
		// B is a child (in PCB); the media creator M is down, so sending to it would fail
		assertEquals(Integer.valueOf(0), send(entry));
	}

	private static Integer send(DBLDSEntry entry) throws Exception {
		RMIContext ctx = new RMIContext(new RmiSessionInfo("s1", "alice", null, null, null, "ACTIVE", null));
		return RMISubstituteCore.invoke(ctx, new ProliferateEntry(entry, RmiPeerType.PCB));
	}
}
