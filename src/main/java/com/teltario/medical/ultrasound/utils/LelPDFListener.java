/*
 * Handles events from a PDFView. Page changes and page errors are logged. Load completion sets a
 * flag that IsLoadComplete reads. On a tap, the whole view is rendered into a bitmap and searched
 * for a QR code. If the tap lands inside the code and the text is long enough and contains "http",
 * the text goes to the host DeviceConnActivity, so the activity given to the constructor must be
 * of that type.
 */
package com.teltario.medical.ultrasound.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.medical.ultrasound.leltekultrasound.DeviceConnActivity;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.bradatra.leltekultrasound.LelJNI;

public class LelPDFListener implements OnTapListener , OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener {
    private Activity act;
    private PDFView mPDFView ;
    /**
     * This flag is set once loading completes and is never cleared afterwards.
     */
    private boolean IsPDFLoadComplete = false;
    public LelPDFListener(Activity a,PDFView p)
    {
        act = a;
        mPDFView = p;
    }
    /**
     * onTap decodes the whole rendered view rather than only the tapped area, then checks the tap
     * against the code's points. It always returns true, so the tap counts as handled.
     */
    @Override
    public boolean onTap(MotionEvent me) {

        View rViewForQR = (View) mPDFView;
        // The bitmap is sized from the view's current width and height. Bitmap.createBitmap throws
        // if either is 0, so this relies on the view having been laid out already.
        rViewForQR.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Create the bitmap to use to draw the screenshot
        Bitmap rBitmapForQR = Bitmap.createBitmap(rViewForQR.getWidth(), rViewForQR.getHeight(),
                Bitmap.Config.ARGB_8888);
        final Canvas rCanvasForQR = new Canvas(rBitmapForQR);

        // plot the view to the bitmap
        rViewForQR.layout(0, 0, rViewForQR.getWidth(), rViewForQR.getHeight());
        // The view is drawn from the origin, so bitmap pixel coordinates line up with the
        // view-relative tap coordinates used later.
        rViewForQR.draw(rCanvasForQR);
        if(rBitmapForQR != null){
            String rsQRValue = ParseQRBitmap(rBitmapForQR , me);
            // ParseQRBitmap returns "" when there is no code or the tap falls outside it, and the
            // length check rejects that. Only text longer than four characters that contains
            // "http" is opened.
            if(rsQRValue != null && rsQRValue.length() > 4 && rsQRValue.contains("http")){
                ((DeviceConnActivity)act).openYouTubeByURL(rsQRValue);
            }
        }
        // Frees the pixel memory at once, since the bitmap serves only this one decode.
        rBitmapForQR.recycle();

        return true;
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        Log.d(LelJNI.DEBUG_TAG, "PDF page: " + page + " / " + pageCount);
    }

    @Override
    public void loadComplete(int nbPages) {
        IsPDFLoadComplete = true;
    }
    @Override
    public void onPageError(int page, Throwable t) {
        Log.e(LelJNI.DEBUG_TAG, "PDF Cannot load page " +  page);
    }
    public boolean IsLoadComplete()
    {
        return IsPDFLoadComplete;
    }
    /**
     * Copies the ARGB pixels into a luminance source, binarizes them with a global histogram and
     * runs QRCodeReader. When no code is found the reader throws, and the catch returns "". The
     * text is returned only if the tap lies strictly inside the bounding box of the result points.
     */
    public String ParseQRBitmap(Bitmap bitmap , MotionEvent me){
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(),
                bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(
                bitmap.getWidth(), bitmap.getHeight(), pixels);
        GlobalHistogramBinarizer binarizer = new GlobalHistogramBinarizer(
                source);
        BinaryBitmap rbb = new BinaryBitmap(binarizer);
        try{
            QRCodeReader reader = new QRCodeReader();
            Result result = reader.decode(rbb);
            // The bounding box of all result points is taken as the area of the code.
            float x = me.getX();
            float y = me.getY();
            // Starting from the opposite extremes lets the first result point set all four bounds.
            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (ResultPoint p : result.getResultPoints()) {
                minX = Math.min(minX, p.getX());
                maxX = Math.max(maxX, p.getX());
                minY = Math.min(minY, p.getY());
                maxY = Math.max(maxY, p.getY());
            }
            // Only accept the tap when it falls inside the decoded QR code area
            if( x > minX &&  x < maxX  && y > minY && y < maxY){
                Log.d(LelJNI.DEBUG_TAG, "ParseQRBitmap, tap inside !!");
                return result.getText();
            }
            else{
                return "";
            }
        }
        catch (Exception e){
            Log.e(LelJNI.DEBUG_TAG, "ParseQRBitmap, e= " + e.toString());
        }
        return "";
    }
    /**
     * Reports a connection when either the mobile or the Wi-Fi network info is in the CONNECTED
     * state.
     */
    private boolean IsInterNet()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) act.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED ||
                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED;
    }
}
