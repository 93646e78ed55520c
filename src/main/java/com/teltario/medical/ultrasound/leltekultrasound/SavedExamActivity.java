package com.teltario.medical.ultrasound.leltekultrasound;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.teltario.medical.ultrasound.R;

/** The saved exams, opened by the start screen's review button. */
public class SavedExamActivity extends AppCompatActivity {

    /** True while the DICOM send screen was opened from here, so it hides End Exam. */
    public static boolean isFromSavedExamActivityPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_exam);
    }
}
