/*
 * Runs entrance and feedback animations on Android views through each view's ViewPropertyAnimator.
 * animate() and animateReport() move each held view 56dp down and make it fully transparent right
 * away. They then post delayed runnables on a lazily created Handler, so the views slide up and
 * fade in one after another, 100ms apart. The select and photo-frame methods act on views passed
 * in per call and notify the caller through ICallbackAnimation. The dp conversion depends on the
 * Context given at construction.
 */
package com.teltario.medical.ultrasound.leltekultrasound.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Handler;
import android.view.View;

public class PicEdtAnimImpl implements IAnimationDecorate {

    /**
     * viewCheckAll is set only by the five-view constructor; with the four-view one it stays null.
     */
    private View viewBar, viewDetail, viewDelete, viewCheckAll;
    /**
     * Created on first use by getHandler and then reused for every delayed start.
     */
    private Handler mHandler;
    private Context mContext;

    public PicEdtAnimImpl(Context context, View viewBar, View viewDetail, View viewDelete, View viewCheckAll) {
        this.viewBar = viewBar;
        this.viewDetail = viewDetail;
        this.viewDelete = viewDelete;
        this.viewCheckAll = viewCheckAll;
        this.mContext = context;
    }

    /**
     * Leaves viewCheckAll null, so instances built here belong with animateReport; animate()
     * reaches animateCheckAll, which dereferences that field.
     */
    public PicEdtAnimImpl(Context mContext, View viewBar, View viewDetail, View viewDelete) {
        this.viewBar = viewBar;
        this.viewDetail = viewDetail;
        this.viewDelete = viewDelete;
        this.mContext = mContext;
    }

    /**
     * The posts are delayed 200, 300, 400 and 500ms and each run lasts 200ms, so the last view
     * settles about 700ms after the call.
     */
    @Override
    public void animate() {
        animateBar();
        animateDetail();
        animateDelete();
        animateCheckAll();
    }

    /**
     * This is the entry point that does not touch viewCheckAll, so it fits instances made with the
     * four-view constructor.
     */
    @Override
    public void animateReport() {
        animateBar();
        animateDetail();
        animateDelete();
    }

    private void animateBar() {
        // The offset and transparency are applied before posting, so the view stays hidden below
        // its place during the 200ms wait instead of showing at rest and then jumping.
        viewBar.setTranslationY(getPxFromDP(56));
        viewBar.setAlpha(0f);

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                viewBar.animate().translationY(0).alpha(1).setDuration(200).start();
            }
        },200);
    }


    private void animateDetail() {
        viewDetail.setTranslationY(getPxFromDP(56));
        viewDetail.setAlpha(0f);
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                viewDetail.animate().translationY(0).alpha(1).setDuration(200).start();
            }
        },300);
    }

    private void animateDelete() {
        viewDelete.setTranslationY(getPxFromDP(56));
        viewDelete.setAlpha(0f);
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                viewDelete.animate().translationY(0).alpha(1).setDuration(200).start();
            }
        },400);
    }

    private void animateCheckAll() {
        viewCheckAll.setTranslationY(getPxFromDP(56));
        viewCheckAll.setAlpha(0f);

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                viewCheckAll.animate().translationY(0).alpha(1).setDuration(200).start();
            }
        },500);
    }


    /**
     * The callback fires when the shrink starts, not when the press effect finishes; the full
     * effect is 120ms down to 0.7 plus 120ms back to 1.
     */
    public void animateSelect(final View view, final ICallbackAnimation callback) {
        view.animate().scaleX(0.7f).scaleY(0.7f).alpha(0.7f).setDuration(120).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                callback.end();
            }



            @Override
            public void onAnimationEnd(Animator animation) {


                // The listener stays on the view's shared animator. Clearing it before the
                // spring-back starts keeps that and later animations from rerunning this handler.
                view.animate().setListener(null);

                view.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(120).start();
            }
        }).start();
    }

    /**
     * The background fades only to 0.6 alpha, not 1, while the mask and the image grow from half
     * size and half alpha to full over the same 200ms.
     */
    public void animatePhotoFrameEnter(View bgFrameReview,View maskFrameReview,View mImageViewImagePhotoFrame) {

        bgFrameReview.setAlpha(0f);
        bgFrameReview.animate().alpha(0.6f).setDuration(200).start();

        maskFrameReview.setAlpha(0.5f);
        maskFrameReview.setScaleX(0.5f);
        maskFrameReview.setScaleY(0.5f);

        maskFrameReview.animate().scaleX(1f).scaleY(1f).alpha(1).setDuration(200).start();


        mImageViewImagePhotoFrame.setAlpha(0.5f);
        mImageViewImagePhotoFrame.setScaleX(0.5f);
        mImageViewImagePhotoFrame.setScaleY(0.5f);

        mImageViewImagePhotoFrame.animate().scaleX(1f).scaleY(1f).alpha(1).setDuration(200).start();

    }

    /**
     * Only the image's animator carries the listener, so callback.end runs when its 200ms shrink
     * ends; the other two views use the same duration and finish at about the same moment. The
     * listener is then cleared so later animations on that view don't call back again.
     */
    public void animatePhotoFrameExit(View bgFrameReview,View maskFrameReview, final View mImageViewImagePhotoFrame,final ICallbackAnimation callback) {

        bgFrameReview.animate().alpha(0f).setDuration(200).start();
        maskFrameReview.animate().scaleX(0.5f).scaleY(0.5f).alpha(0).setDuration(200).start();
        mImageViewImagePhotoFrame.animate().scaleX(0.5f).scaleY(0.5f).alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                callback.end();
               mImageViewImagePhotoFrame.animate().setListener(null);
            }
        }).start();
    }

    /**
     * new Handler() binds to the Looper of the thread that first calls this, so the first
     * animation call must come from a thread that has one, normally the main thread; every posted
     * start then runs there.
     */
    private Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler();
        }
        return mHandler;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before the int cast truncates: 56dp at density
     * 1.33125 gives 74.55, plus 0.5 is 75.05, so 75 instead of a truncated 74.
     */
    public int getPxFromDP(int dp) {
        int px = (int) (dp * this.mContext.getResources().getDisplayMetrics().density + 0.5f);
        return px;
    }
}
