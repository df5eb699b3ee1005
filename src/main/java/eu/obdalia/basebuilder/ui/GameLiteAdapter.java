package eu.obdalia.basebuilder.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.data.GameLite;

import java.util.ArrayList;

/**
 * Adapter to hold a list of games.
 */
public class GameLiteAdapter extends RecyclerView.Adapter<GameLiteAdapter.ViewHolder> {

    /**
     * Called only when a listener is set and the clicked position still maps to a game.
     */
    public interface GameLiteClickListener {
        void onGameLiteClick(View view, GameLite game);
    }

    private ArrayList<? extends GameLite> mData;
    private LayoutInflater mInflater;
    private GameLiteClickListener mClickListener;

    // data is passed into the constructor
    public GameLiteAdapter(Context context, ArrayList<? extends GameLite> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public GameLiteAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_gamelite, parent, false);
        return new GameLiteAdapter.ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(GameLiteAdapter.ViewHolder holder, int position) {
        GameLite game = mData.get(position);
        holder.title.setText(game.getTitle());
        CharSequence description = game.getShortDescription(mInflater.getContext());
        // A null description hides the line; the old text may stay on the hidden view, but it is
        // not shown.
        if (description != null) {
            holder.desc.setText(description);
            holder.desc.setVisibility(View.VISIBLE);
        } else {
            holder.desc.setVisibility(View.GONE);
        }
        holder.img.setImageResource(game.getImage());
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
            title = itemView.findViewById(R.id.gameLiteTitle);
            desc = itemView.findViewById(R.id.gameLiteDescription);
            img = itemView.findViewById(R.id.gameLiteImage);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            GameLite game = getItem(getAdapterPosition());
            // A null game comes from an out-of-range position, e.g. NO_POSITION (-1) while a row
            // is being removed.
            if (mClickListener != null && game != null) {
                mClickListener.onGameLiteClick(view, game);
            }
        }
    }

    // convenience method for getting data at click position
    GameLite getItem(int id) {
        // An out-of-range id is recorded as a non-fatal Crashlytics report and becomes null, so
        // the click is dropped rather than crashing.
        try {
            return mData.get(id);
        } catch (IndexOutOfBoundsException e) {
            // Report the error, but carry on.
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    // allows clicks events to be caught
    public void setClickListener(GameLiteClickListener listener) {
        this.mClickListener = listener;
    }

}
