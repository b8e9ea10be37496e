/*
 * Draws up to four filled quadrilaterals that can be edited by touch, and turns drags on their
 * edges, corners and bodies into indexed values reported through OnTrapezoidViewCallback. Each
 * shape's corners are held in mPoints. An x position maps to a table value on a log10 scale
 * through logCa, and a y position maps to a gain step counted below five twelfths of the height. A
 * touch runs from onTouch to getDirection, which hit-tests against icon positions saved by the
 * last onDraw, and then to delDrag. While the finger moves, delDrag calls top, left, right,
 * center, lefttop or righttop, and on release it snaps the edges to table entries. The public
 * update methods push values the other way, rebuilding the paths and redrawing, and onDraw must
 * run before touches are handled because it fills mRegions and the icon bitmaps that hit testing
 * reads.
 */
package com.brilerel.ztune.tools.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.brilerel.ztune.bean.GlobalDef;
import com.brilerel.ztune.tools.util.ArrayListUtil;
import com.brilerel.ztune.tools.util.DisplayUtil;
import com.brilerel.ztune.tools.util.Point;
import com.brilerel.ztune.tools.util.PointEvaluator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import jp.co.sellevia.ZtuneApp.R;

/**
 * The view registers itself as its own touch listener. The unqualified MAX_CO_GAIN_COUNT,
 * MIN_CO_SLOPE_FD and MIN_CO_SLOPE_TD it uses come in through GlobalDef.
 */
public class TrapezoidView extends View implements GlobalDef, View.OnTouchListener {

    // 定义坐标的移动的基本方向
    private static final int OUT_SIDE = 32;
    /**
     * Handle codes kept in mDragDirection and mTempDragDirection, where 0 means no handle is
     * engaged. CENTER is a touch inside the selected shape's region and OUT_SIDE a touch outside
     * it. Only the codes being distinct matters to the code.
     */
    private static final int CENTER = 25;
    private static final int TOP = 21;
    private static final int LEFT = 22;
    private static final int RIGHT = 24;
    /**
     * The corner handles change the slope of a side by moving that side's bottom point. The top
     * corner itself stays where it is.
     */
    private static final int LEFT_TOP = 17;
    private static final int RIGHT_TOP = 18;

    // 在limit model时最小角度
    private static final float ANGLE1 = 35.5f;
    // 在limit model时最大角度
    private static final float ANGLE2 = 35f;
    // 屏幕密度
    private float mScreenDensity;
    // 画布的高度
    private int mScreenHeight;
    // 画布的宽度
    private int mScreenWidth;

    /**
     * Candidate slope values. Corner drags in lefttop and righttop snap the computed value to the
     * nearest entry in this list.
     */
    private ArrayList<Float> mSlopeArrayList;

    // 判断gain的数值
    private int mCount = -1;
    // 判断是否需要做动画
    private int mAnimation = 0;
    // 判断是否有双击选中梯形区域
    private int mClickCount = 0;
    // 判断是否会触摸两个以上区域
    private int mSelectCount = 0;
    // 判断滑动方向
    private int mDragDirection;
    // 临时判断滑动方向
    private int mTempDragDirection = 0;
    /**
     * The previous and initial touch positions. They are stored through int casts, so they hold
     * whole pixels; the down position feeds the 50 px swipe test on release.
     */
    private float mLastX;
    private float mLastY;
    private float mDownX;
    private float mDownY;

    /**
     * logCa maps log10 values from mMinValue to mMaxValue linearly onto 0 to the canvas width. For
     * example, log10 of 1000 is 3, which lands at 2.5/4.5 of the width.
     */
    private float mMaxValue = 5f;
    private float mMinValue = 0.5f;
	 /**
	  * These hold pixel bounds per edge table. Index 2i belongs to region i's top-left x and index
	  * 2i+1 to its top-right x, and both are filled by initValue from the first and last table
	  * entries.
	  */
	 private float[]mMin = new float[8];
    private float[] mMax = new float[8];
    // 默认是tan值，这里是角度值
	private float[] mLeftSlopes = {-12, -12, -12, -12};
	private float[] mRightSlopes = {-12, -12, -12, -12};
    // 观察者模式,通知activity更新值
    private OnTrapezoidViewCallback mOnTrapezoidViewCallback;
    // 关于spr,sw显示出现与否
    private boolean mIsSprShow = true;
    /**
     * Region 2 is drawn only while mIsSprShow is true, and region 3 only while mIsSwShow is true,
     * as decided in isDrawSprAndSw.
     */
    private boolean mIsSwShow = true;
    /**
     * True while startAnimation is delivering frames for a side line. While it is set,
     * getDirection returns the remembered handle without hit testing, and the corner draw methods
     * clear it when the animated point reaches the side's end.
     */
    private boolean mUpdateLine = false;
    /**
     * Set by the first qualifying move during a CENTER touch, and it stays set so the body keeps
     * following the finger. It is cleared only when a drag is committed on release.
     */
    private boolean mIsLongPressed = false;
    /**
     * Set when a down touch lands in a region other than the selected one. On release the pending
     * choice in mTempSelects is applied, or it is dropped if the finger travelled more than 50 px.
     */
    private boolean mSelectChange = false;
    /**
     * These are recomputed while drawing, from whether the corner icon would overlap the top icon
     * or a side icon. getDirection ignores a corner hit while its flag is false.
     */
    private boolean mIsLeftTopShow = false;
    private boolean mIsRightTopShow = false;
    // 存储被选中的梯形区域,默认都显示白色的梯形区域
    private boolean[] mPathSelects = { false, false, false, false };
    /**
     * Holds the pending selection built in onTouch. It is copied into mPathSelects only when the
     * release qualifies as a tap.
     */
    private boolean[] mTempSelects = { false, false, false, false };
    // 存储path区域
    private Path[] mPaths = new Path[4];
    /**
     * Each region has one paint that is reused every frame. The fill passes replace its shader,
     * and the outline pass strokes with whatever shader was set last.
     */
    private Paint[] mPaints = { new Paint(), new Paint(), new Paint(), new Paint() };
    /**
     * Rebuilt from the path on every draw of a visible region. onTouch tests containment against
     * these, so hit tests reflect the geometry of the last frame.
     */
    private Region[] mRegions = { new Region(), new Region(), new Region(), new Region() };
    private Bitmap mHorBitmap; // 水平的箭头
    private Bitmap mVerBitmap; // 垂直的箭头
    private Bitmap mTopBitmap; // btn icon
    private Bitmap mLeftTopBitmap; // 梯形左侧拐角的画点的icon
    private Bitmap mTopSelectBitmap; // 选中btn的icon
    private Bitmap mPointSelectBitmap; // 选中梯形左侧和icon
    private Bitmap mRightControlBitmap; // 控制右侧拐角的移动
    private Bitmap mLeftControlBitmap; // 控制左侧的拐角的移动
    private Bitmap mArriveTop; // 全局变量到达最上面，图片可替换
    private Bitmap mArriveBot; // 全局变量到达最下面，可以图片可替换
    private Bitmap mArriveLeft; // 全局变量到达最左面，可以图片可替换
    private Bitmap mArriveRight; // 全局变量到达最右面，可以图片可替换
    private Bitmap mLeftTop; // 左顶拐
    private Bitmap mLeftBot; // 左底拐
    private Bitmap mRightTop; // 右顶拐
    private Bitmap mRightBot; // 右底拐
    private Bitmap mTopArrive; // Top滑动到达最顶或者最低
    /**
     * The icon positions are written by the draw methods during onDraw. getDirection and the
     * corner overlap checks read them, so they describe the previous frame when a touch arrives.
     */
    private float mTopBitmapLeft; // topbitmap的左距
    private float mTopBitmapTop; // topbitmap的顶距
    private float mLeftMidBitmapLeft; // Leftmidbitmap的左距
    private float mLeftMidBitmapTop; // Leftmidbitmap的顶距
    private float mRightMidBitmapLeft; // rightmidbitmap的左距
    private float mRightMidBitmapTop; // rightmidbitmap的定距
    private float mLeftTopBitmapLeft; // lefttopbitmap的左距
    private float mLeftTopBitmapTop; // lefttopbitmap的定距
    private float mRightTopBitmapLeft; // righttopbitmap的左距
    private float mRightTopBitmapTop;// righttopbitmap的顶距
    /**
     * A rotated copy of whichever side icon is current, recreated on each draw. It is not stored
     * in mBitmaps, so RecycleAllView does not recycle it.
     */
    private Bitmap mTempLeftMidBitmap; // 临时旋转bitmap
    private Bitmap mTempRightMidBitmap;// 临时旋转的bitmap
    /**
     * Every bitmap made by initBitmap is added here so that RecycleAllView can recycle them
     * together.
     */
    private ArrayList<Bitmap> mBitmaps = new ArrayList<Bitmap>(); // 用于释放可能的资源
    // 记录四个梯形view各顶点的x，y坐标
    private float[][][] mPoints;
    /**
     * The latest value produced by startAnimation's animator. It stays null until the first
     * animation frame arrives.
     */
    private Point mCurrentPoint;
    /**
     * When this is 1, getMinCOSlope returns MIN_CO_SLOPE_FD; any other value gives
     * MIN_CO_SLOPE_TD.
     */
    private int mMode;

    // 构造函数
    @SuppressWarnings("unchecked")
    public TrapezoidView(Context context, int w, int h, float screendensity, int nMode) {
        // Stores the canvas size and density passed in, then builds state in order: slope list,
        // corner points, edge bounds, paths, bitmaps. initPath reads mPoints, so the points must
        // exist before it runs. getBitmap casts the context to Activity, so the view must be
        // created with an Activity context.
        super(context);
        this.setOnTouchListener(this);
        mScreenHeight = h;
        mScreenWidth = w;
        mScreenDensity = screendensity;
        mMode = nMode;
        // 初始化斜率数据
        mSlopeArrayList = ArrayListUtil.getSlopeArrayList();
        // 左边y,x坐标point；右边y,x坐标point;最底下的右边xy的坐标；最底下的左边的xy坐标
        int nTemp = mScreenHeight * 5 / 12;
        // Region 0 starts as a full-width rectangle from nTemp down to the bottom. Regions 1 to 3
        // start collapsed to zero width at x = 0 until the update methods place them. With h =
        // 1200, nTemp is 500.
        mPoints = new float[][][] {
        		{ { 0, nTemp }, { w, nTemp }, { w, h }, { 0, h } },
        		{ { 0, nTemp }, { 0, nTemp }, { 0, h }, { 0, h } },
        		{ { 0, nTemp }, { 0, nTemp }, { 0, h }, { 0, h } },
        		{ { 0, nTemp }, { 0, nTemp }, { 0, h }, { 0, h } } };
		
        // 初始化最大最小值数据
        initValue();
        // 初始化路径
        initPath();
        // 初始化bitmap
        initBitmap();
    }

    /**
     * 初始化最大最小值
     */
    @SuppressWarnings("unchecked")
    private void initValue() {
        // Each region i owns two value tables: 2i for its left edge and 2i+1 for its right edge.
        // The first entry of each becomes the lower pixel bound and the last entry the upper
        // bound.
        for (int i = 0; i < 4; i++) {
            mMin[i * 2] = logCa(ArrayListUtil.getFloatList().get(i * 2).get(0));
            mMin[i * 2 + 1] = logCa(ArrayListUtil.getFloatList().get(i * 2 + 1).get(0));
            mMax[i * 2] = logCa(ArrayListUtil.getFloatList().get(i * 2).get(ArrayListUtil.getFloatList().get(i * 2).size() - 1));
            mMax[i * 2 + 1] = logCa(ArrayListUtil.getFloatList().get(i * 2 + 1).get(
                    ArrayListUtil.getFloatList().get(i * 2 + 1).size() - 1));
        }
    }

    /**
     * 把图片Bitmap对象添加到mBitmaps
     */
    private void initBitmap() {
        // Each image is loaded through getBitmap, so it may be scaled to 0.7. The returned bitmap,
        // not any intermediate, is what goes into mBitmaps.
        this.mHorBitmap = getBitmap(R.drawable.hor_arrow);
        this.mBitmaps.add(this.mHorBitmap);
        this.mVerBitmap = getBitmap(R.drawable.ver_arrow);
        this.mBitmaps.add(this.mVerBitmap);
        this.mTopBitmap = getBitmap(R.drawable.top_icon);
        this.mBitmaps.add(this.mTopBitmap);
        this.mLeftTopBitmap = getBitmap(R.drawable.point_icon);
        this.mBitmaps.add(this.mLeftTopBitmap);
        this.mTopSelectBitmap = getBitmap(R.drawable.top_select_icon);
        this.mBitmaps.add(this.mTopSelectBitmap);
        this.mPointSelectBitmap = getBitmap(R.drawable.point_select_icon);
        this.mBitmaps.add(this.mPointSelectBitmap);
        this.mRightControlBitmap = getBitmap(R.drawable.right_control_icon);
        this.mBitmaps.add(this.mRightControlBitmap);
        this.mLeftControlBitmap = getBitmap(R.drawable.left_control_icon);
        this.mBitmaps.add(this.mLeftControlBitmap);
        this.mArriveTop = getBitmap(R.drawable.arrive_top);
        this.mBitmaps.add(this.mArriveTop);
        this.mArriveBot = getBitmap(R.drawable.arrive_bot);
        this.mBitmaps.add(this.mArriveBot);
        this.mArriveLeft = getBitmap(R.drawable.arrive_left);
        this.mBitmaps.add(this.mArriveLeft);
        this.mArriveRight = getBitmap(R.drawable.arrive_right);
        this.mBitmaps.add(this.mArriveRight);
        this.mLeftTop = getBitmap(R.drawable.left_top);
        this.mBitmaps.add(this.mLeftTop);
        this.mLeftBot = getBitmap(R.drawable.left_bot);
        this.mBitmaps.add(this.mLeftBot);
        this.mRightTop = getBitmap(R.drawable.right_top);
        this.mBitmaps.add(this.mRightTop);
        this.mRightBot = getBitmap(R.drawable.right_bot);
        this.mBitmaps.add(this.mRightBot);
        this.mTopArrive = getBitmap(R.drawable.top_arrive_icon);
        this.mBitmaps.add(this.mTopArrive);
    }

    /**
     * 初始化梯形
     */
    protected void initPath() {
        // Rebuilds all four outlines from mPoints and must be called after any point or slope
        // change before the next draw. Exactly one of the four zero/non-zero slope cases matches,
        // so every region gets a fresh path.
        for (int i = 0; i < 4; i++) {
            // With both slopes non-zero, the outline is the plain four-corner shape.
            if (mLeftSlopes[i] != 0.0F && mRightSlopes[i] != 0.0F) {
                this.mPaths[i] = new Path();
                this.mPaths[i].moveTo(this.mPoints[i][0][0], this.mPoints[i][0][1]);
                this.mPaths[i].lineTo(this.mPoints[i][1][0], this.mPoints[i][1][1]);
                this.mPaths[i].lineTo(this.mPoints[i][2][0], this.mPoints[i][2][1]);
                this.mPaths[i].lineTo(this.mPoints[i][3][0], this.mPoints[i][3][1]);
                this.mPaths[i].close();
            }
            // With both sides flat, corners 2 and 3 lie on the top line at the screen edges.
            // Adding the two bottom screen corners makes the shape fill everything below the top
            // edge.
            if (mLeftSlopes[i] == 0.0F && mRightSlopes[i] == 0.0F) {
                this.mPaths[i] = new Path();
                this.mPaths[i].moveTo(this.mPoints[i][0][0], this.mPoints[i][0][1]);
                this.mPaths[i].lineTo(this.mPoints[i][1][0], this.mPoints[i][1][1]);
                this.mPaths[i].lineTo(this.mPoints[i][2][0], this.mPoints[i][2][1]);
                this.mPaths[i].lineTo(this.mScreenWidth, this.mScreenHeight);
                this.mPaths[i].lineTo(0.0F, this.mScreenHeight);
                this.mPaths[i].lineTo(this.mPoints[i][3][0], this.mPoints[i][3][1]);
                this.mPaths[i].close();
            }
            // With only the right side flat, the bottom-right screen corner is inserted. The fill
            // then runs down the right screen edge before returning to the sloped bottom-left
            // point.
            if (mLeftSlopes[i] != 0.0F && mRightSlopes[i] == 0.0F) {
                this.mPaths[i] = new Path();
                this.mPaths[i].moveTo(this.mPoints[i][0][0], this.mPoints[i][0][1]);
                this.mPaths[i].lineTo(this.mPoints[i][1][0], this.mPoints[i][1][1]);
                this.mPaths[i].lineTo(this.mPoints[i][2][0], this.mPoints[i][2][1]);
                this.mPaths[i].lineTo(this.mScreenWidth, this.mScreenHeight);
                this.mPaths[i].lineTo(this.mPoints[i][3][0], this.mPoints[i][3][1]);
                this.mPaths[i].close();
            }
            // With only the left side flat, the bottom-left screen corner is inserted between the
            // sloped bottom-right point and corner 3, which lies at x = 0 on the top line.
            if (mLeftSlopes[i] == 0.0F && mRightSlopes[i] != 0.0F) {
                this.mPaths[i] = new Path();
                this.mPaths[i].moveTo(this.mPoints[i][0][0], this.mPoints[i][0][1]);
                this.mPaths[i].lineTo(this.mPoints[i][1][0], this.mPoints[i][1][1]);
                this.mPaths[i].lineTo(this.mPoints[i][2][0], this.mPoints[i][2][1]);
                this.mPaths[i].lineTo(0.0F, this.mScreenHeight);
                this.mPaths[i].lineTo(this.mPoints[i][3][0], this.mPoints[i][3][1]);
                this.mPaths[i].close();
            }
        }
    }

    /** 画梯形和icon */
    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing happens in three passes: unselected regions, then selected regions, then handle
        // icons. Later passes paint over earlier ones. Icons are drawn last because their
        // positions, saved here, feed the overlap checks and hit tests.
        super.onDraw(canvas);
        // 画背景梯形
        for (int i = 0; i < this.mPaths.length; i++) {
            // The first pass fills each visible, unselected region with a vertical gradient
            // running from its top edge to its bottom-left y. It also refreshes that region's
            // hit-test area.
            if (isDrawSprAndSw(i) == true) {
                this.mPaints[i].setAntiAlias(true);
                this.mPaints[i].setStyle(Paint.Style.FILL);
                if (!this.mPathSelects[i]) {
                    LinearGradient lg = new LinearGradient(this.mPoints[i][3][0], this.mPoints[i][0][1], this.mPoints[i][3][0],
                            this.mPoints[i][3][1], -1152298671, 860967249, Shader.TileMode.MIRROR);
                    this.mPaints[i].setShader(lg);
                    RectF r = new RectF();
                    this.mPaths[i].computeBounds(r, true);
                    // The path is clipped to its own bounds to form the region that onTouch tests
                    // against.
                    this.mRegions[i].setPath(this.mPaths[i], new Region((int) r.left, (int) r.top, (int) r.right, (int) r.bottom));
                    canvas.drawPath(this.mPaths[i], this.mPaints[i]);
                }
            }
        }
        // 画被选中的梯形
        for (int i = 0; i < this.mPaths.length; i++) {
            // The second pass fills and outlines the selected, visible regions so they sit on top
            // of the unselected ones.
            if (isDrawSprAndSw(i)) {
                for (int j = 0; j < 2; j++) {
                    if (j == 0) {
                        this.mPaints[i].setAntiAlias(true);
                        this.mPaints[i].setStyle(Paint.Style.FILL);
                        if (this.mPathSelects[i]) {
                            // While a handle is engaged (mClickCount is 1 or 2), both gradient
                            // colours are the same, giving a flat fill. Otherwise the fill fades
                            // over the height.
                            if ((this.mClickCount == 1) || (this.mClickCount == 2)) {
                                LinearGradient lg = new LinearGradient(this.mPoints[i][3][0], this.mPoints[i][0][1], this.mPoints[i][3][0],
                                        this.mScreenHeight - this.mScreenDensity * 10F, 0x5500FFFF, 0x5500FFFF, Shader.TileMode.MIRROR);
                                this.mPaints[i].setShader(lg);
                                RectF r = new RectF();
                                this.mPaths[i].computeBounds(r, true);
                                this.mRegions[i].setPath(this.mPaths[i], new Region((int) r.left, (int) r.top, (int) r.right, (int) r.bottom));
                                canvas.drawPath(this.mPaths[i], this.mPaints[i]);
                            } else {
                                LinearGradient lg = new LinearGradient(this.mPoints[i][3][0], this.mPoints[i][0][1], this.mPoints[i][3][0],
                                        this.mScreenHeight - this.mScreenDensity * 10F, 0xFF00FFFF, 0x3300FFFF, Shader.TileMode.MIRROR);
                                this.mPaints[i].setShader(lg);
                                RectF r = new RectF();
                                this.mPaths[i].computeBounds(r, true);
                                this.mRegions[i].setPath(this.mPaths[i], new Region((int) r.left, (int) r.top, (int) r.right, (int) r.bottom));
                                canvas.drawPath(this.mPaths[i], this.mPaints[i]);
                            }
                        }
                    }
                    // The outline reuses the paint from the fill pass with a 3 px stroke. The
                    // shader set just before is still active.
                    if (j == 1) {
                        this.mPaints[i].setAntiAlias(true);
                        this.mPaints[i].setStyle(Paint.Style.STROKE);
                        this.mPaints[i].setStrokeWidth(3f);
                        if (this.mPathSelects[i]) {
                            RectF r = new RectF();
                            this.mPaths[i].computeBounds(r, true);
                            this.mRegions[i].setPath(this.mPaths[i], new Region((int) r.left, (int) r.top, (int) r.right, (int) r.bottom));
                            canvas.drawPath(this.mPaths[i], this.mPaints[i]);
                        }
                    }
                }
            }
        }
        // 画被选中的梯形的箭头和icon
        // 画上，左，右箭头其一，左上和右上的icon
        for (int i = 0; i < mPathSelects.length; i++) {
            // The third pass draws handles for selected regions according to the engaged handle.
            // The order matters: drawLeftTopBitmap reads the positions that drawTopBitmap and
            // drawLeftMidBitmap have just saved.
            if (this.isDrawSprAndSw(i)) {
                if (this.mPathSelects[i]) {
                    if ((this.mDragDirection == 0) || (this.mDragDirection == TOP) || (this.mDragDirection == CENTER)
                            || (this.mDragDirection == OUT_SIDE)) {
                        drawTopBitmap(canvas, i);
                    }
                    // 画界面中第二个区域的左边的箭头和icon
                    if ((this.mDragDirection == 0) || (this.mDragDirection == CENTER) || (this.mDragDirection == OUT_SIDE)
                            || (this.mDragDirection == LEFT_TOP) || (this.mDragDirection == LEFT)) {
                        drawLeftMidBitmap(canvas, i);
                    }
                    // 画界面中第二个区域右边的箭头和icon
                    if (((this.mDragDirection == 0) || (this.mDragDirection == CENTER) || (this.mDragDirection == RIGHT_TOP)
                            || (this.mDragDirection == RIGHT) || (this.mDragDirection == OUT_SIDE)) && (i != 0)) {
                        // Region 0 never gets right-side handles. The corresponding hit tests in
                        // getDirection are skipped while region 0 is selected.
                        drawRightMidBitmap(canvas, i);
                    }
                    // 画左上角的demo点
                    if ((this.mDragDirection == 0) || (this.mDragDirection == CENTER) || (this.mDragDirection == LEFT_TOP)
                            || (this.mDragDirection == OUT_SIDE)) {
                        drawLeftTopBitmap(canvas, i);
                    }
                    // 画右上角的demo点
                    if (((this.mDragDirection == 0) || (this.mDragDirection == CENTER) || (this.mDragDirection == RIGHT_TOP) || (this.mDragDirection == OUT_SIDE))
                            && (i != 0)) {
                        drawRightTopBitmap(canvas, i);
                    }
                }
            }
        }
    }

    /**
     * 实现点击选中梯形区域，拖动梯形区域
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Handles only the down step itself and leaves moves and release to delDrag. With no
        // selected, visible region, a down touch changes nothing, and a selection can then come
        // only from setSelect.
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // Both the last and the down positions start at the touch point, truncated to whole
            // pixels.
            this.mLastY = (int) event.getY();
            this.mLastX = (int) event.getX();
            this.mDownX = (int) event.getX();
            this.mDownY = (int) event.getY();
            this.mSelectCount = 0;
            // The loop visits every region that is both selected and drawn; normally setSelect
            // leaves exactly one.
            for (int i = 0; i < mPathSelects.length; i++) {
                if ((this.mPathSelects[i]) && (isDrawSprAndSw(i))) {
                    // getDirection also updates mClickCount and mTempDragDirection as a side
                    // effect. The engagement level therefore changes on each down touch, not on
                    // release.
                    int nDragDirection = getDirection(this.mRegions[i].contains((int) event.getX(), (int) event.getY()), (int) event.getX(), (int) event.getY(), i);
                    // Choosing a different handle resets the line animation flag, so the next draw
                    // of a corner restarts its side animation.
                    if (this.mDragDirection != nDragDirection) {
                        this.mAnimation = 0;
                    }
                    this.mDragDirection = nDragDirection;
                    // The callback is called here without a null check. setTrapezoidViewCallback
                    // must therefore be called before the first touch on a selected region.
                    if (this.mDragDirection == TOP) {
                        this.mOnTrapezoidViewCallback.setGainSelected();
                    }
                    if (this.mDragDirection == LEFT_TOP) {
                        this.mOnTrapezoidViewCallback.setLeftSlopeSelected();
                    }
                    if (this.mDragDirection == LEFT) {
                        this.mOnTrapezoidViewCallback.setLeftSelected();
                    }
                    if (this.mDragDirection == RIGHT_TOP) {
                        this.mOnTrapezoidViewCallback.setRightSlopeSelected();
                    }
                    if (this.mDragDirection == RIGHT) {
                        this.mOnTrapezoidViewCallback.setRightSelected();
                    }
                    // For a touch outside the selected shape, the code looks for another region
                    // under the finger that could become the new selection.
                    if ((!this.mRegions[i].contains((int) event.getX(), (int) event.getY())) && (this.mDragDirection == OUT_SIDE)) {
                        ArrayList<Integer> pos = new ArrayList<Integer>();
                        pos.add(0);
                        pos.add(1);
                        pos.add(2);
                        pos.add(3);
                        // Removes the selected region's own index from the candidates, leaving the
                        // other three regions to test.
                        int index = pos.indexOf(i);
                        pos.remove(index);
                        for (int j = 0; j < pos.size(); j++) {
                            if (this.mRegions[pos.get(j)].contains((int) event.getX(), (int) event.getY())) {
                                this.mSelectCount += 1;
                                // Only the first other region hit is taken. Any later overlapping
                                // hits just raise mSelectCount and are skipped.
                                if (this.mSelectCount != 1) {
                                    continue;
                                }
                                // Clears all handle state so the newly chosen region starts with
                                // no engaged handle and no gain count.
                                this.mClickCount = 0;
                                this.mDragDirection = 0;
                                this.mTempDragDirection = 0;
                                this.mCount = -1;
                                this.mUpdateLine = false;
                                this.mAnimation = 0;
                                for (int k = 0; k < 4; k++) {
                                    if (k == pos.get(j)) {
                                        this.mTempSelects[k] = true;
                                    } else {
                                        this.mTempSelects[k] = false;
                                    }
                                }
                                // The selection change is only recorded here. delDrag applies it
                                // on release if the finger did not travel far.
                                this.mSelectChange = true;
                            }
                        }
                    } else {
                        // For a touch on the shape or one of its handles, the host is told a press
                        // is in progress.
                        this.mOnTrapezoidViewCallback.setClickDown(true);
                        // A redraw is skipped for corner and body touches unless a line animation
                        // is running. Other handles redraw immediately to show their selected
                        // icons.
                        if (((this.mDragDirection != LEFT_TOP) && (this.mDragDirection != RIGHT_TOP) && (this.mDragDirection != CENTER)) || (this.mUpdateLine)) {
                            invalidate();
                        }
                    }
                }
            }
        }
        // Every event goes through delDrag, and returning true consumes the whole gesture so moves
        // and release keep arriving.
        delDrag(event, action);
        return true;
    }

    /**
     * Performs the drag for MOVE events and commits or cancels on UP, based on the handle chosen
     * in onTouch. Edge, top and corner handles move only once mClickCount has reached 2.
     */
    protected void delDrag(MotionEvent event, int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                // dx and dy are measured from the previous event, not from the down point, so each
                // call moves the shape only by the latest step.
                float dx = event.getX() - this.mLastX;
                float dy = event.getY() - this.mLastY;
                // 根据方向联动X轴
                switch (this.mDragDirection) {
                    case TOP:
                        // Edge and top drags need mClickCount 2, which getDirection sets on the
                        // touch that engages the handle.
                        if (this.mClickCount == 2) {
                            top(dx, dy);
                            invalidate();
                        }
                        break;
                    case LEFT:
                        if (this.mClickCount == 2) {
                            left(dx, dy);
                            invalidate();
                        }
                        break;
                    case RIGHT:
                        if (this.mClickCount == 2) {
                            right(dx, dy);
                            invalidate();
                        }
                        break;
                    case CENTER:
                        if (!this.mIsLongPressed) {
                            // longPressTime is 0, so the time check always passes and only
                            // movement decides. A step of 10 px or less in both axes starts a body
                            // drag; a larger first jump is ignored until a small step follows.
                            this.mIsLongPressed = isLongPressed(this.mLastX, this.mLastY, event.getX(), event.getY(), event.getDownTime(), event.getEventTime(),
                                    0L);
                        }
                        // Once a body drag has started it stays on for the rest of the gesture,
                        // forcing mClickCount to 2 so the release commits the move.
                        if (this.mIsLongPressed) {
                            this.mOnTrapezoidViewCallback.setBothSelected();
                            this.mClickCount = 2;
                            // When region 0 is selected, a body drag moves only its left edge
                            // through left. Otherwise center moves both top corners together.
                            if ((this.mPathSelects[0])) {
                                left(dx, dy);
                            } else {
                                center(dx);
                            }
                            invalidate();
                        }
                        break;
                    case LEFT_TOP:
                        if (this.mClickCount == 2) {
                            lefttop(dx, dy, event.getX(), event.getY());
                            invalidate();
                        }
                        break;
                    case RIGHT_TOP:
                        if (this.mClickCount == 2) {
                            righttop(dx, dy, event.getX(), event.getY());
                            invalidate();
                        }
                        break;
                    default:
                        break;
                }
                // The new position is kept for the next dx and dy, truncated like the down
                // position.
                this.mLastX = (int) event.getX();
                this.mLastY = (int) event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // On release, the host is told the press has ended before any commit or selection
                // change.
                this.mOnTrapezoidViewCallback.setClickDown(false);
                // This is the path for a pending selection change chosen on down. It always ends
                // with a break that skips the final redraw check below.
                if (this.mSelectChange) {
                    this.mSelectChange = false;
                    // A release more than 50 px from the down point in either axis counts as a
                    // swipe. The pending selection is dropped and all handle state is cleared.
                    if (((event.getY() - this.mDownY > 50) || (event.getY() - this.mDownY < -50) || (event.getX() - this.mDownX > 50) || (event
                            .getX() - this.mDownX < -50))) {
                        this.mClickCount = 0;
                        this.mDragDirection = 0;
                        this.mTempDragDirection = 0;
                        this.mCount = -1;
                        invalidate();
                        this.mOnTrapezoidViewCallback.setNullSelected();
                    } else {
                        // A tap applies the pending selection. The newly selected index is passed
                        // to setPopText, and the others are cleared.
                        if (this.mOnTrapezoidViewCallback != null) {
                            for (int i = 0; i < this.mTempSelects.length; i++) {
                                if (this.mTempSelects[i]) {
                                    this.mPathSelects[i] = true;
                                    this.mOnTrapezoidViewCallback.setPopText(i);
                                    this.mOnTrapezoidViewCallback.setNullSelected();
                                } else {
                                    this.mPathSelects[i] = false;
                                }
                            }
                        }
                        invalidate();
                    }
                    break;
                } else {
                    // 需要更新数值
                    if (this.mClickCount == 2) {
                        // A drag with mClickCount 2 is committed: the shape is snapped to table
                        // entries and all handle state is reset.
                        this.mOnTrapezoidViewCallback.setNullSelected();
                        // A body drag snaps each selected region's top corners to their nearest
                        // table entries. The bottom corners are shifted by the same amounts so the
                        // side slopes are kept.
                        if (this.mDragDirection == CENTER) {
                            for (int i = 0; i < 4; i++) {
                                if (this.mPathSelects[i]) {
                                    // Region 0 snaps its left edge using the index left saved in
                                    // mCount during the drag, instead of searching the table
                                    // again.
                                    if (i == 0) {
                                        if (this.mLeftSlopes[i] == 0.0F) {
                                            this.mPoints[i][3][0] = 0.0F;
                                        } else {
                                            // Corner 3 moves by the same distance as corner 0. For
                                            // example, if corner 0 snaps from 410 to 400, corner 3
                                            // also moves 10 px left.
                                            this.mPoints[i][3][0] = (this.mPoints[i][3][0] + (logCa(ArrayListUtil.getFloatList().get(i * 2)
                                                    .get(this.mCount)) - this.mPoints[i][0][0]));
                                        }
                                        this.mPoints[i][0][0] = logCa(ArrayListUtil.getFloatList().get(i * 2).get(this.mCount));
                                        initPath();
                                        invalidate();
                                    } else {
                                        if (this.mLeftSlopes[i] == 0.0F) {
                                            this.mPoints[i][3][0] = 0.0F;
                                        } else {
                                            this.mPoints[i][3][0] = (this.mPoints[i][3][0] + (logCa(ArrayListUtil.getFloatList().get(i * 2)
                                                    .get(getPostion(i * 2, this.mPoints[i][0][0]))) - this.mPoints[i][0][0]));
                                        }
                                        // For other regions, getPostion finds the nearest table
                                        // index for the current x, and the edge is moved onto that
                                        // entry.
                                        this.mPoints[i][0][0] = logCa(ArrayListUtil.getFloatList().get(i * 2)
                                                .get(getPostion(i * 2, this.mPoints[i][0][0])));
                                        // A flat right side stays pinned at the screen width.
                                        // Otherwise corner 2 shifts by the same amount as corner
                                        // 1.
                                        if (this.mRightSlopes[i] == 0.0F) {
                                            this.mPoints[i][2][0] = this.mScreenWidth;
                                        } else {
                                            this.mPoints[i][2][0] = (this.mPoints[i][2][0] - (this.mPoints[i][1][0] - logCa(ArrayListUtil.getFloatList()
                                                    .get((i * 2 + 1)).get(getPostion((i * 2 + 1), this.mPoints[i][1][0])))));
                                        }
                                        this.mPoints[i][1][0] = logCa(ArrayListUtil.getFloatList().get(i * 2 + 1)
                                                .get(getPostion((i * 2 + 1), this.mPoints[i][1][0])));
                                        initPath();
                                        invalidate();
                                    }
                                }
                            }
                        }
                        // Edge and top drags commit only if a move produced an index. A press
                        // without movement leaves mCount at -1 and skips the snap.
                        if (this.mCount != -1) {
                            // Each selected region's left edge moves to the entry at mCount, and
                            // corner 3 follows by the same shift unless the side is flat.
                            if (this.mDragDirection == LEFT) {
                                for (int i = 0; i < 4; i++) {
                                    if (this.mPathSelects[i]) {
                                        if (this.mLeftSlopes[i] == 0.0F) {
                                            this.mPoints[i][3][0] = 0.0F;
                                        } else {
                                            this.mPoints[i][3][0] = (this.mPoints[i][3][0] + (logCa(ArrayListUtil.getFloatList().get(i * 2)
                                                    .get(this.mCount)) - this.mPoints[i][0][0]));
                                        }
                                        this.mPoints[i][0][0] = logCa(ArrayListUtil.getFloatList().get(i * 2).get(this.mCount));
                                        initPath();
                                        invalidate();
                                    }
                                }
                            }
                            // Each selected region's right edge moves to the entry at mCount, and
                            // corner 2 follows by the same shift unless the side is flat.
                            if (this.mDragDirection == RIGHT) {
                                for (int i = 0; i < 4; i++) {
                                    if (this.mPathSelects[i]) {
                                        if (this.mRightSlopes[i] == 0.0F) {
                                            this.mPoints[i][2][0] = this.mScreenWidth;
                                        } else {
                                            this.mPoints[i][2][0] = (this.mPoints[i][2][0] - (this.mPoints[i][1][0] - logCa(ArrayListUtil.getFloatList()
                                                    .get((i * 2 + 1)).get(this.mCount))));
                                        }
                                        this.mPoints[i][1][0] = logCa(ArrayListUtil.getFloatList().get(i * 2 + 1).get(this.mCount));
                                        initPath();
                                        invalidate();
                                    }
                                }
                            }
                            // 同时更新y坐标
                            if (this.mDragDirection == TOP) {
                                // The top edge is placed exactly on gain step mCount. This removes
                                // the sub-step offset left by dragging.
                                for (int i = 0; i < 4; i++) {
                                    if (this.mPathSelects[i]) {
                                        float before0Y = this.mPoints[i][0][1];
                                        float before1Y = this.mPoints[i][1][1];
                                        // The step is (height/2 − 60·density/7)/48, using integer
                                        // division for height/2. With height 1000 and density 2
                                        // that is about 10.06 px, so step 10 sits about 100.6 px
                                        // below 416.67.
                                        this.mPoints[i][0][1] = this.mScreenHeight * 5f / 12 + ((this.mScreenHeight / 2 - 60 * this.mScreenDensity / 7f) / 48F) * this.mCount;
                                        this.mPoints[i][1][1] = this.mPoints[i][0][1];
                                        // A flat left side keeps corner 3 on the new top line at x
                                        // = 0.
                                        if (this.mLeftSlopes[i] == 0.0F) {
                                            this.mPoints[i][3][1] = this.mPoints[i][0][1];
                                            this.mPoints[i][3][0] = 0.0F;
                                        } else {
                                            // The bottom x is rescaled so the side keeps its
                                            // angle. For example, height 1000, old top 500,
                                            // horizontal span 100 and new top 600 give a span of
                                            // 400·100/500 = 80.
                                            float changed0X = (this.mScreenHeight - this.mPoints[i][0][1]) * (this.mPoints[i][0][0] - this.mPoints[i][3][0])
                                                    / (this.mScreenHeight - before0Y);
                                            this.mPoints[i][3][0] = (this.mPoints[i][0][0] - changed0X);
                                        }
                                        if (this.mRightSlopes[i] == 0.0F) {
                                            this.mPoints[i][2][1] = this.mPoints[i][0][1];
                                            this.mPoints[i][2][0] = this.mScreenWidth;
                                        } else {
                                            float changed1X = (this.mScreenHeight - this.mPoints[i][1][1]) * (this.mPoints[i][2][0] - this.mPoints[i][1][0])
                                                    / (this.mScreenHeight - before1Y);
                                            this.mPoints[i][2][0] = (this.mPoints[i][1][0] + changed1X);
                                        }
                                        initPath();
                                        invalidate();
                                    }
                                }
                            }
                        }
                        // The handle state is cleared after a commit, so the next touch must
                        // engage a handle again.
                        this.mClickCount = 0;
                        this.mDragDirection = 0;
                        this.mTempDragDirection = 0;
                        this.mCount = -1;
                        this.mIsLongPressed = false;
                    }
                }
                // Skips the redraw only when a body or outside touch is still recorded. After a
                // commit the direction is 0, so the view redraws.
                if (((this.mDragDirection != CENTER) && (this.mDragDirection != OUT_SIDE))) {
                    invalidate();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 判断是否在指定区域
     * 
     * @param isInside
     * @param x
     * @param y
     * @param i
     * @return
     */
    @SuppressWarnings("unchecked")
    protected int getDirection(boolean isInside, int x, int y, int i) {
        // Maps a touch point to a handle of region i and updates mClickCount and
        // mTempDragDirection along the way. Tests run in priority order: top icon, left corner,
        // left side icon, left side band, then the right handles, and finally inside or outside
        // the shape.
        if (this.mUpdateLine) {
            return this.mTempDragDirection;
        } else {
            // The top icon's hit box is one icon wide. It reaches one icon height above the saved
            // top and two heights below it.
            Rect toprect = new Rect((int) this.mTopBitmapLeft, (int) (this.mTopBitmapTop - this.mTopBitmap.getHeight()), (int) (this.mTopBitmapLeft + this.mTopBitmap
                    .getWidth()), (int) (this.mTopBitmapTop + this.mTopBitmap.getHeight() * 2));
            // The left corner's hit box spans three icon widths and three heights around the saved
            // icon origin, making it easier to hit than the icon itself.
            Rect lefttoprect = new Rect((int) this.mLeftTopBitmapLeft - this.mLeftTopBitmap.getWidth(), (int) this.mLeftTopBitmapTop
                    - this.mLeftTopBitmap.getHeight(), (int) this.mLeftTopBitmapLeft + this.mLeftTopBitmap.getWidth() * 2, (int) this.mLeftTopBitmapTop
                    + this.mLeftTopBitmap.getHeight() * 2);
            Rect leftmidrect;
            // While the left corner is engaged, the left side icon is hit-tested at its exact
            // size. Otherwise the box is widened by half an icon on each side.
            if (this.mDragDirection == LEFT_TOP) {
                leftmidrect = new Rect((int) this.mLeftMidBitmapLeft, (int) this.mLeftMidBitmapTop, (int) this.mLeftMidBitmapLeft + this.mTempLeftMidBitmap.getWidth(),
                        (int) this.mLeftMidBitmapTop + this.mTempLeftMidBitmap.getHeight());
            } else {
                leftmidrect = new Rect((int) this.mLeftMidBitmapLeft - this.mTempLeftMidBitmap.getWidth() / 2, (int) this.mLeftMidBitmapTop, (int) this.mLeftMidBitmapLeft
                        + this.mTempLeftMidBitmap.getWidth() * 3 / 2, (int) this.mLeftMidBitmapTop + this.mTempLeftMidBitmap.getHeight());
            }
            // The top icon always wins and engages fully in one touch: every branch here sets
            // mClickCount to 2.
            if (toprect.contains(x, y)) {
                if (this.mClickCount == 0) {
                    this.mClickCount = 2;
                    this.mTempDragDirection = TOP;
                } else {
                    if (this.mTempDragDirection == TOP) {
                        this.mClickCount = 2;
                    } else {
                        this.mClickCount = 2;
                        this.mTempDragDirection = TOP;
                    }
                }
                return TOP;
            }
            // Touching a visible left corner only arms it (mClickCount 1), which makes the draw
            // pass animate the left side line. A second touch on the side band or the side icon is
            // needed before dragging.
            if ((lefttoprect.contains(x, y)) && (this.mIsLeftTopShow)) {
                if (this.mClickCount == 0) {
                    this.mClickCount = 1;
                    this.mTempDragDirection = LEFT_TOP;
                    return LEFT_TOP;
                } else {
                    // Touching the already-armed corner again does not return here. It falls
                    // through to the side icon and band tests, which can raise mClickCount to 2.
                    if (this.mTempDragDirection == LEFT_TOP) {
                    } else {
                        this.mClickCount = 1;
                        this.mTempDragDirection = LEFT_TOP;
                        return LEFT_TOP;
                    }
                }
            }
            // Touching the left side icon engages the edge drag at once.
            if (leftmidrect.contains(x, y)) {
                if (this.mClickCount == 0) {
                    this.mClickCount = 2;
                } else {
                    if (this.mTempDragDirection == LEFT) {
                        this.mClickCount = 2;
                        return LEFT;
                    }
                    // If the left corner was armed, touching the side icon keeps slope dragging
                    // rather than switching to edge dragging.
                    if (this.mTempDragDirection == LEFT_TOP) {
                        this.mClickCount = 2;
                        return LEFT_TOP;
                    }
                    this.mClickCount = 2;
                }
                this.mTempDragDirection = LEFT;
                return LEFT;
            }
            // 判断是否touch了左边的线段,切是否双击过左上角
            if ((this.mClickCount == 1) && (this.mTempDragDirection == LEFT_TOP)) {
                // While the left corner is armed, a band about 50 px thick around the left side
                // counts as a second touch that engages slope dragging.
                RectF leftSideRectF = new RectF();
                Region regions = new Region();
                Path path = new Path();
                // When the side is flat (both ends share a y), the band is thickened vertically
                // around the horizontal segment. Otherwise it is thickened horizontally.
                if (!(this.mPoints[i][0][1] != this.mPoints[i][3][1])) {
                    path.moveTo(this.mPoints[i][0][0], this.mPoints[i][0][1] - 25);
                    path.lineTo(this.mPoints[i][0][0], this.mPoints[i][0][1] + 25);
                    path.lineTo(this.mPoints[i][3][0], this.mPoints[i][3][1] + 25);
                    path.lineTo(this.mPoints[i][3][0], this.mPoints[i][3][1] - 25);
                    path.close();
                } else {
                    path.moveTo(this.mPoints[i][0][0] - 25, this.mPoints[i][0][1]);
                    path.lineTo(this.mPoints[i][0][0] + 25, this.mPoints[i][0][1]);
                    path.lineTo(this.mPoints[i][3][0] + 25, this.mPoints[i][3][1]);
                    path.lineTo(this.mPoints[i][3][0] - 25, this.mPoints[i][3][1]);
                    path.close();
                }
                path.computeBounds(leftSideRectF, true);
                regions.setPath(path, new Region((int) leftSideRectF.left, (int) leftSideRectF.top, (int) leftSideRectF.right, (int) leftSideRectF.bottom));
                if (regions.contains(x, y)) {
                    this.mClickCount = 2;
                    return LEFT_TOP;
                }
            }
            // The right handles are tested only when region 0 is not selected. This is also the
            // only case in which drawRightMidBitmap has made the bitmap read here.
            if (!this.mPathSelects[0]) {
                Rect rightmidrect;
                if (this.mDragDirection == RIGHT_TOP) {
                    rightmidrect = new Rect((int) this.mRightMidBitmapLeft, (int) this.mRightMidBitmapTop,
                            (int) this.mRightMidBitmapLeft + this.mTempRightMidBitmap.getWidth(), (int) this.mRightMidBitmapTop + this.mTempRightMidBitmap.getHeight());
                } else {
                    rightmidrect = new Rect((int) this.mRightMidBitmapLeft - this.mTempRightMidBitmap.getWidth() / 2, (int) this.mRightMidBitmapTop, (int) this.mRightMidBitmapLeft
                            + this.mTempRightMidBitmap.getWidth() * 3 / 2, (int) this.mRightMidBitmapTop + this.mTempRightMidBitmap.getHeight());
                }
                // The right corner box is sized from the left corner icon, spanning three widths
                // and three heights around the saved right corner origin.
                Rect righttoprect = new Rect((int) this.mRightTopBitmapLeft - this.mLeftTopBitmap.getWidth(), (int) this.mRightTopBitmapTop - this.mLeftTopBitmap.getHeight(),
                        (int) this.mRightTopBitmapLeft + this.mLeftTopBitmap.getWidth() * 2, (int) this.mRightTopBitmapTop + this.mLeftTopBitmap.getHeight() * 2);

                // This mirrors the left corner: a first touch arms it with mClickCount 1, and
                // touching the armed corner again falls through to the side tests.
                if ((righttoprect.contains(x, y)) && (this.mIsRightTopShow)) {
                    if (this.mClickCount == 0) {
                        this.mClickCount = 1;
                        this.mTempDragDirection = RIGHT_TOP;
                        return RIGHT_TOP;
                    } else {
                        if (this.mTempDragDirection != RIGHT_TOP) {
                            this.mClickCount = 1;
                            this.mTempDragDirection = RIGHT_TOP;
                            return RIGHT_TOP;
                        }
                    }
                }

                // Touching the right side icon engages the edge drag, or keeps slope dragging if
                // the right corner was armed.
                if (rightmidrect.contains(x, y)) {
                    if (this.mClickCount == 0) {
                        this.mClickCount = 2;
                    } else {
                        if (this.mTempDragDirection == RIGHT) {
                            this.mClickCount = 2;
                            return RIGHT;
                        }
                        if (this.mTempDragDirection == RIGHT_TOP) {
                            this.mClickCount = 2;
                            return RIGHT_TOP;
                        }
                        this.mClickCount = 2;
                    }
                    this.mTempDragDirection = RIGHT;
                    return RIGHT;
                }

                // 判断 touch右边的线段的
                if ((this.mClickCount == 1) && (this.mTempDragDirection == RIGHT_TOP)) {
                    // This band is the right-side counterpart of the left band. It engages slope
                    // dragging while the right corner is armed.
                    RectF rightSideRectF = new RectF();
                    Region regions = new Region();
                    Path path = new Path();
                    if (!(this.mPoints[i][1][1] != this.mPoints[i][2][1])) {
                        path.moveTo(this.mPoints[i][1][0], this.mPoints[i][1][1] - 25);
                        path.lineTo(this.mPoints[i][1][0], this.mPoints[i][1][1] + 25);
                        path.lineTo(this.mPoints[i][2][0], this.mPoints[i][2][1] + 25);
                        path.lineTo(this.mPoints[i][2][0], this.mPoints[i][2][1] - 25);
                        path.close();
                    } else {
                        path.moveTo(this.mPoints[i][1][0] - 25, this.mPoints[i][1][1]);
                        path.lineTo(this.mPoints[i][1][0] + 25, this.mPoints[i][1][1]);
                        path.lineTo(this.mPoints[i][2][0] + 25, this.mPoints[i][2][1]);
                        path.lineTo(this.mPoints[i][2][0] - 25, this.mPoints[i][2][1]);
                        path.close();
                    }
                    path.computeBounds(rightSideRectF, true);
                    regions.setPath(path, new Region((int) rightSideRectF.left, (int) rightSideRectF.top, (int) rightSideRectF.right, (int) rightSideRectF.bottom));
                    if (regions.contains(x, y)) {
                        this.mClickCount = 2;
                        return RIGHT_TOP;
                    }
                }

            }
            // With no handle hit, the result depends only on whether the touch is inside region
            // i's last drawn area.
            return isInside ? CENTER : OUT_SIDE;
        }
    }

    /**
     * 滑动梯形的中间位置
     * 
     * @param dx
     */
    private void center(float dx) {
        // Shifts both top corners of every selected region by dx, clamped so neither corner leaves
        // its own bounds from mMin and mMax. When one corner hits a bound, the other moves by the
        // same clamped amount, so the top width is kept.
        for (int i = 0; i < 4; i++) {
            if (this.mPathSelects[i]) {
                float before0 = this.mPoints[i][0][0];
                float before1 = this.mPoints[i][1][0];
                // For a move to the left, the corner with less room above its lower bound limits
                // the shift.
                if (dx <= 0.0F) {
                    // For example, with lower bounds 0 and 50, corners at 100 and 120 and dx =
                    // -90, the rooms are 100 and 70. The right corner limits: it stops at 50, a
                    // shift of -70, which puts the left corner at 30.
                    if (before0 - this.mMin[i * 2] >= before1 - this.mMin[i * 2 + 1]) {
                        if (before1 + dx <= this.mMin[i * 2 + 1]) {
                            this.mPoints[i][1][0] = this.mMin[i * 2 + 1];
                            this.mPoints[i][0][0] = (this.mPoints[i][0][0] + (this.mPoints[i][1][0] - before1));
                            if (this.mRightSlopes[i] == 0.0F) {
                                this.mPoints[i][2][0] = this.mScreenWidth;
                            } else {
                                this.mPoints[i][2][0] = (this.mPoints[i][2][0] + (this.mPoints[i][1][0] - before1));
                            }
                            if (this.mLeftSlopes[i] == 0.0F) {
                                this.mPoints[i][3][0] = 0.0F;
                            } else {
                                this.mPoints[i][3][0] = (this.mPoints[i][3][0] + (this.mPoints[i][1][0] - before1));
                            }
                        } else {
                            this.mPoints[i][0][0] += dx;
                            this.mPoints[i][1][0] += dx;
                            if (this.mRightSlopes[i] == 0.0F) {
                                this.mPoints[i][2][0] = this.mScreenWidth;
                            } else {
                                this.mPoints[i][2][0] += dx;
                            }
                            if (this.mLeftSlopes[i] == 0.0F) {
                                this.mPoints[i][3][0] = 0.0F;
                            } else {
                                this.mPoints[i][3][0] += dx;
                            }
                        }
                    } else {
                        // Here the left corner has less room. It is clamped at its lower bound,
                        // and the right corner and sloped bottom corners move by the same
                        // distance.
                        if (before0 + dx <= this.mMin[i * 2]) {
                            this.mPoints[i][0][0] = this.mMin[i * 2];
                            this.mPoints[i][1][0] = (this.mPoints[i][1][0] + (this.mPoints[i][0][0] - before0));
                            if (this.mRightSlopes[i] == 0.0F) {
                                this.mPoints[i][2][0] = this.mScreenWidth;
                            } else {
                                this.mPoints[i][2][0] = (this.mPoints[i][2][0] + (this.mPoints[i][0][0] - before0));
                            }
                            if (this.mLeftSlopes[i] == 0.0F) {
                                this.mPoints[i][3][0] = 0.0F;
                            } else {
                                this.mPoints[i][3][0] = (this.mPoints[i][3][0] + (this.mPoints[i][0][0] - before0));
                            }
                        } else {
                            this.mPoints[i][0][0] += dx;
                            this.mPoints[i][1][0] += dx;
                            if (this.mRightSlopes[i] == 0.0F) {
                                this.mPoints[i][2][0] = this.mScreenWidth;
                            } else {
                                this.mPoints[i][2][0] += dx;
                            }
                            if (this.mLeftSlopes[i] == 0.0F) {
                                this.mPoints[i][3][0] = 0.0F;
                            } else {
                                this.mPoints[i][3][0] += dx;
                            }
                        }
                    }
                } else {
                    // This mirrors the leftward case using each corner's room below its upper
                    // bound. Flat sides stay pinned to the screen edges.
                    if (this.mMax[i * 2] - before0 >= this.mMax[i * 2 + 1] - before1) {
                        if (before1 + dx >= this.mMax[i * 2 + 1]) {
                            this.mPoints[i][1][0] = this.mMax[i * 2 + 1];
                            this.mPoints[i][0][0] = (this.mPoints[i][0][0] + (this.mPoints[i][1][0] - before1));
                            if (this.mRightSlopes[i] == 0.0F) {
                                this.mPoints[i][2][0] = this.mScreenWidth;
                            } else {
                                this.mPoints[i][2][0] = (this.mPoints[i][2][0] + (this.mPoints[i][1][0] - before1));
                            }
                            if (this.mLeftSlopes[i] == 0.0F) {
                                this.mPoints[i][3][0] = 0.0F;
                            } else {
                                this.mPoints[i][3][0] = (this.mPoints[i][3][0] + (this.mPoints[i][1][0] - before1));
                            }
                        } else {
                            this.mPoints[i][0][0] += dx;
                            this.mPoints[i][1][0] += dx;
                            if (this.mRightSlopes[i] == 0.0F) {
                                this.mPoints[i][2][0] = this.mScreenWidth;
                            } else {
                                this.mPoints[i][2][0] += dx;
                            }
                            if (this.mLeftSlopes[i] == 0.0F) {
                                this.mPoints[i][3][0] = 0.0F;
                            } else {
                                this.mPoints[i][3][0] += dx;
                            }
                        }
                    } else {
                        if (before0 + dx >= this.mMax[i * 2]) {
                            this.mPoints[i][0][0] = this.mMax[i * 2];
                            this.mPoints[i][1][0] = (this.mPoints[i][1][0] + (this.mPoints[i][0][0] - before0));
                            if (this.mRightSlopes[i] == 0.0F) {
                                this.mPoints[i][2][0] = this.mScreenWidth;
                            } else {
                                this.mPoints[i][2][0] = (this.mPoints[i][2][0] + (this.mPoints[i][0][0] - before0));
                            }
                            if (this.mLeftSlopes[i] == 0.0F) {
                                this.mPoints[i][3][0] = 0.0F;
                            } else {
                                this.mPoints[i][3][0] = (this.mPoints[i][3][0] + (this.mPoints[i][0][0] - before0));
                            }
                        } else {
                            this.mPoints[i][0][0] += dx;
                            this.mPoints[i][1][0] += dx;
                            if (this.mRightSlopes[i] == 0.0F) {
                                this.mPoints[i][2][0] = this.mScreenWidth;
                            } else {
                                this.mPoints[i][2][0] += dx;
                            }
                            if (this.mLeftSlopes[i] == 0.0F) {
                                this.mPoints[i][3][0] = 0.0F;
                            } else {
                                this.mPoints[i][3][0] += dx;
                            }
                        }
                    }
                }
                // Reports the nearest table indices for both corners after the move. center itself
                // only moves the corners by pixels; they are snapped to table entries on release.
                if (this.mOnTrapezoidViewCallback != null) {
                    this.mOnTrapezoidViewCallback.setLeft(getPostion(i * 2, this.mPoints[i][0][0]));
                    this.mOnTrapezoidViewCallback.setRight(getPostion(i * 2 + 1, this.mPoints[i][1][0]));
                }
            }
        }
        initPath();
    }

    /**
     * 滑动梯形的中间top的icon
     * 
     * @param dx
     * @param dy
     */
    private void top(float dx, float dy) {
        // Moves the top edge of every selected region vertically by dy and clamps it between five
        // twelfths of the height and about 48 gain steps lower. The current step is stored in
        // mCount and reported through setGain.
        for (int i = 0; i < 4; i++) {
            if (this.mPathSelects[i]) {
                float before0Y = this.mPoints[i][0][1];
                float before1Y = this.mPoints[i][1][1];
                this.mPoints[i][0][1] += dy;
                this.mPoints[i][1][1] += dy;
                // The step index is the distance below five twelfths of the height divided by the
                // step size, truncated. With a 10.06 px step, a top at 520 on a 1000 px canvas
                // gives (520 − 416.67)/10.06 = 10.
                this.mCount = (int) ((this.mPoints[i][0][1] - this.mScreenHeight * 5f / 12) / ((this.mScreenHeight / 2 - 60 * this.mScreenDensity / 7f) / 48F));
                // Above the upper limit, the edge is held at step 0.
                if (this.mPoints[i][0][1] < this.mScreenHeight * 5 / 12) {
                    this.mCount = 0;
                    this.mPoints[i][0][1] = (this.mScreenHeight * 5f / 12);
                    this.mPoints[i][1][1] = this.mPoints[i][0][1];
                }
                // Below the lower limit, the edge is held there and the count is set to
                // MAX_CO_GAIN_COUNT instead of being computed.
                if (this.mPoints[i][0][1] > (this.mScreenHeight * 11 / 12 - 60 * this.mScreenDensity / 7F)) {
                    this.mCount = MAX_CO_GAIN_COUNT;
                    this.mPoints[i][0][1] = (this.mScreenHeight * 11 / 12 - 60 * this.mScreenDensity / 7F);
                    this.mPoints[i][1][1] = this.mPoints[i][0][1];
                }
                // A flat left side keeps corner 3 on the moving top line at x = 0.
                if (this.mLeftSlopes[i] == 0.0F) {
                    this.mPoints[i][3][1] = this.mPoints[i][0][1];
                    this.mPoints[i][3][0] = 0.0F;
                } else {
                    // A sloped side keeps its angle: the bottom offset is scaled by the ratio of
                    // the new height to the old height.
                    float changed0X = (this.mScreenHeight - this.mPoints[i][0][1]) * (this.mPoints[i][0][0] - this.mPoints[i][3][0])
                            / (this.mScreenHeight - before0Y);
                    this.mPoints[i][3][0] = (this.mPoints[i][0][0] - changed0X);
                }
                if (this.mRightSlopes[i] == 0.0F) {
                    this.mPoints[i][2][1] = this.mPoints[i][1][1];
                    this.mPoints[i][2][0] = this.mScreenWidth;
                } else {
                    float changed1X = (this.mScreenHeight - this.mPoints[i][1][1]) * (this.mPoints[i][2][0] - this.mPoints[i][1][0])
                            / (this.mScreenHeight - before1Y);
                    this.mPoints[i][2][0] = (this.mPoints[i][1][0] + changed1X);
                }
                if (this.mOnTrapezoidViewCallback != null) {
                    this.mOnTrapezoidViewCallback.setGain(this.mCount);
                }
            }
        }
        initPath();
    }

    /**
     * 滑动梯形的左侧位置
     * 
     * @param dx
     * @param dy
     */
    private void left(float dx, float dy) {
        // Moves the top-left x of every selected region by dx. It is kept between the table's
        // lower bound and the smaller of the top-right x and the table's upper bound, and corner 3
        // follows unless that side is flat.
        float maxPoint;
        float minPoint;
        for (int i = 0; i < 4; i++) {
            if (this.mPathSelects[i]) {
                float beforex = this.mPoints[i][0][0];
                // The upper stop is whichever is smaller, the top-right x or the table maximum.
                // This keeps the left corner from crossing the right one.
                if (this.mPoints[i][1][0] <= this.mMax[i * 2]) {
                    minPoint = this.mPoints[i][1][0];
                    maxPoint = this.mMax[i * 2];
                } else {
                    minPoint = this.mMax[i * 2];
                    maxPoint = this.mPoints[i][1][0];
                }
                // For example, with the top-right x at 400, the maximum at 600, x at 380 and dx =
                // 30, the target 410 passes 400. x is clamped to 400 and corner 3 moves 20 px
                // right.
                if (this.mPoints[i][0][0] + dx >= minPoint) {
                    this.mPoints[i][0][0] = minPoint;
                    if (this.mLeftSlopes[i] == 0.0F) {
                        this.mPoints[i][3][0] = 0.0F;
                    } else {
                        this.mPoints[i][3][0] = (this.mPoints[i][3][0] - (beforex - this.mPoints[i][0][0]));
                    }
                } else {
                    if (this.mPoints[i][0][0] + dx >= maxPoint) {
                        this.mPoints[i][0][0] = maxPoint;
                        if (this.mLeftSlopes[i] == 0.0F) {
                            this.mPoints[i][3][0] = 0.0F;
                        } else {
                            this.mPoints[i][3][0] = (this.mPoints[i][3][0] - (beforex - this.mPoints[i][0][0]));
                        }
                    } else {
                        // If the move would go below the table's lowest entry, the corner is
                        // clamped there.
                        if (this.mPoints[i][0][0] + dx <= this.mMin[i * 2]) {
                            this.mPoints[i][0][0] = this.mMin[i * 2];
                            if (this.mLeftSlopes[i] == 0.0F) {
                                this.mPoints[i][3][0] = 0.0F;
                            } else {
                                this.mPoints[i][3][0] = (this.mPoints[i][3][0] - (beforex - this.mPoints[i][0][0]));
                            }
                        } else {
                            this.mPoints[i][0][0] += dx;
                            if (this.mLeftSlopes[i] == 0.0F) {
                                this.mPoints[i][3][0] = 0.0F;
                            } else {
                                this.mPoints[i][3][0] += dx;
                            }
                        }
                    }
                }
                // A linear scan finds the table index whose pixel position is nearest the new x.
                // Ties go to the first such index.
                ArrayList<Float> absArrary = new ArrayList<Float>();
                for (int j = 0; j < ArrayListUtil.getFloatList().get(i * 2).size(); j++) {
                    absArrary.add(Math.abs(logCa(ArrayListUtil.getFloatList().get(i * 2).get(j)) - this.mPoints[i][0][0]));
                }
                float min = Collections.min(absArrary);
                this.mCount = absArrary.indexOf(min);
                // The callback is called without a null check. The index is also kept in mCount
                // for the commit on release and for the limit icons.
                this.mOnTrapezoidViewCallback.setLeft(this.mCount);
            }
        }
        initPath();
    }

    /**
     * 滑动换到右侧位置
     * 
     * @param dx
     * @param dy
     */
    private void right(float dx, float dy) {
        // This mirrors left for the top-right x. The lower stop is the larger of the top-left x
        // and the table minimum, and the upper stop is the table maximum.
        float maxPoint;
        float minPoint;
        for (int i = 0; i < 4; i++) {
            if (this.mPathSelects[i]) {
                float beforex = this.mPoints[i][1][0];
                // The lower stop is whichever is larger, the top-left x or the table minimum. This
                // keeps the right corner from crossing the left one.
                if (this.mPoints[i][0][0] <= this.mMin[i * 2 + 1]) {
                    minPoint = this.mPoints[i][0][0];
                    maxPoint = this.mMin[i * 2 + 1];
                } else {
                    minPoint = this.mMin[i * 2 + 1];
                    maxPoint = this.mPoints[i][0][0];
                }
                if (this.mPoints[i][1][0] + dx <= maxPoint) {
                    this.mPoints[i][1][0] = maxPoint;
                    if (this.mRightSlopes[i] == 0.0F) {
                        this.mPoints[i][2][0] = this.mScreenWidth;
                    } else {
                        this.mPoints[i][2][0] = (this.mPoints[i][2][0] - (beforex - this.mPoints[i][1][0]));
                    }
                } else {
                    if (this.mPoints[i][1][0] + dx <= minPoint) {
                        this.mPoints[i][1][0] = minPoint;
                        if (this.mRightSlopes[i] == 0.0F) {
                            this.mPoints[i][2][0] = this.mScreenWidth;
                        } else {
                            this.mPoints[i][2][0] = (this.mPoints[i][2][0] - (beforex - this.mPoints[i][1][0]));
                        }
                    } else {
                        if (this.mPoints[i][1][0] + dx >= this.mMax[i * 2 + 1]) {
                            this.mPoints[i][1][0] = this.mMax[i * 2 + 1];
                            if (this.mRightSlopes[i] == 0.0F) {
                                this.mPoints[i][2][0] = this.mScreenWidth;
                            } else {
                                this.mPoints[i][2][0] = (this.mPoints[i][2][0] - (beforex - this.mPoints[i][1][0]));
                            }
                        } else {
                            this.mPoints[i][1][0] += dx;
                            if (this.mRightSlopes[i] == 0.0F) {
                                this.mPoints[i][2][0] = this.mScreenWidth;
                            } else {
                                this.mPoints[i][2][0] += dx;
                            }
                        }
                    }
                }
                // Finds the nearest right-edge table index for the new x and reports it through
                // setRight. The callback is called without a null check.
                ArrayList<Float> absArrary = new ArrayList<Float>();
                for (int j = 0; j < ArrayListUtil.getFloatList().get(i * 2 + 1).size(); j++) {
                    absArrary.add(Math.abs(logCa(ArrayListUtil.getFloatList().get(i * 2 + 1).get(j)) - this.mPoints[i][1][0]));
                }
                float min = Collections.min(absArrary);
                this.mCount = absArrary.indexOf(min);
                this.mOnTrapezoidViewCallback.setRight(this.mCount);
            }
        }
        initPath();
    }

    /**
     * 滑动梯形的右上位置
     * 
     * @param dx
     * @param dy
     */
    
    private void righttop(float dx, float dy, float CurrentX, float CurrentY) {
        // Drags the bottom-right point of each selected region to set the right side's slope. The
        // point is limited to between 1 and 35.5 degrees from vertical, and anything wider turns
        // the side flat. The slope value is snapped to mSlopeArrayList, while the drawn point
        // follows the finger.
        for (int i = 0; i < 4; i++) {
            if (this.mPathSelects[i]) {
                float x2 = this.mPoints[i][2][0];
                float y2 = this.mPoints[i][2][1];
                // A flat side, pinned at the screen width, ignores dx. It leaves the flat state
                // only through the next test.
                if (x2 != this.mScreenWidth)
                    x2 += dx;
                // A flat side becomes sloped again once the finger is less than 35.5 degrees from
                // vertical below the top-right corner. The point is placed at 35 degrees on the
                // bottom edge.
                if (x2 == this.mScreenWidth && (CurrentX - this.mPoints[i][1][0]) < Math.tan(Math.toRadians(ANGLE1)) * (CurrentY - this.mPoints[i][1][1])) {
                    x2 = this.mPoints[i][1][0] + (float) Math.tan(Math.toRadians(ANGLE2)) * (this.mScreenHeight - this.mPoints[i][1][1]);
                    y2 = this.mScreenHeight;
                }
                // Sides steeper than 1 degree from vertical are widened to exactly 1 degree. With
                // 600 px of height, that is an offset of about 10.5 px.
                if ((x2 - this.mPoints[i][1][0]) < Math.tan(Math.toRadians(1)) * (this.mScreenHeight - this.mPoints[i][1][1])) {
                    x2 = this.mPoints[i][1][0] + (float) Math.tan(Math.toRadians(1)) * (this.mScreenHeight - this.mPoints[i][1][1]);
                }
                // Beyond 35.5 degrees the side turns flat: the point moves to the screen width on
                // the top line.
                if ((x2 - this.mPoints[i][1][0]) > Math.tan(Math.toRadians(ANGLE1)) * (this.mScreenHeight - this.mPoints[i][1][1])) {
                    x2 = this.mScreenWidth;
                    y2 = this.mPoints[i][1][1];
                }
                float slope;
                // A flat side counts as 90 degrees, which gives a value well above -3 and so
                // stores a slope of 0.
                if (y2 == this.mPoints[i][1][1]) {
                    slope = 90F;
                } else {
                    slope = (float) Math.toDegrees(Math.atan((x2 - this.mPoints[i][1][0]) / (this.mScreenHeight - this.mPoints[i][1][1])));
                }

                // An angle a maps to the value 2a − 74, which inverts 0.5·v + 37. For example, an
                // offset of 300 over 600 px is 26.57 degrees, giving −20.87 before snapping; 35.5
                // degrees gives exactly −3.
                float value = 2 * slope - 74F;
                if (value < -3) {
                    ArrayList<Float> absArrary = new ArrayList<Float>();
                    for (int j = 0; j < mSlopeArrayList.size(); j++) {
                        absArrary.add(Math.abs(mSlopeArrayList.get(j) - value));
                    }
                    float min = Collections.min(absArrary);
                    this.mCount = absArrary.indexOf(min);
                    float fNewSlope = mSlopeArrayList.get(this.mCount);

                    // If the snapped slope is below the mode's minimum, this region is skipped
                    // entirely. Neither its slope nor its point changes for this move.
                    if (fNewSlope < getMinCOSlope()) {
                        continue;
                    }
                    this.mOnTrapezoidViewCallback.setRightSlope(fNewSlope);
                    this.mRightSlopes[i] = fNewSlope;
                } else {
                    this.mOnTrapezoidViewCallback.setRightSlope(0.0F);
                    this.mRightSlopes[i] = 0.0F;
                }
                // The stored point keeps the unsnapped finger position. Only the reported and
                // stored slope value is quantized.
                this.mPoints[i][2][0] = x2;
                this.mPoints[i][2][1] = y2;
            }
        }
        initPath();
    }

    /**
     * 滑动梯形的左上位置
     * 
     * @param dx
     * @param dy
     * @param CurrentX
     * @param CurrentY
     */
    @SuppressWarnings({ "null", "unused" })
    private void lefttop(float dx, float dy, float CurrentX, float CurrentY) {
        // This mirrors righttop for the bottom-left point and left side, measuring the offset from
        // the top-left corner leftward. A flat side is pinned at x = 0 on the top line.
        for (int i = 0; i < 4; i++) {
            if (this.mPathSelects[i]) {
                float x3 = this.mPoints[i][3][0];
                float y3 = this.mPoints[i][3][1];
                if (x3 != 0.0F)
                    x3 += dx;
                // A flat side becomes sloped again once the finger is less than 35.5 degrees from
                // vertical below the top-left corner. The point is placed at 35 degrees on the
                // bottom edge.
                if (x3 == 0.0F && (this.mPoints[i][0][0] - CurrentX) < Math.tan(Math.toRadians(ANGLE1)) * (CurrentY - this.mPoints[i][0][1])) {
                    x3 = this.mPoints[i][0][0] - (float) Math.tan(Math.toRadians(ANGLE2)) * (this.mScreenHeight - this.mPoints[i][0][1]);
                    y3 = this.mScreenHeight;
                }
                // The left side is held between 1 and 35.5 degrees from vertical. Anything wider
                // snaps to flat at x = 0.
                if ((this.mPoints[i][0][0] - x3) < Math.tan(Math.toRadians(1)) * (this.mScreenHeight - this.mPoints[i][0][1])) {
                    x3 = this.mPoints[i][0][0] - (float) Math.tan(Math.toRadians(1)) * (this.mScreenHeight - this.mPoints[i][0][1]);
                }
                if ((this.mPoints[i][0][0] - x3) > Math.tan(Math.toRadians(ANGLE1)) * (this.mScreenHeight - this.mPoints[i][0][1])) {
                    x3 = 0F;
                    y3 = this.mPoints[i][0][1];
                }

                float slope;
                if (y3 == this.mPoints[i][0][1]) {
                    slope = 90F;
                } else {
                    slope = (float) Math.toDegrees(Math.atan((this.mPoints[i][0][0] - x3) / (this.mScreenHeight - this.mPoints[i][0][1])));
                }

                // The value is computed as in righttop. It snaps to the nearest list entry when
                // below −3, and otherwise stores 0 for a flat side.
                float value = 2 * slope - 74F;
                if (value < -3) {
                    ArrayList<Float> absArrary = new ArrayList<Float>();
                    for (int j = 0; j < mSlopeArrayList.size(); j++) {
                        absArrary.add(Math.abs(mSlopeArrayList.get(j) - value));
                    }
                    float min = Collections.min(absArrary);
                    this.mCount = absArrary.indexOf(min);
                    float fNewSlope = mSlopeArrayList.get(this.mCount);

                    if (fNewSlope < getMinCOSlope()) {
                        continue;
                    }
                    this.mOnTrapezoidViewCallback.setLeftSlope(fNewSlope);
                    this.mLeftSlopes[i] = fNewSlope;
                } else {
                    this.mOnTrapezoidViewCallback.setLeftSlope(0.0F);
                    this.mLeftSlopes[i] = 0.0F;
                }
                // Only regions whose slope was accepted reach this point. A region skipped by the
                // minimum-slope test keeps its previous bottom-left corner.
                this.mPoints[i][3][0] = x3;
                this.mPoints[i][3][1] = y3;
            }
        }
        initPath();
    }

    public Bitmap getBitmap(int resid) {
        // Decodes a raw drawable resource, closing the stream before returning. An IOException
        // from close is only printed.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 stores no alpha channel, so the decoded bitmaps are fully opaque.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        InputStream is = this.getResources().openRawResource(resid);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The context is cast to Activity, so any other context type throws ClassCastException
        // here.
        int[] params = DisplayUtil.getScreenParams((Activity) this.getContext());
        // When the first screen parameter is within 200 of 1280 (from 1081 to 1479), the bitmap is
        // replaced by a copy scaled to 70 percent.
        if (Math.abs(params[0] - 1280) < 200) {
            Matrix matrix = new Matrix();
            matrix.postScale(0.7F, 0.7F);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * 更新选中梯形区域
     */
    public void setSelect(int postion) {
        // Selects exactly one region from a speaker position and clears every handle state.
        // Positions come in pairs: 0 and 1 select region 0, 2 and 3 region 1, and so on, while 8
        // or more selects none.
        this.mClickCount = 0;
        this.mDragDirection = 0;
        this.mTempDragDirection = 0;
        this.mAnimation = 0;
        int nSelIndex = 0;
        // For non-negative positions both branches give the same index, position / 2. For example,
        // 5 gives region 2.
        if (postion % 2 != 0) {
            nSelIndex = (postion - 1) / 2;
        } else {
            nSelIndex = postion / 2;
        }

        for (int i = 0; i < this.mPathSelects.length; i++) {
            if (i == nSelIndex) {
                this.mPathSelects[i] = true;
            } else {
                this.mPathSelects[i] = false;
            }
        }
        invalidate();
    }

    /**
     * 设置tapview触摸响应的监听事件
     * 
     * @param onTrapezoidViewCallback
     */
    public void setTrapezoidViewCallback(OnTrapezoidViewCallback onTrapezoidViewCallback) {
        // Must be set before the user touches a selected region, because the touch code calls the
        // callback without checking for null.
        this.mOnTrapezoidViewCallback = onTrapezoidViewCallback;
    }

    /**
     * 设置spr与sw是否可见的监听
     * 
     * @param isSprShow
     * @param isSwShow
     */
    public void setSprAndSwShow(boolean isSprShow, boolean isSwShow) {
        // Only the flags change here; nothing is redrawn. Hidden regions disappear on the next
        // draw, and their handles stop being hit-tested.
        this.mIsSprShow = isSprShow;
        this.mIsSwShow = isSwShow;
    }

    /**
     * 修改gain值
     * 
     * @param SpeakerSelPos
     *            选中的Speaker
     * @param value
     *            更新后的gain值
     */
    public void updateTop(int SpeakerSelPos, float value) {
        // Moves a region's top edge to the gain value. The count is the value divided by 0.5,
        // truncated toward zero, and the edge lies that many steps above five twelfths of the
        // height. For example, −5 gives −10, ten steps lower. Positions must be 0 to 7.
        int nGainCount = (int) (value / 0.5);
        int postion;
        if (SpeakerSelPos % 2 == 0) {
            postion = SpeakerSelPos / 2;
        } else {
            postion = (SpeakerSelPos - 1) / 2;
        }
        // The old top y values are kept so sloped sides can be rescaled to keep their angles, as
        // in top.
        float before0Y = this.mPoints[postion][0][1];
        float before1Y = this.mPoints[postion][1][1];
        this.mPoints[postion][0][1] = this.mScreenHeight * 5f / 12 - ((this.mScreenHeight / 2 - 60 * this.mScreenDensity / 7f) / 48F) * nGainCount;
        this.mPoints[postion][1][1] = this.mScreenHeight * 5f / 12 - ((this.mScreenHeight / 2 - 60 * this.mScreenDensity / 7f) / 48F) * nGainCount;
        if (this.mLeftSlopes[postion] == 0.0F) {
            this.mPoints[postion][3][1] = this.mPoints[postion][0][1];
            this.mPoints[postion][3][0] = 0.0F;
        } else {
            float changed0X = (this.mScreenHeight - this.mPoints[postion][0][1]) * (this.mPoints[postion][0][0] - this.mPoints[postion][3][0])
                    / (this.mScreenHeight - before0Y);
            this.mPoints[postion][3][0] = (this.mPoints[postion][0][0] - changed0X);
        }
        // Region 0's right side is left unchanged here.
        if (postion > 0) {
            if (this.mRightSlopes[postion] == 0.0F) {
                this.mPoints[postion][2][1] = this.mPoints[postion][1][1];
                this.mPoints[postion][2][0] = this.mScreenWidth;
            } else {
                float changed1X = (this.mScreenHeight - this.mPoints[postion][1][1]) * (this.mPoints[postion][2][0] - this.mPoints[postion][1][0])
                        / (this.mScreenHeight - before1Y);
                this.mPoints[postion][2][0] = (this.mPoints[postion][1][0] + changed1X);
            }
        }
        initPath();
        invalidate();
    }

    /**
     * 修改mLeftSlopes的值
     * 
     * @param SpeakerSelPos
     * @param value
     */
    public void updateLeftSlope(int SpeakerSelPos, float value) {
        // Stores the left slope for the region chosen by the speaker position and rebuilds corner
        // 3 from it.
        int postion;
        if (SpeakerSelPos % 2 == 0) {
            postion = SpeakerSelPos / 2;
        } else {
            postion = (SpeakerSelPos - 1) / 2;
        }
        this.mLeftSlopes[postion] = value;
        // A slope of 0 makes the side flat: corner 3 goes to x = 0 on the top line.
        if (value == 0.0F) {
            this.mPoints[postion][3][0] = 0.0F;
            this.mPoints[postion][3][1] = this.mPoints[postion][0][1];
        } else {
            // A non-zero value v puts corner 3 on the bottom edge at 0.5·v + 37 degrees from
            // vertical. For example, −12 gives tan 31° ≈ 0.60, so with the top at 400 on a 1000 px
            // canvas, corner 3 sits 360.6 px left of corner 0.
            float mathValue = (float) Math.tan(Math.toRadians(0.5 * value + 37));
            this.mPoints[postion][3][0] = this.mPoints[postion][0][0] - (this.mScreenHeight - this.mPoints[postion][0][1]) * mathValue;
            this.mPoints[postion][3][1] = this.mScreenHeight;
        }
        initPath();
        invalidate();
    }

    /**
     * 修改mRightSlopes
     * 
     * @param SpeakerSelPos
     * @param value
     */
    public void updateRightSlope(int SpeakerSelPos, float value) {
        // Stores the right slope and rebuilds corner 2 the same way as updateLeftSlope, offsetting
        // to the right.
        int postion;
        if (SpeakerSelPos % 2 == 0) {
            postion = SpeakerSelPos / 2;
        } else {
            postion = (SpeakerSelPos - 1) / 2;
        }
        this.mRightSlopes[postion] = value;
        if (postion > 0) {
            if (value == 0.0F) {
                this.mPoints[postion][2][0] = this.mScreenWidth;
                this.mPoints[postion][2][1] = this.mPoints[postion][1][1];
            } else {
                float mathValue = (float) Math.tan(Math.toRadians(0.5 * value + 37));
                this.mPoints[postion][2][0] = this.mPoints[postion][1][0] + (this.mScreenHeight - this.mPoints[postion][1][1]) * mathValue;
                this.mPoints[postion][2][1] = this.mScreenHeight;
            }
            initPath();
            invalidate();
            return;
        } else {
            // For region 0 the value is stored, but corner 2 is always placed at the bottom-right
            // screen corner.
            this.mPoints[postion][2][0] = this.mScreenWidth;
            this.mPoints[postion][2][1] = mScreenHeight;
            initPath();
            invalidate();
            return;
        }
    }

    /**
     * 对左侧的进行更新
     * 
     * @param SpeakerSelPos
     * @param afterSelect
     */
    public void updateLeft(int SpeakerSelPos, int afterSelect) {
        // Places a region's top-left x at table entry afterSelect and redraws. The index must lie
        // inside the table for that edge.
        int postion;
        if (SpeakerSelPos % 2 == 0) {
            postion = SpeakerSelPos / 2;
        } else {
            postion = (SpeakerSelPos - 1) / 2;
        }
        this.mPoints[postion][0][0] = logCa(ArrayListUtil.getFloatList().get(postion * 2).get(afterSelect));
        if (this.mLeftSlopes[postion] == 0.0F) {
            this.mPoints[postion][3][0] = 0.0F;
        } else {
            // For a sloped side, corner 3 is recomputed from the stored slope, assuming the
            // bottom-left point is on the bottom edge.
            float mathValue = (float) Math.tan(Math.toRadians(0.5 * this.mLeftSlopes[postion] + 37));
            this.mPoints[postion][3][0] = this.mPoints[postion][0][0] - (this.mScreenHeight - this.mPoints[postion][0][1]) * mathValue;
        }
        initPath();
        invalidate();
    }

    /**
     * 对右侧的mpoints进行更新
     * 
     * @param SpeakerSelPos
     * @param afterSelect
     */
    public void updateRight(int SpeakerSelPos, int afterSelect) {
        // Places the top-right x at table entry afterSelect and rebuilds corner 2. Region 0 is
        // ignored entirely.
        int postion;
        if (SpeakerSelPos % 2 == 0) {
            postion = SpeakerSelPos / 2;
        } else {
            postion = (SpeakerSelPos - 1) / 2;
        }
        if (postion > 0) {
            this.mPoints[postion][1][0] = logCa(ArrayListUtil.getFloatList().get(postion * 2 + 1).get(afterSelect));
            if (this.mRightSlopes[postion] == 0.0F) {
                this.mPoints[postion][2][0] = this.mScreenWidth;
            } else {
                float mathValue = (float) Math.tan(Math.toRadians(0.5 * this.mRightSlopes[postion] + 37));
                this.mPoints[postion][2][0] = this.mPoints[postion][1][0] + (this.mScreenHeight - this.mPoints[postion][1][1]) * mathValue;
            }
            initPath();
            invalidate();
        }
    }

    /**
     * Converts a table value to an x pixel: log10 of the value, mapped linearly from 0.5 to 5 onto
     * 0 to the width. On a 1000 px canvas, 100 maps to 333.3 and 1000 to 555.6. Values at or below
     * zero give non-finite results.
     */
    private float logCa(float value) {
        float logvalue = (float) Math.log10(value);
        return this.mScreenWidth * (logvalue - this.mMinValue) / (this.mMaxValue - this.mMinValue);
    }

    /*
     * 获取两点连线与x轴的夹角值
     */
    private float getRound(float y2, float x2, float y1, float x1) {
        // Returns the rounded angle in degrees, 0 to 90, between the line through two points and
        // the horizontal. Points 100 px apart both ways give 45. Identical points give 0, because
        // Math.round of NaN is 0.
        float x = Math.abs(x1 - x2);
        float y = Math.abs(y1 - y2);
        double z = Math.sqrt(x * x + y * y);
        return Math.round((float) (Math.asin(y / z) / Math.PI * 180));// 返回四舍五入的值
    }

    /**
     * Animates a point from start to end over 500 ms. Each frame stores the value, marks a line
     * update and redraws, and the corner draw methods use the frames to grow the side line.
     */
    private void startAnimation(float startX, float startY, float endX, float endY) {
        Point startPoint = new Point(startX, startY);
        Point endPoint = new Point(endX, endY);
        ValueAnimator anim = ValueAnimator.ofObject(new PointEvaluator(), startPoint, endPoint);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurrentPoint = (Point) animation.getAnimatedValue();
                // Setting this on every frame keeps getDirection returning the remembered handle
                // until the line reaches its end.
                mUpdateLine = true;
                invalidate();
            }
        });
        anim.setDuration(500);
        anim.start();
    }

    /**
     * 定义监听类，监听gain,SPR,SW,以及Left,Right值,状态改变
     */
    public interface OnTrapezoidViewCallback {
        /**
         * Receives the gain step index from top, ranging from 0 to MAX_CO_GAIN_COUNT.
         */
        public void setGain(int gain);

        /**
         * Receives the nearest left-edge table index during left and center drags.
         */
        public void setLeft(int left);

        /**
         * Receives the nearest right-edge table index during right and center drags.
         */
        public void setRight(int right);

        /**
         * Receives a snapped entry from mSlopeArrayList, or 0 when the left side turns flat.
         */
        public void setLeftSlope(float leftSlope);

        /**
         * Receives a snapped entry from mSlopeArrayList, or 0 when the right side turns flat.
         */
        public void setRightSlope(float rightSlope);

        /**
         * Called on a down touch that lands on the left side icon.
         */
        public void setLeftSelected();

        public void setRightSelected();

        public void setGainSelected();

        public void setRightSlopeSelected();

        public void setLeftSlopeSelected();

        /**
         * Called when a drag is committed, when a swipe cancels a selection change, when a tap
         * applies one, and from updateViewChange.
         */
        public void setNullSelected();

        /**
         * Called on every move of a body drag once the long-press test has passed.
         */
        public void setBothSelected();

        /**
         * Receives the index of the region a tap has just selected.
         */
        public void setPopText(int i);

        /**
         * Receives true on a down touch on the selected shape or its handles, and false on every
         * release.
         */
        public void setClickDown(boolean isClickDown);
    }

    /** 获取xpostion的位置 */
    @SuppressWarnings("unchecked")
    private int getPostion(int i, float point) {
        // Linear scan for the index of table i whose pixel position is nearest point. Ties go to
        // the first index, and an empty table makes Collections.min throw NoSuchElementException.
        ArrayList<Float> absArrary = new ArrayList<Float>();
        for (int j = 0; j < ArrayListUtil.getFloatList().get(i).size(); j++) {
            absArrary.add(Math.abs(logCa(ArrayListUtil.getFloatList().get(i).get(j)) - point));
        }
        float min = Collections.min(absArrary);
        return absArrary.indexOf(min);
    }

    /**
     * 判断CurrentX和mLastX与CurrentY和mLastY之间的距离和时间，如果在10,10范围内，移动时间不少于longPressTime，即为长按
     * 
     * @param lastX
     *            前一次获得初始按压点的x坐标
     * @param lastY
     *            前一次获得初始按压点的y坐标
     * @param thisX
     *            当前点的x坐标
     * @param thisY
     *            当前点的y坐标
     * @param lastDownTime
     *            前一次获得到按压点的开始时间
     * @param thisEventTime
     *            当前点的时间
     * @param longPressTime
     *            长按时间
     * @return
     */
    static boolean isLongPressed(float lastX, float lastY, float thisX, float thisY, long lastDownTime, long thisEventTime, long longPressTime) {
        // Returns true when the point moved 10 px or less in both axes and at least longPressTime
        // has passed. For example, (100,100) to (105,108) with longPressTime 0 returns true.
        float offsetX = Math.abs(thisX - lastX);
        float offsetY = Math.abs(thisY - lastY);
        // The first time passed in is the gesture's down time, not the previous event's time. With
        // a limit of 0 this check always passes.
        long intervalTime = thisEventTime - lastDownTime;
        if ((offsetX <= 10) && (offsetY <= 10) && (intervalTime >= longPressTime)) {
            return true;
        }
        return false;
    }

    public void updateViewChange() {
        // Clears all handle and animation state and notifies the host, without redrawing. The view
        // changes appear on the next invalidate.
        this.mClickCount = 0;
        this.mDragDirection = 0;
        this.mTempDragDirection = 0;
        this.mAnimation = 0;
        this.mUpdateLine = false;
        this.mOnTrapezoidViewCallback.setNullSelected();
    }

    /**
     * 画右上角拐点的地方
     * 
     * @param canvas
     * @param i
     */
    private void drawRightTopBitmap(Canvas canvas, int i) {
        // When the right corner is engaged or armed, the selected corner icon is drawn at the
        // top-right corner and its position saved for hit testing.
        if ((this.mDragDirection == RIGHT_TOP) || ((this.mDragDirection == CENTER) && (this.mClickCount == 1)) || ((this.mDragDirection == OUT_SIDE) && (this.mClickCount == 1))) {
            canvas.drawBitmap(this.mPointSelectBitmap, this.mPoints[i][1][0] - this.mPointSelectBitmap.getWidth() / 2, this.mPoints[i][1][1]
                    - this.mPointSelectBitmap.getHeight() / 2, null);
            this.mRightTopBitmapLeft = this.mPoints[i][1][0] - this.mPointSelectBitmap.getWidth() / 2;
            this.mRightTopBitmapTop = this.mPoints[i][1][1] - this.mPointSelectBitmap.getHeight() / 2;

            if (this.mClickCount == 1) {
                // While armed, the right side line grows with the animation. Once the animated
                // point reaches corner 2, the side icon is shown at the side's midpoint.
                if ((this.mUpdateLine) || (this.mAnimation != 0)) {

                    Paint paint = new Paint();
                    paint.setStrokeWidth(6f);
                    paint.setAntiAlias(true);
                    paint.setColor(0xff00ffff);
                    paint.setStyle(Paint.Style.STROKE);

                    // If the last animation ended on the left bottom corner, a new one is started
                    // along the right side, so switching corners replays the line.
                    if (this.mCurrentPoint.getX() == this.mPoints[i][3][0]) {
                        startAnimation(this.mPoints[i][1][0], this.mPoints[i][1][1], this.mPoints[i][2][0], this.mPoints[i][2][1]);
                        this.mAnimation = 1;
                    } else {
                        canvas.drawLine(this.mPoints[i][1][0], this.mPoints[i][1][1], this.mCurrentPoint.getX(), this.mCurrentPoint.getY(), paint);
                    }

                    // Arrival is judged by x alone, within 1 px of corner 2. At that point line
                    // updates stop and the icon is fixed.
                    if (Math.abs(this.mCurrentPoint.getX() - this.mPoints[i][2][0]) < 1f) {
                        this.mUpdateLine = false;
                        Matrix matrix = new Matrix();
                        if (this.mRightSlopes[i] == 0.0F) {
                            this.mTempRightMidBitmap = this.mRightTop;
                        } else {
                            // A flat side shows one fixed icon and a side at the mode's minimum
                            // slope another. Any other slope uses the control icon rotated to
                            // follow the side.
                            if (this.mRightSlopes[i] == getMinCOSlope()) {
                                this.mTempRightMidBitmap = this.mRightBot;
                            } else {
                                this.mTempRightMidBitmap = this.mRightControlBitmap;
                                // The rotation is 21 − (90 − angle) degrees. A side 60 degrees
                                // from horizontal gives −9 degrees, and the % 360 leaves values
                                // between 0 and 90 unchanged.
                                matrix.preRotate(21f - (90 - getRound(this.mPoints[i][2][1], this.mPoints[i][2][0], this.mPoints[i][1][1], this.mPoints[i][1][0]))
                                        % 360);
                            }
                        }
                        this.mTempRightMidBitmap = Bitmap.createBitmap(this.mTempRightMidBitmap, 0, 0, this.mTempRightMidBitmap.getWidth(), this.mTempRightMidBitmap
                                .getHeight(), matrix, true);
                        canvas.drawBitmap(this.mTempRightMidBitmap, (this.mPoints[i][1][0] + this.mPoints[i][2][0]) / 2 - this.mTempRightMidBitmap.getWidth() / 2,
                                (this.mPoints[i][1][1] + this.mPoints[i][2][1]) / 2 - this.mTempRightMidBitmap.getHeight() / 2, null);
                        this.mRightMidBitmapLeft = (this.mPoints[i][1][0] + this.mPoints[i][2][0]) / 2 - this.mTempRightMidBitmap.getWidth() / 2;
                        this.mRightMidBitmapTop = (this.mPoints[i][1][1] + this.mPoints[i][2][1]) / 2 - this.mTempRightMidBitmap.getHeight() / 2;
                    }
                } else {
                    // 用动画沿右侧边画出直线
                    startAnimation(this.mPoints[i][1][0], this.mPoints[i][1][1], this.mPoints[i][2][0], this.mPoints[i][2][1]);
                    this.mAnimation = 1;
                }
            } else {
                // When the corner is fully engaged, the side line and rotated icon are drawn at
                // once, with no animation.
                Paint paint = new Paint();
                paint.setStrokeWidth(6f);
                paint.setAntiAlias(true);
                paint.setColor(0xff00ffff);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(this.mPoints[i][1][0], this.mPoints[i][1][1], this.mPoints[i][2][0], this.mPoints[i][2][1], paint);
                Matrix matrix = new Matrix();
                if (this.mRightSlopes[i] == 0.0F) {
                    this.mTempRightMidBitmap = this.mRightTop;
                } else {
                    if (this.mRightSlopes[i] == getMinCOSlope()) {
                        this.mTempRightMidBitmap = this.mRightBot;
                    } else {
                        this.mTempRightMidBitmap = this.mRightControlBitmap;
                        matrix.preRotate(21f - (90 - getRound(this.mPoints[i][2][1], this.mPoints[i][2][0], this.mPoints[i][1][1], this.mPoints[i][1][0])) % 360);
                    }
                }
                this.mTempRightMidBitmap = Bitmap.createBitmap(this.mTempRightMidBitmap, 0, 0, this.mTempRightMidBitmap.getWidth(), this.mTempRightMidBitmap
                        .getHeight(), matrix, true);
                canvas.drawBitmap(this.mTempRightMidBitmap, (this.mPoints[i][1][0] + this.mPoints[i][2][0]) / 2 - this.mTempRightMidBitmap.getWidth() / 2,
                        (this.mPoints[i][1][1] + this.mPoints[i][2][1]) / 2 - this.mTempRightMidBitmap.getHeight() / 2, null);
                this.mRightMidBitmapLeft = (this.mPoints[i][1][0] + this.mPoints[i][2][0]) / 2 - this.mTempRightMidBitmap.getWidth() / 2;
                this.mRightMidBitmapTop = (this.mPoints[i][1][1] + this.mPoints[i][2][1]) / 2 - this.mTempRightMidBitmap.getHeight() / 2;
            }
        }
        // In idle states the plain corner icon is shown only if it would not crowd the top icon or
        // the right side icon. mIsRightTopShow records the result for getDirection.
        if ((this.mDragDirection == 0) || ((this.mDragDirection == CENTER) && (this.mClickCount == 0))
                || ((this.mDragDirection == OUT_SIDE) && (this.mClickCount == 0)) || ((this.mDragDirection == CENTER) && (this.mClickCount == 2))) {
            this.mRightTopBitmapLeft = this.mPoints[i][1][0] - this.mLeftTopBitmap.getWidth() / 2;
            this.mRightTopBitmapTop = this.mPoints[i][1][1] - this.mLeftTopBitmap.getHeight() / 2;

            // The corner is hidden when its left edge plus 10 px falls left of the top icon's
            // right edge.
            if ((this.mRightTopBitmapLeft + 10) < (this.mTopBitmapLeft + this.mTopBitmap.getWidth())) {
                this.mIsRightTopShow = false;
            } else if (((this.mRightMidBitmapLeft + 10) < (this.mRightTopBitmapLeft + this.mLeftTopBitmap.getWidth()))
                    && ((this.mRightTopBitmapTop + this.mLeftTopBitmap.getHeight() - 18) > this.mRightMidBitmapTop)) {
                this.mIsRightTopShow = false;
            } else {
                this.mIsRightTopShow = true;
                canvas.drawBitmap(this.mLeftTopBitmap, this.mPoints[i][1][0] - this.mLeftTopBitmap.getWidth() / 2, this.mPoints[i][1][1]
                        - this.mLeftTopBitmap.getHeight() / 2, null);
            }
        }
    }

    /**
     * 画左上角拐点的地方
     * 
     * @param canvas
     * @param i
     */
    private void drawLeftTopBitmap(Canvas canvas, int i) {
        // This mirrors drawRightTopBitmap for corner 0 and the left side, using the left-side
        // animation, icons and saved positions.
        if ((this.mDragDirection == LEFT_TOP) || ((this.mDragDirection == CENTER) && (this.mClickCount == 1)) || ((this.mDragDirection == OUT_SIDE) && (this.mClickCount == 1))) {
            canvas.drawBitmap(this.mPointSelectBitmap, this.mPoints[i][0][0] - this.mPointSelectBitmap.getWidth() / 2, this.mPoints[i][0][1]
                    - this.mPointSelectBitmap.getHeight() / 2, null);
            this.mLeftTopBitmapLeft = this.mPoints[i][0][0] - this.mPointSelectBitmap.getWidth() / 2;
            this.mLeftTopBitmapTop = this.mPoints[i][0][1] - this.mPointSelectBitmap.getHeight() / 2;
            if (this.mClickCount == 1) {
                if ((this.mUpdateLine) || (this.mAnimation != 0)) {

                    Paint paint = new Paint();
                    paint.setStrokeWidth(6f);
                    paint.setAntiAlias(true);
                    paint.setColor(0xff00ffff);
                    paint.setStyle(Paint.Style.STROKE);

                    if (this.mCurrentPoint.getX() == this.mPoints[i][2][0]) {
                        startAnimation(this.mPoints[i][0][0], this.mPoints[i][0][1], this.mPoints[i][3][0], this.mPoints[i][3][1]);
                        this.mAnimation = 1;
                    } else {
                        canvas.drawLine(this.mPoints[i][0][0], this.mPoints[i][0][1], this.mCurrentPoint.getX(), this.mCurrentPoint.getY(), paint);
                    }

                    // When the animated point comes within 1 px of corner 3's x, the animation
                    // stops and the left side icon is chosen and placed.
                    if (Math.abs(this.mCurrentPoint.getX() - this.mPoints[i][3][0]) < 1f) {
                        this.mUpdateLine = false;
                        Matrix matrix = new Matrix();
                        if (this.mLeftSlopes[i] == 0.0F) {
                            this.mTempLeftMidBitmap = this.mLeftTop;
                        } else {
                            if (this.mLeftSlopes[i] == getMinCOSlope()) {
                                this.mTempLeftMidBitmap = this.mLeftBot;
                            } else {
                                this.mTempLeftMidBitmap = this.mLeftControlBitmap;
                                // The rotation is −21 − (angle − 90) degrees, mirroring the right
                                // side. A side 60 degrees from horizontal gives +9 degrees.
                                matrix.preRotate(-21f - (getRound(this.mPoints[i][3][1], this.mPoints[i][3][0], this.mPoints[i][0][1], this.mPoints[i][0][0]) % 360 - 90));
                            }
                        }
                        this.mTempLeftMidBitmap = Bitmap.createBitmap(this.mTempLeftMidBitmap, 0, 0, this.mTempLeftMidBitmap.getWidth(), this.mTempLeftMidBitmap
                                .getHeight(), matrix, true);
                        canvas.drawBitmap(this.mTempLeftMidBitmap, (this.mPoints[i][0][0] + this.mPoints[i][3][0]) / 2 - this.mTempLeftMidBitmap.getWidth() / 2,
                                (this.mPoints[i][0][1] + this.mPoints[i][3][1]) / 2 - this.mTempLeftMidBitmap.getHeight() / 2, null);
                        this.mLeftMidBitmapLeft = (this.mPoints[i][0][0] + this.mPoints[i][3][0]) / 2 - this.mTempLeftMidBitmap.getWidth() / 2;
                        this.mLeftMidBitmapTop = (this.mPoints[i][0][1] + this.mPoints[i][3][1]) / 2 - this.mTempLeftMidBitmap.getHeight() / 2;
                    }
                } else {
                    // 用动画沿左侧边画出直线
                    startAnimation(this.mPoints[i][0][0], this.mPoints[i][0][1], this.mPoints[i][3][0], this.mPoints[i][3][1]);
                    this.mAnimation = 1;
                }
            } else {
                // When the left corner is fully engaged, the full left line and its icon are drawn
                // without animation.
                Paint paint = new Paint();
                paint.setStrokeWidth(6f);
                paint.setAntiAlias(true);
                paint.setColor(0xff00ffff);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(this.mPoints[i][0][0], this.mPoints[i][0][1], this.mPoints[i][3][0], this.mPoints[i][3][1], paint);
                Matrix matrix = new Matrix();
                if (this.mLeftSlopes[i] == 0.0F) {
                    this.mTempLeftMidBitmap = this.mLeftTop;
                } else {
                    if (this.mLeftSlopes[i] == getMinCOSlope()) {
                        this.mTempLeftMidBitmap = this.mLeftBot;
                    } else {
                        this.mTempLeftMidBitmap = this.mLeftControlBitmap;
                        matrix.preRotate(-21f - (getRound(this.mPoints[i][3][1], this.mPoints[i][3][0], this.mPoints[i][0][1], this.mPoints[i][0][0]) % 360 - 90));
                    }
                }
                this.mTempLeftMidBitmap = Bitmap.createBitmap(this.mTempLeftMidBitmap, 0, 0, this.mTempLeftMidBitmap.getWidth(), this.mTempLeftMidBitmap
                        .getHeight(), matrix, true);
                canvas.drawBitmap(this.mTempLeftMidBitmap, (this.mPoints[i][0][0] + this.mPoints[i][3][0]) / 2 - this.mTempLeftMidBitmap.getWidth() / 2,
                        (this.mPoints[i][0][1] + this.mPoints[i][3][1]) / 2 - this.mTempLeftMidBitmap.getHeight() / 2, null);
                this.mLeftMidBitmapLeft = (this.mPoints[i][0][0] + this.mPoints[i][3][0]) / 2 - this.mTempLeftMidBitmap.getWidth() / 2;
                this.mLeftMidBitmapTop = (this.mPoints[i][0][1] + this.mPoints[i][3][1]) / 2 - this.mTempLeftMidBitmap.getHeight() / 2;

            }
        }
        // In idle states the plain left corner icon is shown unless it would overlap another icon.
        // The result, mIsLeftTopShow, gates the corner hit test.
        if ((this.mDragDirection == 0) || ((this.mDragDirection == CENTER) && (this.mClickCount == 0))
                || ((this.mDragDirection == OUT_SIDE) && (this.mClickCount == 0)) || ((this.mDragDirection == CENTER) && (this.mClickCount == 2))) {
            this.mLeftTopBitmapLeft = this.mPoints[i][0][0] - this.mLeftTopBitmap.getWidth() / 2;
            this.mLeftTopBitmapTop = this.mPoints[i][0][1] - this.mLeftTopBitmap.getHeight() / 2;
            // 判断lefttopbitmap與topbitmap的做位置关系和leftlefttopbitmap与 leftmidbitmap的位置左右关系
            if ((this.mLeftTopBitmapLeft + this.mLeftTopBitmap.getWidth() - 10) > this.mTopBitmapLeft) {
                this.mIsLeftTopShow = false;
            } else if (((this.mLeftTopBitmapLeft - 10) < (this.mLeftMidBitmapLeft + this.mTempLeftMidBitmap.getWidth()))
                    && ((this.mLeftTopBitmapTop + this.mLeftTopBitmap.getHeight() - 18) > this.mLeftMidBitmapTop)) {
                this.mIsLeftTopShow = false;
            } else {
                this.mIsLeftTopShow = true;
                canvas.drawBitmap(this.mLeftTopBitmap, this.mPoints[i][0][0] - this.mLeftTopBitmap.getWidth() / 2, this.mPoints[i][0][1]
                        - this.mLeftTopBitmap.getHeight() / 2, null);
            }
        }
    }

    /**
     * 画界面中第二个区域右边的箭头和icon
     * 
     * @param canvas
     * @param i
     */
    private void drawRightMidBitmap(Canvas canvas, int i) {
        // Draws the right side icon at the side's midpoint, rotated to the side's direction, and
        // saves its position for hit testing.
        if ((this.mDragDirection == 0) || (this.mDragDirection == CENTER) || (this.mDragDirection == RIGHT) || (this.mDragDirection == OUT_SIDE)) {

            Matrix rightmatrix = new Matrix();
            // The rotation comes from the side's gradient. For a side from (600,400) to (700,1000)
            // that is atan(−6), about −80.5 degrees, so the icon is rotated by +80.5. A vertical
            // side uses −90.
            if (this.mPoints[i][2][0] - this.mPoints[i][1][0] != 0.0F) {
                rightmatrix.preRotate(-(float) Math.toDegrees(Math.atan(-(this.mPoints[i][1][1] - this.mPoints[i][2][1])
                        / (this.mPoints[i][1][0] - this.mPoints[i][2][0]))));
            } else {
                rightmatrix.preRotate(-90F);
            }
            if ((this.mDragDirection == RIGHT) || ((this.mDragDirection == CENTER) && (this.mClickCount == 1)) || ((this.mDragDirection == OUT_SIDE) && (this.mClickCount == 1))) {
                Bitmap selectBitmap;
                // The limit icon is used when mCount is at either end of the right table, or when
                // both top corners share an x. mCount may hold a different handle's index.
                if ((this.mCount == 0) || (this.mPoints[i][0][0] == this.mPoints[i][1][0])
                        || (this.mCount == ArrayListUtil.getFloatList().get(i * 2 + 1).size() - 1)) {

                    selectBitmap = this.mTopArrive;
                } else {
                    selectBitmap = this.mTopSelectBitmap;
                }
                this.mTempRightMidBitmap = Bitmap.createBitmap(selectBitmap, 0, 0, selectBitmap.getWidth(), selectBitmap
                        .getHeight(), rightmatrix, true);
            }
            if ((this.mDragDirection == 0) || ((this.mDragDirection == CENTER) && (this.mClickCount == 0))
                    || ((this.mDragDirection == OUT_SIDE) && (this.mClickCount == 0)) || ((this.mDragDirection == CENTER) && (this.mClickCount == 2))) {
                this.mTempRightMidBitmap = Bitmap.createBitmap(this.mTopBitmap, 0, 0, this.mTopBitmap.getWidth(), this.mTopBitmap.getHeight(), rightmatrix, true);
            }
            canvas.drawBitmap(this.mTempRightMidBitmap, (this.mPoints[i][1][0] + this.mPoints[i][2][0]) / 2 - this.mTempRightMidBitmap.getWidth() / 2,
                    (this.mPoints[i][1][1] + this.mPoints[i][2][1]) / 2 - this.mTempRightMidBitmap.getHeight() / 2, null);
            this.mRightMidBitmapLeft = (this.mPoints[i][1][0] + this.mPoints[i][2][0]) / 2 - this.mTempRightMidBitmap.getWidth() / 2;
            this.mRightMidBitmapTop = (this.mPoints[i][1][1] + this.mPoints[i][2][1]) / 2 - this.mTempRightMidBitmap.getHeight() / 2;

        }
        // While an edge or corner is engaged, except when the right corner itself is engaged, a
        // horizontal arrow or a limit icon is drawn over the side icon.
        if (((this.mClickCount == 1) || ((this.mClickCount == 2) && (this.mDragDirection != CENTER))) && (this.mDragDirection != RIGHT_TOP)) {
            Bitmap horBitmap;
            if ((this.mCount == 0) || (this.mPoints[i][0][0] == this.mPoints[i][1][0])) {
                horBitmap = this.mArriveLeft;
            } else {
                if (this.mCount == ArrayListUtil.getFloatList().get(i * 2 + 1).size() - 1) {
                    horBitmap = this.mArriveRight;
                } else {
                    horBitmap = this.mHorBitmap;
                }
            }
            canvas.drawBitmap(horBitmap, (this.mPoints[i][1][0] + this.mPoints[i][2][0]) / 2 - horBitmap.getWidth() / 2,
                    (this.mPoints[i][1][1] + this.mPoints[i][2][1]) / 2 - horBitmap.getHeight() / 2, null);
        }
    }

    /**
     * 画界面中第二个区域的左边的箭头和icon
     * 
     * @param canvas
     * @param i
     */
    private void drawLeftMidBitmap(Canvas canvas, int i) {
        // This mirrors drawRightMidBitmap for the left side between corners 0 and 3, using the
        // left edge table for the limit checks.
        if ((this.mDragDirection == 0) || (this.mDragDirection == CENTER) || (this.mDragDirection == OUT_SIDE)
                || (this.mDragDirection == LEFT)) {
            Matrix leftmatrix = new Matrix();
            // For a side from (200,400) to (100,1000), atan(6) is about 80.5 degrees, so the icon
            // is rotated by −80.5. A vertical side uses −90.
            if (this.mPoints[i][3][0] - this.mPoints[i][0][0] != 0.0F) {
                leftmatrix.preRotate(-(float) Math.toDegrees(Math.atan(-(this.mPoints[i][3][1] - this.mPoints[i][0][1])
                        / (this.mPoints[i][3][0] - this.mPoints[i][0][0]))));
            } else {
                leftmatrix.preRotate(-90F);
            }
            if ((this.mDragDirection == LEFT) || ((this.mDragDirection == CENTER) && (this.mClickCount == 1)) || ((this.mDragDirection == OUT_SIDE) && (this.mClickCount == 1))) {
                Bitmap selectBitmap;
                if ((this.mCount == 0) || (this.mCount == ArrayListUtil.getFloatList().get(i * 2).size() - 1) || (this.mPoints[i][0][0] == this.mPoints[i][1][0])) {
                    selectBitmap = this.mTopArrive;
                } else {
                    selectBitmap = this.mTopSelectBitmap;
                }
                this.mTempLeftMidBitmap = Bitmap
                        .createBitmap(selectBitmap, 0, 0, selectBitmap.getWidth(), selectBitmap.getHeight(), leftmatrix, true);
            }
            if ((this.mDragDirection == 0) || ((this.mDragDirection == CENTER) && (this.mClickCount == 0))
                    || ((this.mDragDirection == OUT_SIDE) && (this.mClickCount == 0)) || ((this.mDragDirection == CENTER) && (this.mClickCount == 2))) {
                this.mTempLeftMidBitmap = Bitmap.createBitmap(this.mTopBitmap, 0, 0, this.mTopBitmap.getWidth(), this.mTopBitmap.getHeight(), leftmatrix, true);
            }
            canvas.drawBitmap(this.mTempLeftMidBitmap, (this.mPoints[i][0][0] + this.mPoints[i][3][0]) / 2 - this.mTempLeftMidBitmap.getWidth() / 2,
                    (this.mPoints[i][0][1] + this.mPoints[i][3][1]) / 2 - this.mTempLeftMidBitmap.getHeight() / 2, null);
            this.mLeftMidBitmapLeft = (this.mPoints[i][0][0] + this.mPoints[i][3][0]) / 2 - this.mTempLeftMidBitmap.getWidth() / 2;
            this.mLeftMidBitmapTop = (this.mPoints[i][0][1] + this.mPoints[i][3][1]) / 2 - this.mTempLeftMidBitmap.getHeight() / 2;
        }
        // Over the left side icon, a left-limit icon is shown at index 0. A right-limit icon is
        // shown at the table end or when the top corners meet, and the plain arrow otherwise.
        if (((this.mClickCount == 1) || ((this.mClickCount == 2) && (this.mDragDirection != CENTER))) && (this.mDragDirection != LEFT_TOP)) {
            Bitmap horBitmap;
            if ((this.mCount == 0)) {
                horBitmap = this.mArriveLeft;
            } else {
                if ((this.mCount == ArrayListUtil.getFloatList().get(i * 2).size() - 1) || (this.mPoints[i][0][0] == this.mPoints[i][1][0])) {
                    horBitmap = this.mArriveRight;
                } else {
                    horBitmap = this.mHorBitmap;
                }
            }
            canvas.drawBitmap(horBitmap, (this.mPoints[i][0][0] + this.mPoints[i][3][0]) / 2 - horBitmap.getWidth() / 2,
                    (this.mPoints[i][0][1] + this.mPoints[i][3][1]) / 2 - horBitmap.getHeight() / 2, null);
        }
    }

    /**
     * 画界面中相应的icon topline的箭头和icon
     * 
     * @param canvas
     * @param i
     */
    private void drawTopBitmap(Canvas canvas, int i) {
        // The top icon is centred on the top edge's midpoint. When the top is engaged or a handle
        // is armed, it switches to a limit icon at step 0 or MAX_CO_GAIN_COUNT.
        if ((this.mDragDirection == TOP) || ((this.mDragDirection == CENTER) && (this.mClickCount == 1)) || ((this.mDragDirection == OUT_SIDE) && (this.mClickCount == 1))) {
            Bitmap selectBitmap;
            if ((this.mCount == 0) || (this.mCount == MAX_CO_GAIN_COUNT)) {

                selectBitmap = this.mTopArrive;
            } else {
                selectBitmap = this.mTopSelectBitmap;
            }
            canvas.drawBitmap(selectBitmap, (this.mPoints[i][0][0] + this.mPoints[i][1][0]) / 2 - selectBitmap.getWidth() / 2, this.mPoints[i][0][1]
                    - selectBitmap.getHeight() / 2, null);
            this.mTopBitmapLeft = (this.mPoints[i][0][0] + this.mPoints[i][1][0]) / 2 - selectBitmap.getWidth() / 2;
            this.mTopBitmapTop = this.mPoints[i][0][1] - selectBitmap.getHeight() / 2;
        }
        // In idle states the plain top icon is drawn, and its position is saved for the top hit
        // box and the corner overlap checks.
        if ((this.mDragDirection == 0) || ((this.mDragDirection == CENTER) && (this.mClickCount == 0))
                || ((this.mDragDirection == OUT_SIDE) && (this.mClickCount == 0)) || ((this.mDragDirection == CENTER) && (this.mClickCount == 2))) {
            canvas.drawBitmap(this.mTopBitmap, (this.mPoints[i][0][0] + this.mPoints[i][1][0]) / 2 - this.mTopBitmap.getWidth() / 2, this.mPoints[i][0][1]
                    - this.mTopBitmap.getHeight() / 2, null);
            this.mTopBitmapLeft = (this.mPoints[i][0][0] + this.mPoints[i][1][0]) / 2 - this.mTopBitmap.getWidth() / 2;
            this.mTopBitmapTop = this.mPoints[i][0][1] - this.mTopBitmap.getHeight() / 2;
        }
        // While a handle is engaged, a vertical arrow or a top or bottom limit icon is overlaid,
        // chosen from mCount.
        if ((this.mClickCount == 1) || ((this.mClickCount == 2) && (this.mDragDirection != CENTER))) {
            Bitmap verBitmap;
            if (this.mCount == 0) {
                verBitmap = this.mArriveTop;
            } else {
                if (this.mCount == MAX_CO_GAIN_COUNT) {
                    verBitmap = this.mArriveBot;
                } else {
                    verBitmap = this.mVerBitmap;
                }
            }
            canvas.drawBitmap(verBitmap, (this.mPoints[i][0][0] + this.mPoints[i][1][0]) / 2 - verBitmap.getWidth() / 2, this.mPoints[i][0][1]
                    - verBitmap.getHeight() / 2, null);
        }
    }

    /**
     * 判断当前和屏幕上显示某块区域的spr和sw
     */
    protected boolean isDrawSprAndSw(int i) {
        // Regions 0 and 1 are always drawn. Region 2 depends on mIsSprShow and region 3 on
        // mIsSwShow.
        return ((i != 2) || (this.mIsSprShow)) && ((i != 3) || (this.mIsSwShow));
    }

    /**
     * Recycles every bitmap from initBitmap that is not already recycled. Call it only once the
     * view will not draw again, since onDraw uses the same bitmaps.
     */
    public void RecycleAllView() {
        for (int i = 0; i < this.mBitmaps.size(); i++) {
            if ((this.mBitmaps.get(i) != null) && (!this.mBitmaps.get(i).isRecycled())) {
                this.mBitmaps.get(i).recycle();
            }
        }
    }
    
    /**
     * Returns the lowest slope the corner drags accept; slopes below it are rejected. It is also
     * the slope that gets the separate side icon.
     */
    private float getMinCOSlope()
    {
    	return (mMode == 1 ? MIN_CO_SLOPE_FD : MIN_CO_SLOPE_TD);
    }
}
