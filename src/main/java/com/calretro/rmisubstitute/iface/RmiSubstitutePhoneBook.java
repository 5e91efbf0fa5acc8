/*
 * Declares the server operations that calls run once they reach their device. Every instance
 * method except getListDescriptions takes the call's RMIContext. The list-changing methods may
 * throw StopProliferationException, which makes a proliferated change end at this device without
 * failing it. The static getCallVersion answers from the topology alone, without contacting the
 * device.
 */
package com.calretro.rmisubstitute.iface;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.proliferate.StopProliferationException;
import com.calretro.rmisubstitute.call.singlestudy.CommitStudyCall;
import com.calretro.rmisubstitute.call.singlestudy.DeleteSeriesCall;
import com.calretro.rmisubstitute.call.singlestudy.FileUploadCall;
import com.calretro.rmisubstitute.param.FileResource;
import com.calretro.rmisubstitute.param.RmiActionType;
import com.calretro.rmisubstitute.param.RmiLockDescriptor;
import com.calretro.rmisubstitute.param.RmiObjectFingerprint;
import com.calretro.rmisubstitute.param.RmiScriptContext;
import com.calretro.rmisubstitute.param.RmiSessionInfo;
import com.calretro.rmisubstitute.param.RmiStudyState;
import com.calretro.rmisubstitute.param.archive.ForceMode;
import com.calretro.rmisubstitute.param.archive.RMIRetrieveResult;
import com.calretro.rmisubstitute.param.lists.ListDescription;
import com.calretro.rmisubstitute.param.lists.ListParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * The PACS server's functions that calls run on the device they reach.
 */
public interface RmiSubstitutePhoneBook {

	/**
	 * @return the version of the call on the device, or null if the device lacks it. Every device
	 *    of the hierarchy runs the same build, so a neighbour knows every call in version 0.
	 */
	public static Integer getCallVersion(String devId, String callName) throws RMIException {
		// A device with a known URL is treated as knowing every call, so it gets 0. Any id for
		// which getDeviceURL returns null gets null.
		return RmiSubstituteStub.getDotcomHelper().getDeviceURL(devId) == null ? null : 0;
	}

	/**
	 * With ForceMode.NONE, studies already present at the target are skipped.
	 */
	public RMIRetrieveResult doArchiveGet(RMIContext ctx, RmiScriptContext task, Properties studies, String target, ForceMode mode) throws Exception;
	public RmiSessionInfo getSessionInfo(RMIContext ctx, String sessionId) throws Exception;
	public HashMap<String, Boolean> eraseStudies(RMIContext ctx, HashMap<String, Collection<String>> studies, boolean tryRelease) throws Exception;
	public String doDeleteSeries(RMIContext ctx, String studyUid, DeleteSeriesCall.Attributes attrs) throws Exception;
	/**
	 * This takes the CommitRequest built for CommitStudyCall and answers its CommitResult, which
	 * is sent back along the route the call came.
	 */
	public CommitStudyCall.CommitResult editStudy(RMIContext ctx, CommitStudyCall.CommitRequest req, String extraMsg, FileResource modFile) throws Exception;
	public Boolean doFileUpload(RMIContext ctx, FileUploadCall.Attributes attrs) throws Exception;
	public Boolean PurgeMatchingObjects(RMIContext ctx, Properties filters, String user, String list, String study, Boolean isInvalidate, Boolean isObsolete) throws Exception;
	/**
	 * A returned descriptor with a null owner means the study is not locked.
	 */
	public RmiLockDescriptor studyGetLockInfo(RMIContext ctx, String studyUid) throws Exception;
	public RmiStudyState studyGetState(RMIContext ctx, String studyUid) throws Exception;
	public Vector<RmiObjectFingerprint> studyGetFingerprint(RMIContext ctx, String studyUid) throws Exception;
	public HashSet<String> studyForwarder(RMIContext ctx, String[] devices, HashSet<String> studies, String user, HashMap<String, Boolean> keepSending,
			HashMap<String, Boolean> reportOnly, List<String> seriesUIDs, Set<String> objectFileNames) throws Exception;
	/**
	 * This is the only instance method without an RMIContext. It builds the ListDescription values
	 * that travel to the peers.
	 */
	public List<ListDescription> getListDescriptions(ArrayList<ListParam> lists);
	/**
	 * Throwing StopProliferationException here makes ProliferateItem.execute return 0, and the
	 * lists go no further.
	 */
	public void saveLists(RMIContext ctx, List<ListDescription> lists, Map<String, Map<String, Map<RmiActionType, List<Boolean>>>> appliesRmi) throws StopProliferationException;
	public void deleteLists(RMIContext ctx, ArrayList<ListParam> lists) throws StopProliferationException;
	public void renameList(RMIContext ctx, ListParam list, String newName) throws StopProliferationException;
}
