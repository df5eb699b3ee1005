/*
 * Contract for items that can render themselves as styled text for SSBAdapter.
 */
package eu.obdalia.basebuilder.ui;

import android.content.Context;
import android.text.SpannableStringBuilder;

public interface SSBItem {
    SpannableStringBuilder toSSB(Context context);

}
