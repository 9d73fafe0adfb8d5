/*
 * Holds a view's integer position, float offset and zoom, starting at (0, 0), (0, 0) and 1. The
 * setters write into the existing point objects rather than replacing them, so a point returned by
 * getPosition or getOffset reflects later changes; offset is also public and can be changed
 * directly.
 */
package com.Melberel.ipcameraviewer.model;

public class ViewState
{
	private IntPoint position;
	public FloatPoint offset;
	private float zoom;
	
	public ViewState()
	{
		position = new IntPoint(0, 0);
		offset = new FloatPoint(0, 0);
		zoom = 1.0f;
	}
	
	public FloatPoint getOffset() { return offset; }
	public float getZoom() { return zoom; }
	public IntPoint getPosition() { return position; }
	
	public void setZoom(float newZoom)
	{
		zoom = newZoom;
	}
	
	public void setView(int x, int y, float offsetX, float offsetY, float newZoom)
	{
		position.x = x;
		position.y = y;
		offset.x = offsetX;
		offset.y = offsetY;
		zoom = newZoom;
	}
	
	/**
	 * Copies x and y out of the argument, so the caller's object is not kept and must not be null.
	 */
	public void setPosition(IntPoint position)
	{
		this.position.x = position.x;
		this.position.y = position.y;
	}
	
	public static class IntPoint
	{
		public int x;
		public int y;

		public IntPoint(int X, int Y)
		{
			this.x = X; 
			this.y = Y;
		}
	}
	public static class FloatPoint
	{
		public float x;
		public float y;
		
		public FloatPoint(float X, float Y)
		{
			this.x = X;
			this.y = Y;
		}
	}
}
