/*
 * Shows missions in a RecyclerView. Each row has a title line built from inline images and text, a
 * progress bar with a count, and a claim button. Done missions show a full, faded bar and the word
 * DONE!. Open missions show their real progress, and the claim button appears only when the
 * mission may be claimed. Only the claim button reacts to taps, and it hands the mission at that
 * row to the registered claim listener.
 */
package eu.obdalia.basebuilder.ui;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.data.BBMission;
import eu.obdalia.basebuilder.data.ResourceType;
import eu.obdalia.lib.image.ImageUtil;

import java.util.ArrayList;

/**
 * Adapter to hold a list of missions.
 */
public class MissionAdapter extends RecyclerView.Adapter<MissionAdapter.ViewHolder> {

    public interface MissionClaimClickListener {
        void onMissionClaimClick(View view, BBMission mission);
    }

    private ArrayList<? extends BBMission> mData;
    private LayoutInflater mInflater;
    private MissionClaimClickListener mClaimClickListener;

    // data is passed into the constructor
    public MissionAdapter(Context context, ArrayList<? extends BBMission> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public MissionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_mission, parent, false);
        return new MissionAdapter.ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(MissionAdapter.ViewHolder holder, int position) {
        BBMission mission = mData.get(position);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // The title is assembled as mission icon, text, then the victory points with their icon in
        // brackets. For example, text "Build 3 farms" worth 2 points reads as [icon]Build 3 farms
        // (2[VP icon]). The mission icon is drawn at size 24 and the point icon at 16.
        ImageUtil.addImage(mInflater.getContext(), ssb, mission.getImage(), 24);
        ssb.append(mission.getText()).append(" (").append(Integer.toString(mission.getVps()));
        // Victory point icon
        ImageUtil.addImage(mInflater.getContext(), ssb, ResourceType.getImage(ResourceType.VICTORY_POINT), 16);
        ssb.append(")");

        holder.title.setText(ssb);
        // Both branches set visibility, max, progress, alpha and text, because a recycled holder
        // keeps whatever the last mission left there.
        if (mission.isDone()) {
            holder.claimButton.setVisibility(View.GONE);
            holder.progressBar.setMax(mission.getProgressMax());
            holder.progressBar.setProgress(mission.getProgressMax());
            holder.progressBar.setAlpha(0.2f);
            holder.progressText.setText("DONE!");
        } else {
            // Check if mission may be claimed
            holder.claimButton.setVisibility(mission.mayBeClaimed() ? View.VISIBLE : View.GONE);
            // For example, progress 3 of 5 shows "3 / 5" with the bar at 3 out of 5.
            holder.progressText.setText(mission.getProgress() + " / " + mission.getProgressMax());
            holder.progressBar.setMax(mission.getProgressMax());
            holder.progressBar.setProgress(mission.getProgress());
            holder.progressBar.setAlpha(1f);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView progressText;
        TextView claimButton;
        ProgressBar progressBar;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.missionTitle);
            claimButton = itemView.findViewById(R.id.missionClaim);
            progressBar = itemView.findViewById(R.id.missionProgressBar);
            progressText = itemView.findViewById(R.id.missionProgressText);
            // The listener is attached once per holder and reads the current position at click
            // time, so it follows the holder when it is rebound.
            claimButton.setOnClickListener(view -> {
                if (mClaimClickListener != null) {
                    mClaimClickListener.onMissionClaimClick(view, getItem(getAdapterPosition()));
                }
            });
        }
    }

    // convenience method for getting data at click position
    BBMission getItem(int id) {
        // ArrayList.get throws for ids outside 0 to size minus one, so callers must pass a valid
        // position.
        return mData.get(id);
    }

    // allows clicks events to be caught
    public void setClaimClickListener(MissionClaimClickListener listener) {
        this.mClaimClickListener = listener;
    }

}
