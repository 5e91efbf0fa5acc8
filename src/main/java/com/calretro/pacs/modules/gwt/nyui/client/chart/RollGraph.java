/*
 * Draws a rolling column chart on a GWT canvas, with the newest value at the right edge and older
 * values further left. Each addValue call stores the value in a bounded list, widens the scale and
 * rebuilds the canvas if the value falls outside it, then repaints the header and all columns.
 * makeContent must run before any drawing, because it creates the canvas, sets context and
 * computes YAXISOFFSET. Mouse movement turns the distance from the right edge into a column index
 * and overlays that value in a box; mouse-out clears the box with a plain redraw.
 */
package com.calretro.pacs.modules.gwt.nyui.client.chart;

import com.calretro.pacs.modules.gwt.debug.client.Debug;
import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.canvas.dom.client.CssColor;
import com.google.gwt.dom.client.CanvasElement;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.i18n.client.NumberFormat;

import java.util.ArrayList;
import java.util.List;

public class RollGraph extends Graph {

	/**
	 * -1 means no column count was given; then each value gets a 1 px column and storeValue bounds
	 * the list by the width instead.
	 */
	private int columns = -1;
	/**
	 * Recomputed on every draw; onMouseMove divides by the last computed width.
	 */
	private int cwidth;

	/**
	 * Running extremes shown in the header, null until the first drawn value; unlike
	 * scaleMin/scaleMax they never move the axis.
	 */
	Float min;
	Float max;

	private List<Float> values = new ArrayList<Float>();

	/**
	 * The given list itself becomes the store, so later addValue calls append to it and remove
	 * from its front; nothing is redrawn here.
	 */
	public void setValues(List<Float> l){ this.values = l;}

	private void storeValue(float v){
		// With a column count, at most that many values are kept (the oldest are dropped first).
		// Without one, at most width+1 values are kept, and all of them while the width is zero.
		if(this.columns!=-1){
			while(values.size()>=columns && values.size()>0){
				values.remove(0);
			}
		} else if(this.width>0) {
			while(values.size()>this.width){
				values.remove(0);
			}
		}
		values.add(v);
	}

	private double valueSum = 0;

	/**
	 * The widget style changes only for positive sizes, but the fields are always stored. The
	 * rebuilt canvas has axes and labels but no columns until the next addValue or mouse event
	 * draws them.
	 */
	public void reSize(int width, int height){
		Debug.console("RollGraph resize: "+width+"|"+height);

		if(width>0 && height>0){
			setWidth(width+"px");
			setHeight(height+"px");
			this.getElement().getStyle().setWidth(width, Style.Unit.PX);
			this.getElement().getStyle().setHeight(height, Style.Unit.PX);
		}

		this.width = width;
		this.height = height; 


		makeContent();
	}

	public RollGraph(){
		this.getElement().getStyle().setOverflow(Style.Overflow.HIDDEN);
		this.getElement().setClassName("RollGraph");
	}

	public void setColumns(int columns){
		this.columns = columns;
	}

	/**
	 * Builds no canvas, so width and height stay zero and addValue only stores values until reSize
	 * is called.
	 */
	public RollGraph(float scaleMin, float scaleMax, int columns){
		this.scaleMin = scaleMin;
		this.scaleMax = scaleMax;
		this.columns = columns;
	}

	public RollGraph(int width, int height, float scaleMin, float scaleMax, int columns){
		this.width = width;
		this.height = height;
		this.scaleMin = scaleMin;
		this.scaleMax = scaleMax;
		this.columns = columns;

		makeContent();
	}

	public RollGraph(int width, int height, float scaleMin, float scaleMax){
		this.width = width;
		this.height = height;
		this.scaleMin = scaleMin;
		this.scaleMax = scaleMax;

		makeContent();
	}

	/**
	 * Replaces the canvas and its handlers, then sizes the left margin to the widest of the min,
	 * mid and max labels plus 10 px. Labels use plain float text, not the two-decimal format of
	 * the header.
	 */
	void makeContent() {
		this.clear();
		mainCanvas = Canvas.createIfSupported();
		mainCanvas.setStyleName("Chart");
		mainCanvas.addMouseMoveHandler(this);
		mainCanvas.addMouseOutHandler(this);

		CanvasElement canvasElement = mainCanvas.getCanvasElement();

		context = canvasElement.getContext2d();


		context.setFont("10px sans-serif");
		YAXISOFFSET = (int)Math.max( context.measureText(""+scaleMin+y_text).getWidth()+10, context.measureText(""+scaleMax+y_text).getWidth()+10);
		YAXISOFFSET = (int)Math.max(YAXISOFFSET, context.measureText(""+(scaleMin+scaleMax)/2+y_text).getWidth()+10);

		mainCanvas.setPixelSize(width, height);
		mainCanvas.setCoordinateSpaceHeight(height);
		mainCanvas.setCoordinateSpaceWidth(width);

		context.setStrokeStyle(CssColor.make("#ababab"));

		context.beginPath();
		context.moveTo(width, height-XAXISOFFSET);
		context.lineTo(YAXISOFFSET, height-XAXISOFFSET);
		context.lineTo(YAXISOFFSET, 0);
		context.stroke();
		context.closePath();

		context.beginPath();
		context.moveTo(YAXISOFFSET-5, TEXTOFFSET);
		context.lineTo(YAXISOFFSET+1, TEXTOFFSET);
		context.stroke();
		context.closePath();

		context.setFillStyle(CssColor.make("#ababab"));
		context.setTextBaseline(Context2d.TextBaseline.BOTTOM);
		context.fillText(""+scaleMin+y_text, YAXISOFFSET-context.measureText(""+scaleMin+y_text).getWidth()-5, height);
		context.setTextBaseline(Context2d.TextBaseline.MIDDLE);
		context.fillText(""+(scaleMin+scaleMax)/2+y_text, YAXISOFFSET-context.measureText(""+(scaleMin+scaleMax)/2+y_text).getWidth()-5, height/2);
		context.setTextBaseline(Context2d.TextBaseline.TOP);
		context.fillText(""+scaleMax+y_text, (YAXISOFFSET-context.measureText(""+scaleMax+y_text).getWidth()-5), 0);

		this.add(mainCanvas);
	}

	/**
	 * Repaints the header and every column from the stored values without adding one; an empty
	 * list makes the lookup throw and nothing is drawn.
	 */
	private void reDraw(){

		float value;
		try {
			value = values.get(values.size()-1);
		} catch(IndexOutOfBoundsException e){
			return;

		}
		if(this.min == null){
			min = value;
		}
		if(this.max == null){
			max = value;
		}
		if(value>max){
			this.max = value;
		}
		if(value<min){
			this.min = value;
		}

		NumberFormat nf = NumberFormat.getFormat("#.##");
		context.setTextBaseline(Context2d.TextBaseline.TOP);
		context.setTextAlign(Context2d.TextAlign.RIGHT);
		context.clearRect(YAXISOFFSET+5, 0, width, TEXTOFFSET);
		context.setFillStyle(CssColor.make("#ababab"));
		context.fillText("Min: "+nf.format(min)+"   Max: "+nf.format(max)+"   Current: "+nf.format(value), width, 0);

		// Example: width 300, YAXISOFFSET 40, 24 columns gives (300-40)/24 = 10 px per column.
		cwidth = (columns==-1) ? 1 : (this.width-YAXISOFFSET)/columns;
		if(cwidth<1){
			cwidth = 1;
		}
		
		context.clearRect(YAXISOFFSET, TEXTOFFSET, width-YAXISOFFSET, height-XAXISOFFSET-TEXTOFFSET);

		context.setFillStyle(CssColor.make("#6dc5db"));

		int px = width-cwidth;
		int i = 0;

		// Leftover width for the oldest column that would start inside the margin: with the
		// example above, 300-24*10-40 = 20 px, drawn from YAXISOFFSET.
		int rest = columns==-1 ? 1 : width-columns*cwidth-YAXISOFFSET;
		float targety;
		// draw columns from the newest value on the right towards the left
		while(px+cwidth>0 && values.size()-1-i>=0){
			// Value mapped linearly into the plot area: with scale 0..100 a value of 25 tops out a
			// quarter of the plot height above the x-axis line.
			targety = height-XAXISOFFSET-((values.get(values.size()-1-i)-scaleMin)/(this.scaleMax-scaleMin)*(height-XAXISOFFSET-TEXTOFFSET));

			if(px<YAXISOFFSET){
				context.fillRect(YAXISOFFSET, targety, rest, height-XAXISOFFSET-targety);
			} else{
				context.fillRect(px, targety, cwidth, height-XAXISOFFSET-targety);
			}

			px-=cwidth;
			i++;
		}
	}

	/**
	 * Draws/ Adds a new value to the chart and redraws it.
	 * @param value that will be added to the graph
	 */
	public void addValue(float value){
		// Stored even when the size is still zero, so values collected before reSize appear once
		// drawing starts.
		storeValue(value);
		if(this.width==0 || this.height==0){
			return;
		}

		// A value outside the scale becomes the new bound, and the canvas is rebuilt so labels and
		// margin match the wider range before columns are drawn.
		if(value<scaleMin) {
			scaleMin = value;
			makeContent();
		}

		else if(value>scaleMax) {
			scaleMax = value;
			makeContent();

		}

		if(this.min == null){
			min = value;
		}
		if(this.max == null){
			max = value;
		}
		if(value>max){
			this.max = value;
		}
		if(value<min){
			this.min = value;
		}

		NumberFormat nf = NumberFormat.getFormat("#.##");
		context.setTextBaseline(Context2d.TextBaseline.TOP);
		context.setTextAlign(Context2d.TextAlign.RIGHT);
		context.clearRect(YAXISOFFSET+5, 0, width, TEXTOFFSET);
		context.setFillStyle(CssColor.make("#ababab"));
		context.fillText("Min: "+nf.format(min)+"   Max: "+nf.format(max)+"   Current: "+nf.format(value), width, 0);

		cwidth = (columns==-1) ? 1 : (this.width-YAXISOFFSET)/columns;

		if(cwidth<1){
			cwidth = 1;
		}
		
		context.clearRect(YAXISOFFSET, TEXTOFFSET, width-YAXISOFFSET, height-XAXISOFFSET-TEXTOFFSET);

		context.setFillStyle(CssColor.make("#6dc5db"));

		int px = width-cwidth;
		int i = 0;

		int rest = columns==-1 ? 1 : width-columns*cwidth-YAXISOFFSET;
		float targety;
		while(px+cwidth>0 && values.size()-1-i>=0){
			targety = height-XAXISOFFSET-((values.get(values.size()-1-i)-scaleMin)/(this.scaleMax-scaleMin)*(height-XAXISOFFSET-TEXTOFFSET));

			if(px<YAXISOFFSET){
				context.fillRect(YAXISOFFSET, targety, rest, height-XAXISOFFSET-targety);
			} else{
				context.fillRect(px, targety, cwidth, height-XAXISOFFSET-targety);
			}

			px-=cwidth;
			i++;
		}
		
		addMouseOverValue();
	}

	private int mouseOverIndex = -1;
	private boolean mouseOver = false;

	public void onMouseMove(MouseMoveEvent event) {
		if(event.getX()<YAXISOFFSET){
			if(mouseOver){
				reDraw();
			}
			mouseOver = false;
			return;
		}
		mouseOver = true;
		// Columns count from the right edge: width 300, cwidth 10, x 275 gives 25/10 = 2, the
		// third-newest value.
		int col = this.width-event.getX();
		// column width is not known before the first value was drawn
		col/=Math.max(cwidth, 1);
		mouseOverIndex = col;
		reDraw();
		addMouseOverValue();
	}

	private void addMouseOverValue() {
		if(!mouseOver){
			return;
		}

		float value;

		try {
			// An index past the oldest stored value shows 0 instead of failing.
			value = values.get(values.size()-1-mouseOverIndex);
		} catch(IndexOutOfBoundsException e){
			value = 0;
		}
		
		NumberFormat nf = NumberFormat.getFormat("#.##");

		String val = nf.format(value);

		int width = (int)context.measureText(val).getWidth();

		context.setFillStyle(CssColor.make("#ffffff"));
		context.clearRect((this.width)/2-width/2-6, height/3-TEXTOFFSET-1, width+12, TEXTOFFSET*2+2);

		context.setStrokeStyle(CssColor.make("#6dc5db"));
		context.beginPath();
		context.rect((this.width)/2-width/2-5, height/3-TEXTOFFSET, width+10, TEXTOFFSET*2);
		context.stroke();
		context.closePath();

		context.setTextBaseline(Context2d.TextBaseline.MIDDLE);
		context.setTextAlign(Context2d.TextAlign.CENTER);
		if(dark_theme){
			context.setFillStyle(CssColor.make("#bbbbbb"));
		} else {
			context.setFillStyle(CssColor.make("#000000"));
		}
		context.fillText(val, (this.width)/2, height/3);

	}

	public void onMouseOut(MouseOutEvent event) {
		// Resetting the index and flag first makes reDraw leave out the value box.
		mouseOverIndex = -1;
		mouseOver = false;
		reDraw();
	}
	
}
