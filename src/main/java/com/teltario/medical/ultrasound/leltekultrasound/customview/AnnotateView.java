/*
 * Keeps a list of text annotations stored in image coordinates and draws them on a canvas, mapping
 * each point by a scale and a translation taken from a float array (index 0 and 4 are the x and y
 * scales, index 2 and 5 the x and y translations). Touch handlers share one state: a press picks
 * the first hit item and a move drags it with clamping to the canvas, a single tap broadcasts a
 * request to edit the item's text, and a long press shows a delete icon that the next press can
 * hit to remove the item. init must run first, because it creates textPaint and stores the
 * context, which the drawing, hit testing and broadcasts all use.
 */
package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltario.medical.ultrasound.R;

import java.util.ArrayList;

public class AnnotateView {

    /**
     * Press point in image coordinates; a drag adds the distance moved since the press to
     * mBaseX/mBaseY, so rounding errors don't build up over many move events.
     */
    private float mMotionDownX;
    private float mMotionDownY;
    private float mBaseX;
    private float mBaseY;
    private Context mContext = null;
    private Paint paint = new Paint();
    private String text = "Annotate";
    private ArrayList<MovableEditText> annotateEditText = new ArrayList<>();
    /**
     * Index of the item being dragged, or -1 when no item is being dragged.
     */
    private int mIndex = -1;
    public Paint textPaint;
    public Paint endPaint;
    private AddIconOnEnd annotateDelete;
    private Point deletePoint = new Point();
    private int rectTextHeight;
    /**
     * Index of the item that owns the delete icon; it only counts while canDelete is true.
     */
    private int deleteID;
    /**
     * Screen position of the delete icon, written by onDraw and read back by the next ACTION_DOWN
     * to hit-test the icon, so a draw must happen after deleteAnnotate for the test to use the
     * current spot.
     */
    private float deleteX;
    private float deleteY;
    /**
     * Canvas size in screen pixels, used to clamp drags and to offset edit positions.
     */
    private float canvasWidth;
    private float canvasHeight;
    public static final String ACTION_SHOW_EDIT = "com.teltario.medical.ultrasound.intent.action.SHOW_EDIT";
    public static final String ACTION_SHOW_POPMENU = "com.teltario.medical.ultrasound.intent.action.SHOW_POPMENU";

    private boolean canDelete = false;
    /**
     * Resets the list, so annotations added before a second init are dropped.
     */
    public void init(Context context) {
        mContext = context;
        textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(0.0F);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(45.0f);
        textPaint.setColor(Color.WHITE);
        endPaint = new Paint();

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5.0f);
        annotateEditText.clear();
    }

    /**
     * Places the new item at one third of the canvas on screen and converts that point to image
     * coordinates. For example, with w=900, h=600, both scales 2, and translations 30 and 60:
     * screen (300, 200) gives base (270, 140), which is stored as (135, 70). w/3 and h/3 use
     * integer division. The call then opens the editor for the new item at once.
     */
    public void addAnnotate(int w, int h, float[] value, String screenMode) {

        float x_m = value[0];
        float tran_x = value[2];
        float y_m = value[4];
        float tran_y = value[5];
        canvasHeight = h;
        canvasWidth = w;
        float screen_x = w / 3;
        float screen_y = h / 3;
        float base_x = screen_x - tran_x;
        float base_y = screen_y - tran_y;
        MovableEditText showOriEditText = new MovableEditText((int) (base_x / x_m), (int) (base_y / y_m));
        annotateEditText.add(showOriEditText);

        enableEdit(annotateEditText.size() - 1, value, screenMode);
    }

    /**
     * Stores the base point as given, in image coordinates, and opens no editor.
     */
    public void addImportAnnotate(int w, int h, float base_x, float base_y, String text) {
        canvasHeight = h;
        canvasWidth = w;

        MovableEditText showImportEditText = new MovableEditText(base_x, base_y);
        showImportEditText.text = text;
        annotateEditText.add(showImportEditText);
    }

    public void setCanvasWandH(int w, int h) {
        canvasWidth = w;
        canvasHeight = h;
    }

    public void clearAnnotate() {
        annotateEditText.clear();
        canDelete = false;
    }

    /**
     * Each baseline maps to the screen as base*scale + translation. The icon sits one ball width
     * to the left and 1.5 text heights above the owner's baseline. Item 0's height is used because
     * every item measures with the same textPaint.
     */
    public void onDraw(Canvas canvas, float[] value) {

        float x_m = value[0];
        float tran_x = value[2];
        float y_m = value[4];
        float tran_y = value[5];
        for (MovableEditText editText : annotateEditText) {
            float base_x = (editText.baseX * x_m) + tran_x;
            float base_y = (editText.baseY * y_m) + tran_y;
            canvas.drawText(editText.text, base_x, base_y, this.textPaint);

        }

        if (canDelete) {
            deleteX = ((deletePoint.x * x_m) + tran_x) - annotateDelete.getWidthOfBall();
            deleteY = ((deletePoint.y * y_m) + tran_y) - (1.5f * annotateEditText.get(0).getTextHeight());
            canvas.drawBitmap(annotateDelete.getBitmap(), deleteX, deleteY, endPaint);
        }


    }

    public boolean onTouchEvent(MotionEvent event, float[] value) {
        float tran_x = value[2];
        float x_m = value[0];
        float tran_y = value[5];
        float y_m = value[4];
        float _x = event.getX();
        float _y = event.getY();
        // Maps the touch from screen to image coordinates, the inverse of the mapping used in
        // onDraw.
        float x = (_x - tran_x) / x_m;
        float y = (_y - tran_y) / y_m;

        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mIndex = -1;
                for (int i = 0; i < annotateEditText.size(); i++) {
                    MovableEditText textRect = annotateEditText.get(i);

                    // Any press clears the delete icon. It removes the item only when the press
                    // lands near the icon. If an earlier item is hit first, the loop goes on to
                    // deleteID while the icon is shown.
                    if (canDelete && i == deleteID) {

                        // The icon position is mapped back to image space, and the press hits the
                        // icon when it lands within two ball widths of it.
                        float ball_x = (deleteX - tran_x) / x_m;
                        float ball_y = ((deleteY - tran_y) / y_m);
                        double distance = Math.sqrt(Math.pow((ball_x - x), 2.0f) + Math.pow((ball_y - y), 2.0f));
                        if (distance < (annotateDelete.getWidthOfBall()) * 2) {
                            removeAnnotate(deleteID);
                            canDelete = false;
                            // After a removal no drag starts, because mIndex is -1.
                            mIndex = -1;
                            break;
                        } else {
                            canDelete = false;
                        }
                    }

                    if (mIndex == -1 && textRect.isInside(x, y)) {
                        mIndex = i;
                        mMotionDownX = x;
                        mMotionDownY = y;
                        mBaseX = textRect.baseX;
                        mBaseY = textRect.baseY;
                        // While the icon is still shown the loop keeps going, so it can reach
                        // deleteID even after an earlier item was hit.
                        if (!canDelete) break;
                    }
                }

                break;
            }

            // Each axis is clamped so the drawn text stays on the canvas. For example, with
            // canvasHeight 600, a y translation of 0, a y scale of 1 and a descent of 12, the
            // baseline can go no lower than 588. The text's top, which is the baseline minus its
            // height, can go no higher than 0.
            case MotionEvent.ACTION_MOVE:
                if (mIndex > -1) {
                    MovableEditText textRect = annotateEditText.get(mIndex);
                    float move_Text_base_x = mBaseX + (x - mMotionDownX);
                    float text_width = textRect.getTextWidth();
                    float move_Text_x = move_Text_base_x * x_m + tran_x;

                    if (move_Text_x < 0) {
                        textRect.baseX = (0 - tran_x) / x_m;
                    } else if (move_Text_x + text_width > canvasWidth) {
                        textRect.baseX = ((canvasWidth - tran_x) - text_width) / x_m;
                    } else {
                        textRect.baseX = mBaseX + (x - mMotionDownX);
                    }
                    float move_Text_base_y = mBaseY + (y - mMotionDownY);
                    float text_height = textRect.getTextHeight();
                    float move_Text_y = move_Text_base_y * y_m + tran_y;
                    if (move_Text_y - text_height < 0) {
                        textRect.baseY = (0 - tran_y + text_height) / y_m;
                    } else if (move_Text_y + textRect.getDeltaBottomY() > canvasHeight) {
                        textRect.baseY = (((canvasHeight - tran_y) - textRect.getDeltaBottomY()) / y_m);
                    } else {
                        textRect.baseY = mBaseY + (y - mMotionDownY);
                    }
                }
                break;
        }

        // true while an item is being dragged, so the caller knows the event was used.
        return mIndex != -1;
    }

    /**
     * The reported point is the top of the text on screen, because fontMetrics.top is negative.
     * "DOWN_IMG" adds a full canvas height and "RIGHT_IMG" a full canvas width. The text is
     * cleared after it is put into the intent, so the item draws empty until setAnnotate writes
     * the edited text back. A null screenMode throws.
     */
    private void enableEdit(int index, float[] value, String screenMode) {

        float tran_x = value[2];
        float x_m = value[0];
        float tran_y = value[5];
        float y_m = value[4];
        MovableEditText editText = annotateEditText.get(index);

        Intent intentOnEditText = new Intent(ACTION_SHOW_EDIT);

        float x = (editText.baseX * x_m) + tran_x;
        float y = (editText.baseY * y_m) + tran_y + textPaint.getFontMetrics().top;
        //setup edittext input parameter
        if (screenMode.equals("DOWN_IMG")) {
            y = y + canvasHeight;
        } else if (screenMode.equals("RIGHT_IMG")) {
            x = x + canvasWidth;
        }

        intentOnEditText.putExtra("index", index);
        intentOnEditText.putExtra("x", (int) (x));
        intentOnEditText.putExtra("y", (int) (y));
        intentOnEditText.putExtra("text", editText.text);
        intentOnEditText.putExtra("type", screenMode);
        editText.text = "";

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentOnEditText);
    }


    /**
     * Only the first item hit gets the edit request. The method returns true even when no item was
     * hit.
     */
    public boolean onSingleTapConfirmed(MotionEvent event, float[] value, String screenMode) {
        float tran_x = value[2];
        float x_m = value[0];
        float tran_y = value[5];
        float y_m = value[4];
        float _x = event.getX();
        float _y = event.getY();
        float x = (_x - tran_x) / x_m;
        float y = (_y - tran_y) / y_m;
        mIndex = -1;
        for (int i = 0; i < annotateEditText.size(); i++) {
            MovableEditText textRect = annotateEditText.get(i);

            if (textRect.isInside(x, y)) {
                Rect bounds = new Rect();
                textPaint.getTextBounds(text, 0, text.length(), bounds);
                enableEdit(i, value, screenMode);
                break;
            }
        }

        return true;
    }

    /**
     * Broadcasts the item's index and its baseline point on screen.
     */
    private void showPopMenu(int index, float[] value) {
        float tran_x = value[2];
        float x_m = value[0];
        float tran_y = value[5];
        float y_m = value[4];
        MovableEditText editText = annotateEditText.get(index);
        Intent intentOnPopMenu = new Intent(ACTION_SHOW_POPMENU);

        float x = (editText.baseX * x_m) + tran_x;
        float y = (editText.baseY * y_m) + tran_y;
        intentOnPopMenu.putExtra("index", index);
        intentOnPopMenu.putExtra("x", (int) (x));
        intentOnPopMenu.putExtra("y", (int) (y));

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentOnPopMenu);
    }

    /**
     * The first item hit gets the delete icon, and the method returns true even when no item was
     * hit.
     */
    public boolean onLongPress(MotionEvent event, float[] value) {
        float tran_x = value[2];
        float x_m = value[0];
        float tran_y = value[5];
        float y_m = value[4];
        float _x = event.getX();
        float _y = event.getY();
        float x = (_x - tran_x) / x_m;
        float y = (_y - tran_y) / y_m;

        mIndex = -1;
        for (int i = 0; i < annotateEditText.size(); i++) {
            MovableEditText textRect = annotateEditText.get(i);
            if (textRect.isInside(x, y)) {
                deleteAnnotate(i);
                break;
            }
        }

        return true;
    }

    /**
     * An index at or past the end is ignored, and a negative index throws from ArrayList.get.
     */
    public void setAnnotate(int select, String inputText) {

        if (select < annotateEditText.size()) {
            MovableEditText editText = annotateEditText.get(select);
            editText.text = inputText;
        }
    }

    /**
     * The removal shifts every later item down by one, so an index sent in an earlier broadcast
     * may then point at a different item.
     */
    public void removeAnnotate(int itemId) {
        annotateEditText.remove(itemId);
        canDelete = false;
        if (annotateEditText.size() == 0) {
            annotateEditText.clear();
        }
    }

    /**
     * The icon anchor is the owner's base point, cut to whole image units. onDraw maps it back to
     * the screen each frame.
     */
    public void deleteAnnotate(int index) {
        //add delete icon
        deleteID = index;
        annotateDelete = new AddIconOnEnd(mContext, R.drawable.delete_icon, deletePoint, 0);
        rectTextHeight = (1 * annotateEditText.get(deleteID).rectText.height());
        deletePoint.x = (int) (annotateEditText.get(deleteID).baseX);
        deletePoint.y = (int) (annotateEditText.get(deleteID).baseY);
        canDelete = true;

    }

    /**
     * Returns the live list rather than a copy, so changes a caller makes show up in drawing and
     * hit testing.
     */
    public ArrayList<MovableEditText> getAnnotateEditText() {
        return annotateEditText;
    }

    /**
     * Position is the text baseline in image coordinates. Sizes come from the outer textPaint, so
     * they are in paint pixels.
     */
    public class MovableEditText {

        public float baseX = 100.0f;
        public float baseY = 50.0f;
        public String text = "";
        Rect rectText = new Rect();

        private MovableEditText(float x, float y) {
            baseX = x;
            baseY = y;
        }

        /**
         * check if touch text rect
         */
        private boolean isInside(float x, float y) {
            textPaint.getTextBounds(text, 0, text.length(), rectText);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();

            int base_y_top = (int) (baseY + fontMetrics.top - (getTextHeight() / 2));
            int base_y_bottom = (int) (baseY + fontMetrics.bottom + (getTextHeight() / 2));

            // The box runs from half a text width left of baseX to 1.5 widths right of it, and
            // from half a text height above the font top to half a height below its bottom. For
            // example, baseX 100 with width 80 gives 60 to 220. Empty text gives zero width, and
            // Rect.contains needs left < right, so an item whose text was cleared for editing
            // can't be hit.
            rectText.set((int) (baseX - (rectText.width() * 0.5)), base_y_top, (int) (baseX + (rectText.width() * 1.5)), base_y_bottom);

            return rectText.contains((int) x, (int) y);
        }

        /**
         * Distance the font reaches below the baseline, used to clamp the bottom of a drag.
         */
        private float getDeltaBottomY() {
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            return fontMetrics.descent;
        }

        /**
         * Full font height. ascent is negative, so for example ascent -42 and descent 11 give 53.
         */
        private float getTextHeight() {
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            return fontMetrics.descent - fontMetrics.ascent;
        }

        private float getTextWidth() {
            return getTextWidth(textPaint, text);
        }

        // get the width of a string
        private float getTextWidth(Paint paint, String str) {

            float iLength = 0;
            if (str != null && str.length() > 0) {
                int len = str.length();
                float[] widths = new float[len];
                paint.getTextWidths(str, widths);
                for (int j = 0; j < len; j++) {
                    iLength += (int) Math.ceil(widths[j]);
                }
            }
            return iLength;
        }
    }


}
