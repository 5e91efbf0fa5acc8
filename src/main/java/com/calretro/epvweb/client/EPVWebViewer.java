/*
 * Boots the browser viewer. onModuleLoad lays out the page, reads the keyword lists only to log
 * them, and builds the study request from page parameters. loadStudy fetches the study XML and
 * follows redirects. openStudy parses it into m_doc and adds one tile per non-empty series. A 200
 * ms timer then redraws the tiles until each has drawn its image.
 */
package com.calretro.epvweb.client;

import com.calretro.epvlib.erbase.ERSeries;
import com.calretro.epvlib.hanging.CKeywordGlobals;
import com.calretro.epvlib.hanging.CKeywordListData;
import com.calretro.epvlib.view.ERTileView;
import com.calretro.epvweb.shared.ima.ERIma;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of the web viewer: opens the study named by the page's cStudy parameter, streams
 * its images and shows one tile per series under the patient banner.
 */
public class EPVWebViewer implements EntryPoint
{
	/**
	 * Each tile canvas is this many pixels square, and ERTileView scales the image to fit it.
	 */
	static final int TILE_SIZE = 512;

	/**
	 * GWT.create returns the generated async proxy for the EPVWebService RPC interface.
	 */
	final EPVWebServiceAsync service = GWT.create(EPVWebService.class);
	ERDocClient m_doc = new ERDocClient();
	ArrayList<ERTileView> m_tiles = new ArrayList<ERTileView>();
	/** Image id of the getIma call under way, or null. */
	String m_sGetImaCall = null;

	Label m_banner = new Label();
	Label m_error = new Label();
	FlowPanel m_tilePanel = new FlowPanel();

	public void onModuleLoad()
	{
		// The CW3 decoder is not shipped: the image files are raw.
		ERStreamServerConnection.USECW3 = false;

		m_banner.getElement().setId("banner");
		m_error.getElement().setId("error");
		m_error.getElement().getStyle().setColor("red");
		RootPanel.get().add(m_banner);
		RootPanel.get().add(m_error);
		RootPanel.get().add(m_tilePanel);

		Window.addCloseHandler(e -> m_doc.CloseAllStreamServerConnections());

		CKeywordGlobals globals = new CKeywordGlobals();
		Map<String, CKeywordListData> kwdata = new HashMap<String, CKeywordListData>();
		// The result feeds only the log line below, so a failed read does not stop loading.
		boolean kw = CSeriesDescriptorXmlReader.GetKeywordLists(CSeriesDescriptorXmlReader.GetDefault(), globals, kwdata);
		jsConsoleLog("keyword lists " + (kw ? "read" : "failed") + ": " + kwdata.size() + " lists, version " + globals.version);

		String study = Window.Location.getParameter("cStudy");
		if (study == null || study.isEmpty())
		{
			showError("No study given: add ?cStudy=<study UID> to the URL.");
			return;
		}
		String url = Window.Location.getProtocol() + "//" + Window.Location.getHost() + "/EPVWeb/epvweb/epv?cStudy=" + URL.encodeQueryString(study);
		String key = Window.Location.getParameter("cKey");
		// cKey is appended whenever present, even if empty.
		if (key != null)
			url += "&cKey=" + URL.encodeQueryString(key);
		// RefererHost uses the host name without the port, unlike the request host above.
		url += "&RefererHost=" + URL.encodeQueryString(Window.Location.getProtocol() + "//" + Window.Location.getHostName());
		loadStudy(url, study);
	}

	/** Gets the study XML, following the server's <REDIRECT/> to the study's home server. */
	void loadStudy(final String url, final String study)
	{
		jsConsoleLog("EPVWebViewer loading " + url);
		RequestBuilder rb = new RequestBuilder(RequestBuilder.GET, url);
		try
		{
			// The callback runs later, and loadStudy returns right after sending.
			rb.sendRequest(null, new RequestCallback() {
				public void onResponseReceived(Request request, Response response)
				{
					String xml = response.getText();
					// Checks run in order: No-Session, then any non-200 status, then a body
					// starting with <REDIRECT, which restarts loadStudy at the TargetURL header
					// with the same study.
					if ("true".equals(response.getHeader("No-Session")))
						showError("No session: log in first.");
					else if (response.getStatusCode() != Response.SC_OK)
						showError("Study " + study + ": server answered " + response.getStatusCode());
					else if (xml.trim().startsWith("<REDIRECT"))
						loadStudy(response.getHeader("TargetURL"), study);
					else
					{
						String thisUrl = response.getHeader("ThisUrl");
						// A non-empty ThisUrl header replaces the request URL as the server URL
						// handed to the doc.
						openStudy(xml, thisUrl != null && !thisUrl.isEmpty() ? thisUrl : url, study);
					}
				}

				public void onError(Request request, Throwable exception)
				{
					showError("Study " + study + ": " + exception.getMessage());
				}
			});
		}
		catch (Exception e)
		{
			// Failures while sending land here rather than in onError.
			showError("Study " + study + ": " + e.getMessage());
		}
	}

	void openStudy(String xml, String serverURL, String study)
	{
		m_doc.AddDataFromXML(xml, serverURL);
		// Only the doc's first study is shown, and the cast requires it to be an ERStudyClient.
		ERStudyClient pStudy = (ERStudyClient) m_doc.GetStudy(0);
		if (pStudy.NumSeries() == 0)
		{
			showError("Study " + study + " was not found or has no images.");
			return;
		}
		m_banner.setText(pStudy.GetPatientName() + " " + pStudy.m_strPatientAge + " " + pStudy.m_strPatientSex);
		jsConsoleLog("EPVWebViewer study " + pStudy.GetStudyUID() + ": " + pStudy.NumSeries() + " series");

		for (int i = 0; i < pStudy.NumSeries(); i++)
		{
			ERSeries ser = pStudy.GetSeries(i);
			// Series without images get no tile.
			if (ser.NumImages() == 0)
				continue;
			// A tile shows only its series' first image.
			ERTileView tile = new ERTileView(ser.GetImage(0), TILE_SIZE, TILE_SIZE);
			m_tiles.add(tile);
			m_tilePanel.add(tile);
			getIma(tile);
		}

		// Polls instead of reacting to downloads, and the timer cancels itself once updateTiles
		// returns false.
		new Timer() {
			public void run()
			{
				if (!updateTiles())
					cancel();
			}
		}.scheduleRepeating(200);
	}

	/** Draws the tiles' progress and finished images; false once every tile is drawn. */
	boolean updateTiles()
	{
		// Stays false only when every tile reports drawn, so with no tiles the timer stops on its
		// first run.
		boolean more = false;
		for (ERTileView tile : m_tiles)
		{
			// The cast needs each tile image to be an ERImageGLn, which supplies the orientation
			// text and block progress.
			ERImageGLn img = (ERImageGLn) tile.getImage();
			String[] orient = new String[4];
			for (int i = 0; i < 4; i++)
				orient[i] = img.GetOrientationText(i).trim();
			// Every tile is redrawn on every tick, including tiles already drawn.
			if (!tile.update(orient, img.GetCompletionCurrent(), img.GetCompletionTotal()))
				more = true;
		}
		return more;
	}

	void getIma(ERTileView tile)
	{
		String imageID = tile.getImage().getImageID();
		// Only a repeat of the id under way is skipped, so a different id is sent at once and
		// overwrites m_sGetImaCall.
		if (imageID == null || imageID.equals(m_sGetImaCall))
			return;
		m_sGetImaCall = imageID;
		service.getIma(imageID, new ImaInfoCallback(this, tile));
	}

	void imaReceived(ERTileView view, ArrayList<ERIma> list)
	{
		// Clearing the pending id lets the same image be requested again, and the list is only
		// counted, with null counting as 0.
		m_sGetImaCall = null;
		clientLog("Ima info for image " + view.getImage().getImageID() + ": " + (list == null ? 0 : list.size()) + " entries");
	}

	void showError(String msg)
	{
		// Each error replaces the previous message.
		m_error.setText(msg);
		clientLog("ERROR " + msg);
	}

	void clientLog(String msg)
	{
		jsConsoleLog("EPVWebViewer " + msg);
	}

	/**
	 * JSNI call to the console of the host page's window through $wnd.
	 */
	public static native void jsConsoleLog(String msg)
	/*-{
		$wnd.console.log(msg);
	}-*/;
}
