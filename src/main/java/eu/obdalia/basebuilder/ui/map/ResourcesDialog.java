/*
 * Shows the player's three resource amounts against one shared capacity and offers a research
 * button for each resource. onCreateView finds the views and builds the icon titles and localized
 * labels once. It then hooks update() to the small and full update signals of the activity-scoped
 * MapViewModel, so each signal redraws amounts, bars, research texts and button states from the
 * current Game. A research click dims its own button and asks the view model to research that
 * type; the next update() recomputes all three buttons from one rule, so a dimmed button comes
 * back while research stays possible.
 */
package eu.obdalia.basebuilder.ui.map;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.data.Game;
import eu.obdalia.basebuilder.data.GameRules;
import eu.obdalia.basebuilder.data.GameUser;
import eu.obdalia.basebuilder.data.ResourceType;
import eu.obdalia.basebuilder.ui.BBDialog;
import eu.obdalia.lib.image.ImageUtil;

public class ResourcesDialog extends BBDialog {
    /**
     * Obtained from the activity, so every fragment of that activity gets the same instance and
     * sees the same Game.
     */
    MapViewModel mapViewModel;
    NavController navController;

    TextView materialTitleView;
    ProgressBar materialBar;
    TextView materialTextView;

    TextView warfareTitleView;
    ProgressBar warfareBar;
    TextView warfareTextView;

    TextView scienceTitleView;
    ProgressBar scienceBar;
    TextView scienceTextView;

    TextView researchMaterialButton;
    TextView researchKnightsButton;
    TextView researchKnowledgeButton;

    TextView researchMaterialText;
    TextView researchKnightsText;
    TextView researchKnowledgeText;

    TextView closeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapViewModel = new ViewModelProvider(requireActivity()).get(MapViewModel.class);
        navController = NavHostFragment.findNavController(this);

        View root = inflater.inflate(R.layout.dialog_resources, container, false);

        materialTitleView = root.findViewById(R.id.resourcesMaterialTitle);
        materialBar = root.findViewById(R.id.resourcesMaterialBar);
        materialTextView = root.findViewById(R.id.resourcesMaterialText);

        warfareTitleView = root.findViewById(R.id.resourcesWarfareTitle);
        warfareBar = root.findViewById(R.id.resourcesWarfareBar);
        warfareTextView = root.findViewById(R.id.resourcesWarfareText);

        scienceTitleView = root.findViewById(R.id.resourcesScienceTitle);
        scienceBar = root.findViewById(R.id.resourcesScienceBar);
        scienceTextView = root.findViewById(R.id.resourcesScienceText);

        researchMaterialButton = root.findViewById(R.id.resourcesResearchMaterialButton);
        researchKnightsButton = root.findViewById(R.id.resourcesResearchKnightsButton);
        researchKnowledgeButton = root.findViewById(R.id.resourcesResearchKnowledgeButton);

        researchMaterialText = root.findViewById(R.id.resourcesResearchMaterialText);
        researchKnightsText = root.findViewById(R.id.resourcesResearchKnightsText);
        researchKnowledgeText = root.findViewById(R.id.resourcesResearchKnowledgeText);

        closeButton = root.findViewById(R.id.resourcesClose);

        final BBApplication app = BBApplication.getInstance();

        final SpannableStringBuilder materialTitle = new SpannableStringBuilder();
        // Each title is the type's image followed by a space and its title, built in a
        // SpannableStringBuilder so the image can sit inline before the text.
        ImageUtil.addImage(getContext(), materialTitle, ResourceType.getType(ResourceType.MATERIAL).getImage(), 16);
        materialTitle.append(" ").append(ResourceType.getType(ResourceType.MATERIAL).getTitle());
        materialTitleView.setText(materialTitle);

        final SpannableStringBuilder warfareTitle = new SpannableStringBuilder();
        ImageUtil.addImage(getContext(), warfareTitle, ResourceType.getType(ResourceType.KNIGHTS).getImage(), 16);
        warfareTitle.append(" ").append(ResourceType.getType(ResourceType.KNIGHTS).getTitle());
        warfareTitleView.setText(warfareTitle);

        final SpannableStringBuilder scienceTitle = new SpannableStringBuilder();
        ImageUtil.addImage(getContext(), scienceTitle, ResourceType.getType(ResourceType.KNOWLEDGE).getImage(), 16);
        scienceTitle.append(" ").append(ResourceType.getType(ResourceType.KNOWLEDGE).getTitle());
        scienceTitleView.setText(scienceTitle);

        researchMaterialButton.setText(app.getLocalizedString(R.string.researchX, ResourceType.getTitle(ResourceType.MATERIAL)));
        researchKnightsButton.setText(app.getLocalizedString(R.string.researchX, ResourceType.getTitle(ResourceType.KNIGHTS)));
        researchKnowledgeButton.setText(app.getLocalizedString(R.string.researchX, ResourceType.getTitle(ResourceType.KNOWLEDGE)));
        closeButton.setText(app.getLocalizedString(R.string.dialogClose));

        // The button is disabled before the request, so further taps are not delivered until
        // update() writes its state again.
        researchMaterialButton.setOnClickListener(v -> {
            researchMaterialButton.setEnabled(false);
            researchMaterialButton.setAlpha(0.2f);
            mapViewModel.research(ResourceType.getType(ResourceType.MATERIAL));
        });
        researchKnightsButton.setOnClickListener(v -> {
            researchKnightsButton.setEnabled(false);
            researchKnightsButton.setAlpha(0.2f);
            mapViewModel.research(ResourceType.getType(ResourceType.KNIGHTS));
        });
        researchKnowledgeButton.setOnClickListener(v -> {
            researchKnowledgeButton.setEnabled(false);
            researchKnowledgeButton.setAlpha(0.2f);
            mapViewModel.research(ResourceType.getType(ResourceType.KNOWLEDGE));
        });

        closeButton.setOnClickListener(view -> navController.popBackStack());

        final Game game = mapViewModel.getGame();
        // Observers are attached only when a game exists at this point; without one, update()
        // below returns at once and the views keep what the layout and the lines above set.
        if(game != null) {
            mapViewModel.getSmallUpdate().observe(getViewLifecycleOwner(), time -> update());
            mapViewModel.getFullUpdate().observe(getViewLifecycleOwner(), time -> update());
        }

        // Fills the views immediately rather than waiting for a signal to fire.
        update();

        return root;
    }

    /**
     * Keeps no state between calls, so it can run any number of times; it only overwrites view
     * contents from the current game and does nothing when there is no game.
     */
    void update() {
        final Game game = mapViewModel.getGame();
        if(game == null) {
            return;
        }

        final GameUser me = game.getMe();

        final BBApplication app = BBApplication.getInstance();

        // Research costs knowledge (resource 2)
        final boolean active = (me != null && me.getResourceAmount(ResourceType.KNOWLEDGE) > 0 && game.isActive());
        // All three buttons share one state: enabled and opaque only when the own user exists,
        // holds more than zero knowledge and the game is active, otherwise disabled and dimmed to
        // 0.2. For example, zero knowledge disables the material button too.
        researchMaterialButton.setAlpha(active ? 1.0f : 0.2f);
        researchMaterialButton.setEnabled(active);
        researchKnightsButton.setAlpha(active ? 1.0f : 0.2f);
        researchKnightsButton.setEnabled(active);
        researchKnowledgeButton.setAlpha(active ? 1.0f : 0.2f);
        researchKnowledgeButton.setEnabled(active);

        // Without an own user every amount counts as 0, so each text reads 0 of the capacity and
        // each bar is empty.
        final int material = (me == null) ? 0 : me.getResourceAmount(ResourceType.MATERIAL);
        final int warfare = (me == null) ? 0 : me.getResourceAmount(ResourceType.KNIGHTS);
        final int science = (me == null) ? 0 : me.getResourceAmount(ResourceType.KNOWLEDGE);
        // A single capacity from GameRules caps all three resources alike.
        int maxAmount = GameRules.getInstance().userCapacity;

        materialTextView.setText(app.getLocalizedString(R.string.resAmountOfMax, material, maxAmount)
                + "\n" + app.getLocalizedString(R.string.resMaterialUsage));
        warfareTextView.setText(app.getLocalizedString(R.string.resAmountOfMax, warfare, maxAmount)
                + "\n" + app.getLocalizedString(R.string.resKnightsUsage));
        scienceTextView.setText(app.getLocalizedString(R.string.resAmountOfMax, science, maxAmount)
                + "\n" + app.getLocalizedString(R.string.resKnowledgeUsage));

        // Each bar shows the amount against the capacity.
        materialBar.setMax(maxAmount);
        warfareBar.setMax(maxAmount);
        scienceBar.setMax(maxAmount);
        // Max is set before progress because ProgressBar clamps progress to its current max: with
        // capacity 500 and amount 300, setting progress first against the default max of 100 would
        // store 100, and setMax would not bring it back to 300.
        materialBar.setProgress(material);
        warfareBar.setProgress(warfare);
        scienceBar.setProgress(science);

        // Without an own user the research texts are cleared rather than left showing older
        // values.
        researchMaterialText.setText((me == null) ? "" : me.getResearchText(ResourceType.MATERIAL));
        researchKnightsText.setText((me == null) ? "" : me.getResearchText(ResourceType.KNIGHTS));
        researchKnowledgeText.setText((me == null) ? "" : me.getResearchText(ResourceType.KNOWLEDGE));
    }

    /**
     * Returns the style resource used for this dialog's window animation.
     */
    @Override
    protected int getWindowAnimationStyle() {
        return R.style.DialogFromResourcesAnimation;
    }
}
