/*
 * Lists every player with a colour box, name and score, and plots each player's share of the map
 * over time once at least two territory snapshots exist. onCreateView asks the network layer for
 * fresh scores when the game is not local and the last score event is over a minute old, then ties
 * update() to the game's score-updated signal. update() sums victory points by source from the
 * event list, writes the score text, then rebuilds the chart from game.getScores(). While the game
 * runs, a player sees only their own numbers; once it is over, every player's full score and
 * breakdown is shown.
 */
package eu.obdalia.basebuilder.ui.map;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.data.BBEvent;
import eu.obdalia.basebuilder.data.BuildingType;
import eu.obdalia.basebuilder.data.Game;
import eu.obdalia.basebuilder.data.GameUser;
import eu.obdalia.basebuilder.data.ResourceType;
import eu.obdalia.basebuilder.data.TerritoryLogEvent;
import eu.obdalia.basebuilder.network.BBNetwork;
import eu.obdalia.basebuilder.network.PlayLoadScoreAction;
import eu.obdalia.basebuilder.ui.BBDialog;
import eu.obdalia.lib.image.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class ScoreDialog extends BBDialog {
    MapViewModel mapViewModel;
    NavController navController;

    TextView titleView;
    TextView chartTitle;
    LineChart lineChart;
    TextView textView;
    TextView closeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final BBApplication app = BBApplication.getInstance();
        mapViewModel = new ViewModelProvider(requireActivity()).get(MapViewModel.class);
        navController = NavHostFragment.findNavController(this);

        final Game game = mapViewModel.getGame();
        if(game != null && !game.isLocalGame()) {
            // Reload scores if the last score event is older than a minute
            final long load = game.getLastScoreEventTime() + 1000 * 60;
            // For example, a last score event at time t ms gives load = t + 60000, so a request is
            // queued only after the clock has passed that point; a local game never requests.
            if(load < System.currentTimeMillis()) {
                BBNetwork.getInstance(getContext()).addAction(new PlayLoadScoreAction(game));
            }
        }

        View root = inflater.inflate(R.layout.dialog_score, container, false);

        titleView = root.findViewById(R.id.scoreTitle);
        chartTitle = root.findViewById(R.id.scoreChartTitle);
        lineChart = root.findViewById(R.id.scoreChart);
        // With the legend off, the usernames given to the data sets are not drawn.
        lineChart.getLegend().setEnabled(false);
        textView = root.findViewById(R.id.scoreText);
        closeButton = root.findViewById(R.id.scoreClose);

        titleView.setText(app.getLocalizedString(R.string.scoreTitle));
        chartTitle.setText(app.getLocalizedString(R.string.scoreChartTitle));
        closeButton.setText(app.getLocalizedString(R.string.dialogClose));

        closeButton.setOnClickListener(view -> navController.popBackStack());

        if(game != null) {
            game.getScoreUpdated().observe(getViewLifecycleOwner(), i -> update());
        }
        update();

        return root;
    }

    void update() {
        final Game game = mapViewModel.getGame();
        if(game == null) {
            return;
        }

        final SpannableStringBuilder sb = new SpannableStringBuilder();

        final ArrayList<GameUser> users = game.getUsers();
        // Three per-user sums keyed by the event's user id; only events whose handleVP() is true
        // count, and other actions are ignored. The lookups below use GameUser.getId(), and a
        // missing key reads as 0.
        final SparseIntArray vpVassal = new SparseIntArray();
        final SparseIntArray vpTerritory = new SparseIntArray();
        final SparseIntArray vpMission = new SparseIntArray();
        for(BBEvent event : game.getEvents()) {
            if(event.handleVP()) {
                switch (event.getAction()) {
                case BBEvent.COLLECT:
                    vpVassal.put(event.getUser(), vpVassal.get(event.getUser(), 0) + event.getAmount());
                    break;
                case BBEvent.VP_FROM_TERRITORY:
                    vpTerritory.put(event.getUser(), vpTerritory.get(event.getUser(), 0) + event.getAmount());
                    break;
                case BBEvent.MISSION_DONE:
                    vpMission.put(event.getUser(), vpMission.get(event.getUser(), 0) + event.getAmount());
                    break;
                }
            }
        }

        final GameUser me = game.getMe();

        final BBApplication app = BBApplication.getInstance();
        // At most Game.MAX_PLAYERS rows, one per user in list order; the index i picks both the
        // colour from PLAYER_COLORS and the name via appendUsernameByOrder. OR-ing 0xff000000
        // makes the colour fully opaque, e.g. 0x3366cc becomes 0xff3366cc.
        for(int i = 0; i < Game.MAX_PLAYERS && i < users.size(); ++i) {
            if(sb.length() > 0) {
                sb.append("\n");
            }
            final Bitmap box = ImageUtil.startImageInMerge(getContext(), R.drawable.user_color_box,
                    Game.PLAYER_COLORS[i] | 0xff000000).getBitmap();
            ImageUtil.addImage(getContext(), sb, box);
            sb.append(" ");
            game.appendUsernameByOrder(getContext(), sb, i);

            // While the game is running only the own score is shown
            boolean showScore = !game.isActive() || (me != null && me.equals(users.get(i)));
            sb.append(": ");
            // A running game shows the own VP count, or a placeholder for other players; a
            // finished game shows the full score line from appendUserScore.
            if (game.isActive()) {
                if (showScore) {
                    final int vp = users.get(i).getResourceAmount(ResourceType.VICTORY_POINT);
                    sb.append(app.getLocalizedString(R.string.scoreVPs, vp));
                } else {
                    sb.append(app.getLocalizedString(R.string.scoreVPsUnknown));
                }
            } else {
                game.appendUserScore(users.get(i), getContext(), sb);
            }

            if(showScore) {
                // The breakdown starts at this offset, lists only sources above zero, and all of
                // it up to the end is shrunk to 70% of the text size.
                int start = sb.length();
                final int fromVassal = vpVassal.get(users.get(i).getId(), 0);
                final int territory = vpTerritory.get(users.get(i).getId(), 0);
                final int mission = vpMission.get(users.get(i).getId(), 0);
                if (fromVassal > 0) {
                    sb.append("\n").append(app.getLocalizedString(R.string.scoreFromVassal, fromVassal, BuildingType.getTitle(BuildingType.VASSAL)));
                }
                if (territory > 0) {
                    sb.append("\n").append(app.getLocalizedString(R.string.scoreTerritory, territory));
                }
                if (mission > 0) {
                    sb.append("\n").append(app.getLocalizedString(R.string.scoreFromMissions, mission));
                }
                sb.setSpan(new RelativeSizeSpan(0.7f),
                        start, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(sb);

        final ArrayList<TerritoryLogEvent> scores = game.getScores();
        // A single snapshot gives no line to draw, so the chart is rebuilt only from two snapshots
        // on and otherwise keeps its previous data.
        if(scores != null && scores.size() >= 2) {
            final ArrayList<List<Entry>> entries = new ArrayList<>();
            final TerritoryLogEvent firstScore = scores.get(0);
            // One entry list per player in the first snapshot; later snapshots write into these
            // lists by index, so a userOwned array longer than firstScore.size() would index past
            // them.
            for (int i = 0; i < firstScore.size(); ++i) {
                entries.add(new ArrayList<>());
            }

            // The fallback total is the grid's cell count, e.g. sizeX 9 and sizeY 9 give 100. A
            // snapshot with a positive total replaces it, and that value carries over to later
            // snapshots that lack one. With total 100 and 25 cells owned, the point sits at 25%.
            int total = (game.sizeX + 1) * (game.sizeY + 1);
            for (TerritoryLogEvent score : scores) {
                if(score.score.total > 0) {
                    total = score.score.total;
                }
                for (int i = score.score.userOwned.length - 1; i >= 0; --i) {
                    final float percent = score.score.userOwned[i] * 100.0f / total;
                    // X is the offset from the first snapshot divided by 86400 (24 * 3600), so
                    // with times in seconds a snapshot 43200 later sits at 0.5.
                    entries.get(i).add(new Entry((score.time - firstScore.time) / (1.0f * 24 * 3600),
                            percent));
                }
            }

            final ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            for (int i = 0; i < firstScore.size(); ++i) {
                final String username = game.appendUsernameById(getActivity(), new SpannableStringBuilder(),
                        firstScore.uids[i]).toString();
                final LineDataSet dataSet = new LineDataSet(entries.get(i), username);
                // Subtracting 0x01000000 lowers the alpha byte by one, e.g. 0xff3366cc becomes
                // 0xfe3366cc.
                dataSet.setColor(game.getPlayerColorById(firstScore.uids[i]) - 0x01000000); // Add alpha
                dataSet.setDrawCircles(false);
                dataSet.setDrawValues(false);
                dataSets.add(dataSet);
            }

            final YAxis leftAxis = lineChart.getAxisLeft();
            // The Y axis starts at zero with percent labels; only the left axis is shown.
            leftAxis.setAxisMinimum(0.0f);
            leftAxis.setValueFormatter(new PercentFormatter());

            final YAxis rightAxis = lineChart.getAxisRight();
            rightAxis.setEnabled(false);

            final LineData data = new LineData(dataSets.toArray(new ILineDataSet[0]));
            lineChart.setData(data);
            // An empty description replaces the chart's default description text, and invalidate()
            // redraws with the new data.
            final Description desc = new Description();
            desc.setText("");
            lineChart.setDescription(desc);
            lineChart.invalidate();
        }
    }

    /**
     * Returns the style resource used for this dialog's window animation.
     */
    @Override
    protected int getWindowAnimationStyle() {
        return R.style.DialogFromScoreAnimation;
    }
}
