package mellevex.jsputil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

/**
 * The web viewer's study description and image values, from the study tables (EPV_STUDY,
 * EPV_SERIES, EPV_IMAGE) and the image repository (setting IMAGE_REPOSITORY).
 *
 * The study XML, read by the server (ERDocServer) and the client (ERStudyXMLParserGWT) alike:
 * <pre>
 * &lt;study uid patientid patientname studydate cws="0|1" dob age="045Y" sex accn desc
 *        wsport wssport ssport sssport streamformat="cw3" codec="raw"&gt;
 *   &lt;series num uid desc mod&gt;
 *     &lt;image file sx sy bpv frame ident nr frameref spx spy origin="x,y,z" tl="x,y,z"
 *            orient="x,y,z,x,y,z" ww wl lo="0|1" po="R,B" sop attach th/&gt; ...
 *   &lt;/series&gt; ...
 * &lt;/study&gt;
 * </pre>
 * Every attribute is always present (empty when unknown). ws/wss ports are the websocket
 * server's (JETTY_PORT, JETTY_PORT_SECURE); ss/sss ports the stream server's, the same server.
 * streamformat is for ERStudyClient.setStreamFormat ("cw3": the stream server's pull mode);
 * codec "raw" means the image files are raw pixels. An image's file is its id and names
 * IMAGE_REPOSITORY/&lt;study uid&gt;/&lt;file&gt;.raw; frame is its frame number, ident its identity
 * in the series, nr its image number, orient the row and column direction cosines, po the
 * patient orientation of the right and bottom edge ("" when unknown), th the thumbnail width
 * (0: none; its file is &lt;file&gt;_th.raw). ww and wl are the window width and level in stored
 * pixel values (the viewer draws those): the table's, in modality units, through the rescale
 * slope and intercept.
 */
public class StudyToolbox {

  /** The file of an image (name as in the XML, with extension) in the repository. */
  public static File getImageFile(String studyUID, String fileName) {
    return new File(new File(IMEnvBase.getEnv("IMAGE_REPOSITORY"), studyUID), fileName);
  }

  /**
   * @return the study XML (see above); "" when the study does not exist. userIP and key are not
   *         used.
   */
  public static String getStudyDescriptionXML(Session session, String studyUID, String userIP, String key) throws SQLException {
    Connection con = IMEnv.getDB();
    StringBuilder xml = new StringBuilder();
    try (PreparedStatement ps = con.prepareStatement("SELECT PATIENTID, PATIENTNAME, STUDYDATE, BIRTHDATE, AGE, SEX, ACCESSION, DESCRIPTION FROM EPV_STUDY WHERE STUDYUID=?")) {
      ps.setString(1, studyUID);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) return "";
        xml.append("<study");
        attr(xml, "uid", studyUID);
        attr(xml, "patientid", rs.getString(1));
        attr(xml, "patientname", rs.getString(2));
        attr(xml, "studydate", rs.getString(3));
        attr(xml, "cws", "0");
        attr(xml, "dob", rs.getString(4));
        attr(xml, "age", rs.getString(5));
        attr(xml, "sex", rs.getString(6));
        attr(xml, "accn", rs.getString(7));
        attr(xml, "desc", rs.getString(8));
        attr(xml, "wsport", IMEnvBase.getEnv("JETTY_PORT"));
        attr(xml, "wssport", IMEnvBase.getEnv("JETTY_PORT_SECURE"));
        attr(xml, "ssport", IMEnvBase.getEnv("JETTY_PORT"));
        attr(xml, "sssport", IMEnvBase.getEnv("JETTY_PORT_SECURE"));
        attr(xml, "streamformat", "cw3");
        attr(xml, "codec", "raw");
        xml.append(">");
      }
    }
    try (PreparedStatement ps = con.prepareStatement("SELECT SERIESUID, SERIESNUMBER, DESCRIPTION, MODALITY FROM EPV_SERIES WHERE STUDYUID=? ORDER BY SERIESNUMBER");
        PreparedStatement psi = con.prepareStatement("SELECT IMAGEID, SIZEX, SIZEY, BYTESPERVOXEL, FRAMENUM, IMAGENUMBER, SPACINGX, SPACINGY, POSITION, ORIENTATION,"
            + " WINDOWWIDTH, WINDOWCENTER, PATIENTORIENTATION, SOPCLASSUID, THUMBSIZE, RESCALESLOPE, RESCALEINTERCEPT FROM EPV_IMAGE WHERE SERIESUID=? ORDER BY IMAGENUMBER, FRAMENUM")) {
      ps.setString(1, studyUID);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          xml.append("<series");
          attr(xml, "num", rs.getString(2));
          attr(xml, "uid", rs.getString(1));
          attr(xml, "desc", rs.getString(3));
          attr(xml, "mod", rs.getString(4));
          xml.append(">");
          psi.setString(1, rs.getString(1));
          try (ResultSet ri = psi.executeQuery()) {
            for (int ident = 0; ri.next(); ident++) {
              xml.append("<image");
              attr(xml, "file", ri.getString(1));
              attr(xml, "sx", ri.getString(2));
              attr(xml, "sy", ri.getString(3));
              attr(xml, "bpv", ri.getString(4));
              attr(xml, "frame", ri.getString(5));
              attr(xml, "ident", Integer.toString(ident));
              attr(xml, "nr", ri.getString(6));
              attr(xml, "frameref", "0");
              attr(xml, "spx", ri.getString(7));
              attr(xml, "spy", ri.getString(8));
              attr(xml, "origin", ri.getString(9));
              attr(xml, "tl", ri.getString(9));
              attr(xml, "orient", ri.getString(10));
              attr(xml, "ww", Float.toString(ri.getFloat(11) / ri.getFloat(16)));
              attr(xml, "wl", Float.toString((ri.getFloat(12) - ri.getFloat(17)) / ri.getFloat(16)));
              attr(xml, "lo", "0");
              attr(xml, "po", ri.getString(13));
              attr(xml, "sop", ri.getString(14));
              attr(xml, "attach", "");
              attr(xml, "th", ri.getString(15));
              xml.append("/>");
            }
          }
          xml.append("</series>");
        }
      }
    }
    return xml.append("</study>").toString();
  }

  private static void attr(StringBuilder xml, String name, String value) {
    xml.append(' ').append(name).append("=\"");
    if (value != null)
      xml.append(value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"));
    xml.append('"');
  }

  /**
   * Hounsfield values inside the ellipse that fills the pixel box (x1,y1)-(x2,y2) of the image
   * (z is not used): the stored pixels (little-endian, signed when 2 bytes per voxel) times the
   * rescale slope plus the intercept.
   *
   * @return {mean, standard deviation}; NaN for both when the image, its file or the pixels are
   *         missing
   */
  public static float[] getImageLightDataStatic(Session session, String img, String studyUID, float[] ellipse) {
    float[] none = { Float.NaN, Float.NaN };
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT SIZEX, SIZEY, BYTESPERVOXEL, RESCALESLOPE, RESCALEINTERCEPT FROM EPV_IMAGE WHERE IMAGEID=?")) {
      ps.setString(1, img);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) return none;
        int sx = rs.getInt(1), sy = rs.getInt(2), bpv = rs.getInt(3);
        float slope = rs.getFloat(4), intercept = rs.getFloat(5);
        byte[] pixels = new byte[sx * sy * bpv];
        try (RandomAccessFile f = new RandomAccessFile(getImageFile(studyUID, img + ".raw"), "r")) {
          f.readFully(pixels);
        }
        double cx = (ellipse[0] + ellipse[3]) / 2.0, cy = (ellipse[1] + ellipse[4]) / 2.0;
        double rx = Math.abs(ellipse[3] - ellipse[0]) / 2.0, ry = Math.abs(ellipse[4] - ellipse[1]) / 2.0;
        double sum = 0, sum2 = 0;
        int n = 0;
        for (int y = Math.max(0, (int) Math.floor(cy - ry)); y <= Math.min(sy - 1, (int) Math.ceil(cy + ry)); y++) {
          for (int x = Math.max(0, (int) Math.floor(cx - rx)); x <= Math.min(sx - 1, (int) Math.ceil(cx + rx)); x++) {
            double dx = rx == 0 ? 0 : (x - cx) / rx, dy = ry == 0 ? 0 : (y - cy) / ry;
            if (dx * dx + dy * dy > 1) continue;
            int i = (y * sx + x) * bpv;
            int v = bpv == 2 ? (short) ((pixels[i] & 0xff) | (pixels[i + 1] << 8)) : pixels[i] & 0xff;
            double hu = v * slope + intercept;
            sum += hu;
            sum2 += hu * hu;
            n++;
          }
        }
        if (n == 0) return none;
        double mean = sum / n;
        return new float[] { (float) mean, (float) Math.sqrt(Math.max(0, sum2 / n - mean * mean)) };
      }
    } catch (SQLException | IOException e) {
      Helper.ERRORLOG("Hounsfield values of " + img + ": " + e);
      return none;
    }
  }
}
