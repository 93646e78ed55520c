/*
 * ListView adapter for a fixed array of language names that draws each row with a text label and a
 * check mark, emphasizing the single row whose index equals selected_pos. Rows are inflated once
 * and reused through convertView, so getView restyles every row on each call.
 */
package com.teltario.medical.ultrasound.leltekultrasound.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.medical.ultrasound.R;

public class LanguageListAdapter extends android.widget.BaseAdapter {

    /**
     * The value -1 matches no position, so no row is marked until a caller assigns an index and
     * the list redraws.
     */
    public int selected_pos = -1;
    private Context _context;
    private String[] languageList;
    private SharedPreferences sharedPreferences;

    public LanguageListAdapter(Context _context, String[] languageList) {
        this.languageList = languageList;
        this._context = _context;
    }

    @Override
    public int getCount() {
        return languageList.length;
    }

    @Override
    public Object getItem(int position) {
        return languageList[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null root, the layout params declared on the row layout's root element are
            // not applied.
            convertView = inflater.inflate(R.layout.language_list,null);
        }

        String language = languageList[position];

        TextView txvLanguage = (TextView)convertView.findViewById(R.id.txv_language);
        txvLanguage.setText(language);

        ImageView selectedSign = (ImageView)convertView.findViewById(R.id.selected_sign);

        // Both branches reset visibility, typeface and size because a reused row may still carry
        // the style of a row drawn before it.
        if (position == selected_pos) {
            //show the selected mark and emphasize the text
            selectedSign.setVisibility(View.VISIBLE);
            txvLanguage.setTypeface(Typeface.DEFAULT_BOLD);
            // getDimension already converts to pixels, so the size is applied in px to avoid
            // scaling it a second time.
            txvLanguage.setTextSize(TypedValue.COMPLEX_UNIT_PX, _context.getResources().getDimension(R.dimen.language_selected));
        } else {
            //hide the mark and use the normal text style
            selectedSign.setVisibility(View.GONE);
            txvLanguage.setTypeface(Typeface.DEFAULT);
            txvLanguage.setTextSize(TypedValue.COMPLEX_UNIT_PX, _context.getResources().getDimension(R.dimen.language_non_selected));
        }


        return convertView;
    }
}
