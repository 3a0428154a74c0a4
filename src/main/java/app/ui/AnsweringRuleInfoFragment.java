/*
 * Shows one call answering rule, passed in as a serialized argument, in a bottom sheet that opens
 * expanded to the full screen height. The sheet lists the rule's status, name, a schedule summary,
 * one card per configured action, and cards for day labels and dated entries. A toolbar item
 * toggles the rule between enabled and disabled. It updates the view at once, then sends an update
 * request on a background executor and flips the rule's disabled flag. A window focus listener
 * passes focus changes to LinphoneService; it is added when the view is built and re-added on
 * resume, removed on pause, destroy and dismiss.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.yokonetworks.yokomobile.R;

import app.api.ApiManager;
import app.auth.AuthTokenManager;
import app.calls.CallForwardRule;
import app.calls.UserSession;
import app.util.AppLog;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;

public class AnsweringRuleInfoFragment extends BottomSheetDialogFragment {
	/**
	 * Loaded in onCreate from the "answering_rule" argument. The toggle's background task reads
	 * and flips its disabled flag from another thread.
	 */
	private CallForwardRule answeringRule;
	/**
	 * Current toggle menu title, rebuilt at view creation and on every toggle. The icon span below
	 * sits on its first character.
	 */
	private SpannableString toggleTitle;
	private ImageSpan toggleIcon;
	/**
	 * Set in onCreateView. The lifecycle methods wrap their use of it in try blocks, so a null
	 * view only prints a stack trace there.
	 */
	private View rootView;
	/**
	 * A single listener instance, so each remove call matches the object that was added.
	 */
	private final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			AppLog.debug("AnsweringRuleInfoFragment", "hasFocus: " + String.valueOf(hasFocus));
			if (hasFocus) {
				LinphoneService.setWindowFocused(true);
			} else {
				LinphoneService.setWindowFocused(false);
			}
		}
	};

	/**
	 * Needs the fragment's context to be an Activity; the cast fails otherwise. Returns the
	 * default display's height in raw pixels.
	 */
	private int getScreenHeight() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		return displaymetrics.heightPixels;
	}

	/**
	 * Looks up the sheet container by the material library's id. If it is found, its height is set
	 * to the full screen height and it is forced expanded, so it does not open at its peek height.
	 * If it is not found, nothing changes.
	 */
	private void expandBottomSheet(BottomSheetDialog dialog) {
		FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
		if (bottomSheet != null) {
			BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(bottomSheet);
			ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
			int windowHeight = getScreenHeight();
			if (layoutParams != null) {
				layoutParams.height = windowHeight;
			}
			bottomSheet.setLayoutParams(layoutParams);
			sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The sheet container only exists once the dialog is shown, so expansion waits for the
		// show callback.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// The cast holds because a BottomSheetDialogFragment builds a BottomSheetDialog.
				BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
				expandBottomSheet(bottomSheetDialog);
			}
		});
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments must be present and hold a CallForwardRule under this key. Otherwise this
		// throws, and onCreateView would then use a null rule.
		answeringRule = (CallForwardRule) getArguments().getSerializable("answering_rule");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_answering_rule_info, container, false);

		// Day names, indexed in step with answeringRule.labels: label i is titled with items[i].
		// So labels must not be longer than this array.
		String[] items = getResources().getStringArray(R.array.days_of_the_week);

		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();

		LinearLayout ActiveSettingLayout = rootView.findViewById(R.id.ActiveSettingLayout);
		LinearLayout ScheduleLayout = rootView.findViewById(R.id.ScheduleLayout);
		CardView statusCardView = rootView.findViewById(R.id.answering_rule_info_status_cardview);

		TextView titleTextView = rootView.findViewById(R.id.answering_rule_info_title);
		TextView times_textview = rootView.findViewById(R.id.answering_rule_info_times);

		// Active is checked first, so an active rule shows active whatever disabled is. When
		// neither flag is set, the whole status card is hidden.
		if (answeringRule.active) {
			TextView statusTextView = rootView.findViewById(R.id.answering_rule_info_status_text);
			statusTextView.setText(R.string.active);
			ImageView statusImageView = rootView.findViewById(R.id.answering_rule_info_status_image);
			statusImageView.setImageResource(R.drawable.ic_ns_rule_active_16dp);
		} else if (answeringRule.disabled) {
			TextView statusTextView = rootView.findViewById(R.id.answering_rule_info_status_text);
			statusTextView.setText(R.string.disabled);
			ImageView statusImageView = rootView.findViewById(R.id.answering_rule_info_status_image);
			statusImageView.setImageResource(R.drawable.ic_ns_rule_disabled_16dp);
		} else {
			statusCardView.setVisibility(View.GONE);
		}

		titleTextView.setText(answeringRule.getName());

		// A label counts only if it is neither null nor the empty string.
		boolean foundNonEmptyLabel = false;
		for (String label : answeringRule.labels) {
			if (label != null && !label.contentEquals("")) {
				foundNonEmptyLabel = true;
				break;
			}
		}
		// Dated items and non-empty labels pick one of four summaries. Both absent gives "always";
		// labels only gives days and times; items only gives specific dates; both gives days and
		// specific dates. Example: items empty and labels {null, "9-5"} give days and times.
		if (answeringRule.items.isEmpty() && !foundNonEmptyLabel) {
			times_textview.setText(R.string.answering_rules_always);
		} else if (answeringRule.items.isEmpty()) {
			times_textview.setText(R.string.answering_rules_days_and_times);
		} else if (!foundNonEmptyLabel) {
			times_textview.setText(R.string.answering_rules_specific_dates);
		} else {
			times_textview.setText(R.string.answering_rules_days_and_specific_dates);
		}

		// Shared by the label loop and the item loop so that only the first schedule card shows
		// its calendar icon. The rest are INVISIBLE, which keeps them aligned.
		int scheduleCardIconsAdded = 0;

		// The icon list ends at the first zero entry
		for (int i = 0; i < answeringRule.iconIds.length; i++) {
			if (answeringRule.iconIds[i] == 0) break;
			// Indexes the parallel arrays iconIds and subtitles, so subtitles needs at least as
			// many entries as the icons shown.
			int rule_config_id = i;
			View scheduleCardView = inflater.inflate(R.layout.item_answering_rule_info, container, false);
			TextView titleText = scheduleCardView.findViewById(R.id.TitleTextView);
			TextView subTitleText = scheduleCardView.findViewById(R.id.SubTitleTextView);
			ImageView scheduleText = scheduleCardView.findViewById(R.id.AnsweringRuleImageView);

			titleText.setVisibility(View.VISIBLE);
			scheduleText.setVisibility(View.VISIBLE);

			// Nine buckets for delays of 5 to 45 seconds in steps of 5. The bucket index is delay
			// / 5 - 1, so a 20 second delay goes in bucket 3.
			String[] delaySimRing = new String[]{"", "", "", "", "", "", "", "", ""};

			// Entries are split on ", ". An entry whose delay text is not one of the nine values
			// lands in no bucket and is left out.
			String[] extraText = answeringRule.extraText.split(", ");
			for (int j = 0; j < extraText.length; j++) {
				// The delay is the text after the first "=". For "ab1;d=10" that is "10". With no
				// "=", indexOf gives -1 and the whole entry is used.
				String DelayString = extraText[j].substring(extraText[j].indexOf("=") + 1, extraText[j].length());
				switch (DelayString) {
					case "5":
						// The name is everything before the first ";". For "ab1;d=10" "ab1" goes
						// into bucket 1 with a trailing ", ". Each grouped entry must have a ";".
						delaySimRing[0] = delaySimRing[0] + extraText[j].substring(0, extraText[j].indexOf(";")) + ", ";
						break;
					case "10":
						delaySimRing[1] = delaySimRing[1] + extraText[j].substring(0, extraText[j].indexOf(";")) + ", ";
						break;
					case "15":
						delaySimRing[2] = delaySimRing[2] + extraText[j].substring(0, extraText[j].indexOf(";")) + ", ";
						break;
					case "20":
						delaySimRing[3] = delaySimRing[3] + extraText[j].substring(0, extraText[j].indexOf(";")) + ", ";
						break;
					case "25":
						delaySimRing[4] = delaySimRing[4] + extraText[j].substring(0, extraText[j].indexOf(";")) + ", ";
						break;
					case "30":
						delaySimRing[5] = delaySimRing[5] + extraText[j].substring(0, extraText[j].indexOf(";")) + ", ";
						break;
					case "35":
						delaySimRing[6] = delaySimRing[6] + extraText[j].substring(0, extraText[j].indexOf(";")) + ", ";
						break;
					case "40":
						delaySimRing[7] = delaySimRing[7] + extraText[j].substring(0, extraText[j].indexOf(";")) + ", ";
						break;
					case "45":
						delaySimRing[8] = delaySimRing[8] + extraText[j].substring(0, extraText[j].indexOf(";")) + ", ";
						break;
				}
			}

			// Joins the non-empty buckets in ascending delay order, one line per delay. Each
			// substring drops the bucket's trailing ", ". Example: bucket 1 holding "ab1, cd2, "
			// adds "\nAfter 10 seconds ring ab1, cd2".
			String[] delayResult = new String[]{""};

			if (delaySimRing[0].length() > 0)
				delayResult[0] = delayResult[0] + "\nAfter 5 seconds ring " + delaySimRing[0].substring(0, delaySimRing[0].length() - 2);
			if (delaySimRing[1].length() > 0)
				delayResult[0] = delayResult[0] + "\nAfter 10 seconds ring " + delaySimRing[1].substring(0, delaySimRing[1].length() - 2);
			if (delaySimRing[2].length() > 0)
				delayResult[0] = delayResult[0] + "\nAfter 15 seconds ring " + delaySimRing[2].substring(0, delaySimRing[2].length() - 2);
			if (delaySimRing[3].length() > 0)
				delayResult[0] = delayResult[0] + "\nAfter 20 seconds ring " + delaySimRing[3].substring(0, delaySimRing[3].length() - 2);
			if (delaySimRing[4].length() > 0)
				delayResult[0] = delayResult[0] + "\nAfter 25 seconds ring " + delaySimRing[4].substring(0, delaySimRing[4].length() - 2);
			if (delaySimRing[5].length() > 0)
				delayResult[0] = delayResult[0] + "\nAfter 30 seconds ring " + delaySimRing[5].substring(0, delaySimRing[5].length() - 2);
			if (delaySimRing[6].length() > 0)
				delayResult[0] = delayResult[0] + "\nAfter 35 seconds ring " + delaySimRing[6].substring(0, delaySimRing[6].length() - 2);
			if (delaySimRing[7].length() > 0)
				delayResult[0] = delayResult[0] + "\nAfter 40 seconds ring " + delaySimRing[7].substring(0, delaySimRing[7].length() - 2);
			if (delaySimRing[8].length() > 0)
				delayResult[0] = delayResult[0] + "\nAfter 45 seconds ring " + delaySimRing[8].substring(0, delaySimRing[8].length() - 2);

			// The icon id picks the card title. The five forward kinds add "forward calls to" plus
			// this action's subtitle. Do-not-disturb and screen show only a title. Sim ring shows
			// the subtitle followed by the delay lines. An unknown id gets an empty title.
			switch (answeringRule.iconIds[rule_config_id]) {
				case R.drawable.ic_ns_rule_busy:
					titleText.setText(R.string.answering_rules_forward_busy);
					subTitleText.setVisibility(View.VISIBLE);
					subTitleText.setText(getString(R.string.answering_rules_forward_calls_to) + " " + answeringRule.subtitles[rule_config_id]);
					break;
				case R.drawable.ic_ns_rule_forward:
					titleText.setText(R.string.answering_rules_forward_always);
					subTitleText.setVisibility(View.VISIBLE);
					subTitleText.setText(getString(R.string.answering_rules_forward_calls_to) + " " + answeringRule.subtitles[rule_config_id]);
					break;
				case R.drawable.ic_ns_rule_offline:
					titleText.setText(R.string.answering_rules_forward_offline);
					subTitleText.setVisibility(View.VISIBLE);
					subTitleText.setText(getString(R.string.answering_rules_forward_calls_to) + " " + answeringRule.subtitles[rule_config_id]);
					break;
				case R.drawable.ic_ns_rule_on_active:
					titleText.setText(R.string.answering_rules_forward_on_active);
					subTitleText.setVisibility(View.VISIBLE);
					subTitleText.setText(getString(R.string.answering_rules_forward_calls_to) + " " + answeringRule.subtitles[rule_config_id]);
					break;
				case R.drawable.ic_ns_rule_unanswered:
					titleText.setText(R.string.answering_rules_forward_unanswered);
					subTitleText.setVisibility(View.VISIBLE);
					subTitleText.setText(getString(R.string.answering_rules_forward_calls_to) + " " + answeringRule.subtitles[rule_config_id]);
					break;
				case R.drawable.ic_ns_rule_dnd:
					titleText.setText(R.string.answering_rules_do_not_disturb);
					break;
				case R.drawable.ic_ns_rule_screen:
					titleText.setText(R.string.answering_rules_screen);
					break;
				case R.drawable.ic_ns_rule_simring:
					titleText.setText(R.string.answering_rules_sim_ring);
					subTitleText.setVisibility(View.VISIBLE);
					subTitleText.setText(answeringRule.subtitles[rule_config_id] + delayResult[0]);
					break;
				default:
					titleText.setText("");
					break;
			}

			// The card shows the same drawable that chose its text.
			scheduleText.setImageResource(answeringRule.iconIds[rule_config_id]);

			// Action cards are added in iconIds order.
			ActiveSettingLayout.addView((View) scheduleCardView);
		}

		// Only null labels are skipped here. An empty-string label still gets a card, even though
		// the summary above treated it as absent.
		for (int label_array_id = 0; label_array_id < answeringRule.labels.length; label_array_id++) {
			String item = answeringRule.labels[label_array_id];
			if (item == null) continue;

			View scheduleCardView = inflater.inflate(R.layout.item_answering_rule_info, container, false);
			TextView titleText = scheduleCardView.findViewById(R.id.TitleTextView);
			TextView subTitleText = scheduleCardView.findViewById(R.id.SubTitleTextView);
			ImageView scheduleText = scheduleCardView.findViewById(R.id.AnsweringRuleImageView);

			scheduleText.setImageResource(R.drawable.ic_ns_calendar);
			// Post-increment: the first label card sees 0 and shows the icon, and every label card
			// raises the counter.
			if (scheduleCardIconsAdded++ == 0) {
				scheduleText.setVisibility(View.VISIBLE);
			} else {
				scheduleText.setVisibility(View.INVISIBLE);
			}

			titleText.setVisibility(View.VISIBLE);
			titleText.setTextSize(14);
			titleText.setTextColor(getContext().getColor(R.color.dialer_address_text_color));
			subTitleText.setVisibility(View.VISIBLE);
			subTitleText.setTextSize(12);
			subTitleText.setTextColor(getContext().getColor(R.color.grey_text_color));

			titleText.setText(items[label_array_id]);
			subTitleText.setText(answeringRule.labels[label_array_id]);

			ScheduleLayout.addView((View) scheduleCardView);
		}

		// Dated entries show only a title. Their info line is hidden, and null entries are
		// skipped.
		for (int item_array_id = 0; item_array_id < answeringRule.items.size(); item_array_id++) {
			if (answeringRule.items.get(item_array_id) == null) continue;

			View scheduleCardView = inflater.inflate(R.layout.item_answering_rule_info, container, false);
			TextView titleText = scheduleCardView.findViewById(R.id.TitleTextView);
			TextView subTitleText = scheduleCardView.findViewById(R.id.InfoTextView);
			ImageView scheduleText = scheduleCardView.findViewById(R.id.AnsweringRuleImageView);

			scheduleText.setImageResource(R.drawable.ic_ns_calendar);
			// Visible only for item 0 when no label card came first. Because of the short-circuit,
			// the counter rises only at item 0. Example: two label cards leave the counter at 2,
			// so item 0 tests 2 == 0, fails and stays invisible.
			if (item_array_id == 0 && scheduleCardIconsAdded++ == 0) {
				scheduleText.setVisibility(View.VISIBLE);
			} else {
				scheduleText.setVisibility(View.INVISIBLE);
			}

			titleText.setVisibility(View.VISIBLE);
			titleText.setTextSize(14);
			titleText.setTextColor(getContext().getColor(R.color.dialer_address_text_color));
			subTitleText.setVisibility(View.GONE);

			titleText.setText(answeringRule.items.get(item_array_id));

			ScheduleLayout.addView((View) scheduleCardView);
		}

		//top margin of the layout
		ViewGroup.MarginLayoutParams candyLpLinear = (LinearLayout.LayoutParams) ScheduleLayout.getLayoutParams();
		// setMargins takes raw pixels, so this is 22 px rather than 22 dp.
		candyLpLinear.setMargins(0, 22, 0, 0);
		ScheduleLayout.setLayoutParams(candyLpLinear);

		Toolbar toolbar = rootView.findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.baseline_close_24);
		// The close icon dismisses the sheet, which leads to onDismiss below.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		toolbar.inflateMenu(R.menu.answering_rules_info);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Returns true only for the toggle item, so any other item falls through to
				// default handling.
				if (item.getItemId() == R.id.action_bar_disable) {
					// The title and status follow the value of disabled from before the flip. That
					// value only changes after the request below returns on the background thread.
					// A second tap before then reads the same value again.
					if (answeringRule.disabled) {
						toggleIcon = new ImageSpan(getContext(), R.drawable.ic_clear_black_24dp);
						toggleTitle = new SpannableString("    " + getString(R.string.answering_rules_disable));
						// The span covers index 0 to 1, so the icon replaces the first of the four
						// leading spaces.
						toggleTitle.setSpan(toggleIcon, 0, 1, 0);
						item.setTitle(toggleTitle);
						try {
							// Any exception here, including a missing view, is printed and the
							// request still runs.
							TextView statusTextView = rootView.findViewById(R.id.answering_rule_info_status_text);
							statusTextView.setText(R.string.active);
							ImageView statusImageView = rootView.findViewById(R.id.answering_rule_info_status_image);
							statusImageView.setImageResource(R.drawable.ic_ns_rule_active_16dp);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						toggleIcon = new ImageSpan(getContext(), R.drawable.ic_check_black_24dp);
						toggleTitle = new SpannableString("    " + getString(R.string.answering_rules_enable));
						toggleTitle.setSpan(toggleIcon, 0, 1, 0);
						item.setTitle(toggleTitle);
						try {
							TextView statusTextView = rootView.findViewById(R.id.answering_rule_info_status_text);
							statusTextView.setText(R.string.disabled);
							ImageView statusImageView = rootView.findViewById(R.id.answering_rule_info_status_image);
							statusImageView.setImageResource(R.drawable.ic_ns_rule_disabled_16dp);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// The API call runs off the UI thread, and the rule's flag is flipped there
					// after the call.
					LinphoneActivity.backgroundExecutor.submit(new Runnable() {
						@Override
						public void run() {
							// The rule's name is the time frame, and a rule named "Default" is
							// sent as "*".
							String timeframe = answeringRule.name;
							if (answeringRule.name.equals("Default"))
								timeframe = "*";
							// The request sends enable=yes when the rule is currently disabled and
							// enable=no otherwise. This reads the flag before the flip below.
							String requestData = answeringRule.disabled ?
									"user=" + UserSession.getUserName() + "&domain=" + UserSession.getDomain() + "&time_frame=" + timeframe + "&enable=yes"
									: "user=" + UserSession.getUserName() + "&domain=" + UserSession.getDomain() + "&time_frame=" + timeframe + "&enable=no";
							// Only spaces are percent-encoded before the query string is sent.
							ApiManager.callApi("answerrule", "update", requestData.replaceAll(" ", "%20"), AuthTokenManager.getUserAgent(getContext()));
							answeringRule.disabled = !answeringRule.disabled;
						}
					});
					return true;
				}
				return false;
			}
		});
		Menu menu = toolbar.getMenu();
		// At creation the title reflects disabled as loaded: check with enable when true, clear
		// with disable when false.
		if (answeringRule.disabled) {
			toggleIcon = new ImageSpan(getContext(), R.drawable.ic_check_black_24dp);
			toggleTitle = new SpannableString("    " + getString(R.string.answering_rules_enable));
		} else {
			toggleIcon = new ImageSpan(getContext(), R.drawable.ic_clear_black_24dp);
			toggleTitle = new SpannableString("    " + getString(R.string.answering_rules_disable));
		}
		// Same layout as the toggle handler: the icon sits over the first leading space.
		toggleTitle.setSpan(toggleIcon, 0, 1, 0);
		menu.findItem(R.id.action_bar_disable).setTitle(toggleTitle);

		// Attach the listener to know when the window focus changes
		rootView.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);
		return rootView;
	}

	@Override
	public void onDestroy() {
		try {
			rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		try {
			rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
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
			rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Removing first means the listener is attached only once, even on the first resume,
			// when onCreateView has already added it.
			rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
			rootView.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
