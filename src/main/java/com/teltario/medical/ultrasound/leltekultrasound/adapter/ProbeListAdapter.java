/*
 * ListView adapter for probe names that shows each name with a type label and icon derived from
 * the name, plus a marker on the row matching the probe last stored in the LastTimeProbe
 * preferences. getView calls resolveProbeType, which writes its result into two shared fields that
 * getView then reads, so the two steps must stay in that order. setLastTimeProbe and
 * getLastTimeProbe write and read the same preference key that getView compares against.
 */
package com.teltario.medical.ultrasound.leltekultrasound.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.medical.ultrasound.R;

import java.util.ArrayList;
import java.util.List;

public class ProbeListAdapter extends android.widget.BaseAdapter {

    private Context _context;
    /**
     * Replaced by the constructor's list reference; getCount and getView read whichever list the
     * caller passed in.
     */
    private List<String> ultraProbeList = new ArrayList<>();
    private SharedPreferences sharedPreferences;
    /**
     * Scratch results of resolveProbeType, overwritten for each row drawn; they carry no meaning
     * between getView calls.
     */
    private String ultraProbeType = "";
    private int ultraProbeImageID = 0;

    public ProbeListAdapter(Context _context, List<String> ultraProbeList) {
        this.ultraProbeList = ultraProbeList;
        this._context = _context;
        sharedPreferences = _context.getSharedPreferences("LastTimeProbe", Context.MODE_PRIVATE);
    }

    @Override
    public int getCount() {
        return ultraProbeList.size();
    }

    @Override
    public Object getItem(int position) {
        return ultraProbeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_probe_list,null);
        }

        String ultraProbeName = ultraProbeList.get(position);

        TextView txvProbeName = (TextView)convertView.findViewById(R.id.txvProbeName);
        txvProbeName.setText(ultraProbeName);

        // Must run before the type text and icon are set, or the row would show values left over
        // from the previous row.
        resolveProbeType(ultraProbeName);
        TextView txvProbeType = (TextView)convertView.findViewById(R.id.txvProbeType);
        txvProbeType.setText(ultraProbeType);

        ImageView img_probe_type = (ImageView)convertView.findViewById(R.id.imgProbeType);
        img_probe_type.setImageResource(ultraProbeImageID);

        TextView txvLastTimeProbe = (TextView) convertView.findViewById(R.id.txvLastTimeProbe);

        // Re-read from preferences for every row, so a newly stored name shows its marker once the
        // list is redrawn.
        if (ultraProbeName.equals(sharedPreferences.getString("LastTimeProbe", ""))){
            txvLastTimeProbe.setVisibility(View.VISIBLE);
        }else {
            txvLastTimeProbe.setVisibility(View.GONE);
        }

        return convertView;
    }



    // The probe type is derived from the numeric second dash-separated part of the name.
    private void resolveProbeType(String _s){


        // split drops trailing empty parts, so "X-48-" yields two parts and falls into the None
        // case below.
        String s[] = _s.split("-");
        if (s.length < 3){
            ultraProbeType = "None";
            ultraProbeImageID = R.drawable.ic_convex;
            return;
        }

        // A second part that is not an integer, e.g. "A-B-C" or "A--C", is treated as an unknown
        // code. Leading zeros parse away, so "X-048-1" reads as 48.
        int probePosition;
        try {
            // Example: "P-48-1" splits into three parts, the second parses to 48, and the row
            // reads Linear with the linear icon.
            probePosition = Integer.parseInt(_s.split("-")[1]);
        } catch (NumberFormatException e) {
            probePosition = -1;
        }
        // Linear array
        if (probePosition == 48 || probePosition == 49 || probePosition == 501 || probePosition == 149 || probePosition == 8049 || probePosition == 51 || probePosition == 491) {
            ultraProbeType = "Linear";
            ultraProbeImageID = R.drawable.ic_linear;

        // Convex array
        }else if (probePosition == 47 || probePosition == 147 || probePosition == 42 || probePosition == 43 || probePosition == 441
                || probePosition == 8042 || probePosition == 8043 || probePosition == 439 || probePosition == 431) {
            ultraProbeType = "Convex";
            ultraProbeImageID = R.drawable.ic_convex;

        // Micro-convex
        }else if (probePosition == 45 || probePosition == 46 || probePosition == 8046|| probePosition == 146) {
            ultraProbeType = "Micro Convex";
            ultraProbeImageID = R.drawable.ic_micro_convex;

        // Phased array
        }else if (probePosition == 21 || probePosition == 22 || probePosition == 23 || probePosition == 8023 || probePosition == 123) {
            ultraProbeType = "Phased Array";
            ultraProbeImageID = R.drawable.ic_phased_array;

        // Endocavity
        }else if (probePosition == 57 || probePosition == 8057 || probePosition == 157) {
            ultraProbeType = "Endocavity";
            ultraProbeImageID = R.drawable.ic_endo;
        }else {
            // Any code not listed in the branches above, including -1 from a failed parse, gets
            // the same fallback as a name with too few parts.
            ultraProbeType = "None";
            ultraProbeImageID = R.drawable.ic_convex;
        }
    }

    public void setLastTimeProbe(String ssid){
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so
        // getLastTimeProbe returns the new value immediately.
        sharedPreferences.edit().putString("LastTimeProbe", ssid).apply();
    }
    public String getLastTimeProbe(){
        return sharedPreferences.getString("LastTimeProbe", "");
    }
}
