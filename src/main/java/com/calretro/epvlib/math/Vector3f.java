/*
 * Mutable three-component float vector, public fields, no operations.
 */
package com.calretro.epvlib.math;

public class Vector3f
{
	public float x;
	public float y;
	public float z;

	public Vector3f(float _x, float _y, float _z)
	{
		x = _x;
		y = _y;
		z = _z;
	}
}
