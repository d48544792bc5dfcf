/*
 * Plots a list of data points as a polyline on a grid of cells, with a bitmap on each point and,
 * optionally, its value as text above it. The grid's bounds come from layout attributes or the
 * class defaults, and onDraw divides the view into equal cells from them. Each draw maps every
 * source point into a new pixel-space PointData in updatepoints, then draws the line through them
 * in list order, the bitmaps on top and, when isshowvalue is set, the labels last. setdatalist
 * supplies the points and triggers a redraw from any thread.
 */
package com.bradavan.romantoothbrush.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.bradavan.romantoothbrush.R;
import com.bradavan.romantoothbrush.beans.PointData;

import java.util.ArrayList;
import java.util.List;

public class LineView extends View {

    /**
     * 没有刷牙的点的图
     */
    private Bitmap noBitmap;

    /**
     * 有刷牙的点的图
     */
    private Bitmap hasBitmap;

    /**
     * 曲线的颜色
     */
    private int linecolor;


    /**
     * 用于计算数据图大小的横向分段数
     */
    private float count;

    /**
     * 所有的刷牙点
     */
    private List<PointData> points;

    /**
     * 画线的画笔
     */
    private Paint linePaint;

    /**
     * 画线的宽度
     */
    private float linewidth;


    /**
     * 每个数据图点的Y坐标随着画布变化而改变
     */
    private List<PointData> updatepoints;

    /**
     * 画数据value的画笔
     */
    private Paint mTextPaint;

    /**
     * 数据value的矩形边界
     */
    private Rect mTextBound;

    /**
     * 是否显示数据value的模式
     */
    private boolean isshowvalue;

    /**
     * Width and height of one grid cell in pixels, recomputed on every draw.
     */
    private float averX;
    private float averY;

    /**
     * 数据图的矩形
     */
    private RectF pointRect;

    /**
     * 数据图矩形的大小
     */
    private float bitmapsize;

    /**
     * 刷牙Y坐标的最大值
     */
    private int maxy;
    /**
     * 刷牙Y坐标的最小值
     */
    private int miny;

    /**
     * 刷牙x坐标的最大值
     */
    private int maxx;
    /**
     * 刷牙x坐标的最小值
     */
    private int minx;


    private DisplayMetrics dispaly;


    private float gap;

    /**
     * 数据value的大小
     */
    private float mTextSize;

    private float text_margin;

    private boolean isDraw;

    /**
     * Default grid bounds: x from 0 to 6 and y from 0 to 23, inclusive.
     */
    public static final int MAX_Y=23;
    public static final int MIN_Y=0;
    public static final int MAX_X=6;
    public static final int MIN_X=0;

    public LineView(Context context) {
        this(context, null);
    }

    public LineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initview(context, attrs);
    }

    private void initview(Context context, AttributeSet attrs) {
        dispaly = getContext().getResources().getDisplayMetrics();
        text_margin = 10 * dispaly.density;
        gap = 4 * dispaly.density;

        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources()
                .getDisplayMetrics());
        setLinewidth(2);
        // Default column count used only to cap the point bitmap's size.
        count = 31;
        // Defaults for the bounds a layout leaves out; the attributes below replace them.
        maxy = MAX_Y;
        maxx = MAX_X;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LineView);
        int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.LineView_nopoint:
                    BitmapDrawable nodrawable = (BitmapDrawable) a.getDrawable(attr);
                    noBitmap = nodrawable.getBitmap();
                    break;
                case R.styleable.LineView_haspoint:
                    BitmapDrawable hasdrawable = (BitmapDrawable) a.getDrawable(attr);
                    hasBitmap = hasdrawable.getBitmap();
                    break;
                case R.styleable.LineView_linecolor:
                    // With no linecolor attribute the field keeps 0, which is a fully transparent
                    // color, and both paints use it.
                    linecolor = a.getColor(attr, ContextCompat.getColor(context,R.color.text_sel));
                    break;
                case R.styleable.LineView_maxy:
                    maxy = a.getInt(attr, MAX_Y);
                    break;
                case R.styleable.LineView_miny:
                    miny = a.getInt(attr, MIN_Y);
                    break;
                case R.styleable.LineView_maxx:
                    maxx = a.getInt(attr, MAX_X);
                    break;
                case R.styleable.LineView_minx:
                    minx = a.getInt(attr, MIN_X);
                    break;
                case R.styleable.LineView_isshowvalue:
                    isshowvalue = a.getBoolean(attr, false);
                    break;
                default:
                    break;
            }
        }
        a.recycle();
        // Reused each draw; cleared and refilled in onDraw.
        updatepoints = new ArrayList<>();
        pointRect = new RectF();

        linePaint = new Paint();
        linePaint.setColor(linecolor);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setDither(true);
        linePaint.setStrokeWidth(linewidth);

        // mTextPaint and mTextBound are created whatever isshowvalue is, so that turning it on
        // later with setIsshowvalue can draw the values.
        mTextPaint = new Paint();
        mTextBound = new Rect();
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setColor(linecolor);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.d("LineView", "onDraw: ");
        // Nothing at all is drawn until a non-empty list is set.
        if (points == null || points.size() == 0)
            return;

        int canvasHeight = getHeight();
        int canvasWidth = getWidth();
        // Bounds are inclusive, hence the +1: with the defaults and a 700×480 view, averX is 700/7
        // = 100 and averY is 480/24 = 20.
        averY = canvasHeight * 1.0f / (maxy - miny + 1);
        averX = canvasWidth * 1.0f / (maxx - minx + 1);
        // With those numbers the size is min(700/31 ≈ 22.6, 40), so about 22.6 pixels.
        bitmapsize = Math.min(canvasWidth / count, averY * 2);
        // Cleared before rebuilding so points from the previous draw are not drawn again.
        updatepoints.clear();
        for (PointData point : points) {
            revisePoint(point);
        }
        // The line goes first so the point bitmaps cover it, then the labels go over both.
        drawLine(canvas);
        drawPoint(canvas);
        if (isshowvalue)
            drawText(canvas);

    }

    /**
     * 画所有包括有刷牙和没有刷牙的点
     */
    private void drawPoint(Canvas canvas) {

        for (PointData point : updatepoints) {
            // Each bitmap is scaled to a bitmapsize square centered on its point.
            pointRect.set(point.x - bitmapsize / 2, point.y - bitmapsize / 2, point.x + bitmapsize / 2,
                    point.y + bitmapsize / 2);

            Bitmap mbitmap;
            if (point.ishave())
                mbitmap = hasBitmap;
            else {
                mbitmap = noBitmap;
            }

            canvas.drawBitmap(mbitmap, null, pointRect, null);
        }

    }

    /**
     * 画整个点的线条
     */
    private void drawLine(Canvas canvas) {

        Path path = new Path();
        // Points are joined in list order; they are not sorted by x.
        for (int i = 0; i < updatepoints.size(); i++) {
            PointData mpoint = updatepoints.get(i);
            if (i == 0) {
                path.moveTo(mpoint.x, mpoint.y);
            } else {
                path.lineTo(mpoint.x, mpoint.y);
            }
        }

        canvas.drawPath(path, linePaint);
    }

    /**
     * 画所有点的数值大小
     */
    private void drawText(Canvas canvas) {
        for (PointData point : updatepoints) {
            String text = point.getValue();
            // A null value ends the loop, so no later point gets a label either.
            if (text == null)
                break;
            mTextPaint.getTextBounds(text, 0, text.length(), mTextBound);

            // Center-aligned text whose baseline sits bitmapsize above the point, plus half the
            // text height.
            canvas.drawText(text, point.x, point.y - bitmapsize + mTextBound.height() / 2, mTextPaint);

        }
    }

    /**
     * 数据图点绘制的位置
     */
    private void revisePoint(PointData mpoint) {

        PointData updatepoint = new PointData();
        Log.d("LineView", "revisePoint: x:" + mpoint.x + "Y:" + mpoint.y + "averX:" + averX + "averY:" + averY);
        // Each point is placed at the middle of its cell; y is inverted so maxy is at the top.
        // With averX 100 and averY 20, x 0 maps to 50 and y 23 to 10, y 0 to 470.
        updatepoint.x = (mpoint.x -minx+0.5f) * averX;
        updatepoint.y = (maxy - mpoint.y + 0.5f) * averY;
        updatepoint.setIshave(mpoint.ishave());
        updatepoint.setValue(mpoint.getValue());
        updatepoints.add(updatepoint);

    }

    public void setdatalist(List<PointData> points) {
        // The caller's list is kept by reference, so changes to it show up on the next draw.
        this.points = points;
        invalidateView();
    }

    public boolean isshowvalue() {
        return isshowvalue;
    }

    public void setIsshowvalue(boolean isshowvalue) {
        // Does not redraw; the change shows on the next draw.
        this.isshowvalue = isshowvalue;
    }


    public void setLinewidth(int width) {
        // Converts dp to pixels; initview calls this before building linePaint, which reads
        // linewidth.
        linewidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());
    }

    public int getMaxx() {
        return maxx;
    }

    public void setMaxx(int maxx) {
        // Does not redraw; used by the next onDraw.
        this.maxx = maxx;
    }

    private void invalidateView() {
        // invalidate is only allowed on the UI thread; postInvalidate queues the redraw from other
        // threads.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    public void setCount(float count) {
        // Changes the bitmap size cap from the next draw onward; it must not be zero.
        this.count = count;
    }
}
