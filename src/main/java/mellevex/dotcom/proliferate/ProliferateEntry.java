/*
 * Wraps a layout data-source entry so that it can be carried as a proliferation item and committed
 * on the receiving side. The constructor stores the layout type, the encoded root record pointer
 * and the peer types in m_params. When only those parameters are present, prepareForSending
 * rebuilds the entry from the database. runLocal then commits the entry with the session taken
 * from the RMI context. getDuplicateID is built from the same two parameters, so two items for the
 * same root record of one layout type get equal IDs.
 */
package mellevex.dotcom.proliferate;

import com.calretro.pacs.services.usermanager.client.Session;
import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiPeerType;

import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.EntryLayoutFactory;
import mellevex.layout.datasource.pointer.RecordPointer;
import mellevex.util.Helper;

import java.util.Set;

public class ProliferateEntry extends ProliferateItemObsolete {

	private static final long serialVersionUID = 1L;
	private static final String LAYOUTTYPE = "LAYOUTTYPE";
	private static final String ROOTRECID = "ROOTRECID";
	private static final String DEVTYPESTOCALL = "DEVTYPESTOCALL";
	protected DBLDSEntry m_entry = null;
	private Set<RmiPeerType> m_devTypesToCall;

	/**
	 * Leaves m_entry and m_devTypesToCall unset; prepareForSending restores both from m_params
	 * before the item is used.
	 */
	ProliferateEntry() {
	}

	public ProliferateEntry(DBLDSEntry entry, Set<RmiPeerType> devTypesToCall) {
		m_entry = entry;
		m_devTypesToCall = devTypesToCall;
		m_params.setProperty(LAYOUTTYPE, entry.getDataSource().getLayoutType());
		// The pointer is stored encoded so it can travel as a string property; prepareForSending
		// decodes it back to obtain the row IDs.
		m_params.setProperty(ROOTRECID, m_entry.getRootRecord().getRecPointer().encode());
		m_params.setProperty(DEVTYPESTOCALL, RmiPeerType.setToString(devTypesToCall));
	}

	@Override
	public int prepareForSending(Session session) {
		// Rebuild the entry from the stored parameters when it is not loaded yet
		if (m_entry == null) {
			// The peer types must be restored here too, because a rebuilt item has only the string
			// form kept in m_params.
			m_devTypesToCall = RmiPeerType.stringToSet(m_params.getProperty(DEVTYPESTOCALL));
			RecordPointer rp = RecordPointer.decode(m_params.getProperty(ROOTRECID));
			try {
				m_entry = DBLDSEntry.createEntryFromDB(session, m_params.getProperty(LAYOUTTYPE), rp.m_rowIDs);
			} catch (Exception e) {
				Helper.ERRORLOG("proliferating entry " + m_params.getProperty(LAYOUTTYPE) + "/"
						+ RecordPointer.decode(m_params.getProperty(ROOTRECID)) + " feiled to collect data from DB: "
						+ Helper.toString(e));
				// On failure m_entry stays null, so a later runLocal logs the missing entry and
				// returns -1.
				return 1;
			}
		}
		return 0;
	}

	@Override
	public int runLocal(RMIContext rmiContext) {
		Session session = (Session) rmiContext.getSession();
		if (m_entry != null) {
			try {
				// An entry without a data source is given the default one for the stored layout
				// type, so the commit runs against that source.
				if (m_entry.getDataSource() == null) {
					m_entry.setDataSource(EntryLayoutFactory.getDefaultDBLDS(m_params.getProperty(LAYOUTTYPE)));
				}
				m_entry.commit(session);
			} catch (Exception e) {
				Helper.ERRORLOG("ProliferateEntry caused " + Helper.toString(e));
				return 1;
			}
		} else {
			Helper.ERRORLOG("ProliferateEntry called without an entry!");
			return -1;
		}
		return 0;
	}

	@Override
	public Set<RmiPeerType> getDevTypesToCall() {
		return m_devTypesToCall;
	}

	@Override
	public String toString() {
		return this.getClass().getName() + "{"
				+ (m_entry == null ? m_params.getProperty(ROOTRECID) : m_entry.getRootRecord().getRecPointer()) + "}";
	}

	@Override
	public String getDuplicateID() {
		// For example, layout type "L" and encoded root "R" give "L_R".
		return m_params.getProperty(LAYOUTTYPE) + "_" + m_params.getProperty(ROOTRECID);
	}

}
