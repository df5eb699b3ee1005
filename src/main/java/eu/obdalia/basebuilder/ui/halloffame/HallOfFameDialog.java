/*
 * Shows the hall-of-fame ranking in a RecyclerView backed by the list that HallOfFameViewModel
 * exposes from DataManager. The dialog never loads data itself. onResume asks the view model to
 * queue a load when the data is stale. LiveData timestamps for the list and for users both trigger
 * update(), which toggles the loading text and rebinds every row.
 */
package eu.obdalia.basebuilder.ui.halloffame;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.data.HofItem;
import eu.obdalia.basebuilder.ui.BBDialog;

public class HallOfFameDialog extends BBDialog implements HofItemAdapter.HofItemClickListener {
    private HallOfFameViewModel hallOfFameViewModel;
    NavController navController;

    RecyclerView recyclerView;
    HofItemAdapter hofItemAdapter;
    TextView loadingView;

    @Override
    protected int getWindowAnimationStyle() {
        return R.style.DialogFromHofButtonAnimation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        navController = NavHostFragment.findNavController(this);
        hallOfFameViewModel = new ViewModelProvider(this).get(HallOfFameViewModel.class);
        BBApplication bbApplication = BBApplication.getInstance();

        View root = inflater.inflate(R.layout.dialog_hall_of_fame, container, false);

        loadingView = root.findViewById(R.id.hofLoading);
        recyclerView = root.findViewById(R.id.hofList);

        // The adapter reads its rows from the list passed here, and update() does not fetch the
        // list again.
        hofItemAdapter = new HofItemAdapter(getContext(), hallOfFameViewModel.getHofList());
        hofItemAdapter.setClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(hofItemAdapter);

        TextView dismissButton = root.findViewById(R.id.hofBack);
        TextView hofTitle = root.findViewById(R.id.hofTitle);
        TextView hofSubTitle = root.findViewById(R.id.hofSubTitle);
        hofTitle.setText(bbApplication.getLocalizedString(R.string.hofTitle));
        hofSubTitle.setText(bbApplication.getLocalizedString(R.string.hofSubTitle));
        dismissButton.setText(bbApplication.getLocalizedString(R.string.dialogClose));
        dismissButton.setOnClickListener(view -> navController.popBackStack());

        // Update automatically
        hallOfFameViewModel.getHofListUpdated().observe(getViewLifecycleOwner(), l -> update());
        // Users matter too, because each row's name comes from DataManager.getUsername at bind
        // time, so a users update must rebind the rows.
        hallOfFameViewModel.getUsersUpdated().observe(getViewLifecycleOwner(), l -> update());

        // Sets the loading text right away from whatever list is already present.
        update();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not only on creation, so returning to the dialog also refreshes
        // stale data.
        hallOfFameViewModel.updateIfNeeded();
    }

    @Override
    public void onHofItemClick(View view, HofItem hofItem) {
    }

    void update() {
        // An empty list is treated as still loading, so a list that loads empty keeps showing the
        // loading text.
        loadingView.setVisibility(hallOfFameViewModel.getHofList().isEmpty() ? View.VISIBLE : View.GONE);
        hofItemAdapter.notifyDataSetChanged();
    }
}
