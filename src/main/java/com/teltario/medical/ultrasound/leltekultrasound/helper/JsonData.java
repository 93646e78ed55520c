/*
 * Builds flat JSONObject records for drawing items: plain tag/value pairs, body marks,
 * annotations, distances, ellipses, arrows, marks, angles and polygons. The key constants declared
 * here keep the key names the same for every record. Each builder starts from a new empty object,
 * puts TAG first and then its own keys. Every number is turned into a string with "" + value, so a
 * reader must parse the text back rather than read numbers. No state is shared between calls, and
 * a JSONException is only printed, returning the object with whatever keys were put before the
 * failure.
 */
package com.teltario.medical.ultrasound.leltekultrasound.helper;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonData {
    /**
     * TAG is the first key every builder below puts, and it names the record; VALUE and INDEX are
     * used only by the two generic tag builders.
     */
    public static final String TAG = "tag";
    public static final String VALUE = "value";
    public static final String INDEX = "index";

    /**
     * Keys of the getBodyMark record: an icon path, a degree, a start point, an end point, a
     * circle point and a radius-like value, all stored as text.
     */
    public static final String ICON_PATH = "iconPath";
    public static final String DEGREE = "degree";
    public static final String DEGREE_START_X = "degreeStartX";
    public static final String DEGREE_START_Y = "degreeStartY";
    public static final String DEGREE_END_X = "degreeEndX";
    public static final String DEGREE_END_Y = "degreeEndY";
    public static final String DEGREE_CIRCLE_X = "degreeCircleX";
    public static final String DEGREE_CIRCLE_Y = "degreeCircleY";
    public static final String DEGREE_VALUE_R = "degreeValueR";

    /**
     * Annotation keys: one anchor point and the text itself.
     */
    public static final String ANN_POINT_X = "annPointX";
    public static final String ANN_POINT_Y = "annPointY";
    public static final String ANN_TEXT = "annText";

    /**
     * Distance keys: two end points and the measured length. DRAW_COLOR is also reused by the
     * ellipse, arrow, angle and polygon records.
     */
    public static final String DIST_POINT1_X = "distPoint1X";
    public static final String DIST_POINT1_Y = "distPoint1Y";
    public static final String DIST_POINT2_X = "distPoint2X";
    public static final String DIST_POINT2_Y = "distPoint2Y";
    public static final String DISTANCE = "distance";
    public static final String DRAW_COLOR = "drawColor";

    /**
     * Ellipse keys: four outline points, a middle point and the area. AREA is also reused by the
     * polygon record.
     */
    public static final String ELLI_POINT1_X = "elliPoint1X";
    public static final String ELLI_POINT1_Y = "elliPoint1Y";
    public static final String ELLI_POINT2_X = "elliPoint2X";
    public static final String ELLI_POINT2_Y = "elliPoint2Y";
    public static final String ELLI_POINT3_X = "elliPoint3X";
    public static final String ELLI_POINT3_Y = "elliPoint3Y";
    public static final String ELLI_POINT4_X = "elliPoint4X";
    public static final String ELLI_POINT4_Y = "elliPoint4Y";
    public static final String ELLI_POINT_MID_X = "elliPointMidX";
    public static final String ELLI_POINT_MID_Y = "elliPointMidY";
    public static final String AREA = "area";

    /**
     * Arrow keys: the two end points of the arrow.
     */
    public static final String ARR_POINT1_X = "arrPoint1X";
    public static final String ARR_POINT1_Y = "arrPoint1Y";
    public static final String ARR_POINT2_X = "arrPoint2X";
    public static final String ARR_POINT2_Y = "arrPoint2Y";

    /**
     * Mark keys: one position plus a resource identifier string.
     */
    public static final String RES_ID = "resId";
    public static final String MARK_POINT_X = "markPointX";
    public static final String MARK_POINT_Y = "markPointY";

    /**
     * Angle keys: the peak point, the left and right arm points and the angle value.
     */
    public static final String ANG_PEAK_X = "angPeakX";
    public static final String ANG_PEAK_Y = "angPeakY";
    public static final String ANG_LEFT_X = "angLeftX";
    public static final String ANG_LEFT_Y = "angLeftY";
    public static final String ANG_RIGHT_X = "angRightX";
    public static final String ANG_RIGHT_Y = "angRightY";
    public static final String ANGLE = "angle";

    /**
     * POLY_ALL_X and POLY_ALL_Y hold caller-built strings that are stored as given, with no
     * parsing or checks. The START and MOUSE keys hold single float coordinates.
     */
    public static final String POLY_ALL_X = "polyAllX";
    public static final String POLY_ALL_Y = "polyAllY";
    public static final String POLY_START_X = "polyStartX";
    public static final String POLY_START_Y = "polyStartY";
    public static final String POLY_MOUSE_X = "polyMouseX";
    public static final String POLY_MOUSE_Y = "polyMouseY";


    /**
     * Returns {"tag": tag, "value": value}. With org.json, putting a null value removes the key,
     * so a null value leaves an object holding only the tag.
     */
    public static JSONObject getTagValue(String tag, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put(TAG, tag);
            json.put(VALUE, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    /**
     * Works like getTagValue with an extra index key. All three arguments are already Strings, so
     * nothing is converted, and a null index or value leaves that key out.
     */
    public static JSONObject getTagIndexValue(String tag, String index, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put(TAG, tag);
            json.put(INDEX, index);
            json.put(VALUE, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Numbers become text here: a degree of 90 is stored as "90" and a startX of 12.5f as "12.5",
     * so readers must parse each value back.
     */
    public static JSONObject getBodyMark(String tag, String iconPath, int degree,
                                         float startX, float startY, float endX, float endY,
                                         float circleX, float circleY, float valueR) {
        JSONObject json = new JSONObject();
        try {
            json.put(TAG, tag);
            json.put(ICON_PATH, iconPath);
            json.put(DEGREE, "" + degree);
            json.put(DEGREE_START_X, "" + startX);
            json.put(DEGREE_START_Y, "" + startY);
            json.put(DEGREE_END_X, "" + endX);
            json.put(DEGREE_END_Y, "" + endY);
            json.put(DEGREE_CIRCLE_X, "" + circleX);
            json.put(DEGREE_CIRCLE_Y, "" + circleY);
            json.put(DEGREE_VALUE_R, "" + valueR);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The x and y floats are stored as text, while the text is stored as given, so a null text
     * leaves ANN_TEXT absent.
     */
    public static JSONObject getAnnotate(String tag, float x, float y, String text) {
        JSONObject json = new JSONObject();
        try {
            json.put(TAG, tag);
            json.put(ANN_POINT_X, "" + x);
            json.put(ANN_POINT_Y, "" + y);
            json.put(ANN_TEXT, text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Points are ints, so they arrive as whole-number text, while distance keeps its float form,
     * e.g. 3.25f is stored as "3.25". drawColor is stored as decimal int text, so an opaque red
     * 0xFFFF0000 appears as "-65536".
     */
    public static JSONObject getDistance(String tag, int point1X, int point1Y, int point2X, int point2Y, float distance, int drawColor) {
        JSONObject json = new JSONObject();
        try {
            json.put(TAG, tag);
            json.put(DIST_POINT1_X, "" + point1X);
            json.put(DIST_POINT1_Y, "" + point1Y);
            json.put(DIST_POINT2_X, "" + point2X);
            json.put(DIST_POINT2_Y, "" + point2Y);
            json.put(DISTANCE, "" + distance);
            json.put(DRAW_COLOR, "" + drawColor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Same layout as getDistance, with four outline points plus a middle point and an area in
     * place of the length. The area is stored as float text, so a non-finite value is kept as
     * "NaN" or "Infinity" instead of being rejected by JSONObject.
     */
    public static JSONObject getEllipse(String tag, int point1X, int point1Y, int point2X, int point2Y,
                                 int point3X, int point3Y, int point4X, int point4Y,
                                 int pointMidX, int pointMidY, float area, int drawColor) {
        JSONObject json = new JSONObject();
        try {
            json.put(TAG, tag);
            json.put(ELLI_POINT1_X, "" + point1X);
            json.put(ELLI_POINT1_Y, "" + point1Y);
            json.put(ELLI_POINT2_X, "" + point2X);
            json.put(ELLI_POINT2_Y, "" + point2Y);
            json.put(ELLI_POINT3_X, "" + point3X);
            json.put(ELLI_POINT3_Y, "" + point3Y);
            json.put(ELLI_POINT4_X, "" + point4X);
            json.put(ELLI_POINT4_Y, "" + point4Y);
            json.put(ELLI_POINT_MID_X, "" + pointMidX);
            json.put(ELLI_POINT_MID_Y, "" + pointMidY);
            json.put(AREA, "" + area);
            json.put(DRAW_COLOR, "" + drawColor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Two integer end points and the color, each converted to text.
     */
    public static JSONObject getArrow(String tag, int x1, int y1, int x2, int y2, int drawColor) {
        JSONObject json = new JSONObject();
        try {
            json.put(TAG, tag);
            json.put(ARR_POINT1_X, "" + x1);
            json.put(ARR_POINT1_Y, "" + y1);
            json.put(ARR_POINT2_X, "" + x2);
            json.put(ARR_POINT2_Y, "" + y2);
            json.put(DRAW_COLOR, "" + drawColor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }


    /**
     * resId is already a String, but "" + resId turns a null into the text "null" rather than
     * dropping the key, unlike the text in getAnnotate.
     */
    public static JSONObject getMark(String tag, int x, int y, String resId) {
        JSONObject json = new JSONObject();
        try {
            json.put(TAG, tag);
            json.put(MARK_POINT_X, "" + x);
            json.put(MARK_POINT_Y, "" + y);
            json.put(RES_ID, "" + resId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    /**
     * The point coordinates are floats and the angle is an int, so the angle always arrives as a
     * whole number; 45 is stored as "45".
     */
    public static JSONObject getAngle(String tag,
                                      float angPeakX, float angPeakY,
                                      float angLeftX, float angLeftY,
                                      float angRightX, float angRightY,
                                      int angle, int drawColor) {
        JSONObject json = new JSONObject();
        try {
            json.put(TAG, tag);
            json.put(ANG_PEAK_X, "" + angPeakX);
            json.put(ANG_PEAK_Y, "" + angPeakY);
            json.put(ANG_LEFT_X, "" + angLeftX);
            json.put(ANG_LEFT_Y, "" + angLeftY);
            json.put(ANG_RIGHT_X, "" + angRightX);
            json.put(ANG_RIGHT_Y, "" + angRightY);
            json.put(ANGLE, "" + angle);
            json.put(DRAW_COLOR, "" + drawColor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The two all-vertex strings go in unchanged, while the start, mouse and area floats and the
     * int color are converted to text.
     */
    public static JSONObject getPolygon(String tag,
                                      String polyAllX, String polyAllY,
                                      float polyStartX, float polyStartY,
                                      float polyMouseX, float polyMouseY,
                                      float area, int drawColor) {
        JSONObject json = new JSONObject();
        try {
            json.put(TAG, tag);
            json.put(POLY_ALL_X, polyAllX);
            json.put(POLY_ALL_Y, polyAllY);
            json.put(POLY_START_X, "" + polyStartX);
            json.put(POLY_START_Y, "" + polyStartY);
            json.put(POLY_MOUSE_X, "" + polyMouseX);
            json.put(POLY_MOUSE_Y, "" + polyMouseY);
            json.put(AREA, "" + area);
            json.put(DRAW_COLOR, "" + drawColor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
