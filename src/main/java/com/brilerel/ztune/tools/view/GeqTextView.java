/*
 * Draws a row of text labels, supplied through setFreqDesc, with one label centred in each
 * equal-width block across the view's padded width and every label on a baseline 10 pixels above
 * the bottom. The constructor reads text size and colour from XML attributes. onMeasure takes its
 * height from the bounds of the first label, and onDraw works out the block width again from the
 * current size on every pass. setFreqDesc must be called before the view is measured or drawn,
 * because both read the array. When not zoomed, only a fixed set of indices is drawn;
 * setZoomed(true) draws every label.
 */
package com.brilerel.ztune.tools.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.brilerel.ztune.tools.util.DisplayUtil;

import jp.co.sellevia.ZtuneApp.R;

/***
 * 显示Geq滚动条右下角的频率描述
 *
 */
public class GeqTextView extends View {
	
	/** 字体大小 */
	private int mTextSize;
	/** 字体颜色 */
	private int mTextColor;
	/** 频率描述 */
	private String[] mStrFreq;
	/** 画笔 */
	private Paint mTextPaint;
	/** 频率描述字符所占矩形的大小，主要用于获取字符的高度和宽度 */
	private Rect mRect;
	/** 控件的总高度 */
	private int mHeight;
	/** 控件的总宽度 */
	private int mWidth;
	/** Geq每一行的频率描述所在的方形范围的宽度 = (控件总宽度 - 左padding - 右padding ) / Geq滚动条的个数 */
	private int mBlockW;
	/** 填充 */
	public final static int PADDING = 20;
	/** 是否处于放大模式 */
	private boolean mIsZoomed;
	
	public GeqTextView(Context context) {
		this(context, null);
	}
	
	public GeqTextView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	public GeqTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		/**
		 * 获得自定义的样式属性
		 */
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.GeqTextView, defStyle, 0);
		// Only attributes actually given in the layout are visited, so an absent size or colour
		// leaves its field at zero; the 16sp and white fallbacks are reachable only inside these
		// branches.
		int n = a.getIndexCount();
		for (int i = 0; i < n; i++)
		{
			int attr = a.getIndex(i);
			switch (attr)
			{
			case R.styleable.GeqTextView_geqTextSize: // 字体大小
				mTextSize = a.getDimensionPixelSize(attr,
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
								16, context.getResources().getDisplayMetrics()));
				break;
			case R.styleable.GeqTextView_geqTextColor: // 字体颜色
				mTextColor = a.getColor(attr, Color.WHITE);
				break;
			}
		}

		// The paint takes the size and colour read above and is not rebuilt afterwards.
		initTextPaint();
	}

	/**
	 * 初始化画笔
	 */
	private void initTextPaint() {
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(mTextSize);
		mTextPaint.setColor(mTextColor);
		// Scratch rectangle reused by getTextBounds in both onMeasure and drawText, so measuring
		// allocates nothing per call.
		mRect = new Rect();
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width;
		int height;

		// 获得宽度
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			width = widthSize;
		} else {
			Resources res = getContext().getResources();
			int nLeftPadding, nRightPadding;
			if (DisplayUtil.isTablet(getContext())) {
				nLeftPadding = res.getDimensionPixelSize(R.dimen.lay_main_paddingLeft);
				nRightPadding = res.getDimensionPixelSize(R.dimen.lay_main_paddingRight);
			} else {
				nLeftPadding = res.getDimensionPixelSize(R.dimen.lay_main_padding);
				nRightPadding = res.getDimensionPixelSize(R.dimen.lay_main_padding);
			}
			width = res.getDisplayMetrics().widthPixels;
			width -= nLeftPadding + nRightPadding;
		}

		// 获得高度
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			// Any height mode other than EXACTLY sizes the view to the first label's text height
			// plus PADDING; for example, a label 30 pixels tall gives a height of 50.
			mTextPaint.getTextBounds(mStrFreq[0], 0, mStrFreq[0].length(), mRect);
			height = mRect.height() + PADDING;
		} else {
			mTextPaint.getTextBounds(mStrFreq[0], 0, mStrFreq[0].length(), mRect);
			height = mRect.height() + PADDING;
		}
		setMeasuredDimension(width, height);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Size is read at draw time so the layout follows any resize. The block width uses integer
		// division: a width of 1000 with 20 padding on each side and 31 labels gives 960 / 31 =
		// 30, leaving 30 pixels unused at the right.
		mWidth = getWidth();
		mHeight = getHeight();
		// 获取Geq每一行的频率描述所在的方形范围的宽度
		mBlockW = (mWidth - getPaddingLeft() - getPaddingRight()) / mStrFreq.length;
		
		int nCount = mStrFreq.length;
		// Offsets start at the left padding and advance one block per label, so the block for
		// label i begins at paddingLeft + i * mBlockW.
		int nOffset = getPaddingLeft();
		for (int i = 0; i < nCount; i++) {
			drawText(canvas, i, nOffset);
			nOffset += mBlockW;
		}
	}
	
	/**
	 * 绘制Geq每一行的频率描述所在
	 * @param canvas 画布
	 * @param i 当前要绘制的频率描述的下标，范围是0 ~ mStrFreq.length - 1
	 * @param nOffset 当前这行频率描述所在的方形范围的头一个点的x坐标  
	 */
	private void drawText(Canvas canvas, int i, int nOffset) {
		if (!isZoomed()) {
			// When unzoomed, only these indices are drawn; the others keep their blocks but stay
			// blank, so the visible labels still sit at their own positions.
			if (i == 0 || i == 4 || i == 8 || i == 12 || i == 16 || i == 20 || i == 24 || i == 27 || i == 30) {
				String strText = mStrFreq[i];
				mTextPaint.getTextBounds(strText, 0, strText.length(), mRect);
				// x centres the text in its block: with mBlockW 30, offset 20 and text width 18, x
				// = 15 + 20 - 9 = 26.
				canvas.drawText(strText, mBlockW / 2 + nOffset - mRect.width() / 2, mHeight - 10, mTextPaint);
			}
		} else {
			String strText = mStrFreq[i];
			mTextPaint.getTextBounds(strText, 0, strText.length(), mRect);
			canvas.drawText(strText, mBlockW / 2 + nOffset - mRect.width() / 2, mHeight - 10, mTextPaint);
		}
	}

	/**
	 * 设置Geq每一行的描述
	 * @param strFreq
	 */
	public void setFreqDesc(String[] strFreq) {
		// The reference is stored as given; its length sets the number of blocks and its first
		// entry sets the measured height.
		mStrFreq = strFreq;
	}
	
	public boolean isZoomed() {
		return mIsZoomed;
	}
	
	public void setZoomed(boolean isZoomed) {
		// Only stores the flag; nothing here triggers a redraw.
		this.mIsZoomed = isZoomed;
	}
}
