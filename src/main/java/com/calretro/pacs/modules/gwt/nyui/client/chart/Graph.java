package com.calretro.pacs.modules.gwt.nyui.client.chart;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.user.client.ui.FlowPanel;

/**
 * Base of the canvas charts: the panel holds the chart's canvas, and the chart handles the mouse
 * moving over and leaving it. Nothing is drawn until the subclass is given a positive size.
 */
public abstract class Graph extends FlowPanel implements MouseMoveHandler, MouseOutHandler {

	/** Height of the text band at the top and half the height of the hover label (10px font). */
	static final int TEXTOFFSET = 10;

	int width;
	int height;
	float scaleMin;
	float scaleMax;
	int YAXISOFFSET;
	// At least 1, so the x axis line stays inside the canvas.
	int XAXISOFFSET = 1;
	/** Suffix after each value, e.g. " GB". */
	String y_text = "";
	boolean dark_theme = false;

	Canvas mainCanvas;
	Context2d context;

	public Graph() {
	}

	public void setYMeasure(String suffix) {
		this.y_text = suffix;
	}

	public abstract void reSize(int width, int height);

	abstract void makeContent();
}
