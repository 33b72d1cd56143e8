/*
 * Android-version branching for looking up colours and tinting backgrounds. getResourceColor reads
 * through App.context and supplies UiColors' defaults. On Lollipop and later, tints on AppCompat
 * views are set directly on the view; everything else goes through ViewCompat. Buttons default to
 * the ADD blend, while text views always use SRC_ATOP.
 */
package evviVel.Utilities;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.widget.Button;
import android.widget.TextView;

import evviVel.Preferences.App;

public class ViewUtils
{
	/**
	 * Static helpers only; no instances.
	 */
	private ViewUtils() {}
	
	/**
	 * Returns a resource color, using the non-deprecated call where the platform supports it.
	 */
	public static int getResourceColor(int resid)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// With a null theme, colour resources that refer to theme attributes are not resolved
			// against any theme.
			return App.context.getResources().getColor(resid, null);
			} else {
			// Before M only the one-argument form exists; it is deprecated from M on.
			return App.context.getResources().getColor(resid);
			}
	}

	/**
	 * Sets the background tint of a button using PorterDuff.Mode.ADD.
	 */
	public static void setBackgroundTint(Button button, int color)
	{
		// ADD sums tint and background per channel, capped at 0xFF, so it lightens rather than
		// replaces: 0x80 plus 0x40 gives 0xC0.
		setBackgroundTint(button, color, PorterDuff.Mode.ADD);
	}
	
	/**
	 * The mode parameter lets callers pick a blend other than the ADD used by the two-argument
	 * overload.
	 */
	public static void setBackgroundTint(Button button, int color, PorterDuff.Mode mode)
	{
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
				button instanceof AppCompatButton)
		{
			// The tint is given as a single colour for every state, so pressed or disabled buttons
			// show the same tint.
			button.setBackgroundTintList(ColorStateList.valueOf(color));
			button.setBackgroundTintMode(mode);
		}
		else
		{
			// Non-AppCompat views and pre-Lollipop platforms go through ViewCompat.
			ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(color));
			ViewCompat.setBackgroundTintMode(button, mode);
		}
	}
	
	public static void setBackgroundTint(TextView textView, int color)
	{
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
				textView instanceof AppCompatTextView)
		{
			textView.setBackgroundTintList(ColorStateList.valueOf(color));
			// SRC_ATOP paints the tint only over opaque background pixels, replacing the color but
			// keeping the shape.
			textView.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
		}
		else
		{
			ViewCompat.setBackgroundTintList(textView, ColorStateList.valueOf(color));
			ViewCompat.setBackgroundTintMode(textView, PorterDuff.Mode.SRC_ATOP);
		}
	}

}
