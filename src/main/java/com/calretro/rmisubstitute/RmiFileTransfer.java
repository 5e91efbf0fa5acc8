/*
 * Moves a file or directory tree between devices as a zip stream. On the serving side,
 * sendResource either zips a local file into the HTTP response, STORED or DEFLATED as the
 * request's Deflated header asks, or, when the resource lies further along, relays the bytes
 * fetched from the next device unchanged. On the fetching side, fetchResource asks
 * RMISubstituteCore for the resource and unpacks the incoming zip into a target directory, or into
 * a temp directory that the resource then moves into place. A RMI_RESOURCE_STATUS header of
 * NOT_FOUND is how a missing file is signalled between the two sides.
 */
package com.calretro.rmisubstitute;

import com.calretro.rmisubstitute.iface.RmiHelper;
import com.calretro.rmisubstitute.param.FileResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RmiFileTransfer {
    /**
     * Name of both the property sent with a fetch and the request header read in sendResource; its
     * value is "true" or "false".
     */
    private static final String DEFLATED = "Deflated";
    /**
     * Header set by sendResource when the local file is absent; accept in both consumers returns
     * false when it holds RESOURCE_NOT_FOUND.
     */
    static final String RESOURCE_STATUS_HEADER = "RMI_RESOURCE_STATUS";
    static final String RESOURCE_NOT_FOUND = "NOT_FOUND";

    protected static final RmiHelper HELPER = RmiSubstituteStub.getHelper();
    /**
     * Copy buffer size in bytes used when relaying a resource from the next device.
     */
    private static final int PROXYBUFFERLENGTH = 10240;

    /**
     * Reads the whole file once to compute its CRC-32, which a STORED zip entry needs before its
     * data is written; a read of zero or fewer bytes ends the loop.
     */
    static long crc( File f ) throws FileNotFoundException, IOException {
        byte buffer[] = new byte[2048];
        InputStream is = null;
        CRC32 rv = new CRC32();

        try {
            is = new FileInputStream(f);
            int n;

            while( 0 < (n=is.read(buffer)) )
                rv.update(buffer, 0, n);
        }
        finally {
            try { is.close(); } catch( Throwable t ) {}
        }

        return rv.getValue();
    }

    /**
     * Zips dir, a file or a directory, into zos with entry names rooted at its own name, so a
     * directory data holding a.txt yields entries "data/" and "data/a.txt". The stream is left
     * open for the caller to close.
     */
    public static void pack( File dir, ZipOutputStream zos, Method th ) throws IOException {
        pack( dir, zos, th, "" );
    }
    /**
     * Recursive worker; sRelative is the entry path of the parent, empty at the top, and a null or
     * missing file adds nothing.
     */
    private static void pack( File dir, ZipOutputStream zos, Method th, String sRelative ) throws IOException {
        if( dir != null && dir.exists() ) {
            String sPath = dir.getName();
            if( sRelative != null && sRelative.length() > 0 )
                sPath = sRelative + "/" + sPath;

            byte buffer[] = new byte[2048];
            long lTime = dir.lastModified();

            if( dir.isDirectory() ) {
                // The trailing slash marks the entry as a directory; it carries the directory's
                // modification time so unpack can restore it.
                ZipEntry ze = new ZipEntry( sPath + "/" );
                ze.setTime( lTime );
                zos.putNextEntry( ze );

                for( File f : dir.listFiles() )
                    pack( f, zos, th, sPath );
            }
            else {
                int n;
                InputStream is = null;

                try {
                    is = new FileInputStream( dir );
                    ZipEntry ze = new ZipEntry( sPath.toString() );
                    ze.setTime( lTime );
                    // For STORED, ZipOutputStream requires CRC and size to be known before
                    // putNextEntry, hence the extra pass over the file through crc; DEFLATED
                    // entries get them computed while writing.
                    ze.setMethod( th.method );

                    if( th == Method.STORED ) {
                        ze.setCrc( crc( dir ) );
                        ze.setSize( dir.length() );

                        // it does this itself...
                        ze.setCompressedSize( -1 );
                    }

                    zos.putNextEntry( ze );
                    while( 0 < (n = is.read(buffer) ) )
                        zos.write( buffer, 0, n );
                }
                finally {
                    try { is.close(); } catch( Throwable t2 ) {}
                }
            }
        }
    }

    /**
     * Extracts every entry under baseDir, nudging the tracker per buffer written so a long
     * transfer is seen as active. Directory times are restored only after all files are written,
     * since creating files inside a directory changes its modification time.
     */
    private static void unpack( File baseDir, ZipInputStream zis, RMISubstituteCore.ActivityTracker track) throws IOException {
        ZipEntry ze = null;
        OutputStream os = null;
        byte buffer[] = new byte[2048];
        Deque<DirEntry> stackExcerptDirs = new LinkedList<DirEntry>();
        int n;
        // The trailing separator keeps a sibling with a shared prefix from passing the check
        // below: without it, base /t/x would match an entry resolving to /t/xy/a.
        String sBasePath = baseDir.getCanonicalPath() + File.separator;

        while( null != (ze=zis.getNextEntry()) ) {
            // An entry named ../y/a under /t/x resolves to /t/y/a and is refused with an
            // IOException, which stops the unpack with earlier entries already written.
            File f = new File( baseDir, ze.getName() );

            // refuse entries that would land outside the target directory
            if( !(f.getCanonicalPath() + File.separator).startsWith( sBasePath ) )
                throw new IOException( "Zip entry outside of target directory: " + ze.getName() );

            if( ze.isDirectory() ) {
                f.mkdirs();
                // push puts each directory at the head, so the loop below visits them from the
                // last seen to the first.
                stackExcerptDirs.push( new DirEntry( f, ze.getTime() ) );
            }
            else {
                try {
                    os = new FileOutputStream( f );
                    while( 0 < (n = zis.read(buffer)) ) {
                        track.nudge();
                        os.write( buffer, 0, n );
                        }
                }
                finally {
                    try { os.close(); } catch( Throwable t2 ) {}
                }

                 // Set after the stream is closed, so no later write replaces the entry's time.
                 f.setLastModified(ze.getTime());
            }
        }

        // process directories now
        for( DirEntry dirEntry : stackExcerptDirs )
            dirEntry.f.setLastModified( dirEntry.lTime );
    }

    /**
     * Pairs a created directory with the time its zip entry carried, for the deferred timestamp
     * pass in unpack.
     */
    static class DirEntry {
        File f;
        long lTime;

        DirEntry(File f, long l ) {
            this.f = f;
            lTime = l;
        }
    }




    /**
     * Zips fSrc into a new file fDest, replacing it if present, and closes the stream even when
     * packing fails.
     */
    static void pack( File fSrc, File fDest, Method th ) throws FileNotFoundException, IOException {
        ZipOutputStream zos = null;

        try {
            zos = new ZipOutputStream( new FileOutputStream( fDest ) );
            pack( fSrc, zos, th );
        }
        finally {
            try { zos.close(); } catch( Throwable t3 ) {}
        }
    }

    /**
     * Unpacks the zip file fSrc into baseDir, closing the stream afterwards.
     */
    static void unpack( File baseDir, File fSrc, RMISubstituteCore.ActivityTracker track ) throws FileNotFoundException, IOException {
        ZipInputStream zis = null;

        try {
            zis = new ZipInputStream( new FileInputStream( fSrc ) );

            unpack( baseDir, zis, track );
        }
        finally {
            try {
                zis.close();
            }
            catch( Throwable th ) {
            }
        }
    }

    /**
     * Manual test run that fetches several resources from device v80-coc into temp or explicit
     * directories. The later cases are wrapped so that an expected failure, such as a target that
     * is a file or not writable, prints its trace and the run continues.
     */
    public static void main( String saArgs[] ) throws Exception {

        System.out.println( "fetching FileTransferTestDir" );
        FileResource.DeviceIdResolver resolverV80COC = new FileResource.DeviceIdResolver("v80-coc");
        fetchResource(new FileResource.EnvRelativeFileResource("TMP", "FileTransferTestDir", resolverV80COC), true);

        System.out.println( "fetching FileTransferTestFile1 to /home/medsrv/tmp/rftTemp" );
        fetchResource(new FileResource.EnvRelativeFileResource("TMP", "FileTransferTestFile1.txt", resolverV80COC), true, new File("/home/medsrv/tmp/rftTemp"));

        System.out.println( "fetching FileTransferTestFile2" );
        fetchResource(new FileResource.EnvRelativeFileResource("TMP", "FileTransferTestFile2.bin", resolverV80COC), true);

	    try {
		    System.out.println("fetching FileTransferTestFile3");
		    fetchResource(new FileResource.EnvRelativeFileResource("TMP", "FileTransferTestFile3.bin", resolverV80COC), true);
	    } catch(Throwable t) {
		    t.printStackTrace();
	    }
	    try {
		    System.out.println("fetching FileTransferTestFile2 to /root");
		    fetchResource(new FileResource.EnvRelativeFileResource("TMP", "FileTransferTestFile2.bin", resolverV80COC), true, new File("/root"));
	    } catch(Throwable t) {
		    t.printStackTrace();
	    }
	    try {
		    System.out.println("fetching FileTransferTestFile2 to /root/newDir");
		    fetchResource(new FileResource.EnvRelativeFileResource("TMP", "FileTransferTestFile2.bin", resolverV80COC), true, new File("/root/newDir"));
	    } catch(Throwable t) {
		    t.printStackTrace();
	    }
	    try {
		    System.out.println("fetching FileTransferTestFile2 to /home/medsrv/.ssh/authorized_keys");
		    fetchResource(new FileResource.EnvRelativeFileResource("TMP", "FileTransferTestFile2.bin", resolverV80COC), true, new File("/home/medsrv/.ssh/authorized_keys"));
	    } catch(Throwable t) {
		    t.printStackTrace();
	    }

        System.out.println( "done" );
    }


    /**
     * Fetches from the device just downstream in ctx's device list, as getPeer picks it, into a
     * temp directory.
     */
    public static void fetchResource(final RMIContext ctx, final FileResource resource, boolean fDeflate) throws LocalException, IOException {
        fetchResource(resource, ctx.getPeer(), fDeflate);
    }

    /**
     * Uses the device resolved by the resource and a temp directory.
     */
    public static void fetchResource(final FileResource resource, boolean fDeflate) throws Exception {
        fetchResource(resource, fDeflate, null);
    }

    /**
     *
     * @param resource the resource to fetch
     * @param fDeflate whether the transfer should be deflated
     * @param targetDir the directory the stuff will be unpacked into, or null to use resource.createTemp()
     * @throws Exception
     */
	public static void fetchResource(final FileResource resource, boolean fDeflate, File targetDir) throws Exception {
		// A null device means the resource is local or has no resolver, so there is nowhere to
		// fetch from.
		if( resource.getDeviceToward() == null )
            throw new LocalException( "Called for local resource or with a FileResource with no device resolver" );

		fetchResource(resource, resource.getDeviceToward(), fDeflate, targetDir);
	}

	public static void fetchResource(final FileResource resource, String deviceToward, boolean fDeflate) throws LocalException, IOException {
		fetchResource(resource, deviceToward, fDeflate, null);
	}

    /**
	 *
     * @param resource the resource to fetch
     * @param deviceToward the device to fetch from
     * @param fDeflate whether the transfer should be deflated
     * @param targetDir the directory the stuff will be unpacked into, or null to use resource.createTemp()
     * @throws LocalException
     * @throws IOException
     */
	public static void fetchResource(final FileResource resource, final String deviceToward, boolean fDeflate, final File targetDir) throws LocalException, IOException {
        // An existing target must be a writable directory and a missing one is created with its
        // parents; these checks run before any network call.
        if (targetDir != null) {
			if (targetDir.exists()) {
				if (!targetDir.isDirectory()) {
					throw new IOException("Failed to use temp directory " + targetDir.getAbsolutePath() + ", it is a file.");
				}
				if (!targetDir.canWrite()) {
					throw new IOException("Failed to use temp directory " + targetDir.getAbsolutePath() + ", it is not writable.");
				}
			} else {
				if (!targetDir.mkdirs()) {
					throw new IOException("Failed to create temp directory " + targetDir.getAbsolutePath());
				}
			}
		}

        Properties prp = new Properties();
        // Sent along with the request; the serving side reads it as a header to choose DEFLATED
        // over STORED.
        prp.setProperty( DEFLATED, "" + fDeflate );

        // A fresh context with no session info, so its device list starts with this device alone.
        RMISubstituteCore.fetchResource(
            new RMIContext( null ),
            deviceToward,
            resource,
            new RMISubstituteCore.StreamConsumer() {
                @Override
                public void consume( InputStream is, RMISubstituteCore.ActivityTracker sink) throws IOException {
                    // With no target the zip goes to a temp directory from the resource, which
                    // moveTempToPlace then puts in position; a nonzero result becomes an
                    // IOException.
                    File tempDir = (targetDir == null) ? resource.createTemp() : targetDir;
                    ZipInputStream zis = null;

                    try {
                        zis = new ZipInputStream( is );
                        RmiFileTransfer.unpack( tempDir, zis, sink );

						if (targetDir == null) {
							if (resource.moveTempToPlace(tempDir) != 0)
								throw new IOException("Could not put " + resource + " in place");
						}
                    }
                    finally {
                        try { zis.close(); } catch(Throwable th) {}
                    }
                }
                @Override
                public boolean accept( HttpURLConnection x) throws IOException {
                    // Returns false only when the server marked the resource NOT_FOUND; an absent
                    // header counts as found.
                    return ! RESOURCE_NOT_FOUND.equals( x.getHeaderField(RESOURCE_STATUS_HEADER) );
                }
            },
            prp,
            null
            );
    }

    /**
     * Serves one resource to a fetching device. When the resource resolves to another device, the
     * request is relayed there with the same context and deflate choice and its zip bytes copied
     * to the response; otherwise the local file is zipped straight into the response.
     */
    static void sendResource( RMIContext ctx, final FileResource fr, HttpServletRequest req, HttpServletResponse res )
            throws Exception
    {
        // An absent header or any value but "true" selects STORED.
        final boolean fDeflate = "true".equals( req.getHeader(DEFLATED) );
        String sDev = fr.getDeviceToward();

        final ServletOutputStream os = res.getOutputStream();

        if( sDev != null ) {
            Properties prp = new Properties();
            prp.setProperty( DEFLATED, "" + fDeflate );

            try {
                RMISubstituteCore.fetchResource(
                    ctx,
                    sDev,
                    fr,
                    new RMISubstituteCore.StreamConsumer() {

                        @Override
                        public void consume( InputStream is, RMISubstituteCore.ActivityTracker sink ) throws IOException {
                            byte baBuffer[] = new byte[PROXYBUFFERLENGTH];
                            int iBytesRead;
                            int i_lengthOfRestCall = 0;
                            // Copies the zip bytes without unpacking them, nudging the tracker
                            // each buffer so the relay is not seen as idle.
                            while (0 < (iBytesRead = is.read(baBuffer))) {
                                sink.nudge();
                                os.write(baBuffer, 0, iBytesRead);

                                i_lengthOfRestCall += iBytesRead;
                            }
                        }

                        @Override
                        public boolean accept( HttpURLConnection x) throws IOException {
                            return ! RESOURCE_NOT_FOUND.equals( x.getHeaderField(RESOURCE_STATUS_HEADER) );
                        }

                        },
                    prp,
                    res
                    );
            }
            catch( java.io.FileNotFoundException fnf ) {
            }
        }
        else {
            File f = fr.getAbsolute();

            // A missing file yields only the status header and an empty body, which the fetching
            // side's accept answers with false.
            if( f == null || ! f.exists() ) {
                HELPER.DEBUG( "Resource " + fr.toString() + " does not exist" );
                res.setHeader( RESOURCE_STATUS_HEADER, RESOURCE_NOT_FOUND );
            }
            else {
                ZipOutputStream zos = null;

                try {
                    // Closing zos in the finally writes the zip's central directory and also
                    // closes the servlet output stream.
                    zos = new ZipOutputStream( os );
                    pack( f, zos, (fDeflate ? Method.DEFLATED : Method.STORED) );
                }
                finally {
                    try { zos.close(); } catch( Throwable t4 ) {}
                }
            }
        }
    }

    /**
     * Maps the two zip storage methods to their ZipEntry constants for use in pack.
     */
    public enum Method {
        DEFLATED(ZipEntry.DEFLATED),
        STORED(ZipEntry.STORED);

        Method( int xiOption ) { method = xiOption; }
        int method;
    }

}
