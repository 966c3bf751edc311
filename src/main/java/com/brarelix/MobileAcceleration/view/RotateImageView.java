package com.brarelix.MobileAcceleration.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.widget.ImageView;

/**
 * ImageView that draws its bitmap rotated by a given degree around a pivot
 * point, and marks the pivot with a small red circle.
 */
public class RotateImageView extends ImageView {

	private Bitmap _bitmap;

	private float _degree;
	private float _x;
	private float _y;

	private int xPivot = 0;
	private int xRotatePivot = 0;
	private int yPivot = 0;
	private int yRotatePivot = 0;

	public RotateImageView(Context context, int x, int y, Bitmap bitmap) {
		super(context);
		_bitmap = bitmap;
		// Centres the bitmap on x. Rotation turns around (x, y/2 - 5), the point marked by the red
		// circle of radius 5.
		xPivot = x - _bitmap.getWidth() / 2;
		xRotatePivot = x;
		yRotatePivot = y / 2 - 5;
		yPivot = y / 2;
		_degree = 0;
		_x = 0;
		_y = 0;
	}

	public void setBitmap(Bitmap bitmap) {
		_bitmap = bitmap;
	}

	/**
	 * Degree set image view
	 * 
	 * @param degree
	 */
	public void setDegree(float degree) {
		_degree = degree;

		// lets tell this view that it has to be redrawn
		this.invalidate();
	}

	public void setDegree(float degree, float x, float y) {
		_degree = degree;
		_x = x;
		_y = y;

		// lets tell this view that it has to be redrawn
		this.invalidate();
	}

	public float getDegree() {
		return _degree;
	}

	public float getRotateX() {
		return _x;
	}

	public float getRotateY() {
		return _y;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		Paint brush = new Paint();
		brush.setColor(Color.RED);
		canvas.drawCircle(xRotatePivot, yRotatePivot, 5, brush);

		// Rotating after the circle keeps the marker fixed; only the bitmap turns. The bitmap's
		// top is drawn at 0, and draw does not read yPivot.
		canvas.rotate(_degree, xRotatePivot, yRotatePivot);

		Paint paint = new Paint();
		canvas.drawBitmap(_bitmap, xPivot, 0f, paint);
	}

	/**
	 * Moves only the bitmap offset; the rotation centre stays as set in the constructor.
	 */
	public void setPivot(int x, int y) {
		xPivot = x;
		yPivot = y;
	}
}
