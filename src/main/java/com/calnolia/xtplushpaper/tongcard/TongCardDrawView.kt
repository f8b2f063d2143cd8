/*
 * Records finger strokes into two white-filled bitmaps: one sized to the view and shown on screen,
 * and a second of saveBmpWidth by saveBmpHeight that gets the same strokes rescaled. onTouchEvent
 * stores the previous and current touch points and invalidates. onDraw then draws the single
 * segment between those points into both bitmaps and shows the view-sized one. clear repaints both
 * bitmaps white.
 */
package com.calnolia.xtplushpaper.tongcard

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

class TongCardDrawView : AppCompatImageView {

    private val mPaint = Paint()
    private var mLastX = 0
    private var mLastY = 0
    private var mCurrX = 0
    private var mCurrY = 0
    var mSaveBitmap: Bitmap? = null
    var mBitmap: Bitmap? = null
    var saveBmpWidth = 0
    var saveBmpHeight = 0
    private var tmpCanvas: Canvas? = null
    private var saveTempCanvas: Canvas? = null
    private var mCleared = false
    var fontColor: Int = Color.BLACK
    var strokeWidth: Int = 5

    init {
        mPaint.strokeWidth = 5f
        mPaint.isAntiAlias = true
        mPaint.style = Paint.Style.STROKE
        mPaint.strokeCap = Paint.Cap.ROUND
        mPaint.strokeJoin = Paint.Join.ROUND
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (mBitmap == null) {
            // Both bitmaps are created lazily on the first draw, so saveBmpWidth and saveBmpHeight
            // must already be positive by then, or createBitmap throws.
            mSaveBitmap = Bitmap.createBitmap(saveBmpWidth, saveBmpHeight, Bitmap.Config.ARGB_8888)
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        }
        if (tmpCanvas == null) {
            tmpCanvas = Canvas(mBitmap!!)
            saveTempCanvas = Canvas(mSaveBitmap!!)
            saveTempCanvas?.drawColor(Color.WHITE)
            tmpCanvas?.drawColor(Color.WHITE)
        }
        
        mPaint.color = fontColor
        // These ratios map view coordinates onto the save bitmap; a 1080-wide view with a 540-wide
        // save bitmap gives 0.5, so x=200 lands at 100.
        val saveProportionX = saveBmpWidth.toFloat() / width.toFloat()
        val saveProportionY = saveBmpHeight.toFloat() / height.toFloat()
        
        if (!mCleared) {
            mPaint.strokeWidth = strokeWidth.toFloat()
            tmpCanvas?.drawLine(mLastX.toFloat(), mLastY.toFloat(), mCurrX.toFloat(), mCurrY.toFloat(), mPaint)

            // Stroke width scales by the X ratio only and is truncated, so width 5 at ratio 0.5
            // becomes 2.
            mPaint.strokeWidth = (strokeWidth * saveProportionX).toInt().toFloat()
            saveTempCanvas?.drawLine(
                (mLastX * saveProportionX).toInt().toFloat(),
                (mLastY * saveProportionY).toInt().toFloat(),
                (mCurrX * saveProportionX).toInt().toFloat(),
                (mCurrY * saveProportionY).toInt().toFloat(),
                mPaint
            )
        }
        // mBitmap keeps every earlier segment, so each frame only has to add the newest one.
        mBitmap?.let { canvas.drawBitmap(it, 0f, 0f, mPaint) }
    }

    /**
     * Walks every ancestor so that scrolling containers do not take over the drag while drawing.
     */
    private fun requestParentsDisallowIntercept(disallowIntercept: Boolean) {
        var p = parent
        while (p != null) {
            p.requestDisallowInterceptTouchEvent(disallowIntercept)
            p = p.parent
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                mLastX = event.x.toInt()
                mLastY = event.y.toInt()
                mCurrX = mLastX
                mCurrY = mLastY
                requestParentsDisallowIntercept(true)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                requestParentsDisallowIntercept(false)
            }
            else -> {
                // On a move, the last current point becomes the start of the new segment;
                // ACTION_DOWN sets both ends to one point, which draws a dot.
                mLastX = mCurrX
                mLastY = mCurrY
            }
        }
        mCurrX = event.x.toInt()
        mCurrY = event.y.toInt()
        // Any touch re-enables drawing after clear.
        mCleared = false
        invalidate()
        return true
    }

    fun clear() {
        tmpCanvas?.drawColor(Color.WHITE)
        saveTempCanvas?.drawColor(Color.WHITE)
        // Keeps onDraw from redrawing the last segment onto the freshly cleared bitmaps.
        mCleared = true
        invalidate()
    }
}
