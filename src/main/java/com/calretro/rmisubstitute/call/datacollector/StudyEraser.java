/*
 * Erases studies on PC peers and collects each peer's answer as a map from string to boolean. The
 * studies map holds collections of UIDs, and getPeerDevices narrows the devices to call down to
 * those serving the UIDs, unless a collection is null. runSingle forwards the whole map and the
 * tryRelease flag to the phonebook's eraseStudies.
 */
package com.calretro.rmisubstitute.call.datacollector;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StudyEraser extends AbstractDataCollectorByPeerType<HashMap<String, Boolean>> {
	
	private static final long serialVersionUID = 1L;
	public static final String CALLNAME = "DataCollector.EraseStudies";
	
	HashMap<String,Collection<String>> studies;
	boolean tryRelease;
	
	public StudyEraser(HashMap<String,Collection<String>> studies, boolean tryRelease){
		this.studies = studies;
		this.tryRelease = tryRelease;
	}

	@Override
	protected Set<String> getPeerDevices(RMIContext ctx) throws Exception{
		Set<String> set = new HashSet<String>();
		for(Map.Entry<String, Collection<String>> entry : studies.entrySet()){
			// A null collection under any key widens the target to the superclass's full device
			// set, discarding the devices gathered so far.
			if(entry.getValue() == null) return super.getPeerDevices(ctx); // Ask everyone
			for(String uid : entry.getValue()){
				// UIDs with no server name are skipped, and a server shared by several UIDs is
				// kept once because the result is a set. An empty map gives an empty set.
				String assignedGrabber = DOTCOMHELPER.getServerNameTowards(uid);
				if(assignedGrabber != null) set.add(assignedGrabber);
			}
		}
		return set;
	}

	@Override
	protected HashMap<String, Boolean> runSingle(RMIContext context)	throws Exception {
		return RmiSubstituteStub.getPhonebook().eraseStudies(context, studies, tryRelease);
	}

	@Override
	public String getCallName() {
		return CALLNAME;
	}

	@Override
	public Set<RmiPeerType> getDevTypesToCall() {
		return RmiPeerType.PC;
	}

}
