/*
 * Drives the dial pad screen: digits from the numpad and DialpadButton keys land in one
 * AddressText, which the erase and call buttons also read. The call button's icon follows the
 * stored "calltype.enable" preference, which the popup from setupCallingMethodButton sets. When
 * CallActivity.transferMode is on and a call exists, updateCallButton points the call button at
 * showTransferPopup, whose bottom sheet leads to assistedTransfer or blindTransfer. onResume
 * reapplies numpad visibility, button state and any number intercepted by LinphoneActivity, and
 * the focus listener is added and removed around the lifecycle.
 */
package app.voicemail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lanralin.snapmobileandroid.utilities.uicomponents.DialpadButton;
import com.yokonetworks.yokomobile.R;

import app.core.CoreManager;
import app.calls.UserSession;
import app.manager.CallManager;
import app.auth.SecurePrefs;
import app.util.AppLog;
import se.DialpadView;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.linphone.call.CallActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.views.AddressText;
import org.linphone.views.CallButton;
import org.linphone.views.EraseButton;

public class DialerFragment extends Fragment {
	private AddressText addressText;
	private View rootView;
	private DialpadView numpad;
	private CallButton callButton;
	/**
	 * Static, so every instance shares it; refreshed from CallActivity.transferMode in
	 * applyTransferState and updateCallButton, and reset to false after a blind transfer.
	 */
	private static boolean transferring;
	/**
	 * Built in onCreateView; installed on the call button while transferring so a tap opens the
	 * transfer sheet instead of the button's own action.
	 */
	private View.OnClickListener transferClickListener;
	/**
	 * Kept so assistedTransfer and blindTransfer can dismiss the sheet opened by
	 * showTransferPopup.
	 */
	private BottomSheetDialog transferDialog;
	private ImageButton callingMethodButton;

	/**
	 * Forwards this window's focus changes to LinphoneService; added in onCreateView and onResume
	 * and removed in onPause and onDestroy.
	 */
	private final ViewTreeObserver.OnWindowFocusChangeListener focusChangeListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			AppLog.debug("DialerBottomSheetFragment", "hasFocus: " + hasFocus);
			LinphoneService.setWindowFocused(hasFocus);
		}
	};

	public void setNumber(String number) {
		addressText.setNumber(number);
	}

	/**
	 * Only installs the transfer listener and never removes one; updateCallButton removes it when
	 * transfer mode is off or there is no call.
	 */
	private void applyTransferState() {
		transferring = CallActivity.transferMode;
		if(transferring) {
			callButton.setExternalClickListener(transferClickListener);
		}
	}

	/**
	 * Numbers listed in emergencyNumbers go to the system dialer, where the user still confirms.
	 * All others are placed by the app and the field is cleared afterwards.
	 */
	public void dialNumber(String number) {
		if (UserSession.instance.emergencyNumbers.contains(number)) {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + number));
			requireContext().startActivity(intent);
		} else {
			// Set first so getUnformattedNumber below reflects the argument rather than whatever
			// was typed before.
			setNumber(number);

			AppLog.debug("DialerFragment", "Number dialed: " + addressText.getUnformattedNumber());
			CoreManager.getInstance().placeCall(addressText.getUnformattedNumber(), addressText.getUnformattedNumber(), !CallActivity.isInstantiated());
			// Cleared after the call is handed to CoreManager so the field starts empty for the
			// next number.
			addressText.clearAddress();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The cast below requires the host activity to be a LinphoneActivity; any other host
		// throws ClassCastException.
		super.onCreate(savedInstanceState);
		((LinphoneActivity) requireActivity()).setTopBarVisible(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_dialer, container, false);
		addressText = rootView.findViewById(R.id.address);
		// Erase, call and numpad all share this one AddressText, so call and erase act on whatever
		// was entered through any of them.
		EraseButton erase = rootView.findViewById(R.id.erase);
		erase.setAddressWidget(addressText);
		callButton = rootView.findViewById(R.id.call);
		callButton.setAddressWidget(addressText);

		// Needs callButton to be found first; shows the icon for the saved calling method.
		updateCallButtonIcon();

		numpad = rootView.findViewById(R.id.numpad);
		if (numpad != null) {
			numpad.setAddressWidget(addressText);
			// DialpadButton's address widget is set statically, so the dialer that set it last
			// owns the keys; onResume sets it again.
			DialpadButton.setAddressWidget(addressText);
		}


		// Created before applyTransferState, which installs it when a transfer is already in
		// progress.
		transferClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTransferPopup();
			}
		};

		applyTransferState();

		updateCallButton();

		// Must run before updateCallingMethodVisibility, which reads callingMethodButton.
		setupCallingMethodButton(rootView);
		updateCallingMethodVisibility();

		rootView.getViewTreeObserver().addOnWindowFocusChangeListener(focusChangeListener);

		return rootView;
	}

	@SuppressLint("RestrictedApi")
	private void setupCallingMethodButton(View root) {
		callingMethodButton = root.findViewById(R.id.dialpad_select_calling_method);
		// Drawn at 54% opacity.
		callingMethodButton.setAlpha(0.54f);
		callingMethodButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final PopupMenu popupMenu = new PopupMenu(getActivity(), callingMethodButton);
				popupMenu.getMenuInflater().inflate(R.menu.dialer_calling_type_menu, popupMenu.getMenu());

				// Dim the menu icons slightly (alpha 222 of 255)
				for (int i = 0; i < popupMenu.getMenu().size(); i++) {
					popupMenu.getMenu().getItem(i).getIcon().setAlpha(0xDE);
				}

				popupMenu.getMenu().findItem(R.id.call_type_app).setTitle(getResources().getString(R.string.call_with) + " DemoPhone");

				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Choices are stored as calltype.enable: call_type_ask writes 2,
						// call_type_phone writes 1 only when LinphoneActivity.simNumber is
						// non-empty (otherwise the no-SIM dialog shows and the stored value is
						// kept), and any other item writes 0.
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
						int id = item.getItemId() ;
						if(id == R.id.call_type_phone) {
							if(LinphoneActivity.simNumber != null && !LinphoneActivity.simNumber.equals("")) {
								pref.edit().putInt("calltype.enable", 1).apply();
							}
							else {

								showNoSimDialog();
							}

						} else if (id == R.id.call_type_ask) {
							pref.edit().putInt("calltype.enable", 2).apply();
						} else {
							pref.edit().putInt("calltype.enable", 0).apply();
						}
						// Reloads the icon from the stored value, so a refused phone choice leaves
						// the previous icon.
						updateCallButtonIcon();
						return true;
					}
				});

				// MenuPopupHelper is shown instead of the PopupMenu itself so that
				// setForceShowIcon can display the icons; it is restricted API, hence the
				// SuppressLint.
				MenuPopupHelper menuHelper;
				menuHelper = new MenuPopupHelper(requireContext(), (MenuBuilder) popupMenu.getMenu(), callingMethodButton);
				menuHelper.setForceShowIcon(true);
				menuHelper.show();
			}
		});
	}

	private void showNoSimDialog() {
		// Skipped when the fragment is detached; both buttons only dismiss, and back or an outside
		// touch cannot cancel the dialog.
		if (getContext() != null) {
			new AlertDialog.Builder(getContext()).setTitle(R.string.no_sim_title).setMessage(R.string.no_sim_body).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setCancelable(false).create().show();
		}
	}

	private void updateCallButtonIcon() {
		Context c = getContext();
		if (c == null) {
			return;
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		// A missing value counts as 0. Mapping: 0 shows the SIP dialer icon, 1 the phone_android
		// icon, 2 the call icon; any other value leaves the current drawable.
		int dialType = SecurePrefs.getIntSafe(pref, "calltype.enable", 0);

		if (callButton != null) {
			switch (dialType) {
				case 0: {
					callButton.setImageDrawable(ContextCompat.getDrawable(c, R.drawable.ic_dialer_sip_white_36dp));
					break;
				}

				case 1: {
					callButton.setImageDrawable(ContextCompat.getDrawable(c, R.drawable.ic_phone_android_white_36dp));
					break;
				}

				case 2: {
					callButton.setImageDrawable(ContextCompat.getDrawable(c, R.drawable.ic_call_white_36dp));
					break;
				}
			}

			// Overrides the choice: without a SIM number the plain call icon shows, so a stored 1
			// still ends on ic_call_white_36dp.
			if (LinphoneActivity.simNumber == null) {
				callButton.setImageDrawable(ContextCompat.getDrawable(c, R.drawable.ic_call_white_36dp));
			}
		}
	}

	private void updateCallingMethodVisibility() {
		final Core core = CoreManager.getCore();
		// Visible when there is no core, no SIM number or no call; hidden only while a call exists
		// and a SIM number is known.
		if (core == null || LinphoneActivity.simNumber == null || core.getCallsNb() == 0) {
			callingMethodButton.setVisibility(View.VISIBLE);
		} else {
			callingMethodButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Exceptions, for example from a null rootView when no view was created, are only
			// printed so teardown continues.
			rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusChangeListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		try {
			rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusChangeListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	private void updateNumpadVisibility() {
		// The numpad is hidden only in landscape where R.bool.isTablet is false; portrait, or any
		// orientation on a tablet, shows it.
		boolean hideNumpad = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		if (hideNumpad && !getResources().getBoolean(R.bool.isTablet)) {
			((LinearLayout) numpad).setVisibility(View.GONE);
		} else {
			((LinearLayout) numpad).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			// Removed first so the listener added in onCreateView is not registered twice.
			rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusChangeListener);
			rootView.getViewTreeObserver().addOnWindowFocusChangeListener(focusChangeListener);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (LinphoneActivity.isInstantiated()) {
			LinphoneActivity.instance().refreshRegisters();
		}

		updateNumpadVisibility();
		updateCallButton();

		if (LinphoneActivity.isInstantiated()) {
			// An intercepted number is used once. It fills the field and is dialed automatically
			// only when no call transfer is underway and
			// automatically_start_intercepted_outgoing_gsm_call is true. The static is then
			// cleared so a later resume does not reuse it.
			if (LinphoneActivity.interceptedNumber != null) {
				String number = LinphoneActivity.interceptedNumber;
				addressText.setNumber(number);
				if (!LinphoneActivity.instance().isCallTransfer() && getResources().getBoolean(R.bool.automatically_start_intercepted_outgoing_gsm_call)) {
					dialNumber(number);
				}
				LinphoneActivity.interceptedNumber = null;
			}
		}

		if (numpad != null) {
			// Rebinds the static DialpadButton widget to this fragment's field on every resume.
			numpad.setAddressWidget(addressText);
			DialpadButton.setAddressWidget(addressText);
		}
	}

	/**
	 * Leaves the button untouched when LinphoneActivity is not instantiated or there is no core.
	 * With at least one call and transfer mode on, it shows the transfer icon and routes taps to
	 * showTransferPopup; otherwise it restores the preference icon and removes any external
	 * listener.
	 */
	public void updateCallButton() {
		if (!LinphoneActivity.isInstantiated()) {
			return;
		}
		transferring = CallActivity.transferMode;
		Core core = CoreManager.getCore();
		if (core == null) {
			return;
		}

		if (core.getCallsNb() > 0) {
			if(transferring) {
				callButton.setImageResource(R.drawable.ic_ns_dialer_transfer);
				callButton.setExternalClickListener(transferClickListener);
			} else {
				updateCallButtonIcon();
				callButton.clearExternalClickListener();
			}
		} else {
			callButton.clearExternalClickListener();
			updateCallButtonIcon();
		}
	}


	public void showTransferPopup() {
		FragmentActivity activity = getActivity();
		if (activity == null) { return; }

		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated without a parent because the bottom sheet supplies its own container.
		View contentView = inflater.inflate(R.layout.call_transfer_popup, null);

		LinearLayout assistedTransfer = contentView.findViewById(R.id.call_transfer_popup_assisted_transfer);
		assistedTransfer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				assistedTransfer();
			}
		});

		LinearLayout blindTransfer = contentView.findViewById(R.id.call_transfer_popup_blind_transfer);
		blindTransfer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				blindTransfer();
			}
		});

		try {
			transferDialog = new BottomSheetDialog(activity);
			transferDialog.setContentView(contentView);
			transferDialog.show();

			// The window is made transparent and bottom-aligned after show(); failures while
			// building or showing the sheet are only logged.
			final Window window = transferDialog.getWindow();
			window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			window.setGravity(Gravity.BOTTOM);
		} catch (Exception e) {
			Log.d("DialerFragment", "selectAssistedOrBlindTransfer: " + e.getMessage());
		}
	}

	public void assistedTransfer() {
		Core core = CoreManager.getCore();
		if (core == null) {
			return;
		}

		Call call;

		if (core.getCurrentCall() != null) { // fall back to the first call when there is no current call
			call = core.getCurrentCall();
		} else {
			call = core.getCallsNb() > 0 ? core.getCalls()[0] : null;
		}

		if (call == null) {
			return;
		}

		// The external listener is removed before performClick so the click is not routed back to
		// showTransferPopup and the button handles the typed number itself.
		CallManager.getInstance().prepareTransfer();
		callButton.clearExternalClickListener();
		callButton.performClick();
		try {
			transferDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Cleared only after the click has used the number.
		addressText.clearAddress();

		// CallActivity is told the assisted transfer started only if an instance exists.
		CallActivity activity = CallActivity.instance();
		if(activity != null) {
			activity.onAssistedTransferStarted();
		}
	}

	public void blindTransfer() {
		// Uses getCoreForTransfer rather than getCore; with no core the transfer is skipped but
		// the cleanup below still runs.
		Core core = CoreManager.getCoreForTransfer();
		if (core != null) {
			Call call;

			if (core != null && core.getCurrentCall() != null) { // fall back to the first call when there is no current call
				call = core.getCurrentCall();
			} else {
				call = core.getCallsNb() > 0 ? core.getCalls()[0] : null;
			}

			if (call == null) {
				return;
			}

			// Transfers the chosen call directly to the trimmed typed number.
			call.transfer(addressText.getUnformattedNumber().trim());
		}
		try {
			LinphoneActivity.instance().onCallTransferred();
			transferDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}

		addressText.clearAddress();
		// Resets the shared static flag; updateCallButton later re-reads it from
		// CallActivity.transferMode.
		transferring = false;
	}
}
