/*
 * Draws a circular dial of up to two timed markers over a background bitmap, with a fixed "0″"
 * label under the bottom of the circle. setLowValue and setHeightValue clamp a time to 0..120,
 * turn it into an angle and a label, and ask for a redraw from any thread. onSizeChanged fixes the
 * circle's center and radius, which onDraw then uses to place the background, each marker bitmap
 * and its label. A marker is drawn only once its value has been set and its bitmap was given in
 * the layout; restView hides both again.
 */
package com.bradavan.romantoothbrush.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.bradavan.romantoothbrush.R;

public class DayWheelView extends View {

    /**
     * Set in onSizeChanged; all drawing reads them, so nothing is placed correctly before the
     * first layout.
     */
    private int centerY;
    private int centerX;
    private int circleradius;

    private Bitmap mLowBitmap;
    private Bitmap mHeightBitmap;
    private RectF lowRect;
    private RectF heightRect;
    private int textcolor = Color.parseColor("#fffdff");
    private Rect mTextBound;
    private Paint mTextPaint;
    private Rect drawableRect;
    private DisplayMetrics dispaly;

    /**
     * Angles in radians from coverdegree, running from -π/2 to 3π/2.
     */
    private double lowdegree;
    private double heightdegree;

    private Bitmap mBgBitmap;
    private int mTextSize;

    private float text_margin;
    private float gap;
    /**
     * A null label means that marker is not drawn; restView resets both to null.
     */
    private String lowTime;
    private String heightTime;

    private String minuteUnit="′";
    private String secondUnit="″";

    public DayWheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DayWheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Both margins are 10dp and 4dp turned into pixels for the current screen density.
        dispaly = getContext().getResources().getDisplayMetrics();
        text_margin = 10 * dispaly.density;
        gap = 4 * dispaly.density;
        Typeface typeFacetime=Typeface.createFromAsset(getResources().getAssets(),"fonts/BebasNeueRegular.ttf");

        // 14sp unless the layout sets android:textSize.
        mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources()
                .getDisplayMetrics());
        // Only attributes present in the layout are visited; each drawable attribute must be a
        // BitmapDrawable because of the cast.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DayWheelView);
        int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.DayWheelView_lowspoint:
                    BitmapDrawable lowdrawable = (BitmapDrawable) a.getDrawable(attr);
                    mLowBitmap = lowdrawable.getBitmap();
                    break;
                case R.styleable.DayWheelView_heightpoint:
                    BitmapDrawable heightdrawable = (BitmapDrawable) a.getDrawable(attr);
                    mHeightBitmap = heightdrawable.getBitmap();
                    break;
                case R.styleable.DayWheelView_backgroudDrawable:
                    BitmapDrawable bgdrawable = (BitmapDrawable) a.getDrawable(attr);
                    mBgBitmap = bgdrawable.getBitmap();
                    break;
                case R.styleable.DayWheelView_android_textSize:
                    mTextSize = (int) a.getDimension(attr, mTextSize);
                    break;

                default:
                    break;
            }

        }
        a.recycle();

        drawableRect = new Rect();
        lowRect = new RectF();
        heightRect = new RectF();
        mTextBound = new Rect();

        String bottomStr="0″";
        mTextPaint = new Paint();
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setColor(textcolor);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(typeFacetime);

        // Measured once here so onSizeChanged can keep room below the circle for the bottom label.
        mTextPaint.getTextBounds(bottomStr, 0, bottomStr.length(), mTextBound);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background is scaled into the square that bounds the circle.
        canvas.drawBitmap(mBgBitmap, null, drawableRect, null);
        drawBottomText(canvas);
        if (lowTime!=null && mLowBitmap!=null) {
            drawLowPoint(canvas);
        }
        if (heightTime!=null && mHeightBitmap!=null) {
            drawHeightPoint(canvas);
        }

    }

    private void drawHeightPoint(Canvas canvas) {
        int mwidth = mHeightBitmap.getWidth();
        int mheight = mHeightBitmap.getHeight();
        // The bitmap is centered on the point of the circle at this angle, using its own pixel
        // size halved with integer division.
        heightRect.set(computeX(heightdegree) - mwidth / 2, computeY(heightdegree) - mheight / 2,
                computeX(heightdegree) + mwidth / 2, computeY(heightdegree) + mheight / 2);
        canvas.drawBitmap(mHeightBitmap,  null,heightRect, null);
        drawText(canvas,heightTime,heightdegree,heightRect);
    }


    private void drawLowPoint(Canvas canvas) {
        int mwidth = mLowBitmap.getWidth();
        int mheight = mLowBitmap.getHeight();
        lowRect.set(computeX(lowdegree) - mwidth / 2, computeY(lowdegree) - mheight / 2,
                computeX(lowdegree) + mwidth / 2, computeY(lowdegree) + mheight / 2);
        canvas.drawBitmap(mLowBitmap,  null,lowRect, null);
        drawText(canvas,lowTime,lowdegree,lowRect);
    }

    private void drawText(Canvas canvas,String text,double degree,RectF rectF) {
        mTextPaint.getTextBounds(text, 0, text.length(), mTextBound);

        // 左半圆的文字画在点的左侧，右半圆的画在右侧
        if (degree>=Math.PI/2&&degree<3*Math.PI/2){
            // Text is center-aligned, so shifting by half its width puts its near edge text_margin
            // from the marker's center; adding half the height to the baseline centers it
            // vertically. Times 1..60 give angles in [π/2, 3π/2) and go left; 0 (exactly 3π/2) and
            // 61..120 go right.
            canvas.drawText(text, rectF.centerX() - text_margin-mTextBound.width()/2,
                    rectF.centerY()+mTextBound.height()/2, mTextPaint);
        }else {
            canvas.drawText(text, rectF.centerX() + text_margin+mTextBound.width()/2,
                    rectF.centerY()+mTextBound.height()/2, mTextPaint);
        }
    }

    /**
     * 根据角度计算x坐标
     */
    private float computeX(double degress) {
        // Cosine of the angle scaled by the radius gives the horizontal offset from the center.
        return (float) (centerX + Math.cos(degress) * circleradius);
    }

    /**
     * 根据角度计算y坐标
     */
    private float computeY(double degress) {
        // Subtracted because screen y grows downward; at 3π/2 this gives centerY + radius, the
        // bottom of the circle.
        return (float) (centerY - Math.sin(degress) * circleradius);
    }

    private void drawBottomText(Canvas canvas) {
        String bottomStr="0″";
        // The baseline sits one text height below the circle's lowest point, shifted right of
        // center by gap.
        canvas.drawText(bottomStr, centerX+gap, centerY + circleradius+mTextBound.height(),mTextPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerY = getHeight() / 2;
        centerX = getWidth() / 2;
        // A view 400 pixels high with a 20-pixel label gives centerY 200 and radius 180, leaving
        // the label room under the circle.
        circleradius = centerY - mTextBound.height();
        drawableRect.set(centerX - circleradius, centerY - circleradius, centerX + circleradius,
                centerY + circleradius);
    }

    /**
     * 设置背景bitmap
     */
    public void setBackgroundDrawabe(int res) {
        // The resource must be a bitmap drawable for the cast to succeed.
        BitmapDrawable bgdrawable = (BitmapDrawable) ContextCompat.getDrawable(getContext(),res);
        mBgBitmap = bgdrawable.getBitmap();
        invalidate();
    }

    public void setLowValue(int lowtime) {
        // Out-of-range input is clamped: 150 becomes 120 and -5 becomes 0.
        int newtime= Math.min(120, Math.max(0,lowtime));
        lowdegree=coverdegree(newtime);
        lowTime=coverTime(newtime);
        invalidateView();
    }
    public void setHeightValue(int heighttime) {
        int newtime= Math.min(120, Math.max(0,heighttime));
        heightdegree=coverdegree(newtime);
        heightTime=coverTime(newtime);
        invalidateView();
    }

    /**
     * Clears the labels and redraws, so the markers are gone.
     */
    public void restView(){
        lowTime=null;
        heightTime=null;
        invalidateView();
    }

    //将时间转化为角度值
    private double coverdegree(int time){
      // Time 0 maps to 3π/2 (bottom); 30 to π (left); 60 to π/2 (top); 90 to 0 (right); 120 to
      // -π/2 (bottom again), so the marker goes clockwise on screen.
      return  3*Math.PI/2-time/120.0f*2*Math.PI;
    }

    private String coverTime(int time) {
        // Examples: 0 gives "0″", 45 gives "45″", 60 stays "60″", 90 gives "1′30″" and 120 gives
        // "2′".
        String text;
        if (time==0)
            text=0+secondUnit;
        else if (time>60){
            int minute=time/60;
            int second=time%60;
            if (second==0){
                text=minute+minuteUnit;
            }else {
                text=minute+minuteUnit+second+secondUnit;
            }
        }else {
            text=time+secondUnit;
        }
        return text;
    }

    private void invalidateView() {
        // invalidate may only be called on the UI thread, so other threads use postInvalidate;
        // this lets the setters be called from anywhere.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }



}
