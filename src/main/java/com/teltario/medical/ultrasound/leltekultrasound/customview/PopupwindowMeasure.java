/*
 * Shows a popup of measurement and annotation tool buttons and reports which one was tapped. init
 * inflates the layout, gives each button an OnItemClick with a fixed action code and shows the
 * window. startPopUpWindow then hides every tool and reveals only the group for the given type.
 * setScreenSplitORBladderDistance and setTabBackground adjust one button's label and the tab
 * styling. Every method besides init reads the view that init inflates, so init must run first;
 * taps go to the ICallback passed to init.
 */
package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltario.medical.ultrasound.R;

public class PopupwindowMeasure extends PopupWindow {
    /**
     * Menu type codes compared with the type argument of startPopUpWindow. They are separate from
     * the click action codes: type 3 selects the PW group, while action 3 is the distance button.
     */
    private final int ANNOTATE = 1;
    private final int MEASURE = 2;
    private final int PWMEASURE = 3;
    private final int MMEASURE = 4;
    private final int BLADDERMEASURE = 5;
    private final int BLADDERANNOTATE = 6;
    private final int OBMIDLATEMEASURE = 8;
    private final int OBEARLYMEASURE = 9;
    private final int SCREENSPLITEXPORT = 7;
    private final int MSKMEASURE = 10;
    private final int CARDIAC = 11;
    private final int CCASTENOSISMEASURE = 12;
    private ICallback iCallback;
    /**
     * Written only by setType; startPopUpWindow picks the visible group from its own parameter,
     * not from this field.
     */
    private int type; // 1.annotate 2.general measurement 3.pw measurement

    private View view;
    /**
     * Width of lytMeasureTool measured while the general tab is active. Because it is static,
     * every instance shares it and a value recorded by an earlier popup carries over. 0 means
     * nothing has been recorded yet.
     */
    private static int lytMeasureToolWidth = 0;

    /**
     * Must run before any other method, because it creates the content view they all look up.
     * location needs at least two elements, x then y, in pixels.
     */
    public void init(Context context, int[] location, ICallback iCallback) {
        this.iCallback = iCallback;
        // Inflated without a parent, so the layout root's own size params are not applied; the
        // WRAP_CONTENT size set on the popup below governs it.
        this.view = LayoutInflater.from(context).inflate(R.layout.popup_measure, null);
        setContentView(view);
        setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0x00000000));

        // 150 dp converted to pixels for the screen density, e.g. 300 px at density 2.0, so the
        // horizontal shift is the same physical distance on any screen.
        int offsetX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, context.getResources().getDisplayMetrics());
        // Each button gets its own action code, which is passed unchanged to onPositionClick. 100
        // and 101 are the two tabs and the rest are tool codes, which follow neither the order of
        // the views nor the type constants.
        view.findViewById(R.id.tvGeneral).setOnClickListener(new OnItemClick(100));
        view.findViewById(R.id.tvPresetName).setOnClickListener(new OnItemClick(101));
        view.findViewById(R.id.tvCancel).setOnClickListener(new OnItemClick(1));
        view.findViewById(R.id.tvEllipse).setOnClickListener(new OnItemClick(2));
        view.findViewById(R.id.tvDistance).setOnClickListener(new OnItemClick(3));
        view.findViewById(R.id.tvStar).setOnClickListener(new OnItemClick(4));
        view.findViewById(R.id.tvArrow).setOnClickListener(new OnItemClick(5));
        view.findViewById(R.id.tvUp).setOnClickListener(new OnItemClick(6));
        view.findViewById(R.id.tvDown).setOnClickListener(new OnItemClick(7));
        view.findViewById(R.id.tvPWMeasureSTHR).setOnClickListener(new OnItemClick(8));
        view.findViewById(R.id.tvPWMeasureRPE).setOnClickListener(new OnItemClick(9));
        view.findViewById(R.id.tvPWMeasurePI).setOnClickListener(new OnItemClick(10));
        view.findViewById(R.id.tvPWMeasureVTI).setOnClickListener(new OnItemClick(11));
        view.findViewById(R.id.tvPWMeasureEARatio).setOnClickListener(new OnItemClick(33));
        view.findViewById(R.id.tvMMeasure).setOnClickListener(new OnItemClick(12));
        view.findViewById(R.id.tvAngle).setOnClickListener(new OnItemClick(13));
        view.findViewById(R.id.tvIMT).setOnClickListener(new OnItemClick(14));
        view.findViewById(R.id.tvPolygon).setOnClickListener(new OnItemClick(15));
        view.findViewById(R.id.tvVolumeL).setOnClickListener(new OnItemClick(16));
        view.findViewById(R.id.tvVolumeR).setOnClickListener(new OnItemClick(17));
        view.findViewById(R.id.tvLeft).setOnClickListener(new OnItemClick(18));
        view.findViewById(R.id.tvRight).setOnClickListener(new OnItemClick(19));
        view.findViewById(R.id.tvAC).setOnClickListener(new OnItemClick(20));
        view.findViewById(R.id.tvHC).setOnClickListener(new OnItemClick(21));
        view.findViewById(R.id.tvFL).setOnClickListener(new OnItemClick(22));
        view.findViewById(R.id.tvBPD).setOnClickListener(new OnItemClick(23));
        view.findViewById(R.id.tvQ1).setOnClickListener(new OnItemClick(34));
        view.findViewById(R.id.tvQ2).setOnClickListener(new OnItemClick(35));
        view.findViewById(R.id.tvQ3).setOnClickListener(new OnItemClick(36));
        view.findViewById(R.id.tvQ4).setOnClickListener(new OnItemClick(37));
        view.findViewById(R.id.tvCRL).setOnClickListener(new OnItemClick(24));
        view.findViewById(R.id.tvGS).setOnClickListener(new OnItemClick(25));
        view.findViewById(R.id.tvEDArea).setOnClickListener(new OnItemClick(28));
        view.findViewById(R.id.tvEDLength).setOnClickListener(new OnItemClick(29));
        view.findViewById(R.id.tvESArea).setOnClickListener(new OnItemClick(30));
        view.findViewById(R.id.tvESLength).setOnClickListener(new OnItemClick(31));
        view.findViewById(R.id.tvHipJoint).setOnClickListener(new OnItemClick(27));
        view.findViewById(R.id.tvVentricleMeasure).setOnClickListener(new OnItemClick(26));
        view.findViewById(R.id.tvCCAStenosis).setOnClickListener(new OnItemClick(38));
        Point point = new Point();
        point.x = location[0];
        point.y = location[1];
        // showAtLocation needs a view attached to a window for its token. The activity's decor
        // view is used when the context is an Activity; otherwise the popup's own content view is
        // used.
        View anchor = context instanceof Activity ? ((Activity) context).getWindow().getDecorView() : view;
        // Gravity 0 is no gravity, which PopupWindow treats as top-left, so the offsets count from
        // the window origin. For example, location (200, 400) at density 2.0 places the popup at
        // (500, 350). The 50 is raw pixels, not dp.
        showAtLocation(anchor, 0, point.x + offsetX, point.y - 50);
    }

    /**
     * Stores the value only and changes no visibility; showing a tool group is done by
     * startPopUpWindow.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * presetName must be non-null because isEmpty is called on it. The method can be called again
     * on the same window, since it first hides every tool and nothing from an earlier type stays
     * visible. A type that matches no constant, such as 0, leaves all tools hidden and shows only
     * the tabs when a preset name is given.
     */
    public void startPopUpWindow(int type, String presetName) {

        LinearLayout lytMeasureList1,lytMeasureList2;
        lytMeasureList1 = (LinearLayout) view.findViewById(R.id.lytMeasureList);
        lytMeasureList2 = (LinearLayout) view.findViewById(R.id.lytMeasureList2);

        // An empty preset name means there is no preset tab: both tabs are hidden and the lists
        // use measure_bg. Otherwise both tabs show, the preset tab carries the name, and the lists
        // turn grey.
        if(presetName.isEmpty()) {
            view.findViewById(R.id.tvGeneral).setVisibility(View.GONE);
            view.findViewById(R.id.tvPresetName).setVisibility(View.GONE);

            lytMeasureList1.setBackgroundResource(R.color.measure_bg);
            lytMeasureList2.setBackgroundResource(R.color.measure_bg);
        }
        else {
            view.findViewById(R.id.tvGeneral).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvPresetName).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tvPresetName)).setText(presetName);

            lytMeasureList1.setBackgroundResource(R.color.grey_400);
            lytMeasureList2.setBackgroundResource(R.color.grey_400);
        }

        // Hide every tool first, including the second row lytMeasureList2, so each branch below
        // only has to reveal its own group.
        view.findViewById(R.id.tvCancel).setVisibility(View.GONE);
        view.findViewById(R.id.tvEllipse).setVisibility(View.GONE);
        view.findViewById(R.id.tvDistance).setVisibility(View.GONE);
        view.findViewById(R.id.tvArrow).setVisibility(View.GONE);
        view.findViewById(R.id.tvStar).setVisibility(View.GONE);
        view.findViewById(R.id.tvUp).setVisibility(View.GONE);
        view.findViewById(R.id.tvDown).setVisibility(View.GONE);
        view.findViewById(R.id.tvLeft).setVisibility(View.GONE);
        view.findViewById(R.id.tvRight).setVisibility(View.GONE);
        view.findViewById(R.id.tvMMeasure).setVisibility(View.GONE);
        view.findViewById(R.id.tvVentricleMeasure).setVisibility(View.GONE);
        view.findViewById(R.id.tvPWMeasureSTHR).setVisibility(View.GONE);
        view.findViewById(R.id.tvPWMeasureRPE).setVisibility(View.GONE);
        view.findViewById(R.id.tvPWMeasurePI).setVisibility(View.GONE);
        view.findViewById(R.id.tvPWMeasureVTI).setVisibility(View.GONE);
        view.findViewById(R.id.tvPWMeasureEARatio).setVisibility(View.GONE);
        view.findViewById(R.id.tvAngle).setVisibility(View.GONE);
        view.findViewById(R.id.tvHipJoint).setVisibility(View.GONE);
        view.findViewById(R.id.tvPolygon).setVisibility(View.GONE);
        view.findViewById(R.id.tvIMT).setVisibility(View.GONE);
        view.findViewById(R.id.tvVolumeL).setVisibility(View.GONE);
        view.findViewById(R.id.tvVolumeR).setVisibility(View.GONE);
        view.findViewById(R.id.tvAC).setVisibility(View.GONE);
        view.findViewById(R.id.tvHC).setVisibility(View.GONE);
        view.findViewById(R.id.tvFL).setVisibility(View.GONE);
        view.findViewById(R.id.tvBPD).setVisibility(View.GONE);
        view.findViewById(R.id.lytMeasureList2).setVisibility(View.GONE);
        view.findViewById(R.id.tvQ1).setVisibility(View.GONE);
        view.findViewById(R.id.tvQ2).setVisibility(View.GONE);
        view.findViewById(R.id.tvQ3).setVisibility(View.GONE);
        view.findViewById(R.id.tvQ4).setVisibility(View.GONE);
        view.findViewById(R.id.tvCRL).setVisibility(View.GONE);
        view.findViewById(R.id.tvGS).setVisibility(View.GONE);
        view.findViewById(R.id.tvEDArea).setVisibility(View.GONE);
        view.findViewById(R.id.tvEDLength).setVisibility(View.GONE);
        view.findViewById(R.id.tvESArea).setVisibility(View.GONE);
        view.findViewById(R.id.tvESLength).setVisibility(View.GONE);
        view.findViewById(R.id.tvCCAStenosis).setVisibility(View.GONE);

        // At most one branch matches. ANNOTATE and BLADDERANNOTATE show only direction buttons and
        // no Cancel; every other group includes Cancel.
        if (type == ANNOTATE) {
            view.findViewById(R.id.tvUp).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvDown).setVisibility(View.VISIBLE);
        } else if (type == MEASURE) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvAngle).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvEllipse).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvDistance).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvArrow).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvStar).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvPolygon).setVisibility(View.VISIBLE);

        } else if (type == PWMEASURE) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvPWMeasureSTHR).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvPWMeasureRPE).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvPWMeasurePI).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvPWMeasureVTI).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvPWMeasureEARatio).setVisibility(View.VISIBLE);

        } else if (type == MMEASURE) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvEllipse).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvDistance).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvMMeasure).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvVentricleMeasure).setVisibility(View.VISIBLE);
        } else if (type == BLADDERMEASURE) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvVolumeL).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvVolumeR).setVisibility(View.VISIBLE);
        } else if (type == BLADDERANNOTATE) {
            view.findViewById(R.id.tvLeft).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
        } else if (type == OBMIDLATEMEASURE) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvAC).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvHC).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvFL).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvBPD).setVisibility(View.VISIBLE);
            // Only the OBMIDLATEMEASURE group reveals the second row, which holds Q1 to Q4.
            view.findViewById(R.id.lytMeasureList2).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvQ1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvQ2).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvQ3).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvQ4).setVisibility(View.VISIBLE);
        } else if(type == OBEARLYMEASURE) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvCRL).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvGS).setVisibility(View.VISIBLE);
        }
        else if(type == SCREENSPLITEXPORT) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvVolumeR).setVisibility(View.VISIBLE);
        }
        else if(type == CARDIAC) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvEDArea).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvEDLength).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvESArea).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvESLength).setVisibility(View.VISIBLE);
        }
        else if(type == MSKMEASURE) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvHipJoint).setVisibility(View.VISIBLE);
        }
        else if(type == CCASTENOSISMEASURE) {
            view.findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvCCAStenosis).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Relabels tvVolumeR, the button shared by BLADDERMEASURE and SCREENSPLITEXPORT; tvVolumeL is
     * looked up but left as it is. The icon goes in the top slot of the left, top, right, bottom
     * compound drawables, so it sits above the text.
     */
    public void setScreenSplitORBladderDistance(Context context,boolean isBladder){
        TextView tvBladderL = (TextView) view.findViewById(R.id.tvVolumeL);
        TextView tvBladderR = (TextView) view.findViewById(R.id.tvVolumeR);

        if (isBladder) {
            tvBladderR.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_measure_volume_r, 0, 0);
            tvBladderR.setText(context.getString(R.string.bladder_r));
        }else {
            tvBladderR.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_measure_distance_dr, 0, 0);
            tvBladderR.setText(context.getString(R.string.distance));
        }
    }

    /**
     * Marks one tab as selected and the other as released, and controls the width of
     * lytMeasureTool. The general tab lets the tool area wrap its content and records that width.
     * The preset tab then pins the area to the recorded width, so it keeps the width it had under
     * the general tab.
     */
    public void setTabBackground(boolean isGeneral) {
        TextView tvGeneral,tvPresetName;
        tvGeneral = (TextView) view.findViewById(R.id.tvGeneral);
        tvPresetName = (TextView) view.findViewById(R.id.tvPresetName);

        if(isGeneral) {
            // The layout params are changed in place, so requestLayout is needed for the new width
            // to take effect.
            view.findViewById(R.id.lytMeasureTool).getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
            view.findViewById(R.id.lytMeasureTool).requestLayout();

            // add to first pending queue and it will run after first do layout and measure.
            view.findViewById(R.id.lytMeasureTool).post(new Runnable() {
                @Override
                public void run() {
                    // Posted, so it runs after the layout pass requested above and reads the
                    // wrapped width. Reading it directly would return the width from the previous
                    // measurement.
                    lytMeasureToolWidth = view.findViewById(R.id.lytMeasureTool).getMeasuredWidth();
                }
            });

            tvPresetName.setBackgroundResource(R.drawable.measure_bg_release);
            tvGeneral.setBackgroundResource(R.drawable.measure_bg_select);
        }
        else {
            // Skipped while no width has been recorded, e.g. when the preset tab is selected
            // before the general tab has ever been shown in any instance; the current width then
            // stays.
            if(lytMeasureToolWidth>0){
                view.findViewById(R.id.lytMeasureTool).getLayoutParams().width = lytMeasureToolWidth;
                view.findViewById(R.id.lytMeasureTool).requestLayout();
            }

            tvPresetName.setBackgroundResource(R.drawable.measure_bg_select);
            tvGeneral.setBackgroundResource(R.drawable.measure_bg_release);
        }
    }

    /**
     * Click listener holding one fixed action code. It calls the callback before dismiss, so the
     * receiver handles the tap while the popup is still showing.
     */
    private class OnItemClick implements View.OnClickListener {
        int action;

        OnItemClick(int action) {
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            if(action== 100 || action==101) // tab clicks keep the window open
                iCallback.onPositionClick(action);
            else {
                // Tool taps close the popup after reporting, so each showing yields at most one
                // tool choice.
                iCallback.onPositionClick(action);
                dismiss();
            }
        }
    }

    /**
     * Receives the tap code, which is the number given to OnItemClick for that button in init.
     */
    public interface ICallback {
        void onPositionClick(int action);
    }
}
