/*
 * Shows call-forward rules from a ViewModel in a full-height, non-draggable bottom sheet and lets
 * the user reorder them by dragging. A LiveData observer registered in onCreate fills the adapter,
 * stores the list and hides the empty or loading view. After each drag ends, refreshRules shows a
 * progress dialog and sends the reordered list to the ViewModel on a background executor; the next
 * LiveData emission closes the dialog. The rules are also saved when the fragment is destroyed. A
 * static field holds the most recently created instance, and the empty-state flag is static too,
 * so both are shared across instances.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.yokonetworks.yokomobile.R;

import java.util.ArrayList;
import java.util.Collections;

import app.adapters.AnsweringRuleAdapter;
import app.calls.CallForwardRule;
import app.settings.SettingsStore;
import app.util.AppLog;
import app.viewmodels.AnsweringRuleViewModel;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;

public class AnsweringRuleFragment extends BottomSheetDialogFragment 
{
	private static final String LOG_TAG = "AnsweringRuleFragment";
	/**
	 * Replaced in every onCreate, so it refers to the newest instance, not only the first one
	 * built by getInstance.
	 */
	private static AnsweringRuleFragment sInstance;
	/**
	 * Static, so its value carries over from one instance of the fragment to the next.
	 */
	private static boolean showEmptyState = true;
	private RelativeLayout emptyLoadingView;
	private RelativeLayout dataLayout;
	private AnsweringRuleViewModel viewModel;
	/**
	 * Current rule order; onMove swaps its entries in place and saveRules sends it to the
	 * ViewModel.
	 */
	private ArrayList<CallForwardRule> rules;
	private ProgressDialog progressDialog;
	private AnsweringRuleAdapter adapter;
	private View rootView;

	/**
	 * Creates an instance lazily if none exists yet; otherwise returns whichever instance onCreate
	 * last stored.
	 */
	public static AnsweringRuleFragment getInstance() {
		if (sInstance == null) {
			sInstance = new AnsweringRuleFragment();
		}
		return sInstance;
	}

	private int getScreenHeight() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		return displaymetrics.heightPixels;
	}
	private void expandBottomSheet(BottomSheetDialog dialog) {
		FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
		if (bottomSheet != null) {
			BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
			ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

			int windowHeight = getScreenHeight();
			if (layoutParams != null) {
				layoutParams.height = windowHeight;
			}
			bottomSheet.setLayoutParams(layoutParams);
			behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
			// The sheet stays fully expanded and cannot be dragged closed; it is closed through
			// the toolbar.
			behavior.setDraggable(false);
		}
	}

	private void setupViewModel(){
		// Created with an empty list before the view exists so onViewCreated can attach it right
		// away.
		adapter = new AnsweringRuleAdapter(new ArrayList<>());
		viewModel = new ViewModelProvider(this).get(AnsweringRuleViewModel.class);
		// Observed with the fragment's lifecycle, so callbacks arrive only once it is started,
		// after the views used by updateVisibility are bound.
		viewModel.getRules().observe(this, new Observer<ArrayList<CallForwardRule>>() {
			@Override
			public void onChanged(ArrayList<CallForwardRule> callForwardRules) {
				showEmptyState = false;
				updateVisibility();
				rules = callForwardRules;
				// Each emission replaces the stored list and the adapter contents; the progress
				// dialog from refreshRules is closed here.
				adapter.setRules(callForwardRules);
				if(progressDialog != null && progressDialog.isShowing() && getActivity() != null)
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					});
			}
		});
	}
	/**
	 * Requires onCreateView to have bound both layouts.
	 */
	private void updateVisibility(){
		emptyLoadingView.setVisibility(showEmptyState ? View.VISIBLE : View.GONE);
		dataLayout.setVisibility(showEmptyState ? View.GONE : View.VISIBLE);
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
				expandBottomSheet(d);
			}
		});
		return dialog;
	}

	/**
	 * Called after each drag ends; the dialog is only shown when an activity is attached, but the
	 * save runs either way.
	 */
	public void refreshRules(){
		if(getActivity() != null){
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.loading_answering_rules));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}
		LinphoneActivity.updateExecutor.submit(new Runnable() {
			@Override
			public void run() {
				try{
					// Does nothing until the first rules have arrived; any exception from the
					// ViewModel update is only printed.
					if(rules != null)
						saveRules();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Runs on the caller's thread, which is the executor from refreshRules and the main thread
	 * from onDestroy.
	 */
	public void saveRules(){
		if(rules != null){
			AppLog.debug(LOG_TAG, "updatedRules: ");
			viewModel.updateRules(rules);
		}
	}
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppLog.debug(LOG_TAG, "onCreate");
		setupViewModel();
		setHasOptionsMenu(true);
		sInstance = this;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.debug(LOG_TAG, "onCreateView: ");
		View rootView = inflater.inflate(R.layout.fragment_answering_rule, container, false);
		Toolbar toolbar = rootView.findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.title_answering_rules));
		toolbar.setNavigationIcon(R.drawable.baseline_close_24);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		this.rootView = rootView;
		rootView.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);

		emptyLoadingView = rootView.findViewById(R.id.empty_loading_view);
		dataLayout = rootView.findViewById(R.id.data_layout);
		return rootView;
	}

	@Override
	public void onDestroy()
	{
		try {
			rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
		AppLog.debug(LOG_TAG, "onDestroy answerrule");
		// Final save of the current order before the list is emptied.
		saveRules();
		if(rules != null)
			rules.clear();
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		try {
			rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		LinphoneService.setWindowFocused(false);
		super.onDismiss(dialog);
		FragmentActivity activity = getActivity();
		if (activity instanceof DialogInterface.OnDismissListener) {
			((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
		}
	}

	@Override
	public void onPause() {
		try {
			rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Example: with no rules loaded yet, or an empty list, the loading view is shown and the
		// list layout hidden.
		showEmptyState = rules == null || rules.size() == 0;
		updateVisibility();
		rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
		rootView.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
		// Persists the settings store each time the sheet resumes.
		SettingsStore.getInstance(getContext()).save();
	}

	private final ViewTreeObserver.OnWindowFocusChangeListener focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			AppLog.debug(LOG_TAG, "hasFocus: " + hasFocus);
			LinphoneService.setWindowFocused(hasFocus);
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		AppLog.debug(LOG_TAG, "onViewCreated: ");
		RecyclerView rcView = view.findViewById(R.id.answeringRuleDynamicListView);
		rcView.setAdapter(adapter);
		rcView.setLayoutManager(new LinearLayoutManager(getContext()));
		// Rules are reordered by dragging; every drop saves the new order
		ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, 0) {
			// These flags are shared by every row, because one callback serves the whole list.
			private boolean elevating = true;
			private boolean settling = false;

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				AppLog.debug(LOG_TAG, "onSwiped");
			}

			@Override
			public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
				AppLog.debug(LOG_TAG, "clearView");
				super.clearView(recyclerView, viewHolder);
			 	refreshRules();
				settling = true;
			}

			@Override
			public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
				AppLog.debug(LOG_TAG, "onChildDraw");
				// The first draw of a drag raises the row to 16 px translationZ over 200 ms.
				if(elevating){
					ViewPropertyAnimator animation = viewHolder.itemView.animate();
					animation.translationZ(16f);
					animation.setDuration(200);
					animation.setInterpolator(new AccelerateDecelerateInterpolator());
					animation.start();
					elevating = false;
				}
				// After a drop, the next draw lowers the row back to zero and re-arms the raise
				// for the next drag.
				if(settling){
					ViewPropertyAnimator animation = viewHolder.itemView.animate();
					animation.translationZ(0f);
					animation.setDuration(200);
					animation.setInterpolator(new AccelerateInterpolator());
					elevating = true;
					settling = false;
				}
				super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
			}

			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				AppLog.debug(LOG_TAG, "onMove");
				int fromPosition = viewHolder.getAdapterPosition();
				int toPosition = target.getAdapterPosition();
				Collections.swap(rules, fromPosition, toPosition);
				adapter.moveItem(fromPosition, toPosition);
				return true;
			}
		});
		touchHelper.attachToRecyclerView(rcView);
	}
}
