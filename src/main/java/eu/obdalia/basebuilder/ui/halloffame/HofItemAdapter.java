package eu.obdalia.basebuilder.ui.halloffame;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.data.HofItem;

import java.util.ArrayList;

/**
 * Binds HofItem rows to a RecyclerView.
 */
public class HofItemAdapter extends RecyclerView.Adapter<HofItemAdapter.ViewHolder> {
    private ArrayList<HofItem> mData;
    private LayoutInflater mInflater;
    private HofItemClickListener mClickListener;

    // Data is passed into the constructor
    public HofItemAdapter(Context context, ArrayList<HofItem> data) {
        mInflater = LayoutInflater.from(context);
        // The list is kept by reference, not copied. Its owner changes it and must call a notify
        // method afterwards.
        mData = data;
    }

    // Inflates the cell layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_hofitem, parent, false);
        return new ViewHolder(view);
    }

    // Binds the data to the TextView in each cell
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HofItem item = mData.get(position);

        // The name is looked up again on every bind, so it reflects the user data at the time of
        // binding.
        holder.name.setText(DataManager.getInstance().getUsername(mInflater.getContext(), item.getUserId()));
        holder.score.setText(item.getScoreString());
        holder.totalVPs.setText(item.getTotalVPsString());
        holder.gameCount.setText(item.getGameCountString());
    }

    // Total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    // Get item at index, or null if out of range
    HofItem getItem(int index) {
        try {
            return mData.get(index);
        } catch (ArrayIndexOutOfBoundsException exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            return null;
        }
    }

    // Stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name, score, totalVPs, gameCount;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.hofItemName);
            score = itemView.findViewById(R.id.hofItemScore);
            totalVPs = itemView.findViewById(R.id.hofItemTotalVPS);
            gameCount = itemView.findViewById(R.id.hofItemGameCount);

            // The holder is its own listener, and the row position is resolved at click time. A
            // recycled holder therefore reports the item it currently shows.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            HofItem hofItem = getItem(getAdapterPosition());
            // Clicks are ignored when no listener is set or no item is found.
            if (mClickListener != null && hofItem != null)
                mClickListener.onHofItemClick(view, hofItem);
        }
    }

    // Allows clicks events to be caught
    public void setClickListener(HofItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // Implemented to respond to click events
    public interface HofItemClickListener {
        void onHofItemClick(View view, HofItem hofItem);
    }
}
