/*
 * Row holder that memoizes child-view lookups by id, so repeated binds of a recycled row skip
 * findViewById.
 */
package com.teltario.medical.ultrasound.leltekultrasound.adapter;

import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    public View itemView;
    private SparseArray<View> array;

    public BaseViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        array = new SparseArray<>();
    }

    public View findView(int resID) {
        View rtn = array.get(resID);
        // A lookup that finds no view caches null, so that id is searched again on every call.
        if (rtn == null) {
            rtn = itemView.findViewById(resID);
            array.put(resID, rtn);
        }
        return rtn;
    }
}
