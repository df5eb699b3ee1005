/*
 * Shows a list of building actions in a RecyclerView, one row per action with title, image,
 * optional cost and optional warning. Actions that are not active are still listed but drawn at
 * 70% opacity. A row click goes from the ViewHolder through getItem, which turns positions outside
 * the list into null, to the registered listener. The listener is called only for active actions.
 * The adapter keeps the list it was given by reference, so changes to that list show up on the
 * next bind.
 */
package eu.obdalia.basebuilder.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.data.BuildingAction;
import eu.obdalia.basebuilder.data.DataManager;

import java.util.ArrayList;

/**
 * Adapter to hold the list of building actions.
 */
public class BuildingActionsAdapter extends RecyclerView.Adapter<BuildingActionsAdapter.ViewHolder> {

    public interface BuildingActionClickListener {
        void onBuildingActionClick(View view, BuildingAction action);
    }

    /**
     * Rows are bound straight from this list, so its order is the display order.
     */
    private ArrayList<? extends BuildingAction> mData;
    private LayoutInflater mInflater;
    private BuildingActionsAdapter.BuildingActionClickListener mClickListener;

    // data is passed into the constructor
    public BuildingActionsAdapter(Context context, ArrayList<? extends BuildingAction> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public BuildingActionsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_action, parent, false);
        return new BuildingActionsAdapter.ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(BuildingActionsAdapter.ViewHolder holder, int position) {
        BuildingAction action = mData.get(position);
        // Opacity is set in both cases because a recycled row may still carry the previous
        // action's value.
        holder.itemView.setAlpha(action.isActive() ? 1f : 0.7f);
        holder.title.setText(action.getTitle());

        // The cost is worked out for the active game's own player from the DataManager singleton,
        // so an active game must exist whenever a row is bound.
        CharSequence cost = action.getCost(mInflater.getContext(), DataManager.getInstance().getActiveGame().getMe());
        // A null cost hides the view, and the text is also cleared so a recycled row never shows
        // an old cost; the warning below follows the same rule.
        holder.cost.setText(cost != null ? cost : "");
        holder.cost.setVisibility(cost != null ? View.VISIBLE : View.GONE);

        CharSequence warning = action.getWarning();
        holder.warning.setText(warning != null ? warning : "");
        holder.warning.setVisibility(warning != null ? View.VISIBLE : View.GONE);

        holder.img.setImageResource(action.getImage());
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView title;
        TextView warning;
        TextView cost;
        ImageView img;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.actionTitle);
            warning = itemView.findViewById(R.id.actionWarning);
            cost = itemView.findViewById(R.id.actionCost);
            img = itemView.findViewById(R.id.actionImage);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be -1 while a row is being removed or laid out, and getItem
            // then returns null.
            BuildingAction action = getItem(getAdapterPosition());
            // Clicks on inactive actions are ignored even though the row is visible.
            if (action != null && mClickListener != null && action.isActive()) {
                mClickListener.onBuildingActionClick(view, action);
            }
        }
    }

    // convenience method for getting data at click position
    BuildingAction getItem(int id) {
        if (id < 0 || id >= mData.size()) { // Position may be outside the list
            return null;
        } else {
            return mData.get(id);
        }
    }

    // allows clicks events to be caught
    public void setClickListener(BuildingActionsAdapter.BuildingActionClickListener itemClickListener) {
        // Passing null stops click forwarding.
        this.mClickListener = itemClickListener;
    }

}
