/*
 * Draws a touch-driven graphic equalizer. Each band in the visible window [mFirstPos, mLastPos)
 * gets an equal-width slot with a vertical track and a square block whose Y centre stands for the
 * band's level; when L/R sync is off, a second block shows the opposite channel. setMaxLineCount,
 * setLinePos, setGeqData and setOppositeGeqData must run before the first draw, because onDraw
 * seeds unset block positions from the GeqData values and rebuilds the per-slot touch rectangles
 * that the touch handlers look up. A press within 20 px of a block starts mode 1, a vertical drag
 * of that band with a gain bubble; any other press starts mode 0, a sweep that sets each band
 * crossed to the finger's height. Touch-driven changes are clamped to the track, mirrored to the
 * opposite array when sync is on, and reported through OnGeqViewCallback.
 */
package com.brilerel.ztune.tools.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.brilerel.ztune.bean.GeqData;
import com.brilerel.ztune.tools.util.DisplayUtil;
import com.brilerel.ztune.tools.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.sellevia.ZtuneApp.R;
import jp.co.sellevia.ZtuneApp.ZTuneApp;

public class GeqStandardView extends View {
    private static final String TAG = "GeqView";

    // common style
    private final int LINE_PADDING = 25;
    /**
     * Largest vertical distance, in px, between the finger and the selected block for a drag move
     * to take effect; a finger further away is ignored.
     */
    private final int VERTICAL_SEP = 200;

    /**
     * Track and separator sizes scaled to the view height in initVars; they stay -1 until the
     * first draw.
     */
    private int mLineW = -1;
    private int mLineH = -1;
    private int mLineSepW = -1;
    private int mLineSepH = -1;
    // block centre Y per band, -1 when not set yet
    private int[] mBlockBaseH;
    /**
     * Opposite-channel block centre Y per band, indexed by absolute band number like mBlockBaseH.
     */
    private int[] mBlockBaseHOppo;
    private float mBlockW;

    /**
     * Side of the square block in px; initTextPaint and setZoomed rescale it.
     */
    private float mDotW = 35;
    /**
     * Per-band selected flag; the touch handlers and setLineSelected clear every entry before
     * setting one, so at most one is true after them.
     */
    private boolean[] mStatus;

    private Paint mToastPaint;
    private Paint mTextPaint;
    
	/**
	 * Absolute index of the selected band, or -1 before any selection.
	 */
	private int mSelPos = -1;

    /**
     * One rectangle per visible slot, at index band - mFirstPos. It is cleared in initVars and
     * refilled during onDraw, so the touch handlers see the layout of the last frame.
     */
    private List<Rect> mListTouchArea = new ArrayList<Rect>();

    /**
     * Point of ACTION_DOWN; the move handlers never update it, so "changed slot" always means a
     * slot other than the one first pressed.
     */
    private int mOldX;
    private int mOldY;

    /**
     * 0 = horizontal sweep across bands, 1 = vertical drag of the single band grabbed on
     * ACTION_DOWN.
     */
    private int mGmode = 0;

    /**
     * Set only from outside; the mode-0 handlers compare them to decide whether the pressed slot
     * itself may be changed.
     */
    private int mStartBand = -1;
    private int mEndBand = -1;

    // opposite data
    private GeqData mGeqData;
    private GeqData mOppoGeqData;
    private boolean mIsSyncLROpened = false;

    /**
     * Whether the current sweep has already pinned its starting band to the press height.
     */
    private boolean mIsFirstBandSet = false;
    /**
     * Band under the press that started the current mode-0 gesture.
     */
    private int mFirstBandIdx;

    /**
     * Scratch rectangle reused for text bounds in onMeasure and drawTips.
     */
    private Rect mRect;

    private int mWidth;
    private int mHeight;
    /**
     * Visible window: bands mFirstPos (inclusive) to mLastPos (exclusive).
     */
    private int mFirstPos;
    private int mLastPos;
    /**
     * When true, onMeasure doubles the height and every move goes to procActionMoveZoomed whatever
     * the mode.
     */
    private boolean mIsZoomed;

    private float mGainValue;
    /**
     * Requests the gain bubble on the next frame only; drawTips clears it after drawing.
     */
    private boolean mIsDrawTips;

    private Drawable mBmpLineNormal;
    private Drawable mBmpLineSelected;
    private Drawable mBmpLineSep;
    private Drawable mBmpBlockNormal;
    private Drawable mBmpBlockSelected;
    private Drawable mBmpBlockOpposite;
    
    private int mTextSize;
    private int mTextColor;
    
    public GeqStandardView(Context context) {
        this(context, null);
    }

    public GeqStandardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GeqStandardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // The drawables and text style come from the GeqView styleable, either in layout XML or
        // through defStyle.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.GeqView, defStyle, 0);
        // The loop visits only the attributes that are actually set, so a field whose attribute is
        // absent keeps its Java default.
        int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            switch (attr)
            {
                case R.styleable.GeqView_drawable_line_normal:
                    mBmpLineNormal = a.getDrawable(attr);
                    break;
                case R.styleable.GeqView_drawable_line_selected:
                    mBmpLineSelected = a.getDrawable(attr);
                    break;
                case R.styleable.GeqView_drawable_line_sperator:
                    mBmpLineSep = a.getDrawable(attr);
                    break;
                case R.styleable.GeqView_drawable_block_normal:
                    mBmpBlockNormal = a.getDrawable(attr);
                    break;
                case R.styleable.GeqView_drawable_block_selected:
                    mBmpBlockSelected = a.getDrawable(attr);
                    break;
                case R.styleable.GeqView_drawable_block_opposite:
                	mBmpBlockOpposite = a.getDrawable(attr);
                    break;
                case R.styleable.GeqView_textSize:
                	// The 16sp fallback is used only when the attribute is present but cannot be
                	// read as a dimension.
                	mTextSize = a.getDimensionPixelSize(attr, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                            context.getResources().getDisplayMetrics()));
                    break;
                case R.styleable.GeqView_textColor:
                	mTextColor = a.getColor(attr, 0xFFFFFFFF);
                    break;
            }
        }
        a.recycle();
		
        initTextPaint();
    }

    /**
     * Builds the paint for the gain text and a translucent white paint for the bubble behind it,
     * then picks the block size for the screen.
     */
    private void initTextPaint() {
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setColor(mTextColor);

        mToastPaint = new Paint();
        mToastPaint.setAntiAlias(true);
        mToastPaint.setColor(0xBBFFFFFF);

        mRect = new Rect();

        // dot size depends on the screen
        if (ZTuneApp.is720P()) {
            mDotW = 25;
        } else if (DisplayUtil.isTablet(getContext()) == false) {
            // Phones wider than 2250 px get a 50 px dot. Tablets that are not 720p keep the
            // default 35.
            if (ZTuneApp.getScreenWidth() > 2250) {
            	mDotW = 50;
            }
        }
    }

    /**
     * EXACTLY and AT_MOST keep the size the parent offers. UNSPECIFIED falls back to a size
     * derived from the screen minus the main layout padding; tablets use separate left/right and
     * top/bottom dimens.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        if(widthMode == MeasureSpec.EXACTLY) {
            // match_parent or fixed size
            measureWidth = measureWidth;
        } else if(widthMode == MeasureSpec.AT_MOST){
            measureWidth = measureWidth;
        } else {
            // default to screen width
            Resources res = getContext().getResources();
            int nLeftPadding;
            int nRightPadding;
            if (DisplayUtil.isTablet(getContext())) {
                nLeftPadding = res.getDimensionPixelSize(R.dimen.lay_main_paddingLeft);
                nRightPadding = res.getDimensionPixelSize(R.dimen.lay_main_paddingRight);
            } else {
                nLeftPadding = res.getDimensionPixelSize(R.dimen.lay_main_padding);
                nRightPadding = res.getDimensionPixelSize(R.dimen.lay_main_padding);
            }

            DisplayMetrics metrics = res.getDisplayMetrics();
            measureWidth = metrics.widthPixels - nLeftPadding - nRightPadding;
        }

        if(heightMode == MeasureSpec.EXACTLY) {
            // match_parent or fixed size
            measureHeight = measureHeight;
        } else if(heightMode == MeasureSpec.AT_MOST){
            measureHeight = measureHeight;
        } else {
            // default derived from screen height
            Resources res = getContext().getResources();
            int nTopPadding;
            int nBottomPadding;
            if (DisplayUtil.isTablet(getContext())) {
                nTopPadding = res.getDimensionPixelSize(R.dimen.lay_main_paddingTop);
                nBottomPadding = res.getDimensionPixelSize(R.dimen.lay_main_paddingBottom);
            } else {
                nTopPadding = res.getDimensionPixelSize(R.dimen.lay_main_padding);
                nBottomPadding = res.getDimensionPixelSize(R.dimen.lay_main_padding);
            }

            int nInterval = res.getDimensionPixelSize(R.dimen.geq_common_paddingTop);

            DisplayMetrics metrics = res.getDisplayMetrics();
            measureHeight = metrics.heightPixels - nTopPadding - nBottomPadding;
            // Example: 1920 px screen with 40 px top and bottom padding gives 1840, 7/8 of that is
            // 1610; with a 30 px interval, (1610 - 60) * 8 / 13 = 953.
            measureHeight = (measureHeight / 8) * 7;
            measureHeight = (measureHeight - nInterval * 2) * 8 / 13;

            // Then subtracts the height of "20" less 20 px, so a 30 px text height leaves 943.
            mTextPaint.getTextBounds("20", 0, "20".length(), mRect);
            measureHeight -= mRect.height() - 20;
        }
        
        // Zooming doubles whichever height was chosen, including an EXACTLY one.
        if (isZoomed())
        {
            measureHeight *= 2;
        }
        
        setMeasuredDimension(measureWidth, measureHeight);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Must run first: it sizes the track, seeds missing block positions and empties the touch
        // list that the loop below refills.
        initVars();
        int nLineMaxCnt = mLastPos - mFirstPos;
        // Each visible band gets an equal share of the inner width, e.g. 1000 px with no padding
        // and 10 bands gives 100 px slots.
        mBlockW = (float) (mWidth - getPaddingLeft() - getPaddingRight()) / (float) nLineMaxCnt;

        float offset = getPaddingLeft();
        // For each slot, the touch rectangle spans the full view height, and the track and block
        // are centred at offset + mBlockW / 2.
        for (int i = mFirstPos; i < mLastPos; i++) {
            // add touch area
            addTouchArea((int) offset, 0, (int) (mBlockW + offset), mHeight);

            // draw lines
            drawLines(canvas, i, offset);

            // draw separators
            drawLineSepa(canvas, i, offset, nLineMaxCnt);

            // draw opposite lines
            drawLinesOppo(canvas, i, offset);

            offset += mBlockW;
        }

        drawTips(canvas);
    }

    /**
     * Recomputes sizes from the current view size on every draw, so a layout change or zoom is
     * picked up on the next frame.
     */
    private void initVars() {
        mWidth = getWidth();
        mHeight = getHeight();

        // The track leaves LINE_PADDING above and below, e.g. a 450 px view gives a 400 px track
        // from y = 25 to y = 425.
        mLineH = mHeight - LINE_PADDING * 2;

        if (isZoomed() == false) {
            // Widths keep the normal track drawable's aspect ratio: a 10x200 image at 400 px high
            // becomes 20 px wide. The separator is scaled by the same factor. Both zoom states use
            // the same formulas.
            mLineW = mBmpLineNormal.getIntrinsicWidth() * mLineH / mBmpLineNormal.getIntrinsicHeight();
            mLineSepW = mBmpLineSep.getIntrinsicWidth() * mLineH / mBmpLineNormal.getIntrinsicHeight();
            mLineSepH = mBmpLineSep.getIntrinsicHeight() * mLineH / mBmpLineNormal.getIntrinsicHeight();
        } else {
            mLineW = mBmpLineNormal.getIntrinsicWidth() * mLineH / mBmpLineNormal.getIntrinsicHeight();
            mLineSepW = mBmpLineSep.getIntrinsicWidth() * mLineH / mBmpLineNormal.getIntrinsicHeight();
            mLineSepH = mBmpLineSep.getIntrinsicHeight() * mLineH / mBmpLineNormal.getIntrinsicHeight();
        }

        // init the position
        for (int i = mFirstPos; i < mLastPos; i++) {
            // init pos
            if (mBlockBaseH[i] == -1 || mBlockBaseH[i] == 0) {
                // A position of -1 (cleared) or 0 (fresh array) counts as unset and is rebuilt
                // from the data: value / (max - min) gives the offset from the track middle, so a
                // value of 0 lands at LINE_PADDING + height / 2. The opposite position is
                // recomputed only when the main one is unset.
                double rate = mGeqData.getCur(i) / (mGeqData.getMax() - mGeqData.getMin());
                int total = getLineHeight();
                setBlockBase(i, (int) (getLinePadding() + total / 2 - total * rate));

                rate = mOppoGeqData.getCur(i) / (mOppoGeqData.getMax() - mOppoGeqData.getMin());
                setBlockBaseOppo(i, (int) (getLinePadding() + total / 2 - total * rate));
            }
        }

        // Cleared here so that the add calls in onDraw's loop line up with index band - mFirstPos.
        mListTouchArea.clear();
    }

    private void addTouchArea(int left, int top, int right, int bottom) {
        Rect rect = new Rect();
        rect.set(left, top, right, bottom);
        mListTouchArea.add(rect);
    }

    /**
     * Draws the track and the block centred in the slot. The selected band uses the selected
     * drawables. The block is a mDotW square centred at the band's stored Y.
     */
    private void drawLines(Canvas canvas, int i, float offset) {
        if (mStatus[i]) {
            // draw line
            mBmpLineSelected.setBounds((int) (mBlockW / 2f + offset - mLineW / 2), LINE_PADDING, (int) (mBlockW / 2f
                    + offset + mLineW / 2), mLineH + LINE_PADDING);
            mBmpLineSelected.draw(canvas);

            // draw block
            mBmpBlockSelected.setBounds((int) (mBlockW / 2f + offset - mDotW / 2f), (int) (mBlockBaseH[i] - mDotW / 2f),
                    (int) (mBlockW / 2f + offset + mDotW / 2f), (int) (mBlockBaseH[i] + mDotW / 2f));
            mBmpBlockSelected.draw(canvas);
        } else {
            // draw line
            mBmpLineNormal.setBounds((int) (mBlockW / 2f + offset - mLineW / 2), LINE_PADDING, (int) (mBlockW / 2f
                    + offset + mLineW / 2), mLineH + LINE_PADDING);
            mBmpLineNormal.draw(canvas);

            // draw block
            mBmpBlockNormal.setBounds((int) (mBlockW / 2f + offset - mDotW / 2f), (int) (mBlockBaseH[i] - mDotW / 2f),
                    (int) (mBlockW / 2f + offset + mDotW / 2f), (int) (mBlockBaseH[i] + mDotW / 2f));
            mBmpBlockNormal.draw(canvas);
        }
    }

    private void drawLineSepa(Canvas canvas, int i, float offset, int nLineMaxCnt) {
        // The separator is centred on the slot's right edge and vertically on the line; none is
        // drawn after the last slot, nLineMaxCnt - 1.
        if (i - mFirstPos != nLineMaxCnt - 1) {
            mBmpLineSep.setBounds((int) (mBlockW + offset - mLineSepW / 2), (mLineH - mLineSepH) / 2 + LINE_PADDING,
                    (int) (mBlockW + offset + mLineSepW / 2), mLineH + LINE_PADDING - (mLineH - mLineSepH) / 2);
            mBmpLineSep.draw(canvas);
        }
    }

    /**
     * The opposite block is shown only while L/R sync is off. With sync on, the touch handlers
     * copy each main move into the opposite array.
     */
    private void drawLinesOppo(Canvas canvas, int i, float offset) {
        if (isSyncLROpened() == false) {
            if (mBlockBaseHOppo == null) {
                return;
            }
            // draw opposite block
            mBmpBlockOpposite.setBounds((int) (mBlockW / 2f + offset - mDotW / 2f),
                    (int) (mBlockBaseHOppo[i] - mDotW / 2f), (int) (mBlockW / 2f + offset + mDotW / 2f),
                    (int) (mBlockBaseHOppo[i] + mDotW / 2f));
            mBmpBlockOpposite.draw(canvas);
        }
    }

    /**
     * Draws the gain bubble for the selected band at its block height. The bubble is centred
     * vertically on the block, with 20 px padding left and right and 10 px padding above and
     * below.
     */
    private void drawTips(Canvas canvas) {
        if (mIsDrawTips) {
            int nLineMaxCnt = mLastPos - mFirstPos;

            int offsetY = getBlockBase(mSelPos);

            // Float.toString always yields at least three characters, so value + "dB" has at least
            // five and the character at index 4 exists.
            mTextPaint.getTextBounds(mGainValue + "dB", 4, 5, mRect); // height taken from a single character
            String strGainText = mGainValue + "dB";
            float fStrWidth = mTextPaint.measureText(strGainText);
            float fStrheight = mRect.height();

            int offsetX;
            // Bands in the left half get the bubble right of the slot, the others left of it. With
            // 10 slots of 100 px, band 2 puts the text at x = 300 and band 7 ends it at x = 700.
            if (mSelPos - mFirstPos < nLineMaxCnt / 2) {
                // right
                offsetX = (int) ((mSelPos - mFirstPos + 1) * mBlockW);
                canvas.drawRect(offsetX - 20, offsetY - fStrheight / 2f - 10, offsetX + fStrWidth + 20, offsetY
                        + fStrheight / 2f + 10, mToastPaint);// 20 is left/right padding

                canvas.drawText(mGainValue + "dB", offsetX, offsetY + fStrheight / 2f, mTextPaint);
            } else {
                // left (20 is right padding)
                offsetX = (int) ((mSelPos - mFirstPos) * mBlockW);
                canvas.drawRect(offsetX - fStrWidth - 20, offsetY - fStrheight / 2f - 10, offsetX + 20, offsetY
                        + fStrheight / 2f + 10, mToastPaint);

                canvas.drawText(mGainValue + "dB", offsetX - fStrWidth, offsetY + fStrheight / 2f, mTextPaint);
            }

            // Cleared so that the bubble appears only on frames requested by a drag move.
            mIsDrawTips = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true so the view keeps receiving MOVE and UP after DOWN. super still runs
        // its default handling.
        super.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                procActionDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                procActionMove(event);
                break;
            case MotionEvent.ACTION_UP:
                procActionUp(event);
                break;
        }

        return true;
    }

    /**
     * Picks the slot under the press; if none contains it, slot 0 is used. Then decides the
     * gesture mode from how close the press is to that band's block.
     */
    private void procActionDown(MotionEvent event) {
        // hit mark?
        mOldX = (int) event.getX();
        mOldY = (int) event.getY();

        int pos = 0;
        for (int i = 0; i < mListTouchArea.size(); i++) {
            Rect rect = mListTouchArea.get(i);
            if (rect.contains(mOldX, mOldY)) {
                pos = i;
                break;
            }
        }

        // Example: block at y = 300 and press at y = 315 gives 15, within 20, so the band is
        // grabbed for vertical dragging.
        int dist = Math.abs(mOldY - mBlockBaseH[mFirstPos + pos]);
        if (dist <= 20) {
            mGmode = 1;
            mSelPos = mFirstPos + pos;
            LogUtil.v(TAG, "select band=" + mSelPos);

            Arrays.fill(mStatus, false);
            mStatus[mSelPos] = true;
            invalidate();
            
            if (mOnGeqViewCallback != null) {
            	mOnGeqViewCallback.onSingleBandSel();
            }
        } else {
            mGmode = 0;
            // reset gmode
            mIsFirstBandSet = false;
            
            // A press away from a block starts a sweep from this band; its height is pinned on the
            // first move.
            mFirstBandIdx = mFirstPos + pos;
            if (mOnGeqViewCallback != null)
            {
                mOnGeqViewCallback.onReset();
            }
        }
    }

    private void procActionMove(MotionEvent event) {
        // In zoom, only the selected band is dragged, whatever mode DOWN chose.
        if (mIsZoomed == false) {
            if (mGmode == 0) {
                procActionMoveGmode0(event);
            } else if (mGmode == 1) {
                procActionMoveGmode1(event);
            }
        } else {
            procActionMoveZoomed(event);
        }
    }

    /**
     * Sweep: the band under the finger takes the finger's clamped Y on each move, so dragging
     * across slots draws the curve band by band.
     */
    private void procActionMoveGmode0(MotionEvent event) {
        int curX = limitX((int) event.getX());
        int curY = limitY((int) event.getY());

        // change pos in this area?
        int pos = 0;
        // If no rectangle contains the point, pos stays 0.
        for (int i = 0; i < mListTouchArea.size(); i++) {
            Rect rect = mListTouchArea.get(i);
            if (rect.contains(curX, curY)) {
                if (rect.contains(mOldX, mOldY) == false) {
                    // band pos changed to more right/left
                    pos = mFirstPos + i;
                    break;
                } else {
                    // Staying in the pressed slot changes that band only when mStartBand does not
                    // exceed mEndBand.
                    if (mStartBand > mEndBand) {
                        return ;
                    }
                    
                    pos = mFirstBandIdx;
                    break;
                }
            }
        }

        // set start point Y to first changed band
        if (mIsFirstBandSet == false) {
            // On the first move of a sweep, the starting band takes the press height, so it
            // matches where the finger went down.
            setBlockBase(mFirstBandIdx, mOldY);
            if (isSyncLROpened()) {
                setBlockBaseOppo(mFirstBandIdx, mOldY);
            }
            
            if (mOnGeqViewCallback != null) {
                mOnGeqViewCallback.onSlidingHorizontal(mFirstBandIdx);
            }
            
            mIsFirstBandSet = true;
        }

        // setBlockBase ignores bands outside the window and clamps Y to the track.
        setBlockBase(pos, curY);
        if (isSyncLROpened()) {
            setBlockBaseOppo(pos, curY);
        }
        
        if (mOnGeqViewCallback != null) {
            mOnGeqViewCallback.onSlidingHorizontal(pos);
        }
        invalidate();
    }

    /**
     * Clamps to 1..width-5, e.g. with width 1000, x = 1200 becomes 995 and x = -3 becomes 1.
     */
    private int limitX(int curX) {
        if (curX < 0) {
            curX = 1;
        }

        // keep inside the view
        if (curX > getWidth() - 5) {
            curX = getWidth() - 5;
        }

        return curX;
    }

    /**
     * Clamps to 1..height-5. Touch rectangles exclude their bottom edge (mHeight), so the clamp
     * keeps a dragged point inside a slot.
     */
    private int limitY(int curY) {
        if (curY < 0) {
            curY = 1;
        }

        // keep inside the view
        if (curY > getHeight() - 5) {
            curY = getHeight() - 5;
        }

        return curY;
    }

    /**
     * Vertical drag of the grabbed band: the finger must stay in that band's slot and within
     * VERTICAL_SEP of the block. With the block at 300, a finger at 450 moves it and a finger at
     * 520 is ignored.
     */
    private void procActionMoveGmode1(MotionEvent event) {
        int curX = limitX((int) event.getX());
        int curY = limitY((int) event.getY());

        // only move while inside the selected band's area
        Rect rect = mListTouchArea.get(mSelPos - mFirstPos);
        if (rect.contains(curX, curY)) {
            // <------------ VERTICAL_SEP ----|----- VERTICAL_SEP ----->
            int dist = Math.abs(curY - getBlockBase(mSelPos));
            if (dist < VERTICAL_SEP) {
                setBlockBase(mSelPos, curY);
                if (isSyncLROpened()) {
                    setBlockBaseOppo(mSelPos, curY);
                }
                
                if (mOnGeqViewCallback != null) {
                    mOnGeqViewCallback.onSlidingVertical(mSelPos);
                }

                mIsDrawTips = true;
                invalidate();
            }
        }
    }

    /**
     * Same as mode 1, but it can run without a grab, so it first checks that mSelPos is a visible
     * band before indexing the touch list.
     */
    private void procActionMoveZoomed(MotionEvent event) {
        int curX = limitX((int) event.getX());
        int curY = limitY((int) event.getY());

        // only move while inside the selected band's area
        if (mSelPos != -1 && mSelPos >= mFirstPos && mSelPos < mLastPos) {
            Rect rect = mListTouchArea.get(mSelPos - mFirstPos);
            if (rect.contains(curX, curY)) {
                // <------------ VERTICAL_SEP ----|----- VERTICAL_SEP ----->
                int dist = Math.abs(curY - getBlockBase(mSelPos));
                if (dist < VERTICAL_SEP) {
                    setBlockBase(mSelPos, curY);
                    if (isSyncLROpened()) {
                        setBlockBaseOppo(mSelPos, curY);
                    }

                    if (mOnGeqViewCallback != null) {
                        mOnGeqViewCallback.onSlidingVertical(mSelPos);
                    }

                    mIsDrawTips = true;
                    invalidate();
                }
            }
        }
    }

    /**
     * Chooses the release handler by the mode set on DOWN, then hides the bubble and redraws.
     */
    private void procActionUp(MotionEvent event) {
        if (mGmode == 0) {
            procActionUpGmode0(event);
        } else {
            procActionUpGmode1(event);
        }

        mIsDrawTips = false;
        invalidate();
    }

    private void procActionUpGmode0(MotionEvent event) {
        int curX = limitX((int) event.getX());
        int curY = limitY((int) event.getY());

        // change pos in this area?
        int pos = 0;
        // Finds the band under the release point; pos stays 0 if no slot contains it.
        for (int i = mFirstPos; i < mLastPos; i++) {
            Rect rect = mListTouchArea.get(i - mFirstPos);
            if (rect.contains(curX, curY)) {
                pos = i;
                break;
            }
        }

        // judge if click
        if (Math.abs(curX - mOldX) < 20 && Math.abs(curY - mOldY) < 20
                && event.getEventTime() - event.getDownTime() < 200) {
            // A click is under 20 px of travel on each axis and under 200 ms, e.g. down at
            // (100,300) and up at (110,305) after 150 ms.
            if (mOnGeqViewCallback != null) {
                mOnGeqViewCallback.onSingleClick(pos);
            }
        } else {
            Rect rect = mListTouchArea.get(pos - mFirstPos);
			// A finished sweep selects the release band when it differs from the pressed slot, or
			// when mEndBand exceeds mStartBand.
			if (rect.contains(mOldX, mOldY) == false || mEndBand > mStartBand)
			{
                mSelPos = pos;
                Arrays.fill(mStatus, false);
                mStatus[mSelPos] = true;
                if (mOnGeqViewCallback != null) {
                    mOnGeqViewCallback.onSlidingHorizontalDone(pos);
                }
			}
        }
    }

    /**
     * A quick tap reports the band tapped. Otherwise the band is set to the release height,
     * without the slot and VERTICAL_SEP checks used during moves, and both vertical callbacks
     * fire.
     */
    private void procActionUpGmode1(MotionEvent event) {
        int curX = limitX((int) event.getX());
        int curY = limitY((int) event.getY());

        // judge if click
        if (Math.abs(curX - mOldX) < 20 && Math.abs(curY - mOldY) < 20
                && event.getEventTime() - event.getDownTime() < 200) {
            for (int i = mFirstPos; i < mLastPos; i++) {
                Rect rect = mListTouchArea.get(i - mFirstPos);
                if (rect.contains(curX, curY)) {
                    if (mOnGeqViewCallback != null) {
                        mOnGeqViewCallback.onSingleClick(i);
                    }
                    break;
                }
            }
        } else {
            setBlockBase(mSelPos, curY);
            if (isSyncLROpened()) {
                setBlockBaseOppo(mSelPos, curY);
            }
            if (mOnGeqViewCallback != null) {
                mOnGeqViewCallback.onSlidingVertical(mSelPos);
                mOnGeqViewCallback.onSlidingVerticalDone();
            }
        }
    }

    /**
     * Arrays are indexed by absolute band number, so mLastPos must not exceed this count. Fresh
     * entries are 0, which initVars treats as unset and reseeds from the data.
     */
    public void setMaxLineCount(int nMaxLineCount) {
        mBlockBaseH = new int[nMaxLineCount];
        mBlockBaseHOppo = new int[nMaxLineCount];
        mStatus = new boolean[nMaxLineCount];
    }

    public int getLineCount() {
        return mLastPos - mFirstPos;
    }

    public int getLinePosMin() {
        return mFirstPos;
    }
    public int getLinePosMax() {
        return mLastPos;
    }

    /**
     * maxPos is exclusive; getLineCount returns maxPos - minPos.
     */
    public void setLinePos(int minPos, int maxPos) {
        mFirstPos = minPos;
        mLastPos = maxPos;
    }

    public int getLineSelected() { return mSelPos; }
    /**
     * Always clears the flags. A band outside the window leaves none selected and mSelPos
     * unchanged.
     */
    public void setLineSelected(int nPos)
    {
        Arrays.fill(mStatus, false);
        if (nPos >= mFirstPos && nPos < mLastPos) {
            mSelPos = nPos;
            mStatus[mSelPos] = true;
        }
    }

    /**
     * Valid only after the first draw, which sets it in initVars; before that it returns -1.
     */
    public int getLineHeight()
    {
        return mLineH;
    }

    public int getLinePadding()
    {
        return LINE_PADDING;
    }

    /**
     * Returns -1 for a band outside the visible window.
     */
    public int getBlockBase(int index) {
        if (index >= mFirstPos && index < mLastPos) {
            return mBlockBaseH[index];
        } else {
            return -1;
        }
    }
    /**
     * Ignores bands outside the window and clamps to [LINE_PADDING, LINE_PADDING + track height].
     * With a 400 px track, 10 becomes 25 and 500 becomes 425.
     */
    public void setBlockBase(int index, int nBlockHeight) {
        if (index >= mFirstPos && index < mLastPos) {
            mBlockBaseH[index] = nBlockHeight;
            if (mBlockBaseH[index] < getLinePadding()) {
                mBlockBaseH[index] = getLinePadding();
            }
            if (mBlockBaseH[index] > getLinePadding() + getLineHeight()) {
                mBlockBaseH[index] = getLinePadding() + getLineHeight();
            }
        }
    }
    /**
     * Marks the visible bands unset so the next draw reseeds them, and their opposite positions,
     * from the GeqData values.
     */
    public void clearBlockBase()
    {
        for (int i = mFirstPos; i < mLastPos; i++)
        {
            mBlockBaseH[i] = -1;
        }
    }

    public boolean isZoomed()
    {
        return mIsZoomed;
    }

    /**
     * Scales the dot by 1.5 per call: true turns 35 into 52.5 and false brings it back. Height
     * doubling happens on the next measure.
     */
    public void setZoomed(boolean isZoomed)
    {
        mIsZoomed = isZoomed;
        if (mIsZoomed)
        {
            mDotW *= 1.5f;
        }
        else
        {
            mDotW /= 1.5f;
        }
    }

    public void setGeqData(GeqData geqData) {
        mGeqData = geqData;
    }
    public void setOppositeGeqData(GeqData oppoGeqData) {
        mOppoGeqData = oppoGeqData;
    }
    /**
     * Unlike setBlockBase, there is no window check; the index only has to fit the array. Clamping
     * is the same.
     */
    public void setBlockBaseOppo(int index, int nBlockHeight) {
        mBlockBaseHOppo[index] = nBlockHeight;
        if (mBlockBaseHOppo[index] < getLinePadding()) {
            mBlockBaseHOppo[index] = getLinePadding();
        }
        if (mBlockBaseHOppo[index] > getLinePadding() + getLineHeight()) {
            mBlockBaseHOppo[index] = getLinePadding() + getLineHeight();
        }
    }

    public void clearBlockBaseOppo() {
        for (int i = mFirstPos; i < mLastPos; i++) {
            mBlockBaseHOppo[i] = -1;
        }
    }

    /**
     * 0 after a press away from any block, 1 after grabbing a block.
     */
    public int getGmode() {
        return mGmode;
    }

    /**
     * Start/end band values are stored only for the comparisons in the mode-0 handlers.
     */
    public int getStartBand() {
        return mStartBand;
    }
    public void setStartBand(int nStartBand)
    {
        mStartBand = nStartBand;
    }

    public int getEndBand()
    {
        return mEndBand;
    }
    public void setEndBand(int nEndBand)
    {
        mEndBand = nEndBand;
    }

    /**
     * When true, every touch move of a main block is copied to the opposite array and the opposite
     * block is not drawn.
     */
    private boolean isSyncLROpened()
    {
        return mIsSyncLROpened;
    }
    public void setSyncLROpened(boolean isOpened)
    {
        mIsSyncLROpened = isOpened;
    }

    /**
     * onReset fires on a press away from any block and onSingleBandSel on grabbing one.
     * onSlidingHorizontal reports each band set during a sweep and onSlidingHorizontalDone the
     * band selected at its end. onSlidingVertical reports each drag step, and
     * onSlidingVerticalDone the release after a drag. onSingleClick reports a quick tap.
     */
    public interface OnGeqViewCallback
    {
        public void onReset();
        public void onSingleBandSel();
        public void onSingleClick(int pos);
        public void onSlidingHorizontal(int pos);
        public void onSlidingHorizontalDone(int pos);
        public void onSlidingVertical(int pos);
        public void onSlidingVerticalDone();
    }

    /**
     * May stay null; every call site checks before calling.
     */
    private OnGeqViewCallback mOnGeqViewCallback;
    public void setGeqViewCallback(OnGeqViewCallback onGeqViewCallback)
    {
        mOnGeqViewCallback = onGeqViewCallback;
    }

    /**
     * Read by drawTips on the next frame that shows the bubble.
     */
    public void setGainValue(float value) {
        mGainValue = value;
    }
}
