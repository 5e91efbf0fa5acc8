package com.calretro.pacs.modules.gwt.nyui.client.chart;

import com.calretro.pacs.modules.gwt.datastructure.coord.Coord;
import com.calretro.pacs.modules.gwt.nyui.client.DistinguishableColors;
import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.canvas.dom.client.CssColor;
import com.google.gwt.dom.client.CanvasElement;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.i18n.client.NumberFormat;

import java.util.List;

/**
 * Stacked column chart: each inner list of data is one column, and its entries stack bottom-up,
 * coloured by their position in the list.
 */
public class ColumnGraph extends Graph {

	private List<String> categories;
	private List<String> titles;
	private List<List<Float>> data;
	Context2d context;
	private boolean maxFromData;

	public void reSize(int width, int height) {

		// The CSS size is applied only for positive sizes, but the fields are stored anyway;
		// makeContent then draws nothing until both are positive.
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

	/**
	 * Sets the Data for the displayed graph. Call makeContent after completion of data and to update display
	 * The scale follows the new data unless a max was given to the constructor.
	 * @param data values
	 */
	public void setData(List<List<Float>> data) {
		this.data = data;
		if(maxFromData || scaleMax<=0){
			this.getMaxVal();
		}
	}

	public ColumnGraph(){
	}

	/**
	 * Creates a Bar Graph
	 * If no max value is specified, the highest value will be used
	 * @param data values
	 */
	public ColumnGraph(List<List<Float>> data) {
		this.data = data;
		this.getMaxVal();

		makeContent();
	}

	/**
	 * Creates a Bar Graph
	 * If no max value is specified, the highest value will be used
	 * @param data values
	 * @param names titles of the columns
	 */
	public ColumnGraph(List<List<Float>> data, List<String> names) {
		this.data = data;
		this.getMaxVal();
		this.setTitles(names);

		makeContent();
	}

	/**
	 * Creates a Bar Graph with the specified suffix following each Value on the End of the Y-Axes
	 * If no max value is specified, the highest value will be used
	 * @param data values
	 * @param names titles of the columns
	 * @param sufix suffix following each Value on the End of the Y-Axes
	 */
	public ColumnGraph(List<List<Float>> data, List<String> names, String sufix) {
		this.data = data;
		this.getMaxVal();
		this.setYMeasure(sufix);
		this.setTitles(names);

		makeContent();
	}

	/**
	 * Creates a Bar Graph
	 * If no max value is specified, the highest value will be used
	 * @param data values
	 * @param names titles of the columns
	 * @param categories category of the Bar Graph values
	 */
	public ColumnGraph(List<List<Float>> data, List<String> names, List<String> categories) {
		this.data = data;
		this.getMaxVal();
		this.categories = categories;
		this.setTitles(names);

		makeContent();
	}

	/**
	 * Creates a Bar Graph with the specified suffix following each Value on the End of the Y-Axes
	 * If no max value is specified, the highest value will be used
	 * @param data values
	 * @param names titles of the columns
	 * @param categories category of the Bar Graph values
	 * @param sufix suffix following each Value on the End of the Y-Axes
	 */
	public ColumnGraph(List<List<Float>> data, List<String> names, List<String> categories, String sufix) {
		this.data = data;
		this.getMaxVal();
		this.categories = categories;
		this.setYMeasure(sufix);
		this.setTitles(names);

		makeContent();
	}
	/**
	 * Creates a Bar Graph
	 * @param data values
	 * @param max maximum value
	 */
	public ColumnGraph(List<List<Float>> data,float max) {
		this.data = data;
		this.scaleMax = max;

		makeContent();
	}
	/**
	 * Creates a Bar Graph
	 * @param data values
	 * @param names titles of the columns
	 * @param max maximum value
	 */
	public ColumnGraph(List<List<Float>> data, List<String> names,float max) {
		this.data = data;
		this.scaleMax = max;
		this.setTitles(names);

		makeContent();
	}
	/**
	 * Creates a Bar Graph
	 * @param data values
	 * @param sufix suffix following each Value on the End of the Y-Axes
	 * @param max maximum value
	 */
	public ColumnGraph(List<List<Float>> data,String sufix,float max) {
		this.data = data;
		this.scaleMax = max;
		this.setYMeasure(sufix);

		makeContent();
	}
	/**
	 * Creates a Bar Graph
	 * @param data values
	 * @param names titles of the columns
	 * @param sufix suffix following each Value on the End of the Y-Axes
	 * @param max maximum value
	 */
	public ColumnGraph(List<List<Float>> data,List<String> names, String sufix,float max) {
		this.data = data;
		this.scaleMax = max;
		this.setYMeasure(sufix);
		this.setTitles(names);

		makeContent();
	}

	/**
	 * Creates a Bar Graph
	 * @param data values
	 * @param names titles of the columns
	 * @param categories category of the Bar Graph values
	 * @param max maximum value
	 */
	public ColumnGraph(List<List<Float>> data, List<String> names, List<String> categories,float max) {
		this.data = data;
		this.scaleMax = max;
		this.categories = categories;
		this.setTitles(names);

		makeContent();
	}

	/**
	 * Creates a Bar Graph with the specified suffix following each Value on the End of the Y-Axes
	 * @param data values
	 * @param names titles of the columns
	 * @param categories category of the Bar Graph values
	 * @param sufix suffix following each Value on the End of the Y-Axes
	 * @param max maximum value
	 */
	public ColumnGraph(List<List<Float>> data, List<String> names, List<String> categories, String sufix,float max) {
		this.data = data;
		this.scaleMax = max;
		this.categories = categories;
		this.setYMeasure(sufix);
		this.setTitles(names);

		makeContent();
	}

	/**
	 * The scale top is the largest column sum, not the largest single value, because entries
	 * stack. Example: [[1,2],[4]] gives sums 3 and 4, so 4. Null or empty data gives 0.
	 */
	private float getMaxVal(){
		if(data==null){
			scaleMax = 0;
			return 0;
		}

		float ret = 0f;
		for(int i= 0; i<data.size(); i++){
			float t = 0;
			for(int j=0; j<data.get(i).size(); j++){
				t+=data.get(i).get(j);
			}
			if(t>ret){
				ret=t;
			}
		}
		scaleMax = ret;
		maxFromData = true;
		return ret;
	}

	public void makeContent(){
		// Nothing is drawn until reSize or the fields give a positive size.
		if(height<=0 || width<=0) return;
		
		this.clear();
		mainCanvas = Canvas.createIfSupported();
		mainCanvas.setStyleName("Chart");
		mainCanvas.addMouseMoveHandler(this);
		mainCanvas.addMouseOutHandler(this);

		CanvasElement canvasElement = mainCanvas.getCanvasElement();

		context = canvasElement.getContext2d();


		NumberFormat nf = NumberFormat.getFormat("#.##");
		String mid = nf.format((0+scaleMax)/2);
		String max = nf.format(scaleMax);

		context.setFont("10px sans-serif");
		// The font must be set before measuring. The axis offset is the widest of the three labels
		// plus 10px, so all three fit left of the axis.
		YAXISOFFSET = (int)Math.max( context.measureText("0"+y_text).getWidth()+10, context.measureText(""+max+y_text).getWidth()+10);
		YAXISOFFSET = (int)Math.max(YAXISOFFSET, context.measureText(""+mid+y_text).getWidth()+10);

		// Changing the coordinate space clears the canvas, so all drawing has to come after this.
		mainCanvas.setPixelSize(width, height);
		mainCanvas.setCoordinateSpaceHeight(height);
		mainCanvas.setCoordinateSpaceWidth(width);

		context.setStrokeStyle(CssColor.make("#ababab"));
		// Must run before the axes are drawn: it sets XAXISOFFSET, which the axis lines use, and
		// step/cwidth, which drawData and findValue use.
		drawTitles();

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
		context.fillText("0"+y_text, YAXISOFFSET-context.measureText("0"+y_text).getWidth()-5, height-XAXISOFFSET);
		context.setTextBaseline(Context2d.TextBaseline.MIDDLE);
		context.fillText(""+mid+y_text, YAXISOFFSET-context.measureText(""+mid+y_text).getWidth()-5, (height-XAXISOFFSET)/2);
		context.setTextBaseline(Context2d.TextBaseline.TOP);
		context.fillText(""+max+y_text, (YAXISOFFSET-context.measureText(""+max+y_text).getWidth()-5), 0);

		this.add(mainCanvas);

		drawData();
	}

	private int partlimit = 150;
	private int cwidth;
	private int step;
	/**
	 * Each column gets an equal slot of the plot width, capped at partlimit. The slot is split
	 * into thirds: one gap, two bar. Example: 400px and 4 columns give part 100, step 33, cwidth
	 * 66.
	 */
	private void drawTitles(){
		int maxwidth = width-YAXISOFFSET;
		// data must hold at least one column; with zero columns the integer division below throws.
		int columns = data.size();
		int part = maxwidth/columns;

		if(part>partlimit){
			part = partlimit;
		}

		step = part/3;
		cwidth = step*2;

		if(titles==null){
			return;
		}

		context.setFont("10px sans-serif");

		// A non-null titles list must not be empty.
		double msl = context.measureText(titles.get(0)).getWidth();
		for(int i=1; i<titles.size(); i++){
			if(context.measureText(titles.get(i)).getWidth()>msl){
				msl = context.measureText(titles.get(i)).getWidth();
			}
		}

		double theight;
		double angle;

		// titles wider than a column are drawn rotated
		if(msl<=cwidth){
			theight = TEXTOFFSET;
			angle = 0;
		} else {
			// The title, padded by TEXTOFFSET on each side, is laid as the hypotenuse across the
			// column width. Example: msl 100 and cwidth 60 give theight 80 and angle asin(0.8).
			msl+=2*TEXTOFFSET;
			theight = Math.sqrt(msl*msl-cwidth*cwidth);
			angle = Math.asin(theight/msl);
		}

		// Without titles, XAXISOFFSET keeps whatever value it already had.
		XAXISOFFSET = (int)theight+1;

		for(int i=0; i<titles.size(); i++){

			Canvas c = Canvas.createIfSupported();
			c.setCoordinateSpaceWidth(cwidth);
			c.setCoordinateSpaceHeight((int)theight);

			Context2d ctx = c.getContext2d();

			ctx.setFont("10px sans-serif");
			ctx.setTextAlign(Context2d.TextAlign.CENTER);
			ctx.setTextBaseline(Context2d.TextBaseline.MIDDLE);
			ctx.setFillStyle(CssColor.make("#6b6b6b"));
			ctx.save();

			// Column i starts after i+1 gaps and i bars. drawData and findValue use the same
			// formula and must stay in step with it.
			int px = YAXISOFFSET+(i+1)*step+i*cwidth; 

			int offset = 0;
			if(angle!=0){
				ctx.translate(cwidth/2, theight/2);
				ctx.rotate(-angle);
				ctx.fillText(titles.get(i), 0,0);
				// l is the vertical extent of this rotated title. Shifting the image up by half
				// the spare height puts the top of the text on the axis line.
				double l = Math.sin(angle)*(ctx.measureText(titles.get(i)).getWidth()+2*TEXTOFFSET);
				l = (theight-l)/2;
				offset = (int)l;
			} else {
				ctx.fillText(titles.get(i), cwidth/2, theight/2);
			}

			ctx.restore();
			context.drawImage(c.getCanvasElement(), px, height-XAXISOFFSET-offset);
		}
	}

	private void drawData(){
		// Only the plot area below the top tick is cleared, so the axes and the titles under the x
		// axis survive.
		context.clearRect(YAXISOFFSET, TEXTOFFSET, width-YAXISOFFSET, height-XAXISOFFSET-TEXTOFFSET);
		for(int i=0; i<data.size(); i++) {
			int px = YAXISOFFSET+(i+1)*step+i*cwidth; 
			int py;

			List<Float> list = data.get(i);
			int before = 0;
			for(int j=0; j<list.size(); j++) {
				context.setFillStyle(CssColor.make(DistinguishableColors.muchBetterColorList.get(j)));

				// The plot height is scaled by scaleMax and truncated to whole pixels. Example:
				// plot 200px, scaleMax 50, value 12.5 gives 50px. before keeps the stack growing
				// upward.
				int h = (int)((height-TEXTOFFSET-XAXISOFFSET)/this.scaleMax*list.get(j));
				py = height-h-before-XAXISOFFSET;
				before+=h;

				context.fillRect(px, py, cwidth, h);
			}
		} 

		// The hover label is painted after the bars so they don't cover it.
		if(mouseOver) {
			findValue();
		}
	}

	/**
	 * Draws the value
	 * @param value that will be printed
	 * @param index position of the value within its column
	 */
	private void drawValue(float value, int index){
		NumberFormat nf = NumberFormat.getFormat("#.##");
		String val = nf.format(value);
		// The category is chosen by the value's position within its column, not by the column
		// index.
		if(categories!=null && index<categories.size()) {
			val = categories.get(index)+": "+val;
		}

		int width = (int)context.measureText(val+y_text).getWidth();

		int px;
		// The label box (text plus 12px) goes right of the cursor, or flips to its left if it
		// would pass the right edge.
		if(mPos.getX()+10+width+12<=this.width){
			px = mPos.getX()+10;
		} else {
			px = mPos.getX()-10-width-12;
		}

		int py = mPos.getY()-TEXTOFFSET-1;

		// The box is kept between the top text band and the x axis.
		if(py< TEXTOFFSET){
			py = TEXTOFFSET;
		} else if(py+TEXTOFFSET*2+2>height-XAXISOFFSET){
			py = height-XAXISOFFSET-(TEXTOFFSET*2+2);
		}

		context.setFillStyle(CssColor.make("#ffffff"));
		context.clearRect(px, py, width+12, TEXTOFFSET*2+2);

		context.setStrokeStyle(CssColor.make("#6dc5db"));
		context.beginPath();
		context.rect(px+1, py+1, width+10, TEXTOFFSET*2);
		context.stroke();
		context.closePath();

		context.setTextBaseline(Context2d.TextBaseline.MIDDLE);
		context.setTextAlign(Context2d.TextAlign.CENTER);
		if(dark_theme){
			context.setFillStyle(CssColor.make("#bbbbbb"));
		} else {
			context.setFillStyle(CssColor.make("#000000"));
		}
		context.fillText(val+y_text, px+width/2+6, py+TEXTOFFSET+1);
	}
	/**
	 * Calculates the value on the mouse position if mouse hovers over a column
	 */
	private void findValue() {
		// Slot index and offset within the slot. Example: step 33, cwidth 66, offset 120 gives
		// slot 1, remainder 21, which falls in the gap, so no label. Left of the axis the
		// remainder is negative and also returns.
		int col = mPos.getX()-YAXISOFFSET;
		int r = col/(step+cwidth);
		col%=step+cwidth;

		if(col<step || col>step+cwidth){
			return;
		}
		if(r>=data.size()){
			return;
		}

		List<Float> data = this.data.get(r);
		int py;
		int before = 0;
		for(int i=0;i<data.size();i++){
			int h = (int)((height-TEXTOFFSET-XAXISOFFSET)/this.scaleMax*data.get(i));
			py = height-h-before-XAXISOFFSET;
			before+=h;
			// Segments are hit-tested as (py, py+h], using the same stacking as drawData.
			if(!(mPos.getY()>py && mPos.getY()<=py+h)){
				continue;
			}
			drawValue(data.get(i), i);
			return;
		}
		return;
	}

	private Coord mPos;
	private boolean mouseOver = false;

	/**
	 * mouseOver must be set before makeContent, because drawData only paints the label when it is
	 * set. Every move rebuilds the whole canvas.
	 */
	public void onMouseMove(MouseMoveEvent event) {
		mouseOver = true;
		mPos = new Coord(event.getX(), event.getY());
		makeContent();
	}

	/**
	 * Repaints the bars over the plot area, which removes the hover label.
	 */
	public void onMouseOut(MouseOutEvent event) {
		mouseOver = false;
		drawData();
	}

	public List<String> getTitles() {
		return titles;
	}

	public void setTitles(List<String> titles) {
		this.titles = titles;
	}

}
