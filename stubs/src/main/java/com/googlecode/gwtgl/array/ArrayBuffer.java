/*
 * Stand-in for the gwtgl library's ArrayBuffer (not served by Maven Central): an overlay type for
 * the browser's JavaScript ArrayBuffer. The viewer client only passes it around and into JSNI.
 */
package com.googlecode.gwtgl.array;

import com.google.gwt.core.client.JavaScriptObject;

public class ArrayBuffer extends JavaScriptObject {

	protected ArrayBuffer() {
	}
}
