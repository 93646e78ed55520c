package com.teltario.medical.ultrasound.leltekultrasound;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.teltario.medical.ultrasound.R;
import com.teltario.medical.ultrasound.leltekultrasound.customview.BodyMarkDiaplayView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.BodyMarkView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.BodyMarkWrapperView;
import com.teltario.medical.ultrasound.leltekultrasound.customview.MovableEditText;
import com.teltario.medical.ultrasound.leltekultrasound.model.CurrentPatientInfo;
import com.teltario.medical.ultrasound.leltekultrasound.model.PatientInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Annotations (the image's SHOW_EDIT and TOUCH broadcasts and the edit box) and the body mark on
 * the scan screen.
 */
public class AnnotateAndBodyMarkTest extends MeasureTest {

    private JSONObject label() {
        return us.getAllExportJsonAnnotate().get(0);
    }

    /** A point just inside the label's text, on screen. */
    private float[] onLabel() throws Exception {
        return new float[]{screenX(floatOf(label(), "annPointX")) + 10, screenY(floatOf(label(), "annPointY")) - 10};
    }

    @Test
    public void annotationIsAddedEditedMovedAndDeleted() throws Exception {
        open();
        freeze();
        MovableEditText box = activity.findViewById(R.id.edtAnnotate);
        activity.findViewById(R.id.btnAnnotate).performClick();
        idle(50);
        // the box opens where the label goes, a third into the image
        assertEquals(View.VISIBLE, box.getVisibility());
        assertTrue(us.keyboardOn);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) box.getLayoutParams();
        assertEquals(us.getWidth() / 3, lp.leftMargin, 2);
        box.setText("Liver");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.GONE, box.getVisibility());
        assertFalse(us.keyboardOn);
        assertEquals("Liver", label().getString("annText"));

        // a tap on the label opens it again; a touch on the image while typing commits it
        float[] at = onLabel();
        touch(us, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(us, MotionEvent.ACTION_UP, at[0], at[1]);
        idle(400);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals("Liver", box.getText().toString());
        box.setText("Liver cyst");
        touch(us, MotionEvent.ACTION_DOWN, 5, 5);
        idle(50);
        assertEquals(View.GONE, box.getVisibility());
        assertEquals("Liver cyst", label().getString("annText"));

        // dragged 50 px right and 30 px down
        float x0 = floatOf(label(), "annPointX"), y0 = floatOf(label(), "annPointY");
        at = onLabel();
        drag(us, at[0], at[1], at[0] + 50, at[1] + 30);
        assertEquals(x0 + 50 / matrixValues()[0], floatOf(label(), "annPointX"), 0.5);
        assertEquals(y0 + 30 / matrixValues()[4], floatOf(label(), "annPointY"), 0.5);

        // a long press shows the delete icon, a tap on it removes the label
        at = onLabel();
        touch(us, MotionEvent.ACTION_DOWN, at[0], at[1]);
        idle(700);
        touch(us, MotionEvent.ACTION_UP, at[0], at[1]);
        draw(us);
        Object annotations = ReflectionHelpers.getField(us, "annotateView");
        float dx = ReflectionHelpers.getField(annotations, "deleteX"), dy = ReflectionHelpers.getField(annotations, "deleteY");
        touch(us, MotionEvent.ACTION_DOWN, dx, dy);
        touch(us, MotionEvent.ACTION_UP, dx, dy);
        assertEquals(0, us.getAllExportJsonAnnotate().size());
    }

    /** The share of a square of the picture that has the colour, give or take JPEG's error. */
    private static float share(Bitmap picture, int left, int top, int size, int colour) {
        int hits = 0, all = 0;
        for (int x = left; x < left + size; x += 4) {
            for (int y = top; y < top + size; y += 4, all++) {
                int p = picture.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(colour)) + Math.abs(Color.green(p) - Color.green(colour))
                        + Math.abs(Color.blue(p) - Color.blue(colour)) < 30) hits++;
            }
        }
        return (float) hits / all;
    }

    @Test
    public void bodyMarkOfThePresetsPartIsPlacedRotatedAndCleared() throws Exception {
        open();
        // the Abdomen preset's icons (assets BodyMark_Icon/1/4700)
        RecyclerView grid = bodyMarks();
        assertEquals(2, grid.getAdapter().getItemCount());
        grid.getChildAt(0).findViewById(R.id.item_dialog_bodymark_iv).performClick();
        idle(50);
        BodyMarkWrapperView editor = activity.findViewById(R.id.bodyMarkWrapper);
        BodyMarkDiaplayView small = activity.findViewById(R.id.bodyMarkDisplay);
        assertEquals(View.VISIBLE, editor.getVisibility());
        assertEquals(View.VISIBLE, small.getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // the probe marker placed in the editor shows scaled by 80/140 on the small mark
        BodyMarkView big = editor.mBodyMarkView;
        touch(big, MotionEvent.ACTION_DOWN, 40, 50);
        touch(big, MotionEvent.ACTION_UP, 40, 50);
        float scale = 80f / 140f;
        assertEquals(40, big.getCircleCenter().x, 0.01);
        assertEquals(big.getCircleCenter().x * scale, small.mBodyMarkView.getCircleCenter().x, 0.5);
        assertEquals(big.getStartPoint().y * scale, small.mBodyMarkView.getStartPoint().y, 0.5);
        SeekBar rotate = ReflectionHelpers.getField(editor, "mSeekBar");
        rotate.setProgress(90);
        assertEquals(big.getDegress(), small.mBodyMarkView.getDegress());
        assertTrue(big.getDegress() != 0);

        // a tap on the image closes the editor, one on the small mark opens it
        touch(us, MotionEvent.ACTION_DOWN, 5, 5);
        touch(us, MotionEvent.ACTION_UP, 5, 5);
        idle(400);
        assertEquals(View.GONE, editor.getVisibility());
        activity.findViewById(R.id.bodyMarkClick).performClick();
        assertEquals(View.VISIBLE, editor.getVisibility());

        // saved with the editor open, the picture holds the small mark but not the editor
        int colour = ((BitmapDrawable) big.getDrawable()).getBitmap().getPixel(0, 0);
        int[] at = {editor.getLeft() + big.getLeft(), editor.getTop() + big.getTop(),
                small.getLeft() + small.mBodyMarkView.getLeft(), small.getTop() + small.mBodyMarkView.getTop()};
        activity.findViewById(R.id.btnSave).performClick();
        String[] images = new PatientInfo(activity).getPatientInfo(CurrentPatientInfo.getPatientId()).get_imagePath().split(",");
        Bitmap picture = BitmapFactory.decodeFile(images[images.length - 1]);
        assertTrue(share(picture, at[2], at[3], small.mBodyMarkView.getWidth(), colour) > 0.5);
        assertTrue(share(picture, at[0], at[1], big.getWidth(), colour) < 0.1);

        activity.findViewById(R.id.btnBodyMark).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bodymark_btnclear).performClick();
        assertEquals(View.GONE, small.getVisibility());
    }
}
