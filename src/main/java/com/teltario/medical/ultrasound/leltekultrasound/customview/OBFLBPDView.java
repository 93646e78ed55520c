/*
 * Overlays a two-ended distance caliper on a zoomable image and turns its length into a
 * table-looked-up age, a weeks-and-days string and a due date. Both ends are stored in image
 * coordinates. Every draw or hit test maps them to the screen with the translate and scale entries
 * of the caller's matrix (screen = image × scale + translate), and maps back with the inverse. The
 * caller runs init, then startOBFLBPD to place the ends, then passes each frame to onDraw and each
 * gesture to onTouchEvent or onLongPress with the same matrix. Touch handlers move shared Point
 * objects and set calAge; the next onDraw measures the length and, once per flag, reruns
 * calculateAge, which also refreshes the due date.
 */
package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.constants.AppConstant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class OBFLBPDView {
    /**
     * Gesture state: MOVE shifts both ends through the middle handle, DRAG moves the single end
     * whose index is in balID, and NONE means the last down hit nothing or the gesture ended;
     * onDraw draws the dashed line only in MOVE or DRAG and hides the age during DRAG.
     */
    enum TouchMode {
        NONE, MOVE, DRAG;
    }

    /**
     * Default paint used for every bitmap draw, both the end icons and the delete icon.
     */
    Paint endPoints;
    /**
     * Dashed stroke for the line between the ends; setMeasureColor recolours it together with the
     * text paint.
     */
    private Paint paint;
    Paint textDraw;

    private int color;
    /**
     * Built around pointMid, so its bitmap width sets the touch reach of the middle handle in
     * onTouchEvent.
     */
    private AddIconOnEnd midBall;
    /**
     * Created anew by onLongPress; it is non-null whenever canDelet is true because it is assigned
     * before the flag is set.
     */
    private DeleteIcons deleteBall;

    /**
     * point1 and point2 are the very Point objects held by the two PlusIcons, so moving an icon
     * moves these ends, and the reverse.
     */
    Point point1;
    Point point2;
    /**
     * Kept as the integer average of the two ends after every change; integer division truncates,
     * so ends at x 150 and 201 give 175.
     */
    private Point pointMid;
    /**
     * Shared with deleteBall, so setting the delete icon's coordinates in onDraw moves this point
     * too.
     */
    private Point pointDelete;

    /**
     * Armed by a long press near the middle; the next ACTION_DOWN always disarms it, and sets
     * doDelet only if that down lands near the target end.
     */
    private boolean canDelet = false;
    /**
     * Index of the end the delete icon sits above: 0 when point1 has the smaller y, otherwise 1,
     * including ties.
     */
    private int deleteBallID;
    /**
     * Read by the caller through getDoDelet; set true only in the ACTION_DOWN branch that confirms
     * a delete.
     */
    private boolean doDelet  = false;

    /**
     * Order matters: index 0 wraps point1 and index 1 wraps point2, and PlusIcons ids equal these
     * indices, which is how balID and deleteBallID index this list.
     */
    private ArrayList<PlusIcons> plusIcons = new ArrayList<>();
    private double radCircle;
    /**
     * Set by init to 17 dp converted to pixels; onTouchEvent subtracts them from a dragged end's
     * image coordinates.
     */
    private int mOffsetX, mOffsetY;

    private Canvas canvas;
    /**
     * Index of the end picked by ACTION_DOWN, or -1 when no end was hit.
     */
    private int balID = 0;

    private TouchMode touchMode = TouchMode.NONE;
    /**
     * Screen position of the down event; move events measure the total finger offset from here
     * rather than from the previous event.
     */
    private float mMotionDownX, mMotionDownY;
    /**
     * Image coordinates of the dragged end or of the middle at down time, the base to which the
     * scaled finger offset is added.
     */
    private float mScrollX, mScrollY;

    private float textDistanceY;
    private String distanceTextNum;
    private String distanceTextIdx;
    /**
     * Length from the latest onDraw: screen-pixel length times distancePerPixel, drawn with a "cm"
     * suffix.
     */
    private double distance;
    private String distanceValue;
    private Context _context;

    //chart
    private ArrayList<Float> FLBPDArrayList = new ArrayList<>();
    /**
     * Pairs by index with FLBPDArrayList: entry i is the age matched to measurement i, and
     * calculateAge interpolates between neighbouring pairs.
     */
    private ArrayList<Float> FLBPDGAArrayList = new ArrayList<>();
    private ArrayList<Float> FLBPDFAArrayList = new ArrayList<>();

    /**
     * Interpolated age in weeks from the last in-range calculateAge; an out-of-range length leaves
     * it at its previous value, which is why getAge checks ageValue first.
     */
    private double age;
    private boolean calAge=false;
    /**
     * "---" marks "no age", both initially and when the length falls outside the table; getAge and
     * getEDDAge compare against it.
     */
    private String ageValue = "---";
    /**
     * Updated only when calculateAge gets an in-range length.
     */
    private String eddValue = "---";

    private DisplayMetrics displayMetrics;

    /**
     * Reused for every frame's line; it is reset before each draw so earlier segments are not
     * redrawn.
     */
    private Path mPath;
    /**
     * Label drawn before the length, set by initChart from the chosen type.
     */
    private String OBTypeName = "";

    /**
     * Builds the paints, the points and the icons, and loads the lookup tables for OBFLBPDType. It
     * must run before any other method, since every paint, point and list starts null or empty.
     * Each call appends two more icons to plusIcons without clearing it.
     */
    public void init(Context context, int OBFLBPDType){
        _context = context;
        textDraw = new Paint();
        textDraw.setColor(Color.YELLOW);
        textDraw.setAntiAlias(true);
        textDraw.setTextSize(40);

        displayMetrics = context.getResources().getDisplayMetrics();

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        paint.setColor(Color.YELLOW);
        paint.setStrokeWidth(2);
        // Dash pattern of 5 px drawn and 20 px skipped, starting 10 px into the pattern.
        paint.setPathEffect(new DashPathEffect(new float[]{5, 20}, 10));


        distance=0;
        mPath = new Path();

        endPoints = new Paint();
        // Both ends sit at (0,0) until startOBFLBPD places them.
        point1 = new Point();
        point2 = new Point();
        // Init plus icon
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_yellow, point1));
        plusIcons.add(new PlusIcons(context, R.drawable.ic_add_raster_yellow, point2));

        pointMid = new Point();
        midBall = new AddIconOnEnd(context, R.drawable.ic_ecllipse_end, pointMid,0);

        // dip2px rounds to the nearest pixel, so at density 2 each offset is (int)(34 + 0.5) = 34
        // pixels.
        mOffsetX = dip2px(_context, 17.0f);
        mOffsetY = dip2px(_context, 17.0f);

        // If the type matches neither initChart case, the tables stay empty and the first
        // calculateAge call throws IndexOutOfBoundsException from get(0).
        initChart(OBFLBPDType);
    }

    /**
     * End handle holding a scaled bitmap and a reference to one end point; ids come from a static
     * counter shared by all instances.
     */
    private static class PlusIcons{
        Bitmap bitmap;
        Context mContext;
        Point point;
        int id;
        static int count;

        private PlusIcons(Context context, int resourceId, Point point){
            // The counter wraps after 1, so instances get ids 0, 1, 0, 1 in creation order; init
            // builds them two at a time, so each pair gets ids matching list indices 0 and 1.
            if(count>1)
                count=0;
            id = count++;
            // Init to get icon
            bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);

            // Scaling icon
            Matrix matrix = new Matrix();
            // Shrinks the decoded drawable to 40% on both axes; this smaller width is what the
            // touch reach and the centring use.
            matrix.postScale(0.4f, 0.4f);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            mContext = context;

            this.point = point;
        }

        private int getWidthOfBall() {
            return bitmap.getWidth();
        }

        private int getHeightOfBall() {
            return bitmap.getHeight();
        }

        private Bitmap getBitmap(){
            return bitmap;
        }
        /**
         * Replaces the bitmap with an unscaled decode, so after this call the width used for the
         * touch reach and the centring is the full drawable width.
         */
        public void setBitmap(int resourceId){
            this.bitmap = BitmapFactory.decodeResource(mContext.getResources(), resourceId);
        }

        private int getX(){
            return point.x;
        }
        private void setX(int x){
            point.x = x;
        }

        private int getY(){
            return point.y;
        }
        private void setY(int y){
            point.y = y;
        }

        private int getID(){
            return this.id;
        }
    }

    private static class DeleteIcons{
        Bitmap bitmap;
        Context mContext;
        Point point;

        /**
         * Unlike PlusIcons, the delete bitmap is used at its decoded size; its point is in image
         * space like the ends.
         */
        private DeleteIcons(Context context, int resourceId, Point point){
            // Init to get icon
            bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
            mContext = context;

            this.point = point;
        }

        private int getWidthOfBall() {
            return bitmap.getWidth();
        }

        private Bitmap getBitmap(){
            return bitmap;
        }
        /**
         * Swapping the bitmap keeps the same point, so the icon stays where onDraw last placed it.
         */
        public void setDeleteBitmap(int delete_id){
            this.bitmap = BitmapFactory.decodeResource(mContext.getResources(), delete_id);
        }

        private int getX(){
            return point.x;
        }
        private void setX(int x){
            point.x = x;
        }

        private int getY(){
            return point.y;
        }
        private void setY(int y){
            point.y = y;
        }
    }

    /**
     * Places the ends on screen at one third of the canvas width and height, 100 screen pixels
     * apart horizontally, converting to image coordinates by (screen − translate) / scale.
     * Example: width 900, translate 0 and scale 2 give canvas x 300, point1.x 150, point2.x 400 /
     * 2 = 200 and a middle of 175. It also records the canvas size that onTouchEvent clamps
     * against, and sets calAge so the next onDraw computes the age.
     */
    public void startOBFLBPD(int canvasWidth, int canvasHeight, float[] matrix) {

        float MediumBmpX = matrix[Matrix.MTRANS_X];
        float Photo_width_factor = matrix[Matrix.MSCALE_X];
        float MediumBmpY = matrix[Matrix.MTRANS_Y];
        float Photo_height_factor = matrix[Matrix.MSCALE_Y];

        // These stay 0 until this method runs, so a drag made earlier clamps every end to the left
        // and top screen edges.
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;

        int canvas_middle_width = canvasWidth / 3;
        int canvas_middle_height = canvasHeight / 3;

        point1.x = (int) ((canvas_middle_width - MediumBmpX) / Photo_width_factor);
        point1.y = (int) ((canvas_middle_height - MediumBmpY) / Photo_height_factor);
        point2.x = (int) (((canvas_middle_width + 100) - MediumBmpX) / Photo_width_factor);
        point2.y = point1.y;

        pointMid.x = (point1.x + point2.x) / 2;
        pointMid.y = (point1.y + point2.y) / 2;

        calAge = true;
    }

    /**
     * Draws the length and age text, the dashed line while a gesture is active, both end icons
     * and, when armed, the delete icon. The length and the age are computed here, so the getters
     * return values from the last frame.
     */
    public void onDraw(Canvas canvas, float[] matrix, double distancePerPixel) {

        float MediumBmpX = matrix[Matrix.MTRANS_X];
        float Photo_width_factor = matrix[Matrix.MSCALE_X];
        float MediumBmpY = matrix[Matrix.MTRANS_Y];
        float Photo_height_factor = matrix[Matrix.MSCALE_Y];

        float bias;

        // The image-to-screen mapping uses only the scale and translate entries; any rotation or
        // skew in the matrix is ignored.
        float X1 = point1.x * Photo_width_factor + MediumBmpX;
        float Y1 = point1.y * Photo_height_factor + MediumBmpY;
        float X2 = point2.x * Photo_width_factor + MediumBmpX;
        float Y2 = point2.y * Photo_height_factor + MediumBmpY;
        bias = 0;

        // For distance
        distance = Math.sqrt(Math.pow(X2 - X1, 2) + Math.pow(Y2 - Y1, 2)) * distancePerPixel;
        // Locale.ENGLISH keeps the decimal separator a period whatever the device locale.
        distanceValue= String.format(Locale.ENGLISH, "%.1f", distance);
        // The text sits at fixed screen coordinates, unaffected by zoom or pan.
        canvas.drawText(OBTypeName+" "+distanceValue+"cm", 70, 90 + bias, textDraw);

        // During a drag only the on-screen age reads "---"; ageValue keeps its last result until
        // the drag ends.
        if(touchMode==TouchMode.DRAG) {
            canvas.drawText(_context.getString(R.string.ob_fetal_age) + " "+"---", 70, 140 + bias, textDraw);
        } else {
            // The flag limits calculateAge to one run after startOBFLBPD or after a finished
            // gesture, so a new matrix alone, without a touch release, changes the shown length
            // but not the age.
            if(calAge) {
                calAge = false;
                ageValue = calculateAge(distance);
            }
            canvas.drawText(_context.getString(R.string.ob_fetal_age) + " "+ ageValue, 70, 140+ bias, textDraw);
        }
        if(touchMode == TouchMode.MOVE || touchMode == TouchMode.DRAG) {
            mPath.reset();
            mPath.moveTo(X1, Y1);
            mPath.lineTo(X2, Y2);
            canvas.drawPath(mPath, paint);
        }

        // Draw the icon on both ends
        for (PlusIcons item: plusIcons){
            float X = item.getX() * Photo_width_factor + MediumBmpX;
            float Y = item.getY() * Photo_height_factor + MediumBmpY;
            X -= (plusIcons.get(0).getWidthOfBall() / 2);
            Y -= (plusIcons.get(0).getWidthOfBall() / 2);
            canvas.drawBitmap(item.getBitmap(), X, Y, endPoints);
        }

        // Middle icon used to move the 2 ends
        int middle_x = pointMid.x;
        int middle_y = pointMid.y;
        int width_ = midBall.getWidthOfBall() / 2;
        int height_ = midBall.getWidthOfBall() / 2;

        // Draw delete icon
        if(canDelet){
            deleteBall.setX(plusIcons.get(deleteBallID).getX());
            deleteBall.setY(plusIcons.get(deleteBallID).getY()-10);
            float X = pointDelete.x * Photo_width_factor + MediumBmpX;
            float Y = pointDelete.y * Photo_height_factor + MediumBmpY;
            X -= (deleteBall.getWidthOfBall() / 2);
            Y -= (deleteBall.getWidthOfBall() / 2);
            canvas.drawBitmap(deleteBall.getBitmap(), X, Y, endPoints);
        }
    }

    private int canvasWidth, canvasHeight;
    /**
     * On a down it tests the ends before the middle; on a move it shifts one end or the whole
     * line; on up or cancel it clears the mode. The touch reach is twice the bitmap width in
     * screen pixels, so a 40 px icon accepts touches within 80 px of its centre.
     */
    public boolean onTouchEvent(MotionEvent event, float[] matrix) {

        float MediumBmpX = matrix[Matrix.MTRANS_X];
        float Photo_width_factor = matrix[Matrix.MSCALE_X];
        float MediumBmpY = matrix[Matrix.MTRANS_Y];
        float Photo_height_factor = matrix[Matrix.MSCALE_Y];

        int touchX = (int) event.getX();
        int touchY = (int) event.getY();
        // Masking strips the pointer index bits; pointer-down and pointer-up actions match no case
        // and leave the state as it was.
        int actionMask = event.getAction() & MotionEvent.ACTION_MASK;

        switch (actionMask) {
            case MotionEvent.ACTION_DOWN: {
                touchMode = TouchMode.NONE;
                balID = -1;

                // Distances are measured in screen pixels, so the touch reach does not change with
                // zoom.
                for (PlusIcons item: plusIcons) {
                    float X = item.getX() * Photo_width_factor + MediumBmpX;
                    float Y = item.getY() * Photo_height_factor + MediumBmpY;
                    double distance = Math.sqrt(Math.pow(X - touchX, 2) + Math.pow(Y - touchY, 2));
                    // A down that misses the delete target disarms the delete icon; only a down
                    // near that end sets doDelet.
                    if (canDelet && item.getID()==deleteBallID) {
                        if( distance < 2 * item.getWidthOfBall()){
                            deleteBall.setDeleteBitmap(R.drawable.delete_icon_2);
                            doDelet=true;
                            canDelet = false;
                        } else{
                            canDelet = false;
                        }
                    }

                    // The first end within reach wins, and balID stays set, so a later end cannot
                    // replace it.
                    if (balID == -1 && distance < 2 * item.getWidthOfBall()) {
                        balID = item.getID();
                        touchMode = TouchMode.DRAG;
                        mMotionDownX = touchX;
                        mMotionDownY = touchY;
                        mScrollX = item.getX();
                        mScrollY = item.getY();

                        // While the delete icon is still armed, the later end is checked too.
                        if (!canDelet) break;
                    }
                }

                // Move point btw
                float moveX = pointMid.x * Photo_width_factor + MediumBmpX;
                float moveY = pointMid.y * Photo_height_factor + MediumBmpY;
                double dis = Math.sqrt(Math.pow(moveX - touchX, 2) + Math.pow(moveY - touchY, 2));
                // The middle is tested only if no end was hit, so an end overlapping the middle
                // takes priority.
                if (touchMode == TouchMode.NONE && dis < 2 * midBall.getWidthOfBall()) {
                    touchMode = TouchMode.MOVE;
                    mMotionDownX = touchX;
                    mMotionDownY = touchY;
                    mScrollX = pointMid.x;
                    mScrollY = pointMid.y;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Ending a gesture sets calAge so the next onDraw recomputes the age for the final
                // length.
                touchMode = TouchMode.NONE;
                calAge = true;
                return true;
            }
            case MotionEvent.ACTION_MOVE:{
                // The offset is taken from the down position and compared with the current middle,
                // so spaceXTem is only the step still needed. The int truncation at each step is
                // made up on the next event instead of building up. Example at scale 2: a down at
                // x 500 and a finger now at 560 give 30 image units; with a starting middle of
                // 175, newMidX is 205, and a current middle of 195 leaves a step of 10 for each
                // end.
                if (touchMode == TouchMode.MOVE){
                    float spaceX = touchX - mMotionDownX;
                    float spaceY = touchY - mMotionDownY;
                    float newMidX = mScrollX + spaceX/Photo_width_factor;
                    float newMidY = mScrollY + spaceY/Photo_height_factor;
                    float spaceXTem = newMidX - pointMid.x;
                    float spaceYTem = newMidY - pointMid.y;

                    // Set limits on the two ends for limmiting area
                    for(PlusIcons item : plusIcons) {
                        float X = item.getX() + spaceXTem;
                        float theLeft = (0 - MediumBmpX)/Photo_width_factor;
                        if(X< theLeft) {
                            spaceXTem = theLeft - item.getX();
                        } else {
                            if((item.getX() + spaceXTem) >(canvasWidth- MediumBmpX)/Photo_width_factor) {
                                spaceXTem =(canvasWidth - MediumBmpX)/Photo_width_factor - item.getX();
                            }
                        }

                        float Y = item.getY() + spaceYTem;
                        float theTop = (0 - MediumBmpY)/Photo_height_factor;
                        if(Y< theTop) {
                            spaceYTem = theTop - item.getY();
                        } else {
                            if((item.getY() + spaceYTem) >(canvasHeight - MediumBmpY)/Photo_height_factor) {
                                spaceYTem = (canvasHeight - MediumBmpY)/Photo_height_factor - item.getY();
                            }
                        }
                    }

                    for(PlusIcons item : plusIcons) {
                        item.setX(item.getX() + (int) spaceXTem);
                        item.setY(item.getY() + (int) spaceYTem);
                    }

                    // The middle is rebuilt from the ends rather than taken from newMidX, so it
                    // stays their exact integer average.
                    pointMid.x = (point1.x + point2.x) / 2;
                    pointMid.y = (point1.y + point2.y) / 2;
                } else if (touchMode == TouchMode.DRAG && balID>-1) {
                    float spaceX = touchX - mMotionDownX;
                    float spaceY = touchY - mMotionDownY;
                    float newX = mScrollX + spaceX/Photo_width_factor - mOffsetX;
                    float newY = mScrollY + spaceY/Photo_height_factor - mOffsetY;

                    // Set limits on the two ends for limmiting area
                    float loc_x = newX*Photo_width_factor + MediumBmpX;
                    if( loc_x < 0) {
                        newX = (0 - MediumBmpX)/Photo_width_factor;
                    } else {
                        if(loc_x >canvasWidth) {
                            newX = (canvasWidth - MediumBmpX)/Photo_width_factor;
                        }
                    }

                    loc_x = newY*Photo_height_factor + MediumBmpY;
                    if( loc_x < 0) {
                        newY = (0 - MediumBmpY)/Photo_height_factor;
                    } else {
                        if(loc_x >canvasHeight) {
                            newY = (canvasHeight - MediumBmpY)/Photo_height_factor;
                        }
                    }

                    // This relies on ids equalling list indices; the Point set here is point1 or
                    // point2 itself.
                    plusIcons.get(balID).setX((int)newX);
                    plusIcons.get(balID).setY((int)newY);
                    pointMid.x = (point1.x + point2.x) / 2;
                    pointMid.y = (point1.y + point2.y) / 2;
                }
                break;
            }
        }
        // For a down this is true only if an end or the middle was hit, so a down that hits
        // nothing returns false.
        return touchMode != TouchMode.NONE;
    }

    /**
     * Arms the delete icon when the press is within twice the first end icon's width of the middle
     * handle, choosing as target the end with the smaller y. It returns true whether or not it
     * armed anything. Each arming creates a new DeleteIcons and pointDelete, which the next onDraw
     * positions.
     */
    public boolean onLongPress (MotionEvent e, float[] matrix)
    {
        float MediumBmpX = matrix[Matrix.MTRANS_X];
        float Photo_width_factor = matrix[Matrix.MSCALE_X];
        float MediumBmpY = matrix[Matrix.MTRANS_Y];
        float Photo_height_factor = matrix[Matrix.MSCALE_Y];

        float X;
        float Y;
        X = e.getX();
        Y = e.getY();

        // Show the delete icon when pressing near the middle point
        float moveX = pointMid.x * Photo_width_factor + MediumBmpX;
        float moveY = pointMid.y * Photo_height_factor + MediumBmpY;
        double dis = Math.sqrt(Math.pow(moveX - X, 2) + Math.pow(moveY - Y, 2));
        radCircle = Math.sqrt(Math.pow(moveX - X, 2) + Math.pow(moveY - Y, 2));
        if (dis < 2* plusIcons.get(0).getWidthOfBall()) {
            pointDelete = new Point();
            deleteBall = new DeleteIcons(_context, R.drawable.delete_icon, pointDelete);
            canDelet = true;
            // With a positive vertical scale, the smaller y is the end higher on screen; equal y
            // values pick index 1.
            if (point1.y < point2.y){
                deleteBallID = 0;
            } else {
                deleteBallID = 1;
            }
        }
        return true;
    }

    /**
     * Only the line and text paints change; the icon bitmaps keep their drawable colours.
     */
    public void setMeasureColor(int color) {
        paint.setColor(color);
        textDraw.setColor(color);
    }

    /**
     * Value from the latest onDraw, narrowed to float.
     */
    public  float getDistance() {
        return (float)distance;
    }
    public boolean getDoDelet(){
        return doDelet;
    }

    public void setTextDistanceY(float textDistanceY) {
        this.textDistanceY = textDistanceY;
    }

    public void setDistanceTextNum(String textDistanceNum) {
        this.distanceTextNum = textDistanceNum;
    }

    public void setDistanceTextIdx(String textDistanceNum) {
        this.distanceTextIdx = textDistanceNum;
    }

    /**
     * Null until the first onDraw formats a length.
     */
    public String getDistanceValue(){
        return distanceValue;
    }

    /**
     * Weeks-and-days string from the last in-range calculateAge, or "---"; during a drag it still
     * holds the value from before the drag.
     */
    public String getFetalAge() {
        return ageValue;
    }

    /**
     * Returns the raw interpolated weeks as a double string, a long decimal such as 12.80…, not
     * the weeks-and-days form; it returns "---" when no age is available.
     */
    public String getAge() {
        if(ageValue.equals("---"))
            return "---";
        else
            return age + "";
    }

    /**
     * Guarded by ageValue because eddValue is not reset when a later length falls outside the
     * table.
     */
    public String getEDDAge() {
        if(ageValue.equals("---"))
            return "---";
        return eddValue;
    }

    /**
     * Clears and refills the three parallel lists for the chosen type. Each case adds the same
     * number of entries to all three lists (57 for OB_FL, 62 for OB_BPD). In both cases the
     * measurement list rises strictly, so calculateAge can scan it in order.
     */
    private void initChart(int OBType) {
        FLBPDArrayList.clear();
        FLBPDFAArrayList.clear();
        FLBPDGAArrayList.clear();
        switch (OBType){
            case AppConstant.OB_FL: {
                OBTypeName = _context.getString(R.string.ob_fl);
                FLBPDArrayList.add((float) 0.7244);
                FLBPDArrayList.add((float) 0.89625);
                FLBPDArrayList.add((float) 1.0664);
                FLBPDArrayList.add((float) 1.23485);
                FLBPDArrayList.add((float) 1.4016);
                FLBPDArrayList.add((float) 1.56665);
                FLBPDArrayList.add((float) 1.73);
                FLBPDArrayList.add((float) 1.89165);
                FLBPDArrayList.add((float) 2.0516);
                FLBPDArrayList.add((float) 2.20985);
                FLBPDArrayList.add((float) 2.3664);
                FLBPDArrayList.add((float) 2.52125);
                FLBPDArrayList.add((float) 2.6744);
                FLBPDArrayList.add((float) 2.82585);
                FLBPDArrayList.add((float) 2.9756);
                FLBPDArrayList.add((float) 3.12365);
                FLBPDArrayList.add((float) 3.27);
                FLBPDArrayList.add((float) 3.41465);
                FLBPDArrayList.add((float) 3.5576);
                FLBPDArrayList.add((float) 3.69885);
                FLBPDArrayList.add((float) 3.8384);
                FLBPDArrayList.add((float) 3.97625);
                FLBPDArrayList.add((float) 4.1124);
                FLBPDArrayList.add((float) 4.24685);
                FLBPDArrayList.add((float) 4.3796);
                FLBPDArrayList.add((float) 4.51065);
                FLBPDArrayList.add((float) 4.64);
                FLBPDArrayList.add((float) 4.76765);
                FLBPDArrayList.add((float) 4.8936);
                FLBPDArrayList.add((float) 5.01785);
                FLBPDArrayList.add((float) 5.1404);
                FLBPDArrayList.add((float) 5.26125);
                FLBPDArrayList.add((float) 5.3804);
                FLBPDArrayList.add((float) 5.49785);
                FLBPDArrayList.add((float) 5.6136);
                FLBPDArrayList.add((float) 5.72765);
                FLBPDArrayList.add((float) 5.84);
                FLBPDArrayList.add((float) 5.95065);
                FLBPDArrayList.add((float) 6.0596);
                FLBPDArrayList.add((float) 6.16685);
                FLBPDArrayList.add((float) 6.2724);
                FLBPDArrayList.add((float) 6.37625);
                FLBPDArrayList.add((float) 6.4784);
                FLBPDArrayList.add((float) 6.57885);
                FLBPDArrayList.add((float) 6.6776);
                FLBPDArrayList.add((float) 6.77465);
                FLBPDArrayList.add((float) 6.87);
                FLBPDArrayList.add((float) 6.96365);
                FLBPDArrayList.add((float) 7.0556);
                FLBPDArrayList.add((float) 7.14585);
                FLBPDArrayList.add((float) 7.2344);
                FLBPDArrayList.add((float) 7.32125);
                FLBPDArrayList.add((float) 7.4064);
                FLBPDArrayList.add((float) 7.48985);
                FLBPDArrayList.add((float) 7.5716);
                FLBPDArrayList.add((float) 7.65165);
                FLBPDArrayList.add((float) 7.73);

                FLBPDGAArrayList.add((float) 12.0);
                FLBPDGAArrayList.add((float) 12.5);
                FLBPDGAArrayList.add((float) 13.0);
                FLBPDGAArrayList.add((float) 13.5);
                FLBPDGAArrayList.add((float) 14.0);
                FLBPDGAArrayList.add((float) 14.5);
                FLBPDGAArrayList.add((float) 15.0);
                FLBPDGAArrayList.add((float) 15.5);
                FLBPDGAArrayList.add((float) 16.0);
                FLBPDGAArrayList.add((float) 16.5);
                FLBPDGAArrayList.add((float) 17.0);
                FLBPDGAArrayList.add((float) 17.5);
                FLBPDGAArrayList.add((float) 18.0);
                FLBPDGAArrayList.add((float) 18.5);
                FLBPDGAArrayList.add((float) 19.0);
                FLBPDGAArrayList.add((float) 19.5);
                FLBPDGAArrayList.add((float) 20.0);
                FLBPDGAArrayList.add((float) 20.5);
                FLBPDGAArrayList.add((float) 21.0);
                FLBPDGAArrayList.add((float) 21.5);
                FLBPDGAArrayList.add((float) 22.0);
                FLBPDGAArrayList.add((float) 22.5);
                FLBPDGAArrayList.add((float) 23.0);
                FLBPDGAArrayList.add((float) 23.5);
                FLBPDGAArrayList.add((float) 24.0);
                FLBPDGAArrayList.add((float) 24.5);
                FLBPDGAArrayList.add((float) 25.0);
                FLBPDGAArrayList.add((float) 25.5);
                FLBPDGAArrayList.add((float) 26.0);
                FLBPDGAArrayList.add((float) 26.5);
                FLBPDGAArrayList.add((float) 27.0);
                FLBPDGAArrayList.add((float) 27.5);
                FLBPDGAArrayList.add((float) 28.0);
                FLBPDGAArrayList.add((float) 28.5);
                FLBPDGAArrayList.add((float) 29.0);
                FLBPDGAArrayList.add((float) 29.5);
                FLBPDGAArrayList.add((float) 30.0);
                FLBPDGAArrayList.add((float) 30.5);
                FLBPDGAArrayList.add((float) 31.0);
                FLBPDGAArrayList.add((float) 31.5);
                FLBPDGAArrayList.add((float) 32.0);
                FLBPDGAArrayList.add((float) 32.5);
                FLBPDGAArrayList.add((float) 33.0);
                FLBPDGAArrayList.add((float) 33.5);
                FLBPDGAArrayList.add((float) 34.0);
                FLBPDGAArrayList.add((float) 34.5);
                FLBPDGAArrayList.add((float) 35.0);
                FLBPDGAArrayList.add((float) 35.5);
                FLBPDGAArrayList.add((float) 36.0);
                FLBPDGAArrayList.add((float) 36.5);
                FLBPDGAArrayList.add((float) 37.0);
                FLBPDGAArrayList.add((float) 37.5);
                FLBPDGAArrayList.add((float) 38.0);
                FLBPDGAArrayList.add((float) 38.5);
                FLBPDGAArrayList.add((float) 39.0);
                FLBPDGAArrayList.add((float) 39.5);
                FLBPDGAArrayList.add((float) 40.0);

                FLBPDFAArrayList.add((float) 10.0);
                FLBPDFAArrayList.add((float) 10.5);
                FLBPDFAArrayList.add((float) 11.0);
                FLBPDFAArrayList.add((float) 11.5);
                FLBPDFAArrayList.add((float) 12.0);
                FLBPDFAArrayList.add((float) 12.5);
                FLBPDFAArrayList.add((float) 13.0);
                FLBPDFAArrayList.add((float) 13.5);
                FLBPDFAArrayList.add((float) 14.0);
                FLBPDFAArrayList.add((float) 14.5);
                FLBPDFAArrayList.add((float) 15.0);
                FLBPDFAArrayList.add((float) 15.5);
                FLBPDFAArrayList.add((float) 16.0);
                FLBPDFAArrayList.add((float) 16.5);
                FLBPDFAArrayList.add((float) 17.0);
                FLBPDFAArrayList.add((float) 17.5);
                FLBPDFAArrayList.add((float) 18.0);
                FLBPDFAArrayList.add((float) 18.5);
                FLBPDFAArrayList.add((float) 19.0);
                FLBPDFAArrayList.add((float) 19.5);
                FLBPDFAArrayList.add((float) 20.0);
                FLBPDFAArrayList.add((float) 20.5);
                FLBPDFAArrayList.add((float) 21.0);
                FLBPDFAArrayList.add((float) 21.5);
                FLBPDFAArrayList.add((float) 22.0);
                FLBPDFAArrayList.add((float) 22.5);
                FLBPDFAArrayList.add((float) 23.0);
                FLBPDFAArrayList.add((float) 23.5);
                FLBPDFAArrayList.add((float) 24.0);
                FLBPDFAArrayList.add((float) 24.5);
                FLBPDFAArrayList.add((float) 25.0);
                FLBPDFAArrayList.add((float) 25.5);
                FLBPDFAArrayList.add((float) 26.0);
                FLBPDFAArrayList.add((float) 26.5);
                FLBPDFAArrayList.add((float) 27.0);
                FLBPDFAArrayList.add((float) 27.5);
                FLBPDFAArrayList.add((float) 28.0);
                FLBPDFAArrayList.add((float) 28.5);
                FLBPDFAArrayList.add((float) 29.0);
                FLBPDFAArrayList.add((float) 29.5);
                FLBPDFAArrayList.add((float) 30.0);
                FLBPDFAArrayList.add((float) 30.5);
                FLBPDFAArrayList.add((float) 31.0);
                FLBPDFAArrayList.add((float) 31.5);
                FLBPDFAArrayList.add((float) 32.0);
                FLBPDFAArrayList.add((float) 32.5);
                FLBPDFAArrayList.add((float) 33.0);
                FLBPDFAArrayList.add((float) 33.5);
                FLBPDFAArrayList.add((float) 34.0);
                FLBPDFAArrayList.add((float) 34.5);
                FLBPDFAArrayList.add((float) 35.0);
                FLBPDFAArrayList.add((float) 35.5);
                FLBPDFAArrayList.add((float) 36.0);
                FLBPDFAArrayList.add((float) 36.5);
                FLBPDFAArrayList.add((float) 37.0);
                FLBPDFAArrayList.add((float) 37.5);
                FLBPDFAArrayList.add((float) 38.0);
                break;
            }
            case AppConstant.OB_BPD:{
                OBTypeName = _context.getString(R.string.ob_bpd);
                FLBPDArrayList.add((float) 1.7);
                FLBPDArrayList.add((float) 1.9);
                FLBPDArrayList.add((float) 2.1);
                FLBPDArrayList.add((float) 2.3);
                FLBPDArrayList.add((float) 2.5);
                FLBPDArrayList.add((float) 2.7);
                FLBPDArrayList.add((float) 2.9);
                FLBPDArrayList.add((float) 3.1);
                FLBPDArrayList.add((float) 3.2);
                FLBPDArrayList.add((float) 3.4);
                FLBPDArrayList.add((float) 3.6);
                FLBPDArrayList.add((float) 3.8);
                FLBPDArrayList.add((float) 3.9);
                FLBPDArrayList.add((float) 4.1);
                FLBPDArrayList.add((float) 4.3);
                FLBPDArrayList.add((float) 4.5);
                FLBPDArrayList.add((float) 4.6);
                FLBPDArrayList.add((float) 4.8);
                FLBPDArrayList.add((float) 5.0);
                FLBPDArrayList.add((float) 5.1);
                FLBPDArrayList.add((float) 5.3);
                FLBPDArrayList.add((float) 5.5);
                FLBPDArrayList.add((float) 5.6);
                FLBPDArrayList.add((float) 5.8);
                FLBPDArrayList.add((float) 5.9);
                FLBPDArrayList.add((float) 6.1);
                FLBPDArrayList.add((float) 6.2);
                FLBPDArrayList.add((float) 6.4);
                FLBPDArrayList.add((float) 6.5);
                FLBPDArrayList.add((float) 6.7);
                FLBPDArrayList.add((float) 6.8);
                FLBPDArrayList.add((float) 6.9);
                FLBPDArrayList.add((float) 7.1);
                FLBPDArrayList.add((float) 7.2);
                FLBPDArrayList.add((float) 7.3);
                FLBPDArrayList.add((float) 7.5);
                FLBPDArrayList.add((float) 7.6);
                FLBPDArrayList.add((float) 7.7);
                FLBPDArrayList.add((float) 7.8);
                FLBPDArrayList.add((float) 7.9);
                FLBPDArrayList.add((float) 8.1);
                FLBPDArrayList.add((float) 8.2);
                FLBPDArrayList.add((float) 8.3);
                FLBPDArrayList.add((float) 8.4);
                FLBPDArrayList.add((float) 8.5);
                FLBPDArrayList.add((float) 8.6);
                FLBPDArrayList.add((float) 8.7);
                FLBPDArrayList.add((float) 8.8);
                FLBPDArrayList.add((float) 8.9);
                FLBPDArrayList.add((float) 9.0);
                FLBPDArrayList.add((float) 9.1);
                FLBPDArrayList.add((float) 9.2);
                FLBPDArrayList.add((float) 9.3);
                FLBPDArrayList.add((float) 9.4);
                FLBPDArrayList.add((float) 9.5);
                FLBPDArrayList.add((float) 9.6);
                FLBPDArrayList.add((float) 9.7);
                FLBPDArrayList.add((float) 9.8);
                FLBPDArrayList.add((float) 9.9);
                FLBPDArrayList.add((float) 10.0);
                FLBPDArrayList.add((float) 10.1);
                FLBPDArrayList.add((float) 10.2);

                FLBPDGAArrayList.add((float) 12.5438);
                FLBPDGAArrayList.add((float) 12.9608);
                FLBPDGAArrayList.add((float) 13.3913);
                FLBPDGAArrayList.add((float) 13.8352);
                FLBPDGAArrayList.add((float) 14.2925);
                FLBPDGAArrayList.add((float) 14.7632);
                FLBPDGAArrayList.add((float) 15.2473);
                FLBPDGAArrayList.add((float) 15.7448);
                FLBPDGAArrayList.add((float) 15.9986);
                FLBPDGAArrayList.add((float) 16.5163);
                FLBPDGAArrayList.add((float) 17.0473);
                FLBPDGAArrayList.add((float) 17.5917);
                FLBPDGAArrayList.add((float) 17.869);
                FLBPDGAArrayList.add((float) 18.4336);
                FLBPDGAArrayList.add((float) 19.0115);
                FLBPDGAArrayList.add((float) 19.6029);
                FLBPDGAArrayList.add((float) 19.9036);
                FLBPDGAArrayList.add((float) 20.5151);
                FLBPDGAArrayList.add((float) 21.1400);
                FLBPDGAArrayList.add((float) 21.4575);
                FLBPDGAArrayList.add((float) 22.1025);
                FLBPDGAArrayList.add((float) 22.7609);
                FLBPDGAArrayList.add((float) 23.0951);
                FLBPDGAArrayList.add((float) 23.7737);
                FLBPDGAArrayList.add((float) 24.1180);
                FLBPDGAArrayList.add((float) 24.8166);
                FLBPDGAArrayList.add((float) 25.1709);
                FLBPDGAArrayList.add((float) 25.8897);
                FLBPDGAArrayList.add((float) 26.2541);
                FLBPDGAArrayList.add((float) 26.9930);
                FLBPDGAArrayList.add((float) 27.3674);
                FLBPDGAArrayList.add((float) 27.7452);
                FLBPDGAArrayList.add((float) 28.5109);
                FLBPDGAArrayList.add((float) 28.8988);
                FLBPDGAArrayList.add((float) 29.2900);
                FLBPDGAArrayList.add((float) 30.0825);
                FLBPDGAArrayList.add((float) 30.4838);
                FLBPDGAArrayList.add((float) 30.8884);
                FLBPDGAArrayList.add((float) 31.2964);
                FLBPDGAArrayList.add((float) 31.7077);
                FLBPDGAArrayList.add((float) 32.5404);
                FLBPDGAArrayList.add((float) 32.9618);
                FLBPDGAArrayList.add((float) 33.3866);
                FLBPDGAArrayList.add((float) 33.8147);
                FLBPDGAArrayList.add((float) 34.2461);
                FLBPDGAArrayList.add((float) 34.6809);
                FLBPDGAArrayList.add((float) 35.1190);
                FLBPDGAArrayList.add((float) 35.5605);
                FLBPDGAArrayList.add((float) 36.0054);
                FLBPDGAArrayList.add((float) 36.4536);
                FLBPDGAArrayList.add((float) 36.9052);
                FLBPDGAArrayList.add((float) 37.3601);
                FLBPDGAArrayList.add((float) 37.8183);
                FLBPDGAArrayList.add((float) 38.2799);
                FLBPDGAArrayList.add((float) 38.7449);
                FLBPDGAArrayList.add((float) 39.2132);
                FLBPDGAArrayList.add((float) 39.6849);
                FLBPDGAArrayList.add((float) 40.1599);
                FLBPDGAArrayList.add((float) 40.6383);
                FLBPDGAArrayList.add((float) 41.1200);
                FLBPDGAArrayList.add((float) 41.6051);
                FLBPDGAArrayList.add((float) 42.0935);

                FLBPDFAArrayList.add((float) 10.5438);
                FLBPDFAArrayList.add((float) 10.9608);
                FLBPDFAArrayList.add((float) 11.3913);
                FLBPDFAArrayList.add((float) 11.8352);
                FLBPDFAArrayList.add((float) 12.2925);
                FLBPDFAArrayList.add((float) 12.7632);
                FLBPDFAArrayList.add((float) 13.2473);
                FLBPDFAArrayList.add((float) 13.7448);
                FLBPDFAArrayList.add((float) 13.9986);
                FLBPDFAArrayList.add((float) 14.5163);
                FLBPDFAArrayList.add((float) 15.0473);
                FLBPDFAArrayList.add((float) 15.5917);
                FLBPDFAArrayList.add((float) 15.869);
                FLBPDFAArrayList.add((float) 16.4336);
                FLBPDFAArrayList.add((float) 17.0115);
                FLBPDFAArrayList.add((float) 17.6029);
                FLBPDFAArrayList.add((float) 17.9036);
                FLBPDFAArrayList.add((float) 18.5151);
                FLBPDFAArrayList.add((float) 19.1400);
                FLBPDFAArrayList.add((float) 19.4575);
                FLBPDFAArrayList.add((float) 20.1025);
                FLBPDFAArrayList.add((float) 20.7609);
                FLBPDFAArrayList.add((float) 21.0951);
                FLBPDFAArrayList.add((float) 21.7737);
                FLBPDFAArrayList.add((float) 22.1180);
                FLBPDFAArrayList.add((float) 22.8166);
                FLBPDFAArrayList.add((float) 23.1709);
                FLBPDFAArrayList.add((float) 23.8897);
                FLBPDFAArrayList.add((float) 24.2541);
                FLBPDFAArrayList.add((float) 24.9930);
                FLBPDFAArrayList.add((float) 25.3674);
                FLBPDFAArrayList.add((float) 25.7452);
                FLBPDFAArrayList.add((float) 26.5109);
                FLBPDFAArrayList.add((float) 26.8988);
                FLBPDFAArrayList.add((float) 27.2900);
                FLBPDFAArrayList.add((float) 28.0825);
                FLBPDFAArrayList.add((float) 28.4838);
                FLBPDFAArrayList.add((float) 28.8884);
                FLBPDFAArrayList.add((float) 29.2964);
                FLBPDFAArrayList.add((float) 29.7077);
                FLBPDFAArrayList.add((float) 30.5404);
                FLBPDFAArrayList.add((float) 30.9618);
                FLBPDFAArrayList.add((float) 31.3866);
                FLBPDFAArrayList.add((float) 31.8147);
                FLBPDFAArrayList.add((float) 32.2461);
                FLBPDFAArrayList.add((float) 32.6809);
                FLBPDFAArrayList.add((float) 33.1190);
                FLBPDFAArrayList.add((float) 33.5605);
                FLBPDFAArrayList.add((float) 34.0054);
                FLBPDFAArrayList.add((float) 34.4536);
                FLBPDFAArrayList.add((float) 34.9052);
                FLBPDFAArrayList.add((float) 35.3601);
                FLBPDFAArrayList.add((float) 35.8183);
                FLBPDFAArrayList.add((float) 36.2799);
                FLBPDFAArrayList.add((float) 36.7449);
                FLBPDFAArrayList.add((float) 37.2132);
                FLBPDFAArrayList.add((float) 37.6849);
                FLBPDFAArrayList.add((float) 38.1599);
                FLBPDFAArrayList.add((float) 38.6383);
                FLBPDFAArrayList.add((float) 39.1200);
                FLBPDFAArrayList.add((float) 39.6051);
                FLBPDFAArrayList.add((float) 40.0935);
                break;
            }
        }
    }

    /**
     * Returns "---", leaving age and eddValue untouched, when the length lies below the first
     * measurement or above the last. Otherwise it sets age from the table, derives weeks and days
     * from it, and updates eddValue.
     */
    private String calculateAge(double y){
        if(y<FLBPDArrayList.get(0)){
            return("---");
        } else if (y>FLBPDArrayList.get(FLBPDArrayList.size()-1)){
            return("---");
        } else{
            // The scan stops at an exact match or at the first larger entry; an in-range y is
            // never below entry 0, so i − 1 is never negative when interpolating.
            for(int i=0; i<FLBPDArrayList.size(); i++){
                if(y==FLBPDArrayList.get(i)){
                    age=FLBPDGAArrayList.get(i);
                    break;
                } else if (y<FLBPDArrayList.get(i)){
                    // Linear interpolation between entries i − 1 and i. On the OB_FL table, y 1.0
                    // lies between 0.89625 and 1.0664, so age = 12.5 + 0.10375 × 0.5 / 0.17015 ≈
                    // 12.805.
                    age= FLBPDGAArrayList.get(i-1)+(y-FLBPDArrayList.get(i-1))*((FLBPDGAArrayList.get(i)-FLBPDGAArrayList.get(i-1))/(FLBPDArrayList.get(i)-FLBPDArrayList.get(i-1)));
                    break;
                }
            }
        }

        // Despite the name, the integer part counts whole weeks; the fraction times 7 is rounded
        // up to days, so 12.805 gives 5.63 → 6 and "12W 6D".
        int days= (int)Math.floor(age);
        double v = age - Math.floor(age);
        double v1 = 7 * v;
        int d = (int) Math.ceil(v1);
        // Rounding up can reach 7, which carries into the next week: 12.9 gives 6.3 → 7, so the
        // result becomes "13W 0D".
        if(d==7){
            d=0;
            days+=1;
        }
        // Total days are passed on: 12 weeks 6 days is 90.
        eddValue = calculateEDD(days*7+d);

        return   days +  "W " + d + "D";
    }

    /**
     * Adds 280 minus GADays days to the current device date and formats the result as
     * month/day/year. With 90 days it lands 190 days from today; more than 280 days gives a past
     * date.
     */
    private String calculateEDD(int GADays){
        String EDD ="";
        SimpleDateFormat sdf=new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        Calendar cal=Calendar.getInstance();
        int DueSecs=280*1-GADays;
        cal.add(Calendar.DATE,+DueSecs);

        EDD =sdf.format(cal.getTime());
        return EDD;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 17 dp at density 2.625 is
     * 44.625, giving 45.
     */
    private int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }
}
