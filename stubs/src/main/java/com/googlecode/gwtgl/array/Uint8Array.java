/*
 * Stand-in for the gwtgl library's Uint8Array (not served by Maven Central): an overlay type for
 * the browser's JavaScript Uint8Array, a byte view of an ArrayBuffer.
 */
package com.googlecode.gwtgl.array;

import com.google.gwt.core.client.JavaScriptObject;

public class Uint8Array extends JavaScriptObject {

	protected Uint8Array() {
	}
}
