/*
 * Generic RecyclerView adapter base that inflates every row from one layout resource into a
 * BaseViewHolder and hands the binding of each position to a subclass through doOnBindViewHolder.
 * The item list is held by the reference passed in, and getItemCount reads its current size. The
 * selected and lastSelected indices are kept for subclasses and are set together through
 * setLastItem.
 */
package com.teltario.medical.ultrasound.leltekultrasound.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class BaseAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {
    private Context mContext;
    protected List<T> list;

    private OnItemClickListener listener;
    private OnItemLongClickListener longClickListener;
    private OnItemSelectedListener selectedListener;

    private int resLayout;
    protected int selected;
    protected int lastSelected;


    public int getLastItem(){
        return lastSelected;
    }

    /**
     * Sets both indices to the same value, so getLastItem returns id right after this call.
     */
    public void setLastItem(int id){
        this.selected = id;
        lastSelected = id;
    }

    public BaseAdapter(Context context, List<T> list, int resLayout) {
        mContext = context;
        this.list = list;
        this.resLayout = resLayout;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against parent without attaching gives the row the parent's layout params,
        // while RecyclerView attaches the view itself.
        View itemView = LayoutInflater.from(mContext).inflate(resLayout, parent, false);
        return new BaseViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, final int position) {
        doOnBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public abstract void doOnBindViewHolder(final BaseViewHolder holder, final int position);

    public interface OnItemClickListener{
        void click(View view, int position);
    }

    public interface OnItemLongClickListener{
        void longClick(View view, int position);
    }

    public interface OnItemSelectedListener{
        void selected(View view, int position);
    }
}
