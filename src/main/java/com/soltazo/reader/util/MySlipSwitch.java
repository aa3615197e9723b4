package com.soltazo.reader.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 滑动开关: 背景图随开关状态切换, 滑块在开时靠右, 关时靠左; 点击切换状态并通知监听者.
 */
public class MySlipSwitch extends View {

	public interface OnSwitchListener {
		void onSwitched(boolean isSwitchOn);
	}

	private Drawable mSwitchOn;
	private Drawable mSwitchOff;
	private Drawable mSlip;
	private boolean isSwitchOn = false;
	private OnSwitchListener onSwitchListener;

	public MySlipSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageResource(int switchOnRes, int switchOffRes, int slipRes) {
		mSwitchOn = getResources().getDrawable(switchOnRes);
		mSwitchOff = getResources().getDrawable(switchOffRes);
		mSlip = getResources().getDrawable(slipRes);
		requestLayout();
		invalidate();
	}

	public void updateSwitchState(boolean switchState) {
		isSwitchOn = switchState;
		invalidate();
	}

	public void setOnSwitchListener(OnSwitchListener listener) {
		onSwitchListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable background = isSwitchOn ? mSwitchOn : mSwitchOff;
		if (background == null) {
			return;
		}
		background.setBounds(0, 0, getWidth(), getHeight());
		background.draw(canvas);
		int slipWidth = Math.min(getWidth(), Math.max(0, mSlip.getIntrinsicWidth()));
		int left = isSwitchOn ? getWidth() - slipWidth : 0;
		mSlip.setBounds(left, 0, left + slipWidth, getHeight());
		mSlip.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			performClick();
		}
		return true;
	}

	@Override
	public boolean performClick() {
		isSwitchOn = !isSwitchOn;
		invalidate();
		if (onSwitchListener != null) {
			onSwitchListener.onSwitched(isSwitchOn);
		}
		return super.performClick();
	}
}
