/*
 * On module load, adds a column chart and a rolling chart to the root panel and sizes each. Two
 * GWT timers then drive them: a one-shot timer swaps in new stacks and calls makeContent, and a
 * repeating timer feeds STREAM one value at a time.
 */
package com.calretro.pacs.modules.gwt.nyui.example;

import com.calretro.pacs.modules.gwt.nyui.client.chart.ColumnGraph;
import com.calretro.pacs.modules.gwt.nyui.client.chart.RollGraph;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.RootPanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Example page of the charts (ChartExample.html): a stacked column chart whose figures are replaced
 * after a second, and a rolling chart fed one value every 200 ms; -50 lies below its scale and widens it.
 */
public class ChartExample implements EntryPoint {

	private static final float[] STREAM = {40, 55, 62, 48, 70, 85, 66, -50, 30, 45, 60, 52, 25};

	public void onModuleLoad() {
		final ColumnGraph columns = new ColumnGraph(
				stacks(new float[]{3, 2, 1}, new float[]{5, 1, 0.5f}, new float[]{2, 2, 2}, new float[]{4, 3, 1}),
				Arrays.asList("Mon", "Tue", "Wed", "Thu"), Arrays.asList("done", "queued", "failed"), " GB");
		RootPanel.get().add(columns);
		columns.reSize(400, 220);

		new Timer() {
			public void run() {
				columns.setData(stacks(new float[]{4, 3, 1}, new float[]{6, 2, 1}, new float[]{3, 3, 2}, new float[]{7, 4, 1}));
				columns.makeContent();
			}
		}.schedule(1000);

		final RollGraph roll = new RollGraph(0f, 100f, 20);
		RootPanel.get().add(roll);
		roll.reSize(400, 150);

		new Timer() {
			private int next = 0;

			public void run() {
				// next is increased after indexing, so the check below sees how many values were
				// fed. At 13 it cancels before any read past the array.
				roll.addValue(STREAM[next++]);
				if (next == STREAM.length) {
					cancel();
				}
			}
		}.scheduleRepeating(200);
	}

	/**
	 * Boxes each float array into a list of Float, one inner list per column in argument order.
	 * With no arguments it returns an empty outer list.
	 */
	private static List<List<Float>> stacks(float[]... columns) {
		List<List<Float>> data = new ArrayList<List<Float>>();
		for (float[] column : columns) {
			List<Float> stack = new ArrayList<Float>();
			for (float value : column) {
				stack.add(value);
			}
			data.add(stack);
		}
		return data;
	}
}
