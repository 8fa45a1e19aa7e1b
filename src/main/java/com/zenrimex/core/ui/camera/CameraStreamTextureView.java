/*
 * Texture view that can pinch-zoom and drag its content through one matrix passed to setTransform.
 * Touches feed a scale detector whose listener scales about the gesture focus, and single-finger
 * moves pan. Each gesture builds a candidate matrix and keeps it only if isTransformValid finds
 * the content still covers the view. A refused scale retries with the focus pinned to nearby
 * edges, or else resets the matrix to identity.
 */
package com.zenrimex.core.ui.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import app.dialogs.InputView;

public class CameraStreamTextureView extends TextureView {

    ScaleGestureDetector scaleDetector;
    Matrix matrix = new Matrix();

    boolean zoomEnabled = false;

    /**
     * Previous pointer position, meaningful only while hasLastTouch is true.
     */
    float lastTouchX;
    float lastTouchY;
    boolean hasLastTouch = false;

    public CameraStreamTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScaleDetector();
    }

    private void initScaleDetector(){
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Matrix m =new Matrix(matrix);
            m.postScale(detector.getScaleFactor(),detector.getScaleFactor(),detector.getFocusX(),detector.getFocusY());
            if(isTransformValid(m)) {
                matrix = m;
                setTransform(matrix);
            }else {
                // Maps the view's corners through the current matrix to find where the content's
                // edges sit.
                float maxX = getWidth();
                float maxY = getHeight();
                float x[] = new float[8];
                x[0] =0; //x1
                x[1]= 0;//y1
                x[2]=maxX;  //x2
                x[3]=0;//y2
                x[4]=maxX;
                x[5]=maxY;
                x[6]=0;
                x[7]=maxY;
                matrix.mapPoints(x);

                Log.e("ds", "onScale: "+maxX+": "+maxY+"   "+x[0]+","+x[1]+", "+x[2]+","+x[3]+", "+x[4]+","+x[5]+", "+x[6]+","+x[7]);

                float px = detector.getFocusX();
                float py = detector.getFocusY();

                // Retries only when the content is offset on both axes: an edge within 10 pixels
                // of the view edge becomes the scale focus so it stays fixed. If that still fails,
                // or the content is not offset on both axes, the matrix is reset to identity.
                if((x[0]!=0||x[2]!=maxX)&&(x[1]!=0||x[5]!=maxY)) {
                    // Pin the scale focus to an edge that already touches the view bounds
                    if (Math.abs(x[0] - 0) < 10)
                        px = 0;
                    if (Math.abs(x[2] - maxX) < 10)
                        px = maxX;
                    if (Math.abs(x[1] - 0) < 10)
                        py = 0;
                    if (Math.abs(x[5] - maxY) < 10)
                        py = maxY;
                    m = new Matrix(matrix);
                    m.postScale(detector.getScaleFactor(), detector.getScaleFactor(), px, py);
                    if (isTransformValid(m))
                        matrix = m;
                    else {
                        Log.e("ds", "reset: ");
                        matrix.reset();
                    }
                } else {
                    matrix.reset();
                }


            }
            setTransform(matrix);
            return true;
        }
    }

    /**
     * Maps the view's corners back through the inverse of m and passes only if all of them land
     * within 0..width and 0..height, so no uncovered area shows. On a 100 by 100 view, scaling by
     * 2 about the origin maps (100,100) back to (50,50) and passes, while scaling by 0.5 maps it
     * to (200,200) and fails.
     */
    private boolean isTransformValid(Matrix m) {
        float maxX = getWidth();
        float maxY = getHeight();
        float x[] = new float[8];
        x[0] =0; //x1
        x[1]= 0;//y1
        x[2]=maxX;  //x2
        x[3]=0;//y2
        x[4]=maxX;
        x[5]=maxY;
        x[6]=0;
        x[7]=maxY;
        Matrix mm = new Matrix();
        m.invert(mm);
        mm.mapPoints(x);

        Log.e("ds", "isTransformValid: "+x[0]+","+x[1]+", "+x[2]+","+x[3]+x[4]+","+x[5]+", "+x[6]+","+x[7]);
        for(float px:x)
            if(px<0)
                return false;
        if(x[0]>maxX||x[2]>maxX||x[4]>maxX||x[6]>maxX)
            return false;
        if(x[1]>maxY||x[3]>maxY||x[5]>maxY||x[7]>maxY)
            return false;
        return true;
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Gestures are handled only while zoom is enabled, yet true is returned every time, so
        // this view consumes all touches.
        if(isZoomEnabled() ){
            Log.e("ds", "dispatchTouchEvent:isEnableZoom ");
            scaleDetector.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                lastTouchX = event.getX(0);
                lastTouchY = event.getY(0);
                hasLastTouch = true;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                    && event.getPointerCount() == 1) {
                if (hasLastTouch) {
                    float dx = event.getX(0) - lastTouchX;
                    float dy = event.getY(0) - lastTouchY;
                    Matrix tempMatrix = new Matrix(matrix);
                    tempMatrix.postTranslate(dx, dy);
                    if(isTransformValid(tempMatrix)) {
                        matrix = tempMatrix;
                        setTransform(matrix);
                    }
                }
                // Updated even when a pan is refused, so refused motion is dropped instead of
                // saved up.
                lastTouchX = event.getX(0);
                lastTouchY = event.getY(0);
                hasLastTouch = true;
            } else {
                // Other actions, such as extra pointers going down or up, clear the last position
                // so the next single-finger move does not jump.
                hasLastTouch = false;
            }
        }
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new InputView(this, false);
    }

}
