/*
 * Draws a two-state slide switch from four styled drawables and lets the user drag its thumb along
 * a track aligned to the view's right edge. init reads the drawables and registers the view as its
 * own touch listener. onMeasure scales the drawables to the view height, and onDraw places track
 * and thumb from nowStatus, or from the finger position nowX while onSlip is set. onTouch accepts
 * a press only on the thumb, updates the status while dragging and reports the final status on
 * release.
 */
package com.brilerel.ztune.tools.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.co.sellevia.ZtuneApp.R;

/**
 * slideSwitch:自定义Slide开关
 */
public class TASlideSwitch extends View implements View.OnTouchListener {

	private Drawable mBgOn; // 开关打开状态默认背景的图片

	private Drawable mBgOff; // 开关关闭状态默认背景的图片

	private Drawable mBgSlideOn;// 当前slide处于打开状态的图片

	private Drawable mBgSlideOff;// 当前slide处于关闭状态的图片

	private boolean onSlip; // 是否是在slide滑动状态判断依据

	private boolean nowStatus; // 当前状态描述的check变量

	private OnChangedListener listener; // check改变的事件监听器

	private float downX;// 按下时的x轴位置

	private float nowX; // 用于得到每次滑动时，当前slide的x轴位置

	private int height; // 高度

	private int width; // 宽度

	private int mBgOnWidth; // 开 关打开状态默认背景的onss图片宽度

	private int mBgOnHeight; // 开 关打开状态默认背景的onss图片的高度

	private int mBgOffWidth;// 关闭状态默认背景的osff图片的宽度

	private int mBgOffHeight;// 关闭状态默认背景的osff图片的高度

	private int mBgSlideOnWidth; // On处于打开状态的滑动块的图片宽度

	private int mBgSlideOnHeight;// On处于打开状态的滑动块的图片的高度

	/**
	 * 开关初始化，把默认的on、off、slidebtn_on和slidebtn_off图片作为此控件的属性， 来进行高度和宽度定义
	 * 
	 * @param context
	 */
	public TASlideSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public TASlideSwitch(Context context) {
		this(context, null);
	}

	public TASlideSwitch(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void init(Context context, AttributeSet attrs, int defStyle) {
		final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.TASlideSwitch, defStyle, 0);
		// Only attributes present in the XML or style are visited, so a missing drawable stays
		// null; onMeasure dereferences the on, off and slider-on drawables without a check.
		int n = typedArray.getIndexCount();
		for (int i = 0; i < n; i++) {
			int attr = typedArray.getIndex(i);
			switch (attr) {
			case R.styleable.TASlideSwitch_ta_background_on:
				mBgOn = typedArray.getDrawable(attr);
				break;
			case R.styleable.TASlideSwitch_ta_background_off:
				mBgOff = typedArray.getDrawable(attr);
				break;
			case R.styleable.TASlideSwitch_slider_on:
				mBgSlideOn = typedArray.getDrawable(attr);
				break;
			case R.styleable.TASlideSwitch_slider_off:
				mBgSlideOff = typedArray.getDrawable(attr);
				break;
			}
		}
		typedArray.recycle();
		nowX = 0;

		// 初始化为 True 状态
		nowStatus = true;

		setOnTouchListener(this);
	}

	/*
	 * 测量开关控件
	 * 
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 在知道宽高度模式（EXACTLY，AT_MOST，UNSPECIFIED）和宽高度
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		width = MeasureSpec.getSize(widthMeasureSpec);
		// 获取drawable的原始宽高度
		mBgOnWidth = mBgOn.getIntrinsicWidth();
		mBgOnHeight = mBgOn.getIntrinsicHeight();
		mBgOffWidth = mBgOff.getIntrinsicWidth();
		mBgOffHeight = mBgOff.getIntrinsicHeight();
		mBgSlideOnWidth = mBgSlideOn.getIntrinsicWidth();
		mBgSlideOnHeight = mBgSlideOn.getIntrinsicHeight();

		// 根据高度模式重置高度
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {

			// Without an exact height, the view asks for the taller of the on track and the
			// slider, plus vertical padding. The width is always the spec size, whatever its mode.
			height = getPaddingTop();
			if (mBgOnHeight > mBgSlideOnHeight) {
				height += mBgOnHeight;
			} else {
				height += mBgSlideOnHeight;
			}
			height += getPaddingBottom();

		}

		// 按比例重置源图片的宽高
		int maxHeight = 0;
		if (mBgOnHeight > mBgSlideOnHeight) {
			maxHeight = mBgOnHeight;
		} else {
			maxHeight = mBgSlideOnHeight;
		}
		// Scales each drawable by height over the taller intrinsic height, keeping its aspect
		// ratio. For example, a 100x40 on track, a 40x50 slider and an exact height of 100 give
		// maxHeight 50, a 200x80 track and an 80x100 slider.
		float onScale = (float) mBgOn.getIntrinsicWidth() / (float) maxHeight;
		float offScale = (float) mBgOff.getIntrinsicWidth() / (float) maxHeight;
		float slideOnScale = (float) mBgSlideOn.getIntrinsicWidth()
				/ (float) maxHeight;

		mBgOnWidth = (int) (height * onScale);
		mBgOnHeight = (int) (height * (mBgOn.getIntrinsicHeight() / (float) maxHeight));
		mBgOffWidth = (int) (height * offScale);
		mBgOffHeight = (int) (height * (mBgOff.getIntrinsicHeight() / (float) maxHeight));
		mBgSlideOnWidth = (int) (height * slideOnScale);
		mBgSlideOnHeight = (int) (height * (mBgSlideOn.getIntrinsicHeight() / (float) maxHeight));

		// 设置新的宽高度
		setMeasuredDimension(width, height);
	}

	/*
	 * 绘制开关控件
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (nowStatus) {
			int top = 0;
			if (mBgOnHeight > mBgSlideOnHeight) {
				top = 0;
			} else {
				top = (mBgSlideOnHeight - mBgOnHeight) / 2;
			}
			// The track is right-aligned and spans mBgOnWidth in both states; it is centred
			// vertically when the slider is taller.
			mBgOn.setBounds(width - mBgOnWidth, top, width, top + mBgOnHeight);
			mBgOn.draw(canvas);
		} else {
			int top = 0;
			if (mBgOffHeight > mBgSlideOnHeight) {
				top = 0;
			} else {
				top = (mBgSlideOnHeight - mBgOffHeight) / 2;
			}
			mBgOff.setBounds(width - mBgOnWidth, top, width, top
					+ mBgOffHeight);
			mBgOff.draw(canvas);
		}

		int x = 0;
		// While dragging, the thumb is centred on the finger. At rest it sits at the left end of
		// the track when nowStatus is true and at the right end when it is false.
		if (onSlip) {
			if (nowX >= width)
				x = width - mBgSlideOnWidth / 2;
			else
				x = (int) (nowX - mBgSlideOnWidth / 2);

		} else {
			if (nowStatus)
				x = width - mBgOnWidth;// 计算当前处于ON时的x坐标
			else
				x = width - mBgSlideOnWidth;// 计算当前处于OFF时的slide的x坐标
		}

		// Keeps x between width - mBgOnWidth and width - mBgSlideOnWidth. With width 300, track
		// 100 and slider 40 the range is 200 to 260, so a finger at 250 gives 230, and a finger
		// past the edge gives 280, which becomes 260.
		if (x < width - mBgOnWidth)// 对于x坐标的边界处理，如果小于应该在的最小位置，最小位置为起始位置
			x = width - mBgOnWidth;
		else if (x > width - mBgSlideOnWidth)
			// 因为在滑动时，会出现超出应该位置的现象，所以把最大位置限定在背景图范围最大内
			x = width - mBgSlideOnWidth;

		int top = 0;
		if (mBgOffHeight > mBgSlideOnHeight) {
			top = (mBgOffHeight - mBgSlideOnHeight) / 2;
		} else {
			top = 0;
		}

		// A true status draws the slider-off drawable and a false status the slider-on drawable,
		// both at the slider-on size.
		if (nowStatus) {
			mBgSlideOff.setBounds(x, top, x + mBgSlideOnWidth, top
					+ mBgSlideOnHeight);
			mBgSlideOff.draw(canvas);
		} else {
			mBgSlideOn.setBounds(x, top, x + mBgSlideOnWidth, top
					+ mBgSlideOnHeight);
			mBgSlideOn.draw(canvas);
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// 滑动
			nowX = event.getX();
			// Crossing half the off width from the right flips the status during the drag. The
			// listener is only told on ACTION_UP or ACTION_CANCEL.
			if (nowX >= width - mBgOffWidth / 2)
				nowStatus = false;
			else
				nowStatus = true;
			break;
		case MotionEvent.ACTION_DOWN: {
			// When the status is true the thumb is expected at the left of the track, and when
			// false at the right end. A press elsewhere, or below the off track's height, returns
			// false, so the gesture is not consumed here and no drag starts.
			if (nowStatus) {
				if (event.getX() > width - mBgOffWidth
						&& event.getX() < width - mBgOffWidth
								+ mBgSlideOnWidth
						&& event.getY() < mBgOffHeight) {
					onSlip = true;
					downX = event.getX();
					nowX = downX;
				} else
					return false;
			} else {
				if (event.getX() > width - mBgSlideOnWidth
						&& event.getX() < width && event.getY() < mBgOffHeight) {
					onSlip = true;
					downX = event.getX();
					nowX = downX;
				} else
					return false;
			}
		}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:

			onSlip = false;
			// Release uses the same threshold as dragging; with width 300 and off width 100, any x
			// from 250 up gives false. The listener is called on every release or cancel, even
			// when the status is unchanged.
			if (event.getX() >= width - mBgOffWidth / 2) {
				nowStatus = false;
				nowX = width - mBgSlideOnWidth;
			} else {
				nowStatus = true;
				nowX = width - mBgOnWidth;
			}
			if (listener != null) {
				listener.OnChanged(this, nowStatus);
			}
			break;
		default:
			break;
		}
		// 重画控件
		invalidate();
		return true;
	}

	/**
	 * 为slide注册一个事件监听器
	 * 
	 * @param listener
	 */
	public void setOnChangedListener(OnChangedListener listener) {
		this.listener = listener;
	}

	public void setChecked(boolean nowStatus) {

		// nowX is read by onDraw only while onSlip is set, so the drawn position comes from the
		// status. The listener is not called here.
		if (nowStatus) {
			nowX = 0;
		}
		else {
			nowX = mBgOffWidth - mBgSlideOnWidth;
		}
		this.nowStatus = nowStatus;
		invalidate();
	}

	// 处理事件需要的接口
	public interface OnChangedListener {
		abstract void OnChanged(TASlideSwitch switchBtn, boolean checkState);
	}

}
