/*
 * Base for dialog fragments that take up most of the screen. onCreateDialog removes the title bar
 * and applies the window animation the subclass picks. onResume then sizes the window to 90% of
 * the display in each direction and centres it. It also moves the visible background onto the
 * content view, padded by one twentieth of the dialog's size.
 */
package eu.obdalia.basebuilder.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import eu.obdalia.basebuilder.R;

public abstract class BBDialog extends DialogFragment {

	/**
	 * Returns a window animation style resource; 0 keeps the platform's default animation.
	 */
	protected abstract int getWindowAnimationStyle();

	@Override
	@NonNull
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);
		// Title removal must be requested before the dialog gets content, so it happens here,
		// before the dialog is shown.
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		int animationStyle = getWindowAnimationStyle();
		if (animationStyle != 0) {
			d.getWindow().setWindowAnimations(animationStyle);
		}
		return d;
	}

	@Override
	public void onResume() {
		super.onResume();
		Window window = getDialog().getWindow();
		Point size = new Point();
		Display display = window.getWindowManager().getDefaultDisplay();
		display.getSize(size);
		// Integer truncation applies, e.g. a 1080 x 1920 display gives a 972 x 1728 window.
		int width = (int)(size.x * 0.9);
		int height = (int)(size.y * 0.9);
		window.setLayout(width, height);
		window.setGravity(Gravity.CENTER);
		// Transparent window background so the dialog drawable shows
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getView().setBackgroundResource(R.drawable.dialog_background);
		// Set padding for the screen
		int dpLR = size.x * 9 / 10 / 20;
		int dpTB = size.y * 9 / 10 / 20;
		getView().setPadding(dpLR, dpTB, dpLR, dpTB);
		super.onResume();
	}


}
