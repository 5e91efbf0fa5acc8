// Stand-in for the media creator server (outside service): see the class comment.
package stubs.rmisubstitute;

import java.util.List;

import com.calretro.rmisubstitute.LocalException;
import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.call.mcs.MCSGetProgressInfo;
import com.calretro.rmisubstitute.iface.RmiMCSPhoneBook;

/**
 * Stands in for the media creator server (MCS): its CD/DVD jobs are the rows of RMI_MEDIA in this
 * device's database.
 */
public class MCSPhoneBookStandIn implements RmiMCSPhoneBook {

	public MCSGetProgressInfo.Result mcsGetProgressInfo(RMIContext ctx, String mediaId) throws Exception {
		List<String[]> rows = PhoneBookStandIn.query("SELECT STATUS, PERCENT, URL, SIZE, QUEUEPOS, QUEUELEN FROM RMI_MEDIA WHERE MEDIAID = ?", mediaId);
		if (rows.isEmpty())
			throw new LocalException("No media job " + mediaId);
		String[] r = rows.get(0);
		return new MCSGetProgressInfo.Result(r[0], Float.parseFloat(r[1]), r[2], Long.parseLong(r[3]), Integer.parseInt(r[4]), Integer.parseInt(r[5]));
	}
}
