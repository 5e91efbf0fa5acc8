/*
 * Describes a list create, delete or rename that is spread across devices. All of its state is
 * kept in the inherited m_params properties, so it travels as strings: the operation name, the new
 * name, and Base64 text of Java-serialized forms of the ListParam list and of the applies map. The
 * constructors write these entries. For CREATE, prepareForSending turns the params into
 * ListDescriptions in m_lists, and runLocal later reads the entries back to call the phonebook's
 * saveLists, deleteLists or renameList.
 */
package com.calretro.rmisubstitute.call.proliferate;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.param.RmiActionType;
import com.calretro.rmisubstitute.param.lists.ListDescription;
import com.calretro.rmisubstitute.param.lists.ListParam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ProliferateListsItem extends ProliferateItem {

	private static final long serialVersionUID = 1L;
	public static final String CALLNAME = "Proliferate.ListsItem";
	
	/**
	 * These are the keys into m_params; only the setters and the RENAME constructor below write
	 * them.
	 */
	private static String OPERSTR = "OPER";
	private static String NEWNAME = "NEWNAME";
	private static String LISTPARAMS = "LISTPARAMS";
	private static String APPLIES_RMI = "APPLIESRMI";
	public static enum OPER { CREATE, DELETE, RENAME }
	
	protected List<ListDescription> m_lists;
	
	/**
	 * Enum valueOf throws NullPointerException if no operation was stored and
	 * IllegalArgumentException for a name that is not an OPER constant.
	 */
	protected OPER getOper() {
		return OPER.valueOf(m_params.getProperty(OPERSTR));
	}
	private void setOper(OPER operation) {
		m_params.setProperty(OPERSTR, operation.name());
	}
	
	@SuppressWarnings("unchecked")
	private ArrayList<ListParam> getListParams() {
		String ser = m_params.getProperty(LISTPARAMS);
		if(ser == null) return null;
		// The PEER_CLASSES filter is set before readObject, so deserialization is limited to the
		// classes that filter accepts.
		ByteArrayInputStream byi = new ByteArrayInputStream(HELPER.parseBase64Binary(ser));
		try {
			ObjectInputStream objin = new ObjectInputStream(byi);
			objin.setObjectInputFilter(RMIContext.PEER_CLASSES);
			return (ArrayList<ListParam>) objin.readObject();
		} catch (Exception e){
			throw new RuntimeException(e);
		} finally {
			try {
				byi.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
	private void setListParams(ArrayList<ListParam> params) {
		// A null list removes the entry, so getListParams then returns null.
		if(params == null){
			m_params.remove(LISTPARAMS);
			return;
		}
		ByteArrayOutputStream byo = new ByteArrayOutputStream();
		try {
			ObjectOutputStream objo = new ObjectOutputStream(byo);
			objo.writeObject(params);
			// The whole list is written as one object and stored as Base64 text so it fits in a
			// string property.
			m_params.setProperty(LISTPARAMS, HELPER.base64EncodeToString(byo.toByteArray()));
		} catch(IOException e){
			throw new RuntimeException(e);
		} finally {
			try {
				byo.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, Map<String, Map<RmiActionType, List<Boolean>>>> getAppliesRmi(){
		String ser = m_params.getProperty(APPLIES_RMI);
		if(ser == null) return null;
		ByteArrayInputStream byi = new ByteArrayInputStream(HELPER.parseBase64Binary(ser));
		try {
			ObjectInputStream objin = new ObjectInputStream(byi);
			objin.setObjectInputFilter(RMIContext.PEER_CLASSES);
			return (Map<String, Map<String, Map<RmiActionType, List<Boolean>>>>) objin.readObject();
		} catch (Exception e){
			throw new RuntimeException(e);
		} finally {
			try {
				byi.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
	private void setAppliesRmi(Map<String, Map<String, Map<RmiActionType, List<Boolean>>>> appliesRMI){
		// Null removes the entry; the list-only constructor never sets it, so getAppliesRmi
		// returns null for such items.
		if(appliesRMI == null){
			m_params.remove(APPLIES_RMI);
			return;
		}
		ByteArrayOutputStream byo = new ByteArrayOutputStream();
		try {
			ObjectOutputStream objo = new ObjectOutputStream(byo);
			objo.writeObject(appliesRMI);
			m_params.setProperty(APPLIES_RMI, HELPER.base64EncodeToString(byo.toByteArray()));
		} catch(IOException e){
			throw new RuntimeException(e);
		} finally {
			try {
				byo.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	
	/**
	 * Wraps one param in a one-element list so every operation shares the LISTPARAMS encoding;
	 * RENAME later reads element 0.
	 */
	private void setListParam(ListParam param){
		ArrayList<ListParam> params = new ArrayList<ListParam>();
		params.add(param);
		setListParams(params);
	}
	
	/** Deserialize-only constructor.  Not intended for general consumption. */
	public ProliferateListsItem(){}
	
	public ProliferateListsItem(OPER operation, ListParam param, Map<String, Map<String, Map<RmiActionType, List<Boolean>>>> applies) {
		setOper(operation);
		setListParam(param);
		setAppliesRmi(applies);
	}

	public ProliferateListsItem(OPER operation, ArrayList<ListParam> params) {
		setOper(operation);
		setListParams(params);
	}

	// For RENAME
	public ProliferateListsItem(ListParam oldName, String newName) {
		// The old list identity goes into LISTPARAMS, and the new name is stored as plain text
		// under NEWNAME.
		setOper(OPER.RENAME);
		setListParam(oldName);
		m_params.setProperty(NEWNAME, newName);
	}
	
	@Override
	public int prepareForSending(RMIContext ctx, String devID) {
		// Only CREATE builds m_lists, here before sending, from the decoded params; other
		// operations leave m_lists as it is.
		if(OPER.CREATE.equals(getOper())){
			m_lists = RmiSubstituteStub.getPhonebook().getListDescriptions(getListParams());
		}
		return 0;
	}

	@Override
	public int runLocal(RMIContext ctx) throws StopProliferationException {
		switch(getOper()){
		case CREATE:
			// Uses the m_lists filled by prepareForSending, so for CREATE that call must come
			// before this one.
			RmiSubstituteStub.getPhonebook().saveLists(ctx, m_lists, getAppliesRmi());
			break;
		case DELETE:
			RmiSubstituteStub.getPhonebook().deleteLists(ctx, getListParams());
			break;
		case RENAME:
			// Element 0 is the list stored by the RENAME constructor.
			RmiSubstituteStub.getPhonebook().renameList(ctx, getListParams().get(0), m_params.getProperty(NEWNAME));
			break;
		}
		return 0;
	}

	@Override
	public String getDuplicateID() { return UUID.randomUUID().toString(); }

	@Override
	public String getCallName() { return CALLNAME; }
	
}
