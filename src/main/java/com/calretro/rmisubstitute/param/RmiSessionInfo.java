/*
 * Holds one session's seven values and turns them into a single semicolon-separated string and
 * back. Each field is URL-encoded, dates are written as epoch milliseconds, and null is written as
 * "@NULL@".
 */
package com.calretro.rmisubstitute.param;

import com.calretro.rmisubstitute.call.proliferate.ProliferateItem;

import java.io.Serializable;
import java.util.Date;

public class RmiSessionInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public final String m_sessionId;
	public final String m_userId;
	public final Integer m_locationId;
	public final Date m_signOn;
	public final Date m_lastSeen;
	public final String m_signStat;
	public final String m_timeZoneID;

	public RmiSessionInfo(String sessionId, String userId, Integer locationId, Date signOn, Date lastSeen, String signStat, String timeZoneID) {
		m_sessionId = sessionId;
		m_userId = userId;
		m_locationId = locationId;
		m_signOn = signOn;
		m_lastSeen = lastSeen;
		m_signStat = signStat;
		m_timeZoneID = timeZoneID;
	}

	private static final String NULL = "@NULL@";

	public static String myEnc(Object o) {
		if (o==null)
			return NULL;
		// A Date becomes its millisecond value, for example "1000" for one second after the epoch,
		// and myDecDate reads that number back.
		if ( o instanceof Date )
			o = ((Date)o).getTime();
		return ProliferateItem.URLEncodeUTF8(o.toString());
	}
	public static String myDec(String s) {
		if (NULL.equals(s))
			return null;
		return ProliferateItem.URLDecodeUTF8(s);
	}
	private static Long myDecLong(String s) {
		s = myDec(s);
		// Long.decode also accepts signs and 0x or # hex prefixes, not only plain decimal digits.
		return s==null?null:Long.decode(s);
	}
	private static Integer myDecInt(String s) {
		s = myDec(s);
		return s==null?null:Integer.decode(s);
	}
	private static Date myDecDate(String s) {
		Long l = myDecLong(s);
		return l==null ? null : new Date(l);
	}

	public String strEncode() {
		return myEnc(m_sessionId) +	";" +
			   myEnc(m_userId) +	";" +
			   myEnc(m_locationId) + ";" +
			   myEnc(m_signOn) +	";" +
			   myEnc(m_lastSeen) +	";" +
			   myEnc(m_signStat) +	";" +
			   myEnc(m_timeZoneID);
	}
	
	public static RmiSessionInfo strDecode(String s) {
		// A limit of -1 keeps empty trailing fields, and any field past the end of the array
		// becomes null. For example, "abc;u1" gives session "abc" and user "u1", and the other
		// five values are null.
		String[] args = s.split(";", -1);
		int i=0;
		String m_sessionId_		= i<args.length ? myDec(args[i++])		: null;
		String m_userId_		= i<args.length ? myDec(args[i++])		: null;
		Integer m_locationId_	= i<args.length ? myDecInt(args[i++])	: null;
		Date m_signOn_			= i<args.length ? myDecDate(args[i++])	: null;
		Date m_lastSeen_		= i<args.length ? myDecDate(args[i++])	: null;
		String m_signStat_	    = i<args.length ? myDec(args[i++]) 		: null;
		String m_timeZoneID_	= i<args.length ? myDec(args[i++]) 		: null;
		
		return new RmiSessionInfo( m_sessionId_
								  ,m_userId_
								  ,m_locationId_
								  ,m_signOn_
								  ,m_lastSeen_
								  ,m_signStat_
								  ,m_timeZoneID_);
	}	
}
