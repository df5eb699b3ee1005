package eu.obdalia.basebuilder.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.data.BBEvent;
import eu.obdalia.basebuilder.data.Game;

import java.util.ArrayList;

/**
 * Adapter to hold the list of events.
 */
public class EventAdapter extends RecyclerView.Adapter<EventAdapter.ViewHolder> {

    /**
     * Receives the event at the clicked row's position.
     */
    public interface EventClickListener {
        void onEventClick(View view, BBEvent event);
    }

    private ArrayList<? extends BBEvent> mData;
    private LayoutInflater mInflater;
    private EventAdapter.EventClickListener mClickListener;
    /**
     * Passed to each event's getSummary so row titles are worded for this game.
     */
    private Game game;

    // data is passed into the constructor
    public EventAdapter(Context context, ArrayList<? extends BBEvent> data, Game game) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.game = game;
    }

    // inflates the row layout from xml when needed
    @Override
    public EventAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_event, parent, false);
        return new EventAdapter.ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(EventAdapter.ViewHolder holder, int position) {
        BBEvent event = mData.get(position);
        // Title, description and image are set on every bind, so a recycled row never shows a
        // previous event.
        holder.title.setText(event.getSummary(mInflater.getContext(), game));
        holder.desc.setText(event.getDescription());
        holder.img.setImageResource(event.getImage());
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView title;
        TextView desc;
        ImageView img;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.eventTitle);
            desc = itemView.findViewById(R.id.eventDesc);
            img = itemView.findViewById(R.id.eventImage);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null) {
                // The position is passed on unchecked; getItem does not guard the range.
                mClickListener.onEventClick(view, getItem(getAdapterPosition()));
            }
        }
    }

    // convenience method for getting data at click position
    BBEvent getItem(int id) {
        // The id must be within 0..size-1; out of range, ArrayList.get throws
        // IndexOutOfBoundsException.
        return mData.get(id);
    }

    // allows clicks events to be caught
    public void setClickListener(EventAdapter.EventClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

}
