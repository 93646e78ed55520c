package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

/**
 * A draggable icon on a measuring tool's end point. It wraps the given Point, so moving the icon
 * moves the end point it stands on; the id is the caller's (e.g. the icon's index in its list).
 */
public class AddIconOnEnd {
    private Bitmap bitmap;
    private final Context mContext;
    private final Point point;
    private final int id;

    public AddIconOnEnd(Context context, int drawableId, Point point, int id) {
        this.mContext = context;
        this.bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
        this.point = point;
        this.id = id;
    }

    public int getWidthOfBall() {
        return bitmap.getWidth();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(int drawableId) {
        bitmap = BitmapFactory.decodeResource(mContext.getResources(), drawableId);
    }

    public int getX() {
        return point.x;
    }

    public void setX(int x) {
        point.x = x;
    }

    public int getY() {
        return point.y;
    }

    public void setY(int y) {
        point.y = y;
    }

    public int getID() {
        return id;
    }
}
