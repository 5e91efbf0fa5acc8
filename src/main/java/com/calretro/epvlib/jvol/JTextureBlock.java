package com.calretro.epvlib.jvol;

/**
 * One tile of an image: a band of full rows starting at row y. pData holds the tile's data (an
 * ArrayBuffer, typed array or String on the client, byte[] on the server), pDataFormat says how
 * (0 binary, 1 array or base64). status: 0/1 not yet, 2 downloaded, 3 ready without tile decode.
 */
public class JTextureBlock
{
	public Object pData = null;
	public int pDataFormat = 0;
	public int status = 0;
	public int ordinal;
	public int x;
	public int y;
	public int sizeX;
	public int sizeY;
	public int bytesPerVoxel;

	public JTextureBlock(int _ordinal, int _x, int _y, int _sizeX, int _sizeY, int _bytesPerVoxel)
	{
		ordinal = _ordinal;
		x = _x;
		y = _y;
		sizeX = _sizeX;
		sizeY = _sizeY;
		bytesPerVoxel = _bytesPerVoxel;
	}

	public int GetSizeInBytes()
	{
		return sizeX * sizeY * bytesPerVoxel;
	}

	/**
	 * Bytes held or received for this tile: the whole tile once it has data or is downloaded.
	 */
	public int GetDataSizeInBytes()
	{
		return (pData != null || status >= 2) ? GetSizeInBytes() : 0;
	}
}
