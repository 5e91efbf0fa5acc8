/*
 * A pair of integer pixel coordinates, set only by the constructor and read through getters.
 */
package com.calretro.pacs.modules.gwt.datastructure.coord;

/**
 * A point in pixels.
 */
public class Coord {

	private int x;
	private int y;

	public Coord(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
