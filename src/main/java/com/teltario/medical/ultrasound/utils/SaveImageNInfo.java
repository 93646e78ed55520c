/*
 * Saves ultrasound frames as PNG files in the public DCIM folder and builds export bitmaps with a
 * caption band. Both public methods first pick the source image: for the cine-buffer type a new
 * bitmap is filled from the shared probe at the given frame, for the passed type the caller's
 * bitmap is used, and any other type ends the call. saveBitmapAndParameter stamps the probe's
 * current settings onto the image through DrawLog, which also collects them in txtInfo, then
 * writes the PNG and appends the collected text to a daily log file. saveBitmapAndInfo copies the
 * image below a black margin and draws four caption fields there through DrawPatientInfo.
 */
package com.teltario.medical.ultrasound.utils;

import static com.teltario.medical.ultrasound.leltekultrasound.DeviceConnActivity.uniqueProbe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.viewer.model.Probe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SaveImageNInfo {
    /**
     * Source and destination rectangles for the copy in saveBitmapAndInfo; they are reassigned on
     * every call.
     */
    private Rect mSrcRect;
    private Rect mDestRect;
    /**
     * Accepted values of saveBitmapType: 0 reads a frame from the probe's cine buffer, 1 uses the
     * bitmap argument as given.
     */
    private final int SAVE_CINEBUFFER_IMAGE = 0;
    private final int SAVE_PASSED_IMAGE = 1;
    /**
     * Text built by DrawLog during saveBitmapAndParameter; it is reset at the start of each call
     * and then written to the daily text file.
     */
    String txtInfo = "";

    public void saveBitmapAndParameter(Context context, int saveBitmapType, int frameIndex, Bitmap bitmap) {

        // The cine-buffer case falls through to the break once its new bitmap is filled, replacing
        // the argument; an unknown type returns without drawing or saving anything.
        switch (saveBitmapType) {
            case SAVE_CINEBUFFER_IMAGE:
                // Width comes from the cine data for this frame and height from the zoomed display
                // buffer, so the bitmap matches the probe's current view.
                bitmap = Bitmap.createBitmap(uniqueProbe.LelGetCineWidth(frameIndex),
                        uniqueProbe.LelGetDisplayBufferHeightWithZoomJNI(), Bitmap.Config.ARGB_8888);
                uniqueProbe.LelGetCinebufferImage(frameIndex, bitmap, false);
            case SAVE_PASSED_IMAGE:
                break;
            default:
                return;
        }


        Paint mP = new Paint(Paint.ANTI_ALIAS_FLAG);
        mP.setFilterBitmap(true);
        mP.setDither(true);
        // Text is drawn straight onto the source bitmap, so a passed bitmap must be mutable for
        // the Canvas, and the saved PNG carries the parameter overlay.
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(25);

        // DrawLog moves this shared point down one line before each draw, so y starts at 0 and the
        // first baseline lands one line height below the top.
        Point position = new Point();
        position.x = 0;
        position.y = 0;

        // Cleared here so the text file receives only this save's values, each followed by a comma
        // and a space.
        txtInfo = "";
        DrawLog(canvas, "print start >>>>>>>>", position, paint);
        DrawLog(canvas, "freq= " + uniqueProbe.getFreq(), position, paint);
        DrawLog(canvas, "gain= " + uniqueProbe.getGain(), position, paint);
        DrawLog(canvas, "enhancement= " + uniqueProbe.getEnhanceLevel(), position, paint);
        DrawLog(canvas, "dr= " + uniqueProbe.getDr(), position, paint);
        DrawLog(canvas, "grayMap= " + uniqueProbe.getGrayMap(), position, paint);
        DrawLog(canvas, "compound= " + uniqueProbe.getCompoundNumBmode(), position, paint);
        DrawLog(canvas, "frameRateB= " + uniqueProbe.getFrameRateBmode(), position, paint);
        DrawLog(canvas, "cycleNumB= " + uniqueProbe.getCycleNumBmode(), position, paint);
        DrawLog(canvas, "Rx= " + uniqueProbe.getRxFreq(), position, paint);
        DrawLog(canvas, "frameRateC= " + uniqueProbe.getFrameRateCmode(), position, paint);
        DrawLog(canvas, "cycleNumC= " + uniqueProbe.getCycleNumCmode(), position, paint);
        DrawLog(canvas, "NoiseC= " + uniqueProbe.getColorNoise(), position, paint);
        DrawLog(canvas, "prf= " + uniqueProbe.getColorPrf(Probe.EnumMode.MODE_C.getValue()), position, paint);
        DrawLog(canvas, "sensitivity= " + uniqueProbe.getColorSensitivity(), position, paint);
        DrawLog(canvas, "angleC= " + uniqueProbe.getColorAngle(), position, paint);
        DrawLog(canvas, "colorWall= " + uniqueProbe.getColorWallFilter(), position, paint);
        DrawLog(canvas, "persistence= " + uniqueProbe.getPersistence(), position, paint);
        DrawLog(canvas, "cyclePW= " + uniqueProbe.getCycleNumPWmode(), position, paint);
        DrawLog(canvas, "deciPW= " + uniqueProbe.getDecimationPWmode(), position, paint);
        DrawLog(canvas, "gatePW= " + uniqueProbe.getGatePWmode(), position, paint);
        DrawLog(canvas, "anglePW= " + uniqueProbe.getPWGateAngle(), position, paint);
        DrawLog(canvas, "ensemblePW= " + uniqueProbe.getEnsemblePWmode(), position, paint);
        DrawLog(canvas, "LogGama= " + String.format(Locale.ENGLISH, "%4.2f", uniqueProbe.getLogGamma()), position, paint);
        // Mid and range are derived from the log window: with min 20 and max 80, mid prints as
        // 50.00 and range as 60.00.
        DrawLog(canvas, "LogMid= " + String.format(Locale.ENGLISH, "%4.2f", (uniqueProbe.getLogMax() + uniqueProbe.getLogMin()) / 2.0F), position, paint);
        DrawLog(canvas, "LogRange= " + String.format(Locale.ENGLISH, "%4.2f", uniqueProbe.getLogMax() - uniqueProbe.getLogMin()), position, paint);
        DrawLog(canvas, "LogMin= " + String.format(Locale.ENGLISH, "%4.2f", uniqueProbe.getLogMin()), position, paint);
        DrawLog(canvas, "LogMax= " + String.format(Locale.ENGLISH, "%4.2f", uniqueProbe.getLogMax()), position, paint);

        DrawLog(canvas, "print end <<<<<<<<", position, paint);

        String save_path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).getAbsolutePath();

        // This second-resolution stamp names the PNG and is also appended to the text log, tying
        // each log entry to its image.
        DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        Date today = new Date();
        String DateString = df.format(today);

        File file = new File(save_path, context.getString(R.string.file_name) + DateString + "_1.png");

        FileOutputStream out;

        try {
            out = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality value 100 has no effect; close runs in finally
                // even if compress fails, and an IOException is only logged, so the text log is
                // still written.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e("debug", "FileOutputStreamA: " + e.toString());
        }

        // Day-only stamp: every save on the same day appends to one text file.
        df = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        today = new Date();

        File bmpinfo = new File(save_path, context.getString(R.string.file_name) + df.format(today) + ".txt");

        // Each entry ends with a newline, the image's timestamp and another newline, so the file
        // reads as parameter lines each followed by their timestamp.
        txtInfo += "\n";
        txtInfo += DateString;
        txtInfo += "\n";

        try {
            FileOutputStream outputStream = new FileOutputStream(bmpinfo, true);  // open file for appending
            try {
                outputStream.write(txtInfo.getBytes());
            } finally {
                outputStream.close();
            }
        } catch (IOException e) {
            Log.e("debug", "FileOutputStreamTxt: " + e.toString());
        }
    }

    /**
     * Returns a new bitmap taller than the source by the export margin, with the image in the
     * lower part and the caption in the black top band, or null for an unknown type; nothing is
     * written to disk.
     */
    public Bitmap saveBitmapAndInfo(Context context, String info, int saveBitmapType, int frameIndex, Bitmap bitmap) {
        switch (saveBitmapType) {
            case SAVE_CINEBUFFER_IMAGE:
                bitmap = Bitmap.createBitmap(uniqueProbe.LelGetCineWidth(frameIndex),
                        uniqueProbe.LelGetDisplayBufferHeightWithZoomJNI(), Bitmap.Config.ARGB_8888);
                uniqueProbe.LelGetCinebufferImage(frameIndex, bitmap, false);
            case SAVE_PASSED_IMAGE:
                break;
            default:
                return null;
        }
        // Example: an 800x600 frame with a 100 px margin gives an 800x700 result, and mDestRect
        // places the image from y=100 to y=700, leaving rows 0 to 99 for text.
        int exportMargin = (int) context.getResources().getDimension(R.dimen.export_margin);
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + exportMargin, Bitmap.Config.ARGB_8888);
        newBitmap.eraseColor(Color.BLACK);

        mSrcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        mDestRect = new Rect(0, 0 + exportMargin, bitmap.getWidth(), bitmap.getHeight() + exportMargin);

        Paint mP = new Paint(Paint.ANTI_ALIAS_FLAG);
        mP.setAntiAlias(true);
        mP.setFilterBitmap(true);
        mP.setDither(true);
        Canvas canvas = new Canvas(newBitmap);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(
                (int) context.getResources().getDimension(R.dimen.export_txt_margin)
        );

        Point position = new Point();
        position.x = 0;
        position.y = 0;
        // The image is drawn before the caption so the text lies on top; both rectangles have the
        // same size, so no scaling happens.
        canvas.drawBitmap(bitmap, mSrcRect, mDestRect, mP);
        // The leading space indents the first field; info must hold at least four comma-separated
        // fields.
        DrawPatientInfo(canvas, " " + info, position, paint);
        return newBitmap;
    }

    /**
     * Advances p by one line height (descent minus ascent) before drawing. When y passes the
     * probe's image height, text moves to a second column at half the image width and restarts one
     * line from the top; a later overflow resets y again in that same column. The string is added
     * to txtInfo even when the canvas is null.
     */
    private void DrawLog(Canvas c, String s, Point p, Paint pt) {
        //detect bottom
        p.y += pt.descent() - pt.ascent();
        if (p.y > uniqueProbe.getImageHeightPx()) {
            p.x = uniqueProbe.getImageWidthPx() / 2;
            p.y = (int) (pt.descent() - pt.ascent());
        }
        if (c != null) {
            c.drawText(s, p.x, p.y, pt);
        }
        txtInfo += s;
        txtInfo += ", ";
    }

    /**
     * Lays out the first four comma-separated fields in a two-by-two grid: fields 0 and 1 on two
     * lines at p.x, fields 2 and 3 on the same two lines at two thirds of the canvas width, e.g.
     * x=600 on a 900 px canvas. With a non-null canvas, fewer than four fields throws
     * ArrayIndexOutOfBoundsException, and a comma inside a field splits it further.
     */
    private void DrawPatientInfo(Canvas c, String s, Point p, Paint pt) {
        String[] info = s.split(",");
        p.y += pt.descent() - pt.ascent();
        if (c != null) {
            c.drawText(info[0], p.x, p.y, pt);
            c.drawText(info[1], p.x, p.y + (pt.descent() - pt.ascent()), pt);
            c.drawText(info[2], ((c.getWidth() / 3.0f) * 2.0f), p.y, pt); // 1/1.5
            c.drawText(info[3], ((c.getWidth() / 3.0f) * 2.0f), p.y + (pt.descent() - pt.ascent()), pt); // 1/1.5

        }
    }
}
