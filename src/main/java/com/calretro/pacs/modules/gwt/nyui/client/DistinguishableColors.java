package com.calretro.pacs.modules.gwt.nyui.client;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Colours that are easy to tell apart, in the order a chart uses them (e.g. one per stack level).
 */
public class DistinguishableColors {

	public static final List<String> muchBetterColorList = Collections.unmodifiableList(Arrays.asList(
			"#1f77b4", "#ff7f0e", "#2ca02c", "#d62728", "#9467bd",
			"#8c564b", "#e377c2", "#bcbd22", "#17becf", "#393b79",
			"#e7ba52", "#637939", "#843c39", "#7b4173", "#3182bd",
			"#e6550d", "#31a354", "#756bb1", "#636363", "#fd8d3c",
			"#74c476", "#9e9ac8", "#ad494a", "#8ca252"));
}
