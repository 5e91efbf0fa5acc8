package com.calretro.rmisubstitute;

import com.calretro.rmisubstitute.iface.EradSession;
import com.calretro.rmisubstitute.iface.RmiDotcomHelper;
import com.calretro.rmisubstitute.iface.RmiHelper;
import com.calretro.rmisubstitute.param.RmiSessionInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>
 * The means of communication between RMISubstitute invocations
 * </p>
 */
public class RMIContext implements Serializable {


    protected static final RmiHelper HELPER = RmiSubstituteStub.getHelper();
    protected static final RmiDotcomHelper DOTCOMHELPER = RmiSubstituteStub.getDotcomHelper();


    private static final String SELFDEVICEID = DOTCOMHELPER.getSelfDeviceID();

	private static final long serialVersionUID = 8410468760437160025L;

    /**
     * the classes that a neighbour's serialized contexts, calls, results and resources may hold:
     * the JDK's java.* classes and this product's own; any other class is refused before it is made
     */
    public static final ObjectInputFilter PEER_CLASSES = ObjectInputFilter.Config.createFilter( "java.**;com.calretro.**;mellevex.**;!*" );

	/**
     * encode this context for transmitting as an http header
     *
     * @param x  the context to encode
     * @return a properties representation suitable for use as an http header
     *
     * @throws IOException  if the context cannot be encoded
     */
    public static String encodeContext(RMIContext x) throws IOException {
        return EPProperties.storeToString(context2Prp(x));
    }
    private static String encode(Serializable x) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            new ObjectOutputStream(baos).writeObject( x );
            return HELPER.base64EncodeToString(baos.toByteArray());
        }
        finally {
            baos.close();
        }
    }

    /**
     * decode an encoded context (properties form or base64 serialized form)
     *
     * @param x the encoded context
     * @return the decoded context
     */
    public static RMIContext decodeContext(String x) throws IOException, ClassNotFoundException {

        if( EPProperties.isFP( x ) ) {
            Properties p = new Properties();
            p.load( new StringReader( x ) );

            return prp2Context( p );
        }

        return (RMIContext)decode(x);
    }
    private static Object decode(String s) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bais = new ByteArrayInputStream(HELPER.parseBase64Binary(s));
        try {
            ObjectInputStream in = new ObjectInputStream( bais );
            in.setObjectInputFilter( PEER_CLASSES );
            return in.readObject();
        }
        finally {
            bais.close();
        }
    }

    public static Properties context2Prp( RMIContext x ) throws IOException {
        Properties p = new Properties();

        StringBuilder sb = new StringBuilder();
        for( String y : x.m_lDevices )
            sb.append( "/" ).append( RmiSessionInfo.myEnc(y) );
        p.setProperty( "m_lDevices", sb.substring(1) );

        if( x.m_extraStuff != null && x.m_extraStuff.size() > 0 )
            p.setProperty( "m_extraStuff", encode( (Serializable)x.m_extraStuff ) );

        if( x.m_sessionInfo != null )
            p.setProperty( "m_sessionInfo", x.m_sessionInfo.strEncode() );

        return p;
    }

    public static RMIContext prp2Context( Properties p ) throws IOException, ClassNotFoundException {
        RmiSessionInfo info = p.containsKey( "m_sessionInfo" ) ? RmiSessionInfo.strDecode( p.getProperty( "m_sessionInfo" ) ) : null;

        List<String> l = new Vector<String>();
        StringTokenizer st = new StringTokenizer( p.getProperty( "m_lDevices" ), "/" );
        while( st.hasMoreElements() )
            l.add( RmiSessionInfo.myDec( st.nextToken() ) );

        RMIContext rv = new RMIContext( info, l );

        if( p.containsKey( "m_extraStuff" ) )
            rv.m_extraStuff = (Map<String,Serializable>) decode( p.getProperty( "m_extraStuff" ) );

        return rv;
    }


    final List<String> m_lDevices;
    Map<String, Serializable> m_extraStuff;
    final RmiSessionInfo m_sessionInfo;

    /**
     * the http request that is currently or recently in progress.
     * If you use this, be aware that it can hang
     * around for a while or be missing completely.
     */
    private transient HttpServletRequest m_request;

    /**
     * the session specifically associated with this context
     */
    private transient EradSession m_session;

    /**
     * @return the Session info for this RMIContext. NB may be from a previous context
     * up the chain.
     */
    public RmiSessionInfo getSessionInfo() { return m_sessionInfo; }

    /**
     * @return the http request (or null) currently pertaining to this
     *    session.
     */
    public HttpServletRequest getRequest() { return m_request; }
    public void setRequest(HttpServletRequest request) {
        m_request = request;
    }

    /**
     * associate a session with this context
     */
    public void setSession(EradSession x) {
        m_session = x;
    }

   /**
     * @return the session associated with this context (or null)
     */
    public EradSession getSession() { return m_session; }


    public RMIContext(RmiSessionInfo si) {
        this(si, Arrays.asList(SELFDEVICEID));
    }
    public RMIContext(RmiSessionInfo si, List<String> l) {
        m_sessionInfo = si;
        m_lDevices = new Vector<String>(l);
        m_extraStuff = new HashMap<String,Serializable>();
    }


    /**
     * @param id to be associated in this context
     * @param rv data to be associated
     * @return whatever was previously associated with that id
     */
    public Serializable addExtra( String id, Serializable rv ) {
        return m_extraStuff.put( id, rv );
    }
    public Serializable getExtra( String id ) {
        return m_extraStuff.get( id );
    }

    boolean addDevID( String s ) {
        if( m_lDevices.contains( s ) )
            return false;

        m_lDevices.add( s );

        return true;
    }

    /**
     * @return the ordered lists of devices used in servicing this request.
     * Not editable. See also getPeer...
     */
    public List<String> getDevices() {
        return Collections.unmodifiableList( m_lDevices );
    }

    /**
     * @return whichever device is immediately downstream from the
     *    current device -- or null.
     */
    public String getPeer() {
        if( m_lDevices.size() > 0 ) {
            String sRv = m_lDevices.get( m_lDevices.size() - 1 );

            if( !SELFDEVICEID.equals( sRv ) )
                return sRv;

            if( m_lDevices.size() > 1 )
                return m_lDevices.get( m_lDevices.size() - 2 );
        }

        return null;
    }


    @Override
    public String toString() {
        return "RMIContext( "+HELPER.toString(m_lDevices)+" )";
    }

	public String getCallerDevice() {
		if(m_lDevices.size() > 1) {
			return m_lDevices.get(m_lDevices.size()-2);
		}
		return null;
	}

    /**
     * FP is a normal java properties "file" marked with a leading prefix comment.
     *
     */
    private static class EPProperties {
        private static final String PREFIX_COMMENT = "#EP_PRP\n";

        static public boolean isFP( String x ) {
            return x != null && x.startsWith( PREFIX_COMMENT );
        }

        static public String storeToString( Properties p ) throws IOException {
            StringWriter sw = new StringWriter();
            p.store( sw, null );
            String s = sw.toString();

            while( s.startsWith( "#" ) )
                s = s.substring( s.indexOf( '\n' )+1 );

            return PREFIX_COMMENT + s;
        }
    }
}
