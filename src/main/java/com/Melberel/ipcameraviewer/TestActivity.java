/*
 * Draws a test graph of nodeCount nodes spaced evenly on a circle, joining node pairs with lines
 * whose colour and opacity come from a fixed weight table, and lets the user pan and pinch-zoom
 * it. onCreate derives the drawing area from the display size and allocates the node and center
 * arrays before calling buildWeightMatrix, which fills the node positions and so needs those
 * arrays. The inner GraphView shares these fields: onTouchEvent updates its pan and scale, and
 * onDraw reads them with the matrix and node positions.
 */
package com.Melberel.ipcameraviewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;

public class TestActivity extends Activity {

	Paint paint;
	int h = -1;
	int w = -1;
	/**
	 * Only 3, 4, 5 and 6 have a case in buildWeightMatrix, and each values array holds six
	 * entries. onDraw reads matrix rows for every node pair, so it relies on one of those counts.
	 */
	int nodeCount = 4;
	
	// Create the weight matrix. 
	int[] values1_4 = {0, 0, 20, 3, 40, 0};
	int[] values2_4 = {0, 0, 33, 50, 60, 90};
	int[] values3_4 = {30, 33, 0, 0, 0, 50};
	int[] values4_4 = {90, 5, 0, 0, 0, 0};
	int[] values5_4 = {20, 5, 40, 20, 0, 40};
	int[] values6_4 = {0, 33, 70, 5, 70, 0};
	
	/**
	 * Row k holds the first nodeCount entries of the k-th values array. For each pair onDraw reads
	 * both [a][b] and [b][a], and the larger value wins.
	 */
	ArrayList<ArrayList<Integer>> matrix = new ArrayList<>(); 
	
	int nodeRadius = -1;
	private double[] nodeX = null;
	private double[] nodeY = null;
	private double[] center = null;
	
	/**
	 * Places node i at (i+1)/nodeCount of a full turn on a circle of radius min(w, h)/3 around
	 * center, then copies the leading rows and columns of the value arrays into matrix. With
	 * nodeCount 4, node 1 is a quarter turn round, directly below the center because screen y
	 * grows downward, and node 4 is a full turn round, to the right of it.
	 */
	public void buildWeightMatrix()
	{	
		matrix.clear();
		
		int squareWidth = Math.min(w, h) / 3;
		for (int i = 0; i < nodeCount; i++) 
		{
			nodeX[i] = squareWidth * Math.cos(((float) (i + 1) / nodeCount) * 2 * Math.PI) + center[0];
			nodeY[i] = squareWidth * Math.sin(((float) (i + 1) / nodeCount) * 2 * Math.PI) + center[1];
		}
		
		switch(nodeCount)
		{
			case 3:
				ArrayList<Integer> subValues3_1 = new ArrayList<>();
				subValues3_1.add(values1_4[0]);
				subValues3_1.add(values1_4[1]);
				subValues3_1.add(values1_4[2]);
				matrix.add(subValues3_1);
				
				ArrayList<Integer> subValues3_2 = new ArrayList<>();
				subValues3_2.add(values2_4[0]);
				subValues3_2.add(values2_4[1]);
				subValues3_2.add(values2_4[2]);
				matrix.add(subValues3_2);
				
				ArrayList<Integer> subValues3_3 = new ArrayList<>();
				subValues3_3.add(values3_4[0]);
				subValues3_3.add(values3_4[1]);
				subValues3_3.add(values3_4[2]);
				matrix.add(subValues3_3);
				
				break;
			case 4:
				ArrayList<Integer> subValues4_1 = new ArrayList<>();
				subValues4_1.add(values1_4[0]);
				subValues4_1.add(values1_4[1]);
				subValues4_1.add(values1_4[2]);
				subValues4_1.add(values1_4[3]);
				matrix.add(subValues4_1);
				
				ArrayList<Integer> subValues4_2 = new ArrayList<>();
				subValues4_2.add(values2_4[0]);
				subValues4_2.add(values2_4[1]);
				subValues4_2.add(values2_4[2]);
				subValues4_2.add(values2_4[3]);
				matrix.add(subValues4_2);
				
				ArrayList<Integer> subValues4_3 = new ArrayList<>();
				subValues4_3.add(values3_4[0]);
				subValues4_3.add(values3_4[1]);
				subValues4_3.add(values3_4[2]);
				subValues4_3.add(values3_4[3]);
				matrix.add(subValues4_3);
				
				ArrayList<Integer> subValues4_4 = new ArrayList<>();
				subValues4_4.add(values4_4[0]);
				subValues4_4.add(values4_4[1]);
				subValues4_4.add(values4_4[2]);
				subValues4_4.add(values4_4[3]);
				matrix.add(subValues4_4);
				
				break;
			case 5:
				ArrayList<Integer> subValues5_1 = new ArrayList<>();
				subValues5_1.add(values1_4[0]);
				subValues5_1.add(values1_4[1]);
				subValues5_1.add(values1_4[2]);
				subValues5_1.add(values1_4[3]);
				subValues5_1.add(values1_4[4]);
				matrix.add(subValues5_1);
				
				ArrayList<Integer> subValues5_2 = new ArrayList<>();
				subValues5_2.add(values2_4[0]);
				subValues5_2.add(values2_4[1]);
				subValues5_2.add(values2_4[2]);
				subValues5_2.add(values2_4[3]);
				subValues5_2.add(values2_4[4]);
				matrix.add(subValues5_2);
				
				ArrayList<Integer> subValues5_3 = new ArrayList<>();
				subValues5_3.add(values3_4[0]);
				subValues5_3.add(values3_4[1]);
				subValues5_3.add(values3_4[2]);
				subValues5_3.add(values3_4[3]);
				subValues5_3.add(values3_4[4]);
				matrix.add(subValues5_3);

				ArrayList<Integer> subValues5_4 = new ArrayList<>();
				subValues5_4.add(values4_4[0]);
				subValues5_4.add(values4_4[1]);
				subValues5_4.add(values4_4[2]);
				subValues5_4.add(values4_4[3]);
				subValues5_4.add(values4_4[4]);
				matrix.add(subValues5_4);
				
				ArrayList<Integer> subValues5_5 = new ArrayList<>();
				subValues5_5.add(values5_4[0]);
				subValues5_5.add(values5_4[1]);
				subValues5_5.add(values5_4[2]);
				subValues5_5.add(values5_4[3]);
				subValues5_5.add(values5_4[4]);
				matrix.add(subValues5_5);
				
				break;
			case 6:
				ArrayList<Integer> subValues6_1 = new ArrayList<>();
				subValues6_1.add(values1_4[0]);
				subValues6_1.add(values1_4[1]);
				subValues6_1.add(values1_4[2]);
				subValues6_1.add(values1_4[3]);
				subValues6_1.add(values1_4[4]);
				subValues6_1.add(values1_4[5]);
				matrix.add(subValues6_1);
				
				ArrayList<Integer> subValues6_2 = new ArrayList<>();
				subValues6_2.add(values2_4[0]);
				subValues6_2.add(values2_4[1]);
				subValues6_2.add(values2_4[2]);
				subValues6_2.add(values2_4[3]);
				subValues6_2.add(values2_4[4]);
				subValues6_2.add(values2_4[5]);
				matrix.add(subValues6_2);
				
				ArrayList<Integer> subValues6_3 = new ArrayList<>();
				subValues6_3.add(values3_4[0]);
				subValues6_3.add(values3_4[1]);
				subValues6_3.add(values3_4[2]);
				subValues6_3.add(values3_4[3]);
				subValues6_3.add(values3_4[4]);
				subValues6_3.add(values3_4[5]);
				matrix.add(subValues6_3);
		
				ArrayList<Integer> subValues6_4 = new ArrayList<>();
				subValues6_4.add(values4_4[0]);
				subValues6_4.add(values4_4[1]);
				subValues6_4.add(values4_4[2]);
				subValues6_4.add(values4_4[3]);
				subValues6_4.add(values4_4[4]);
				subValues6_4.add(values4_4[5]);
				matrix.add(subValues6_4);
				
				ArrayList<Integer> subValues6_5 = new ArrayList<>();
				subValues6_5.add(values5_4[0]);
				subValues6_5.add(values5_4[1]);
				subValues6_5.add(values5_4[2]);
				subValues6_5.add(values5_4[3]);
				subValues6_5.add(values5_4[4]);
				subValues6_5.add(values5_4[5]);
				matrix.add(subValues6_5);
				
				ArrayList<Integer> subValues6_6 = new ArrayList<>();
				subValues6_6.add(values6_4[0]);
				subValues6_6.add(values6_4[1]);
				subValues6_6.add(values6_4[2]);
				subValues6_6.add(values6_4[3]);
				subValues6_6.add(values6_4[4]);
				subValues6_6.add(values6_4[5]);
				matrix.add(subValues6_6);
				
				break;
		}
	}


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		Display display = getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		// The area is shrunk by 150 by 300 pixels. On a screen 1080 pixels wide, w is 930 and
		// nodeRadius is 930/8/2 = 58 with integer division.
		w = point.x - 150;
		h = point.y - 300;
		nodeRadius = w/8/2;

		nodeX = new double[nodeCount];
		nodeY = new double[nodeCount];
		center = new double[2];
		// The center is shifted by one radius, for example 465 + 58 = 523, and onDraw scales
		// around this same point.
		center[0] = w/2 + nodeRadius;
		center[1] = h/2 + nodeRadius;
		
		buildWeightMatrix();
		// requestWindowFeature must come before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new GraphView(this));
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * View that draws the graph and turns touches into a pan distance (deltaX, deltaY) and a zoom
	 * factor kept between minScale and maxScale.
	 */
	class GraphView extends View {

		private int mode;
		private float touchDownX;
		private float touchDownY;
		private float offsetX;
		private float offsetY;

		float minScale = 1f;
		float maxScale = 5.f;

		private float scale = 1.f;


		private int MODE_IDLE = 0;
		private int MODE_DRAG = 1;
		private int MODE_ZOOM = 2;

		/**
		 * startX/startY anchor the finger so that deltaX/deltaY build up across drags.
		 * lastDeltaX/lastDeltaY keep the pan reached when the previous gesture ended.
		 */
		private float startX = 0f;
		private float startY = 0f;
		private float deltaX = 0f;
		private float deltaY = 0f;
		private float lastDeltaX = 0f;
		private float lastDeltaY = 0f;
		private boolean moved = false;

		private int activePointerId = -1;
		private ScaleGestureDetector scaleDetector;

		public GraphView(Context context) {
			super(context);
			scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			canvas.save();
			// Scaling about the circle's center makes a pinch zoom around the graph rather than
			// the view's corner.
			canvas.scale(scale, scale, w/2 + nodeRadius, h/2 + nodeRadius);

			Log.d("DEBUG","X: " + offsetX + " Y: " + offsetY);

			canvas.translate(offsetX, offsetY);

			// Keeps the pan within [(1 - scale) * w, 0]. At scale 2 with w 930, deltaX stays
			// between -930 and 0. At scale 1 it is forced to 0, so an unzoomed graph does not pan.
			if ((-1 * deltaX) < 0) {
				deltaX = 0f;
			} else if (((-1 * deltaX) > ((scale - 1) * w))) {
				deltaX = (1 - scale) * w;
			}

			if ((-1 * deltaY) < 0) {
				deltaY = 0f;
			} else if (((-1 * deltaY) > ((scale - 1) * h))) {
				deltaY = (1 - scale) * h;
			}

			// The canvas is already scaled, so dividing by scale makes the content follow the
			// finger one-to-one. A deltaX of -150 at scale 2 moves -75 scaled units, which is 150
			// screen pixels.
			canvas.translate(deltaX / (scale), deltaY / (scale));
			canvas.drawColor(Color.WHITE);

			// Draw Edge.
			paint = new Paint();
			paint.setAlpha(0xff);

			// 畫線
			Paint edgePaint = new Paint();
			edgePaint.setColor(Color.RED);
			edgePaint.setStrokeWidth(10.f);
			// Visits each unordered pair once: a = i-1 runs from nodeCount-1 down to 1, and b =
			// j-2 runs from a-1 down to 0. Four nodes give six pairs.
			for (int i = nodeCount; i > 1; i--) {
				for (int j = i; j > 1 ; j--) {
					int valueFromEdge = matrix.get(i-1).get(j-2);
					int valueToEdge = matrix.get(j-2).get(i-1);
					// The stronger direction wins, and setAlpha must follow setColor because
					// setColor replaces the alpha. With this table, nodes 1 and 3 read 20 and 30,
					// giving a red line at alpha 30*255/100 = 76. Nodes 1 and 4 read 3 and 90,
					// giving a green line at alpha 229. Nodes 1 and 2 read 0 both ways and get no
					// line.
					int value = Math.max(valueFromEdge, valueToEdge);
					if (value != 0) {
						if (value >= 50) {
							edgePaint.setColor(Color.GREEN);
						} else {
							edgePaint.setColor(Color.RED);
						}

						// 設定透明度
						edgePaint.setAlpha((value * 255)/100);

						// 畫線
						canvas.drawLine((float) nodeX[i - 1], (float) nodeY[i - 1], (float) nodeX[j - 2], (float) nodeY[j - 2], edgePaint);
					}
				}
			}

			// Draw Circle.
			for (int i = 0; i < nodeCount; i++) {
				paint.setColor(Color.BLUE);
				// 畫節點
				canvas.drawCircle((float) nodeX[i], (float) nodeY[i], nodeRadius, paint);

				paint.setColor(Color.BLACK);
				paint.setTextSize(40);
				// Labels are numbered from 1 and drawn below and to the right of each circle,
				// offset by the radius plus 5.
				String nodeText = "-" + (i + 1) + "-";
				// 畫文字 (哪個節點)
				canvas.drawText(nodeText, (float) nodeX[i] + nodeRadius + 5, (float) nodeY[i] + nodeRadius + 5, paint);
			}

			canvas.restore();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Masking with ACTION_MASK strips the pointer index, so secondary-finger down and up
			// events match the cases below.
			final int action = event.getAction();
			int pointerIndex;

			switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					mode = MODE_DRAG;
					touchDownX = event.getX();
					touchDownY = event.getY();
					// Subtracting the last pan makes the next move continue from it. With
					// lastDeltaX -100 and a touch at 500, startX is 600, and moving to 450 sets
					// deltaX to -150.
					startX = event.getX() - lastDeltaX;
					startY = event.getY() - lastDeltaY;

					activePointerId = event.getPointerId(0);
					pointerIndex = event.findPointerIndex(activePointerId);
					float x = event.getX(pointerIndex);
					float y = event.getY(pointerIndex);


					// Calculate the distance moved
					final float dx = x - touchDownX;
					final float dy = y - touchDownY;

					// Move the object
					offsetX += dx;
					offsetY += dy;

					// Redraw the canvas
					invalidate();
					break;

				case MotionEvent.ACTION_MOVE:
					deltaX = event.getX() - startX;
					deltaY = event.getY() - startY;

					double distance = Math.sqrt(Math.pow(event.getX() - (startX + lastDeltaX), 2) + Math.pow(event.getY() - (startY + lastDeltaY), 2));

					if(distance > 0) {
						moved = true;
					}
					break;

				case MotionEvent.ACTION_POINTER_DOWN:
					mode = MODE_ZOOM;
					break;

				// Lifting one of several fingers saves the current pan and switches back to drag
				// mode.
				case MotionEvent.ACTION_POINTER_UP:
					mode = MODE_DRAG;
					lastDeltaX = deltaX;
					lastDeltaY = deltaY;
					break;

				case MotionEvent.ACTION_UP:
					activePointerId = -1;
					mode = MODE_IDLE;
					moved = false;
					lastDeltaX = deltaX;
					lastDeltaY = deltaY;
					break;
			}

			scaleDetector.onTouchEvent(event);

			// Redraws only while zooming, or while dragging a zoomed-in view that has moved,
			// because at scale 1 the pan is clamped to zero anyway.
			if((mode == MODE_DRAG && scale != 1f && moved) || mode == MODE_ZOOM) {
				invalidate();
			}

			return true;
		}

		private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				scale *= detector.getScaleFactor();
				// Keeps scale within [1, 5]: scale 4 times a factor of 1.5 gives 6, which is cut
				// back to 5.
				scale = Math.max(minScale, Math.min(scale, maxScale));
				return true;
			}
		}
	}
}
