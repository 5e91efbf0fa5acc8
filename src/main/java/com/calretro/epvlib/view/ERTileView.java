package com.calretro.epvlib.view;

import com.calretro.epvlib.erbase.ERImage;
import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.canvas.dom.client.ImageData;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.user.client.ui.Composite;

/**
 * Shows one image on a canvas: while it streams in, its progress; once downloaded, its pixels
 * under the default window and level. The four orientation labels go on the edges
 * (0 top, 1 right, 2 bottom, 3 left).
 */
public class ERTileView extends Composite
{
	ERImage m_pImage;
	Canvas m_canvas;
	int m_nWidth;
	int m_nHeight;

	public ERTileView(ERImage pImage, int width, int height)
	{
		m_pImage = pImage;
		m_nWidth = width;
		m_nHeight = height;
		m_canvas = Canvas.createIfSupported();
		m_canvas.setCoordinateSpaceWidth(width);
		m_canvas.setCoordinateSpaceHeight(height);
		m_canvas.getElement().getStyle().setMargin(2, Unit.PX);
		initWidget(m_canvas);
	}

	public ERImage getImage()
	{
		return m_pImage;
	}

	/**
	 * Draws the progress (current of total blocks) or the downloaded image, and the labels.
	 * Returns true once the image is drawn.
	 */
	public boolean update(String[] orientation, int current, int total)
	{
		boolean done = m_pImage.IsDownloaded() && m_pImage.pTexels != null;
		Context2d ctx = m_canvas.getContext2d();
		ctx.setFillStyle("black");
		ctx.fillRect(0, 0, m_nWidth, m_nHeight);
		ctx.setFont("14px sans-serif");
		if (done)
			drawImage(ctx);
		else
		{
			ctx.setFillStyle("#aaa");
			ctx.setTextAlign(Context2d.TextAlign.CENTER);
			ctx.fillText("Loading " + current + " / " + total, m_nWidth / 2, m_nHeight / 2);
		}

		ctx.setFillStyle("yellow");
		ctx.setTextAlign(Context2d.TextAlign.LEFT);
		ctx.fillText(m_pImage.GetParentSeries().GetSeriesDescription(), 6, 18);
		ctx.setTextAlign(Context2d.TextAlign.CENTER);
		ctx.fillText(orientation[0], m_nWidth / 2, 18);
		ctx.fillText(orientation[2], m_nWidth / 2, m_nHeight - 8);
		ctx.setTextAlign(Context2d.TextAlign.RIGHT);
		ctx.fillText(orientation[1], m_nWidth - 6, m_nHeight / 2);
		ctx.setTextAlign(Context2d.TextAlign.LEFT);
		ctx.fillText(orientation[3], 6, m_nHeight / 2);
		return done;
	}

	/** The image, scaled to fit the tile and centred. */
	void drawImage(Context2d ctx)
	{
		int w = m_pImage.SizeX();
		int h = m_pImage.SizeY();
		Canvas img = Canvas.createIfSupported();
		img.setCoordinateSpaceWidth(w);
		img.setCoordinateSpaceHeight(h);
		Context2d imgCtx = img.getContext2d();
		ImageData data = imgCtx.createImageData(w, h);
		float window = m_pImage.GetDefaultWLWindow();
		float level = m_pImage.GetDefaultWLLevel();
		fillGray(data, m_pImage.pTexels, m_pImage.BytesPerVoxel(), level - window / 2, window);
		imgCtx.putImageData(data, 0, 0);

		double scale = Math.min((double)m_nWidth / w, (double)m_nHeight / h);
		double dw = w * scale;
		double dh = h * scale;
		ctx.drawImage(img.getCanvasElement(), (m_nWidth - dw) / 2, (m_nHeight - dh) / 2, dw, dh);
	}

	/**
	 * Maps the voxels (1 byte unsigned, or 2 bytes signed little-endian) to gray: low is black,
	 * low+window white. A window of 0 or less takes the range of the voxels.
	 */
	static native void fillGray(ImageData data, Object texels, int bytesPerVoxel, double low, double window)
	/*-{
		var n = data.width * data.height;
		var buf = texels.buffer ? texels.buffer : texels;
		var off = texels.byteOffset ? texels.byteOffset : 0;
		var src = bytesPerVoxel == 2 ? new Int16Array(buf, off, n) : new Uint8Array(buf, off, n);
		if (window <= 0) {
			low = Infinity;
			var high = -Infinity;
			for (var i = 0; i < n; i++) {
				low = Math.min(low, src[i]);
				high = Math.max(high, src[i]);
			}
			window = Math.max(1, high - low);
		}
		var d = data.data;
		for (var i = 0; i < n; i++) {
			var v = (src[i] - low) * 255 / window;
			d[4 * i] = d[4 * i + 1] = d[4 * i + 2] = v;
			d[4 * i + 3] = 255;
		}
	}-*/;
}
