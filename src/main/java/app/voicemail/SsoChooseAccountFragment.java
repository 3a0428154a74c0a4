/*
 * Lets the user pick which subscriber account to sign in with after single sign-on. The JSON
 * string in the "Subscribers" argument is parsed. Element 0 of its "subscribers" array fills a
 * fixed top row with name, login and initials, and elements 1 onward go to a RecyclerView through
 * AccountSelectAdapter, which reports picks through onAccountSelected and clearSelection.
 * selectedPosition indexes the full array, so the top row is 0 and list row p is p + 1. Continue
 * passes that subscriber's login to LoginActivity.requestOAuthToken, and selection state is copied
 * into SsoViewModel and read back in onResume.
 */
package app.voicemail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanralin.snapmobileandroid.login.LoginActivity;
import com.yokonetworks.yokomobile.R;

import app.adapters.AccountSelectionListener;
import app.adapters.AccountSelectAdapter;
import app.util.AppLog;
import app.calls.UserSession;
import app.json.JsonResponse;
import app.viewmodel.SsoViewModel;

import java.util.ArrayList;


public class SsoChooseAccountFragment extends Fragment implements AccountSelectionListener {
	private TextView initialsView;
	private TextView nameView;
	private TextView extensionView;
	private RelativeLayout loginLayout;
	private ProgressBar progressBar;
	private ImageView splashImage;
	private RecyclerView accountsRecycler;
	private AccountSelectAdapter accountAdapter;
	private RadioButton accountSelectButton;
	private String token;
	/**
	 * Subscribers from index 1 onward, handed to the adapter; cleared in onPause and refilled in
	 * populateAccounts and onResume.
	 */
	private ArrayList<JsonResponse> subscribers = new ArrayList<>();
	private JsonResponse subscriberList;
	private SsoViewModel viewModel;
	private boolean isGoogle;
	private JsonResponse selectedSubscriber = null;
	/**
	 * Index into the full subscribers array; 0 means the top row.
	 */
	private int selectedPosition = 0;
	/**
	 * Whether the top-row radio button is checked; starts true so the top account is preselected.
	 */
	private boolean allSelected = true;

	/**
	 * Requires the host activity to be a LoginActivity. The login form is hidden and the splash
	 * and spinner are brought forward before the token request; errors such as a missing
	 * subscriber_login are only printed.
	 */
	private void loginWithSubscriber(int position) {
		JsonResponse subscriber = getSubscriber(position);
		try {
			loginLayout.setVisibility(View.INVISIBLE);
			splashImage.bringToFront();
			progressBar.bringToFront();
			splashImage.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			String login = subscriber.getString("subscriber_login");
			((LoginActivity) getActivity()).requestOAuthToken(login);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits at the first space only, so the last name is everything after it. Examples: "Ann Lee"
	 * gives "AL", or "LA" when MOBILE_REVERSE_NAME_DISPLAY_ORDER is true; "Ann Marie Lee" gives
	 * "AM"; "Ann" gives "A"; an empty name gives an empty string.
	 */
	private String getInitials(String name) {
		String initials = "";
		int spaceIndex = name.indexOf(" ");
		String firstName = spaceIndex >= 0 ? name.substring(0, spaceIndex) : name;
		String lastName = spaceIndex >= 0 ? name.substring(spaceIndex + 1) : "";
		if (UserSession.getUiConfigBoolean("MOBILE_REVERSE_NAME_DISPLAY_ORDER", false, getContext())) {
			if (!"".equals(lastName)) {
				initials = initials + lastName.substring(0, 1);
			}
			if (!"".equals(firstName)) {
				initials = initials + firstName.substring(0, 1);
			}
		} else {
			if (!"".equals(firstName)) {
				initials = initials + firstName.substring(0, 1);
			}
			if (!"".equals(lastName)) {
				initials = initials + lastName.substring(0, 1);
			}
		}

		return initials;
	}

	/**
	 * Returns null if the lookup throws, for example when subscriberList is null; the error is
	 * only printed.
	 */
	private JsonResponse getSubscriber(int index) {
		JsonResponse subscriber = null;
		try {
			subscriber = subscriberList.getArray("subscribers").getObject(index);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return subscriber;
	}

	/**
	 * Appends to subscribers without clearing it first. Any failure, such as a null subscriber at
	 * index 0, skips every remaining step including the view model update.
	 */
	private void populateAccounts() {
		selectedSubscriber = null;
		try {
			//get subscriber at index 0 for last account signed in
			selectedSubscriber = getSubscriber(0);
			nameView.setText(selectedSubscriber.getString("name"));
			extensionView.setText(selectedSubscriber.getString("subscriber_login"));
			String initials = getInitials(selectedSubscriber.getString("name"));
			initialsView.setText(initials);
			//add subscribers after last one to list
			if (subscriberList != null) {
				for (int i = 1; i < subscriberList.getArray("subscribers").length(); i++) {
					subscribers.add(subscriberList.getArray("subscribers").getObject(i));
				}
			}

			// With a single account the list is hidden, leaving just the top row.
			if (subscribers.size() == 0) {
				accountsRecycler.setVisibility(View.INVISIBLE);
			}

			if (viewModel != null) {
				viewModel.setSelectedSubscriber(selectedSubscriber);
				viewModel.setSubscribers(subscribers);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAccountSelected(int position) {
		// Adapter positions are offset by one because the adapter's list starts at subscriber 1;
		// tapping list row 1 selects subscriber 2.
		selectedPosition = position + 1;
		AppLog.debug("Position", "" + selectedPosition);
		AppLog.debug("Subscriber at index " + selectedPosition, subscribers.get(position).toString());
		// Unchecks every other row that currently has a view holder; rows without one return null
		// and are skipped.
		for (int i = 0; i < accountAdapter.getItemCount(); i++) {
			if (i != position) {
				AccountSelectAdapter.AccountViewHolder viewHolder = (AccountSelectAdapter.AccountViewHolder) accountsRecycler.findViewHolderForAdapterPosition(i);
				if (viewHolder != null) {
					viewHolder.selected = false;
					View itemView = viewHolder.itemView;
					RadioButton accountSelectButton = itemView.findViewById(R.id.account_select);
					accountSelectButton.setChecked(false);
				}
			}
		}

		if (viewModel != null) {
			viewModel.setSelectedPosition(selectedPosition);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sso_choose_account_layout, container, false);

		// getArguments() must be non-null and carry isGoogle, token and Subscribers; the first two
		// are passed on by the different-account link.
		isGoogle = getArguments().getBoolean("isGoogle");
		token = getArguments().getString("token");
		viewModel = new ViewModelProvider(this).get(SsoViewModel.class);

		accountsRecycler = view.findViewById(R.id.sso_accounts_rv);
		accountsRecycler.setHasFixedSize(true);
		accountsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

		View lastAccountView = view.findViewById(R.id.sso_last_account_layout);
		initialsView = lastAccountView.findViewById(R.id.sso_contact_initials);
		extensionView = lastAccountView.findViewById(R.id.sso_extension);
		nameView = lastAccountView.findViewById(R.id.sso_account_name);
		accountSelectButton = lastAccountView.findViewById(R.id.account_select);

		loginLayout = view.findViewById(R.id.login_layout);
		progressBar = view.findViewById(R.id.progressBar);
		splashImage = view.findViewById(R.id.splash_image);

		TextView backView = view.findViewById(R.id.sso_back);
		Button continueView = view.findViewById(R.id.sso_continue);
		TextView differentAccountView = view.findViewById(R.id.sso_connect_different_account);

		accountSelectButton.setChecked(allSelected);

		accountSelectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the top row toggles it, points the selection back at subscriber 0 and
				// unchecks every visible list row.
				selectedPosition = 0;
				allSelected = !allSelected;
				accountSelectButton.setChecked(allSelected);

				for (int i = 0; i < accountAdapter.getItemCount(); i++) {
					AccountSelectAdapter.AccountViewHolder viewHolder = (AccountSelectAdapter.AccountViewHolder) accountsRecycler.findViewHolderForAdapterPosition(i);
					if (viewHolder != null) {
						View itemView = viewHolder.itemView;
						RadioButton accountSelectButton = itemView.findViewById(R.id.account_select);
						viewHolder.selected = false;
						accountSelectButton.setChecked(false);
					}

					if (viewModel != null) {
						viewModel.setAllSelected(allSelected);
						viewModel.setSelectedPosition(0);
					}
				}
			}
		});

		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((LoginActivity) getActivity()).showWelcome();
			}
		});

		continueView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Logs in with the subscriber at selectedPosition, whether it came from the top
				// row or the list.
				loginWithSubscriber(selectedPosition);
			}
		});

		differentAccountView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((LoginActivity) getActivity()).showSubscriberFragment(true, token, isGoogle);
			}
		});

		try {
			// Parsed before populateAccounts, which reads subscriberList; the adapter is created
			// afterwards so it receives the filled list. A failure here skips creating the
			// adapter.
			subscriberList = new JsonResponse(getArguments().getString("Subscribers"));
			AppLog.debug("SSOChooseSubscriber", "Subscriber list: " + subscriberList.toString());

			if (viewModel != null) {
				viewModel.setSubscriberList(subscriberList);
			}

			populateAccounts();
			accountAdapter = new AccountSelectAdapter(subscribers, this);
			accountsRecycler.setAdapter(accountAdapter);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (subscribers != null) {
			// Emptied here because populateAccounts appends without clearing.
			subscribers.clear();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (viewModel != null) {
			// Restores state from the view model, then rebuilds subscribers from subscriberList
			// the same way populateAccounts does, replacing the restored selectedSubscriber with
			// index 0.
			subscribers = viewModel.getSubscribers();
			allSelected = viewModel.isAllSelected();
			selectedPosition = viewModel.getSelectedPosition();
			selectedSubscriber = viewModel.getSelectedSubscriber();
			subscriberList = viewModel.getSubscriberList();
			try {
				selectedSubscriber = getSubscriber(0);
				subscribers.clear();
				if (subscriberList != null) {
					for (int i = 1; i < subscriberList.getArray("subscribers").length(); i++) {
						subscribers.add(subscriberList.getArray("subscribers").getObject(i));
					}
				}

				if (subscribers.size() == 0) {
					accountsRecycler.setVisibility(View.INVISIBLE);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void clearSelection() {
		// Unchecks the top row and marks it unselected without changing selectedPosition.
		accountSelectButton.setChecked(false);
		allSelected = false;
	}
}
