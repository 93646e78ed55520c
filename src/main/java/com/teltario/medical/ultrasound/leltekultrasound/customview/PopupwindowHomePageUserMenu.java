/*
 * Builds a focusable user-menu popup from the popup_user_menu layout and shows it as soon as init
 * runs, offset from the given screen coordinates. Each menu item reports its action code, 1 or 2,
 * through the callback and then dismisses the popup. startPopUpWindow uses the view inflated in
 * init, so it must be called after init.
 */
package com.teltario.medical.ultrasound.leltekultrasound.customview;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.teltario.medical.ultrasound.R;

/**
 * PopupwindowHomePageUserMenu
 * @class PopupwindowHomePageUserMenu
 */
public class PopupwindowHomePageUserMenu extends PopupWindow {

	//region [Variable : Views]
	private View view;
	//endregion

	//region Private member variables
	private PopupUserMenICallback iUserMenuCallback;
	private final int GENERAL = 1;
	private final int NON_MANUAL = 2;
	private int type;
	//endregion

	//region Interface : PopupUserMenICallback
	public interface PopupUserMenICallback {

		void onUserMenuClick(int action);
	}
	//endregion

	//region [Function : init] -- PopupWindow
	public void init(Context context, int[] xyOffset, PopupUserMenICallback userMenuCallback){

		iUserMenuCallback = userMenuCallback;

		LayoutInflater inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.popup_user_menu, null);
		this.setContentView(view);
		this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		this.setBackgroundDrawable(dw);

		// Converts dp to pixels for the current density; the cast truncates, so 35 dp at density 2
		// gives 70 px.
		int heightY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, context.getResources().getDisplayMetrics());
		int widthX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());

		//region [Set menu item click listeners]
		view.findViewById(R.id.txvMenuUserManual).setOnClickListener(new OnItemClick(GENERAL));
		view.findViewById(R.id.txvMenuUserSettings).setOnClickListener(new OnItemClick(NON_MANUAL));
		//endregion
		//Show popup menu
		Point anchor = new Point();
		anchor.x = xyOffset[0];
		anchor.y = xyOffset[1];
		// With NO_GRAVITY the popup's top-left lands at the anchor shifted left by widthX and down
		// by heightY, e.g. anchor (500, 100) at density 2 gives (380, 170).
		this.showAtLocation(findParentView(context), Gravity.NO_GRAVITY, anchor.x - widthX, anchor.y + heightY);
	}

	/**
	 * Unwraps ContextWrapper layers until an Activity is found and uses its decor view; if none is
	 * reached, the popup's own content view is returned.
	 */
	private View findParentView(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return ((Activity) context).getWindow().getDecorView();
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return view;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * The parameter, not the field set by setType, decides visibility: settings always shows, and
	 * manual shows only for GENERAL.
	 */
	public void startPopUpWindow(int type) {
		view.findViewById(R.id.txvMenuUserSettings).setVisibility(View.VISIBLE);
		if (type == GENERAL) {
			view.findViewById(R.id.txvMenuUserManual).setVisibility(View.VISIBLE);
		} else if (type == NON_MANUAL) {
			view.findViewById(R.id.txvMenuUserManual).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.txvMenuUserManual).setVisibility(View.GONE);
		}
	}
	//endregion

	//region [Class : OnItemClick] -- Handle PopupView button click event
	private class OnItemClick implements View.OnClickListener {

		int action;
		OnItemClick(int act) {
			action = act;
		}

		@Override
		public void onClick(View v) {
			// The action is reported before dismissing, so the callback runs while the popup is
			// still showing.
			iUserMenuCallback.onUserMenuClick(action);
			dismiss();
		}
	}
	//endregion
}
