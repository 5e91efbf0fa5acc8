package com.calretro.epvlib.math;

/**
 * Row-major 4x4 matrix. For an image orientation, row 1 holds the row direction cosines and
 * row 2 the column direction cosines.
 */
public class Matrix4x4f
{
	public float[] m = new float[16];

	public Matrix4x4f(float[] values)
	{
		for (int i = 0; i < 16 && i < values.length; i++)
			m[i] = values[i];
	}

	public Vector3f r1()
	{
		return new Vector3f(m[0], m[1], m[2]);
	}

	public Vector3f r2()
	{
		return new Vector3f(m[4], m[5], m[6]);
	}
}
