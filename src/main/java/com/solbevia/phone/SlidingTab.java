/*
 * Draws two handles and turns a horizontal drag into a trigger. onTouchEvent picks the handle from
 * where the finger goes down, keeps mOffset as the clamped drag distance, and on release either
 * calls the listener or resets. onDraw shifts only the grabbed handle by mOffset. Once triggered,
 * the bar ignores every touch until resetView runs.
 */
package com.solbevia.phone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solbevia.simomate.R;

/**
 * The slide-to-answer bar: a handle at each end, each a third of the bar wide. A handle grabbed
 * and dragged towards the other end by more than half the bar's width triggers it when released;
 * it then stays where it was dropped until resetView. Anything shorter slides it back.
 */
public class SlidingTab extends View {

	public interface OnTriggerListener {
		/** whichHandle is 0 for the left handle (answer), 1 for the right handle (decline). */
		void onTrigger(View v, int whichHandle);
	}

	private static final int NO_HANDLE = -1;
	private static final int LEFT_HANDLE = 0;
	private static final int RIGHT_HANDLE = 1;

	private OnTriggerListener mOnTriggerListener;
	private final Drawable mLeftTab;
	private final Drawable mRightTab;
	private final Drawable mLeftIcon;
	private final Drawable mRightIcon;
	private final Rect mRect = new Rect();

	/**
	 * Holds NO_HANDLE, LEFT_HANDLE or RIGHT_HANDLE; this value is what the listener receives as
	 * whichHandle.
	 */
	private int mGrabbedHandle = NO_HANDLE;
	/**
	 * Blocks DOWN, MOVE and UP and is kept on CANCEL, so only resetView clears it.
	 */
	private boolean mTriggered = false;
	private float mDownX;
	private int mOffset;

	public SlidingTab(Context context) {
		this(context, null);
	}

	public SlidingTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLeftTab = context.getResources().getDrawable(R.drawable.jog_tab_left_answer);
		mRightTab = context.getResources().getDrawable(R.drawable.jog_tab_right_decline);
		mLeftIcon = context.getResources().getDrawable(R.drawable.ic_jog_dial_answer);
		mRightIcon = context.getResources().getDrawable(R.drawable.ic_jog_dial_decline);
	}

	public void setOnTriggerListener(OnTriggerListener listener) {
		mOnTriggerListener = listener;
	}

	/** Puts both handles back at their ends and makes the bar usable again. */
	public void resetView() {
		mGrabbedHandle = NO_HANDLE;
		mTriggered = false;
		mOffset = 0;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The bar is at least 64 dp tall, or the tab picture's own height if that is larger,
		// before the parent's limits apply through resolveSize.
		int height = Math.max(mLeftTab.getIntrinsicHeight(), (int) (64 * getResources().getDisplayMetrics().density));
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int handleWidth = getWidth() / 3;
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mTriggered) {
				return false;
			}
			if (x < handleWidth) {
				mGrabbedHandle = LEFT_HANDLE;
			} else if (x >= getWidth() - handleWidth) {
				mGrabbedHandle = RIGHT_HANDLE;
			} else {
				// A touch in the middle third grabs nothing, and returning false on DOWN means the
				// rest of that gesture is not delivered here.
				return false;
			}
			mDownX = x;
			mOffset = 0;
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (mGrabbedHandle == NO_HANDLE || mTriggered) {
				return false;
			}
			float distance = mGrabbedHandle == LEFT_HANDLE ? x - mDownX : mDownX - x;
			// The offset is clamped to 0 through the width minus one handle, so a handle never
			// moves back past its end or off the far side. With a width of 300, a handle is 100
			// wide and offsets run from 0 to 200. The left handle pressed at x 50 and lifted at
			// 220 gives 170, which is over 150, so it triggers. The right handle pressed at 250
			// and lifted at 120 gives 130, so it slides back.
			mOffset = (int) Math.max(0, Math.min(distance, getWidth() - handleWidth));
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (mOffset > getWidth() / 2) {
					mTriggered = true;
					if (mOnTriggerListener != null) {
						mOnTriggerListener.onTrigger(this, mGrabbedHandle);
					}
				} else {
					resetView();
				}
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_CANCEL:
			// A cancel that comes after a trigger leaves the handle where it was dropped.
			if (!mTriggered) {
				resetView();
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int handleWidth = width / 3;
		int leftOffset = mGrabbedHandle == LEFT_HANDLE ? mOffset : 0;
		int rightOffset = mGrabbedHandle == RIGHT_HANDLE ? mOffset : 0;
		drawHandle(canvas, mLeftTab, mLeftIcon, leftOffset, leftOffset + handleWidth);
		drawHandle(canvas, mRightTab, mRightIcon, width - handleWidth - rightOffset, width - rightOffset);
	}

	private void drawHandle(Canvas canvas, Drawable tab, Drawable icon, int left, int right) {
		mRect.set(left, 0, right, getHeight());
		tab.setBounds(mRect);
		tab.draw(canvas);
		// An icon without its own size (0 or -1) fills the handle, and a larger icon is shrunk to
		// fit it, before it is centred.
		int iconWidth = Math.min(icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : mRect.width(), mRect.width());
		int iconHeight = Math.min(icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : mRect.height(), mRect.height());
		icon.setBounds(mRect.centerX() - iconWidth / 2, mRect.centerY() - iconHeight / 2,
				mRect.centerX() + iconWidth / 2, mRect.centerY() + iconHeight / 2);
		icon.draw(canvas);
	}
}
