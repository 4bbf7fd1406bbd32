/*
 * Draws a circular sleep chart on a 24-hour dial, which rotates clockwise at 15 degrees per hour.
 * The layers are a gray track, a base arc, colored arcs for each sleep segment, hour labels with
 * tick marks, and centered text lines. The constructor reads the styled sizes and colors first and
 * then builds the paints from them, so that order must stay. The first setProgress overload stores
 * the items, labels and start angle, and both overloads schedule a redraw. onDraw reads only this
 * stored state and draws nothing until a non-null item array has been set.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.evvivo.ibraceletplus.hamafit.R;
import com.evvivo.ibraceletplus.hamafit.utils.SdkUtil;
import com.evvivo.ibraceletplus.hamafit.utils.SleepItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DupSleepTasksView extends View {
    /**
     * Defaults to an empty string so it can be measured and drawn before any setProgress call
     * supplies a time.
     */
    private String sleep_starttime="";
    private String sleep_endtime="";
    private String mCount; // 计数
    private String mTitle; // 标题
    private String mSubTitle; // 子标题
    private int mXCenter; // 当前控件中心点坐标x
    private int mYCenter; // 当前控件中心点坐标y
    /**
     * Only its sign is checked: a negative value makes onDraw skip all drawing.
     */
    private int mProgress; // 当前的值
    private float mRadius; // 当前内圆半径
    /**
     * Canvas angle where the chart begins: 0 is three o'clock and angles grow clockwise, so -90 is
     * the top.
     */
    private float mStartAngle;
    private float mRingRadius; // 当前的圆环半径
    private float mOuterRingRadius; // 外层圆环半径
    private float mFingerRingRadius;
    private float mTxtHeight; // 当前内圆中数据总共的高度
    private float mTxtWidth; // 当前内圆中数据总共的宽度

    // 默认参数化
    private int mRingColor; // 默认圆环颜色
    private int mCircleColor;
    private int mCircleColorDeep;
    private int mCircleColorEmpty;
    private int mCircleColorExtremelyLight;
    private int mDataTextColor; // 数据文字颜色
    private int mDescTextColor; // 描述文字颜色
    private float mStrokeWidth; // 默认圆环宽度
    private float mOuterStrokeWidth; // 外层圆环宽度
    private int mOuterRingColor; // 外部轨迹的环的颜色
    private Paint mRingPaint; // 圆环画笔
    private Paint mRingDeepPaint;
    private Paint mRingExtremelyLightPaint;
    private Paint mRingEmptyPaint;
    private Paint mDataTextPaint; // 数据字体画笔
    private Paint mDescTextPaint; // 描述字体画笔
    private Paint mCirclePaint;
    private Paint mOuterRingPaint; // 轨迹圆环画笔
    private Paint mOuterRingGrayPaint;//轨迹圆环画笔 灰色
    private Paint mClockPaint;
    private Paint mClockLightPaint;
    private Paint mClockGrayPaint;
    private Paint mClockTextPaint;
    private SleepItem[] mSleepItem; // 睡眠数据

    /**
     * Degrees per array slot; it stays 0 until a setProgress overload sets 2.5 or 0.25.
     */
    private float sleepAngle = 0; // 每个数据的角度

    /**
     * Calls initAttrs before initVariable because the paints copy the colors and widths that
     * initAttrs reads.
     */
    public DupSleepTasksView(Context context, AttributeSet attrs) {
        super(context, attrs);


        initAttrs(context, attrs);
        initVariable();
    }
    /**
     * Reads attributes by raw index into the GZSleepTasksView styleable; a missing color falls
     * back to -1 and a missing dimension to the given pixel value.
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.GZSleepTasksView, 0, 0);
        // Inner radius; the text sizes and label offsets are all scaled from it.
        mRadius = typedArray.getDimension(4, 80);
        mRingColor = typedArray.getColor(5, -1);
        mCircleColorDeep = typedArray.getColor(6, -1);
        mCircleColorExtremelyLight = typedArray.getColor(8, -1);
        mCircleColorEmpty = typedArray.getColor(7, -1);
        mStrokeWidth = typedArray.getDimension(9, 10);
        mOuterRingColor = typedArray.getColor(2, -1);
        mOuterStrokeWidth = typedArray.getDimension(3, 20);
        mDataTextColor = typedArray.getColor(0, -1);
        mDescTextColor = typedArray.getColor(1, -1);

        // 其余不配参数化
        mRingRadius = mRadius + mStrokeWidth / 2; // 更新圆环半径
        // With the default outer stroke of 20 and radius 80 this gives 90.
        mOuterRingRadius = mRadius + mOuterStrokeWidth / 2; // 更新外环半径
        mFingerRingRadius = mRadius + mOuterStrokeWidth;
    }
    private void initVariable() {
        // Resets the start to the top of the dial, overwritten by the first setProgress overload.
        mStartAngle = -90;
        mRingPaint = new Paint();
        mRingPaint.setAntiAlias(true);
        mRingPaint.setColor(mRingColor);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mStrokeWidth);

        mOuterRingPaint = new Paint();
        mOuterRingPaint.setAntiAlias(true);
        mOuterRingPaint.setColor(mOuterRingColor);
        mOuterRingPaint.setStyle(Paint.Style.STROKE);
        mOuterRingPaint.setStrokeWidth(mOuterStrokeWidth);
        // Alpha is set after the color because setColor also replaces the alpha.
        mOuterRingPaint.setAlpha(30);

        //轨迹圆环 灰色
        mOuterRingGrayPaint = new Paint();
        mOuterRingGrayPaint.setAntiAlias(true);
        mOuterRingGrayPaint.setColor( getResources().getColor(R.color.activity_ring_gray));
        mOuterRingGrayPaint.setStyle(Paint.Style.STROKE);
        // Half the outer width, drawn on an oval inset by a quarter width, so the gray track lies
        // in the inner half of the outer band.
        mOuterRingGrayPaint.setStrokeWidth(mOuterStrokeWidth/2);
        mOuterRingGrayPaint.setAlpha(50);


        mRingDeepPaint = new Paint();
        mRingDeepPaint.setAntiAlias(true);
        mRingDeepPaint.setColor(mCircleColorDeep);
        mRingDeepPaint.setStyle(Paint.Style.STROKE);
        mRingDeepPaint.setStrokeWidth(mStrokeWidth);

        mRingExtremelyLightPaint = new Paint();
        mRingExtremelyLightPaint.setAntiAlias(true);
        mRingExtremelyLightPaint.setColor(mCircleColorExtremelyLight);
        mRingExtremelyLightPaint.setStyle(Paint.Style.STROKE);
        mRingExtremelyLightPaint.setStrokeWidth(mStrokeWidth);

        mRingEmptyPaint = new Paint();
        mRingEmptyPaint.setAntiAlias(true);
        mRingEmptyPaint.setColor(mCircleColorEmpty);
        mRingEmptyPaint.setStyle(Paint.Style.STROKE);
        mRingEmptyPaint.setStrokeWidth(mStrokeWidth);

        // The clock paints share half the outer stroke width.
        mClockPaint = new Paint();
        mClockPaint.setAntiAlias(true);
        mClockPaint.setColor(mCircleColorDeep);
        mClockPaint.setStyle(Paint.Style.STROKE);
        mClockPaint.setStrokeWidth(mOuterStrokeWidth/2);

        mClockLightPaint = new Paint();
        mClockLightPaint.setAntiAlias(true);
        mClockLightPaint.setColor(mRingColor);
        mClockLightPaint.setStyle(Paint.Style.STROKE);
        mClockLightPaint.setStrokeWidth(mOuterStrokeWidth / 2);


        mClockGrayPaint = new Paint();
        mClockGrayPaint.setAntiAlias(true);
        mClockGrayPaint.setColor(getResources().getColor(R.color.white20));
        mClockGrayPaint.setStyle(Paint.Style.STROKE);
        mClockGrayPaint.setStrokeWidth(mOuterStrokeWidth/2);

        mDataTextPaint = new Paint();
        mDataTextPaint.setAntiAlias(true);
        mDataTextPaint.setStyle(Paint.Style.FILL);
        mDataTextPaint.setColor(getResources().getColor(R.color.white));
        // Center number is sized at a quarter of the radius; clock and description text use an
        // eighth.
        mDataTextPaint.setTextSize(mRadius / 4);


        //0-6-12-18时钟 字体
        mClockTextPaint = new Paint();
        mClockTextPaint.setAntiAlias(true);
        mClockTextPaint.setStyle(Paint.Style.FILL);
        mClockTextPaint.setColor(mDataTextColor);
        mClockTextPaint.setTextSize(mRadius / 8);
        mClockTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        mDescTextPaint = new Paint();
        mDescTextPaint.setAntiAlias(true);
        mDescTextPaint.setStyle(Paint.Style.FILL);
        mDescTextPaint.setColor(mDescTextColor);
        mDescTextPaint.setTextSize(mRadius / 8);

        Paint.FontMetrics fmData = mDataTextPaint.getFontMetrics();
        // Full line height of the center number font, used later to nudge that number toward
        // vertical center.
        mTxtHeight = (int) Math.ceil(fmData.descent - fmData.ascent);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // 拿到中心点坐标（有可能在onDraw的时候控件的大小会有变化）
        mXCenter = getWidth() / 2;
        mYCenter = getHeight() / 2;
        float total_sleep_angle = 0;
        // Nothing is drawn until an item array is stored, which only the first setProgress
        // overload does.
        if(mProgress < 0 || mSleepItem == null){
            return;
        }
        // 当前滑过的弧度
        for(int i = 0; i < mSleepItem.length; i++){
            total_sleep_angle += sleepAngle;
        }

        RectF oval = new RectF();
        // Insets the outer oval by a quarter of the outer stroke: with radius 90 and stroke 20 the
        // track is drawn at radius 85.
        oval.left = (mXCenter - mOuterRingRadius )+ (mOuterStrokeWidth / 4); // 左上角x
        oval.top = (mYCenter - mOuterRingRadius)+ (mOuterStrokeWidth / 4); // 左上角y
        oval.right = mOuterRingRadius * 2+ (mXCenter - mOuterRingRadius) - (mOuterStrokeWidth / 4); // 右下角x
        oval.bottom = mOuterRingRadius * 2+ (mYCenter - mOuterRingRadius) - (mOuterStrokeWidth / 4); // 右下角y
        // Sweeps one degree past the data span.
        canvas.drawArc(oval, mStartAngle, total_sleep_angle+1, false,
                mOuterRingGrayPaint);

        oval = new RectF();
        // Oval for the sleep segments, centered on the mRingRadius circle.
        oval.left = mXCenter - mRingRadius; // 左上角x
        oval.top = mYCenter - mRingRadius; // 左上角y
        oval.right = mRingRadius * 2 + (mXCenter - mRingRadius); // 右下角x
        oval.bottom = mRingRadius * 2 + (mYCenter - mRingRadius); // 右下角y
        float start_angle = mStartAngle;
        // 在有数据的范围内先画一层底色
        float init_empty_start = 0, init_empty_end = 0;
        for(int i = 0; i < mSleepItem.length; i++){
            if(mSleepItem[i] != null){
                // Start moves off 0 only when slot 0 is null, and then only once: slots 0 and 1
                // null and 2 to 9 set give start 2, end 9 and a sweep of 7 times the slot angle.
                if(init_empty_start == 0 && mSleepItem[0] == null){
                    init_empty_start = i;
                }
                init_empty_end = i;
            }
        }
        // This span is measured in slot angles, while the segments below advance by each item's
        // own angle.
        canvas.drawArc(oval, start_angle + init_empty_start * sleepAngle, (init_empty_end - init_empty_start) * sleepAngle,
                false,mRingEmptyPaint);
        // 按类型画各段睡眠圆环
        for(int i = 0; i < mSleepItem.length; i++){
            // A null slot still advances the position by one slot angle, leaving a gap in the
            // colored segments.
            float item_angle = sleepAngle;
            SleepItem item = mSleepItem[i];
            if(item != null){
                // A non-null item advances by its own stored angle instead of the slot angle.
                item_angle = item.getmAngle();
                switch (item.getmType()){
                    case 1:
                        // Each case sweeps one degree more than the item, so the arc overlaps the
                        // start of the next one; type 1 uses the same paint as the base arc.
                        canvas.drawArc(oval, start_angle, item_angle+1, false,
                                mRingEmptyPaint);
                        break;
                    case 2:
                        canvas.drawArc(oval, start_angle, item_angle+1, false,
                                mRingExtremelyLightPaint);
                        break;
                    case 3:
                        canvas.drawArc(oval, start_angle, item_angle+1, false,
                                mRingPaint);
                        break;
                    case 4:
                        canvas.drawArc(oval, start_angle, item_angle+1, false,
                                mRingDeepPaint);
                        break;
                    // Unknown types draw nothing but still advance start_angle below.
                    default:
                        break;
                }
            }
            start_angle += item_angle;
        }
        // 外圈轨迹
        oval = new RectF();
        // Outsets this oval by a quarter stroke, radius 95 for the defaults, so the ticks sit
        // outside the sleep ring.
        oval.left = mXCenter - mOuterRingRadius - (mOuterStrokeWidth / 4); // 左上角x
        oval.top = mYCenter - mOuterRingRadius - (mOuterStrokeWidth / 4 ); // 左上角y
        oval.right = mOuterRingRadius * 2 + (mXCenter - mOuterRingRadius)
                + (mOuterStrokeWidth / 4); // 右下角x
        oval.bottom = mOuterRingRadius * 2 + (mYCenter - mOuterRingRadius)
                + (mOuterStrokeWidth / 4); // 右下角y

        Paint.FontMetrics fmTime = mClockTextPaint.getFontMetrics();
        int mTxtHeightTime = (int) Math.ceil(fmTime.descent - fmTime.ascent);

        // Format "H" renders the hour of a calendar pinned to each quadrant hour, giving the 0, 6,
        // 12 and 18 labels in the default locale.
        SimpleDateFormat hourFormat = new SimpleDateFormat("H", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);

        String hourText= hourFormat.format(calendar.getTime());
        mTxtWidth = mClockTextPaint.measureText(hourText, 0, hourText.length());
        // The 0 label is centered horizontally at the top, moved down from the outer edge by half
        // its height plus 10 pixels.
        canvas.drawText(
                hourText,
                mXCenter - mTxtWidth / 2, mYCenter + - ((mRadius + mOuterStrokeWidth)) + mTxtHeightTime/2 + 10, mClockTextPaint);

         // Each pair of 0.5-degree arcs forms a 1-degree tick: -75.5 to -75 plus -75 to -74.5
         // centers a mark on -75. Five steps of 15 degrees mark hours 1 to 5 between the top and
         // the right.
         for(int i = 0; i < 5; i++) {
            canvas.drawArc(oval, -75.5f + i * 15, 0.5f, false, mClockGrayPaint);
            canvas.drawArc(oval, -75 + i * 15, 0.5f, false, mClockGrayPaint);
        }

        calendar.set(Calendar.HOUR_OF_DAY, 6);
        calendar.set(Calendar.MINUTE, 0);
        hourText= hourFormat.format(calendar.getTime());
        mTxtWidth = mClockTextPaint.measureText(hourText, 0, hourText.length());
        // The 6 label is right-aligned 5 pixels inside the outer edge at three o'clock.
        canvas.drawText(
                hourText,
                mXCenter + (mRadius + mOuterStrokeWidth) - mTxtWidth - 5, mYCenter + mTxtHeightTime/3, mClockTextPaint);

        // Ticks from 15 to 75 degrees mark hours 7 to 11.
        for(int i = 0; i < 5; i++) {
            canvas.drawArc(oval, 15.5f+i*15f, 0.5f, false, mClockGrayPaint);
            canvas.drawArc(oval, 15+i*15f, 0.5f, false, mClockGrayPaint);
        }


        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        hourText= hourFormat.format(calendar.getTime());
        mTxtWidth = mClockTextPaint.measureText(hourText, 0, hourText.length());

        // The 12 label sits at the bottom, 5 pixels above the outer edge.
        canvas.drawText(
                hourText,
                mXCenter - mTxtWidth / 2, mYCenter + (mRadius + mOuterStrokeWidth) - 5, mClockTextPaint);


        // Ticks from 105 to 165 degrees mark hours 13 to 17.
        for(int i = 0; i < 5; i++) {
            canvas.drawArc(oval, 105.5f+i*15f, 0.5f, false, mClockGrayPaint);
            canvas.drawArc(oval, 105+i*15f, 0.5f, false, mClockGrayPaint);
        }

        calendar.set(Calendar.HOUR_OF_DAY, 18);
        calendar.set(Calendar.MINUTE, 0);
         hourText= hourFormat.format(calendar.getTime());
        mTxtWidth = mClockTextPaint.measureText(hourText, 0, hourText.length());

        // The 18 label starts at the left outer edge.
        canvas.drawText(
                hourText,
                mXCenter - (mRadius + mOuterStrokeWidth), mYCenter + mTxtHeightTime/3, mClockTextPaint);

        // Ticks from -165 to -105 degrees mark hours 19 to 23; labels and ticks do not follow
        // mStartAngle.
        for(int i = 0; i < 5; i++) {
            canvas.drawArc(oval, -165.5f+i*15f, 0.5f, false, mClockGrayPaint);
            canvas.drawArc(oval, -165+i*15f, 0.5f, false, mClockGrayPaint);
        }

        // mCount, mTitle and mSubTitle have no default, so the caller must pass non-null strings
        // before the view draws.
        String txtData = mCount;
        mTxtWidth = mDataTextPaint.measureText(txtData, 0, txtData.length());
        // 绘制文字（中心数据）
        canvas.drawText(
                txtData,
                mXCenter - mTxtWidth / 2, mYCenter + mTxtHeight / 6, mDataTextPaint);

        Paint.FontMetrics fmDesc = mDescTextPaint.getFontMetrics();
        int mTxtHeightDesc = (int) Math.ceil(fmDesc.descent - fmDesc.ascent);
        // 绘制文字（术语描述）
        String txtDesc = mTitle;
        mTxtWidth = mDescTextPaint.measureText(txtDesc, 0, txtDesc.length());
        // Text is stacked around center in line heights of the description font: title two lines
        // above, times two and three lines below, and subtitle five lines below.
        canvas.drawText(txtDesc, mXCenter - mTxtWidth / 2, mYCenter
                - (mTxtHeightDesc * 2), mDescTextPaint);
        txtDesc = mSubTitle;
        mTxtWidth = mDescTextPaint.measureText(txtDesc, 0, txtDesc.length());
        canvas.drawText(txtDesc, mXCenter - mTxtWidth / 2, mYCenter
                + (mTxtHeightDesc * 5), mDescTextPaint);

        //开始时间
        txtDesc = sleep_starttime;
        mTxtWidth = mDescTextPaint.measureText(txtDesc, 0, txtDesc.length());
        canvas.drawText(txtDesc, mXCenter - mTxtWidth / 2, mYCenter
                + (mTxtHeightDesc * 2), mDescTextPaint);

        //结束时间
        txtDesc = sleep_endtime;
        mTxtWidth = mDescTextPaint.measureText(txtDesc, 0, txtDesc.length());
        canvas.drawText(txtDesc, mXCenter - mTxtWidth / 2, mYCenter
                + (mTxtHeightDesc * 3), mDescTextPaint);
    }
    /**
     * 更新数据
     * @param start 开始时间文字
     * @param end 结束时间文字
     * @param start_angle 起始角度
     * @param sleep_items 睡眠数据，每个数据的角度和睡眠类型
     * @param deviceType 设备类型，决定每个数据的默认角度
     */

    public void setProgress(int progress, String start, String end, String data,
                            String title, String subTitle,float start_angle, SleepItem[] sleep_items,String deviceType){
        // 2.5 degrees is ten minutes on the 15-degrees-per-hour dial, and 0.25 degrees is one
        // minute; SdkUtil decides which device type gets the finer step.
        sleepAngle = 2.5f;
        if(SdkUtil.isKCTDevice(deviceType)) {
            sleepAngle = 0.25f;
        }
        mProgress = progress;
        mCount = data;
        sleep_starttime=start;
        sleep_endtime=end;
        mTitle = title;
        mSubTitle = subTitle;
        mSleepItem = sleep_items;
        // Replaces the top-of-dial default set in initVariable.
        mStartAngle = start_angle;
        // 涉及到UI的更新操作，用postInvalidate 否则画面不会刷新
        DupSleepTasksView.this.postInvalidate();
    }

    /**
     * Updates only the slot angle, value and text lines; times, items and start angle keep their
     * earlier values, so with no earlier item array nothing is drawn.
     */
    public void setProgress(int progress, String data,
                            String title, String subTitle,String deviceType){
        sleepAngle = 2.5f;
        if(SdkUtil.isKCTDevice(deviceType)) {
            sleepAngle = 0.25f;
        }
        mProgress = progress;
        mCount = data;
        mTitle = title;
        mSubTitle = subTitle;

        // 涉及到UI的更新操作，用postInvalidate 否则画面不会刷新
        DupSleepTasksView.this.postInvalidate();
    }

}
