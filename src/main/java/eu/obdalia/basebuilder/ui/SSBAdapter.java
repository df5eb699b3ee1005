/*
 * Array adapter for spinners and list views whose items draw themselves as styled text. The
 * collapsed view and each dropdown row both fill the standard text1 TextView with the item's toSSB
 * result, built with the adapter's context. The layout resource given to the constructor is used
 * for the collapsed view.
 */
package eu.obdalia.basebuilder.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

public class SSBAdapter extends ArrayAdapter<SSBItem> {

    private Context mContext;
    private int resourceLayout;

    public SSBAdapter(Context context, int resource, List<SSBItem> objects) {
        super(context, resource, objects);
        this.resourceLayout = resource;
        this.mContext = context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused, and the layout is inflated without a parent only when none is
        // offered.
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            v = inflater.inflate(resourceLayout, null);
        }
        SSBItem ssbItem = getItem(position);
        if (ssbItem != null) {
            TextView tv = v.findViewById(android.R.id.text1);
            // A layout without a text1 view is returned unchanged.
            if (tv != null) {
                tv.setText(ssbItem.toSSB(this.mContext));
            }
        }
        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates the row and fills it from the item's toString, and that text is
        // then replaced with the styled version.
        View view = super.getDropDownView(position, convertView, parent);
        SSBItem ssbItem = getItem(position);
        if (ssbItem != null) {
            TextView tv = view.findViewById(android.R.id.text1);
            if (tv != null) {
                tv.setText(ssbItem.toSSB(this.mContext));
            }
        }
        return view;
    }
}
