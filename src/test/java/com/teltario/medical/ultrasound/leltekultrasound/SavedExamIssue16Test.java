package com.teltario.medical.ultrasound.leltekultrasound;

import android.widget.EditText;
import android.widget.ImageView;

import com.teltario.medical.ultrasound.R;

import org.junit.Test;

/**
 * Saved exams made through the app (patient screen, scan screen, Save image) and opened from
 * Review on the start screen (issue 16).
 */
public class SavedExamIssue16Test extends MeasureTest {

    /** A patient saved on the patient screen; the images saved next join the exam. */
    private static void newPatient(String mrn, String lastName) throws Exception {
        PatientActivity patient = PatientActivityTest.openFromStartScreen().get();
        ((EditText) patient.findViewById(R.id.edtMrn)).setText(mrn);
        ((EditText) patient.findViewById(R.id.edtLastName)).setText(lastName);
        patient.findViewById(R.id.imgSave).performClick();
    }

    @Test
    public void theExamsImagesShowTheirThumbnails() throws Exception {
        newPatient("1601", "Thumb");
        open();
        activity.findViewById(R.id.btnSave).performClick();
        SavedExamActivity saved = SavedExamActivityTest.open();

        ImageView thumbnail = SavedExamActivityTest.cell(saved, R.id.saved_exam_recyclerview_img, 0).findViewById(R.id.item_saved_exam_iv);
        // Glide loads it from its own threads, once the thumbnail has a size
        waitFor(() -> thumbnail.getDrawable() != null);
    }
}
