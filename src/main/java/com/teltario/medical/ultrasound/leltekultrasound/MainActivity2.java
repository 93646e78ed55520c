package com.teltario.medical.ultrasound.leltekultrasound;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.teltario.medical.ultrasound.R;

/** The scan screen, opened by the start screen when loading reaches 100 %. */
public class MainActivity2 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
    }
}
