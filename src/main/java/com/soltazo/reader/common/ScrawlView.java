/*
 * Shows a bitmap passed in the launching intent under "imgElement" in a full-screen custom view
 * and lets the user draw freehand strokes over it. The bitmap lives in a static field that the
 * activity and the inner view share. Touch events build one Path of smoothed curves, and each
 * frame draws the gray background, the bitmap and the whole path. When a finger lifts, the path is
 * also drawn onto an offscreen canvas. Pausing recycles the shared bitmap and calls onBackPressed.
 */
package com.soltazo.reader.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.soltazo.android.main.R;
import com.soltazo.android.utils.FileUtils;

import java.io.File;

/** 涂鸦 */
public class ScrawlView extends GraphicsActivity implements
		ColorPickerDialog.OnColorChangedListener {
	private static final String TAG = "ScrawlView";
	/**
	 * Static and shared with MyView, which reads it in onDraw and replaces it in refreshBitmap and
	 * setBitmap.
	 */
	private static Bitmap mBitmap = null;

	MyView myView = null;
	private Paint mPaint;
	private MaskFilter mEmboss;
	private MaskFilter mBlur;
	private String imgPath = null; // 图片路径
	private int m_width = 0; // 屏幕宽度
	private int m_height = 0; // 屏幕高度
	LinearLayout m_llContainer = null;
	private Paint mTimePaint = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scrawl_view);
		mBitmap = (Bitmap) this.getIntent().getExtras()
				.getParcelable("imgElement");

		// The screen size is read before MyView is built, because MyView's canvas field creates a
		// bitmap of exactly m_width by m_height when it is constructed.
		Display display = getWindowManager().getDefaultDisplay();
		m_width = display.getWidth();
		m_height = display.getHeight();

		mTimePaint = new Paint();
		mTimePaint.setAntiAlias(true);
		mTimePaint.setTextSize(30);
		mTimePaint.setColor(Color.WHITE);

		myView = new MyView(this);
		m_llContainer = (LinearLayout) findViewById(R.id.ll_container);
		
		// The drawing view is added at full screen size, matching its offscreen canvas.
		m_llContainer.addView(myView, m_width, m_height);

		// Freehand stroke style: red, 6 pixels wide, with round joins and caps so curve segments
		// meet smoothly; colorChanged can replace the color.
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.RED);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(6);

		mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6,
				3.5f);

		mBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
	}

	@Override
	protected void onPause() {
		// Checks null and isRecycled first, so the bitmap is recycled only while it is still live.
		if (mBitmap!=null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		onBackPressed();
		super.onPause();
	}

	/**
	 * Changes the color for strokes drawn afterwards, and the live path takes it on the next
	 * redraw since it is drawn with mPaint.
	 */
	public void colorChanged(int color) {
		mPaint.setColor(color);
	}

	public class MyView extends View {

		private static final float MINP = 0.25f;
		private static final float MAXP = 0.75f;

		public Bitmap getBitmap() {
			return mBitmap;
		}

		public void setBitmap(Bitmap bitmap) {
			ScrawlView.mBitmap = bitmap;
		}

		public Canvas getCanval() {
			return mCanvas;
		}

		public void setCanval(Canvas canvas) {
			mCanvas = canvas;
		}

		/**
		 * Offscreen target for finished strokes, backed by its own blank screen-sized bitmap,
		 * which touch_up draws into.
		 */
		private Canvas mCanvas = new Canvas(Bitmap.createBitmap(m_width,
				m_height, Bitmap.Config.ARGB_8888));
		private Path mPath = new Path();
		private Paint mBitmapPaint = new Paint(Paint.DITHER_FLAG);

		public MyView(Context c) {
			super(c);
		}
		/**
		 * Reloads the image at imgPath scaled to the screen, first recycling the old bitmap and
		 * running the collector to free memory.
		 */
		private void refreshBitmap(){
			try{
				File imgFile = new File(imgPath);
				if (imgFile.isFile() && imgFile.canRead()) {
					if(mBitmap!=null && !mBitmap.isRecycled()){
						mBitmap.recycle();
						mBitmap = null;
						System.gc();
					}
					mBitmap = FileUtils.scaleImg(BitmapFactory
							.decodeFile(imgPath), m_width, m_height);
				}
			}catch(OutOfMemoryError e){
				// 内存不足时改用缩略图
				try{
					// Fallback path puts a "thum" folder before the file name: for "/a/b/c.jpg"
					// lastIndexOf("/") finds the slash before "c.jpg", giving "/a/b/thum/c.jpg".
					StringBuffer thPath = new StringBuffer(imgPath);
					thPath.insert(thPath.lastIndexOf("/"), "/thum");
					mBitmap = FileUtils.scaleImg(BitmapFactory
							.decodeFile(thPath.toString()), m_width, m_height);
				}catch(OutOfMemoryError ed){
					Log.e(TAG, "from OutOfMemoryError");
					// The toast appears only when no bitmap at all is left after both attempts.
					if(mBitmap==null){
						Toast.makeText(ScrawlView.this, "获取图片失败", Toast.LENGTH_SHORT).show();
					}
				}
				
			}
			
			
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Draw order matters: the background first, the image at the origin over it, and the
			// live path last so strokes stay on top.
			canvas.drawColor(0xFFAAAAAA);
			
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
			canvas.drawPath(mPath, mPaint);

		}

		/**
		 * 清屏
		 */
		protected void clearPaint() {
			// 清除全部
			m_llContainer.removeView(myView);
			// Clearing swaps in a new view, so the path and offscreen canvas start empty; the
			// reloaded bitmap is then drawn onto the new canvas before it is attached.
			myView = new MyView(ScrawlView.this);
			refreshBitmap();
			myView.getCanval().drawBitmap(mBitmap, 0, 0, mBitmapPaint);
			m_llContainer.addView(myView);
			// 刷新
			myView.invalidate();
		}

		private float mX, mY;
		private static final float TOUCH_TOLERANCE = 4;

		private void touch_start(float x, float y) {
			mPath.moveTo(x, y);
			mX = x;
			mY = y;
		}

		private void touch_move(float x, float y) {
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			// Moves under 4 pixels on both axes are ignored. A move from (10,10) to (20,14) adds a
			// curve with control point (10,10) ending at the midpoint (15,12).
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
			}
		}

		private void touch_up() {
			// Finishes the stroke with a straight line to the last accepted point, then commits
			// the path to the offscreen canvas; mPath is not reset, so earlier strokes remain in
			// it.
			mPath.lineTo(mX, mY);
			// commit the path to our offscreen
			mCanvas.drawPath(mPath, mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touch_start(x, y);
				invalidate();
				
				break;
			case MotionEvent.ACTION_MOVE:
				touch_move(x, y);
				invalidate();
				
				
				break;
			case MotionEvent.ACTION_UP:
				touch_up();
				invalidate();
				break;
			}
			// Returning true for every event keeps the MOVE and UP events of a gesture coming to
			// this view.
			return true;
		}
	}

}
