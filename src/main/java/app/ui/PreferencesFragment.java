/*
 * Presents the user's settings as a full-height bottom sheet: switches for vibration, geolocation,
 * auto-dim, rport and Gravatar images, a microphone gain slider, a callback mobile number and a
 * default calling method. The switches and the calling method are read from, and written straight
 * to, the default shared preferences. The mobile number and mic gain go to the per-user
 * preferences file that onCreate loads. onCreateView wires each control to its listener, and the
 * dialog helpers build small alert dialogs on demand. A window focus listener reports focus
 * changes to the service; it is attached in onCreateView and onResume and removed in onPause,
 * onDestroy and onDismiss.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.Snackbar;
import com.yokonetworks.yokomobile.R;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;

import app.auth.PhoneFormatter;
import app.auth.SecurePrefs;
import app.calls.UserSession;
import app.core.CoreManager;
import app.phone.PhoneValidator;
import app.util.AppLog;
import app.util.CountryLocator;

/**
 * prefs is assigned in onCreate and rootView in onCreateView. The dialog helpers and the lifecycle
 * callbacks rely on that order.
 */
public class PreferencesFragment extends BottomSheetDialogFragment {
    /**
     * Only the mobile number dialog is kept here, so onPause can close it. The mic gain dialog
     * lives in a local variable and is not tracked.
     */
    private AlertDialog dialog;

    private RelativeLayout callingMethodLayout;
    private TextView callingMethodText;
    private TextView mobileNumberText;
    /**
     * The per-user preferences file, separate from the default preferences the switches use.
     */
    private SharedPreferences prefs;
    /**
     * Kept so the lifecycle callbacks can reach its ViewTreeObserver. It is null before
     * onCreateView, which is why each removal is wrapped in a try block.
     */
    private View rootView;

    private void showMicGainDialog() {
        LayoutInflater inflater;
        View layout;

        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.mic_gain_dialog_layout, null);

        // The stored gain is a float in dB with a default of 0. The seek bar holds whole numbers
        // only, so the value is rounded: 12.6 puts the thumb at 13 while the label still reads
        // "12.6 dB".
        final float gain = SecurePrefs.getFloatSafe(prefs, "mic_gain_db", 0);
        final TextView gainText = layout.findViewById(R.id.mic_gain_text);
        SeekBar gainBar = layout.findViewById(R.id.mic_gain_seek_bar);
        gainBar.setMin(0);
        gainBar.setMax(30);
        // Called before the change listener is attached, so opening the dialog does not write the
        // preference back.
        gainBar.setProgress(Math.round(gain), false);

        gainText.setText(gain + " dB");

        gainBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Every change applies the gain to the core at once and stores it, so nothing
                // waits for a save; the Done button only closes the dialog. fromUser is not
                // checked, so programmatic changes would be applied as well.
                float gain = progress;

                CoreManager.getCore().setMicGainDb(gain);
                prefs.edit().putFloat("mic_gain_db", gain).apply();

                gainText.setText(gain + " dB");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.mic_gain_dialog_title));
        builder.setView(layout);
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.mic_gain_dialog_done_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialoginterface, int something) {
                // Closing is all that is left to do, since each slider move was already applied
                // and stored.
                dialoginterface.cancel();
            }
        });
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showMobileNumberDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.enter_new_cel_number));

        final EditText numberInput = new EditText(getContext());
        // setMinHeight takes pixels, so this is 48 px, not 48 dp.
        numberInput.setMinHeight(48);
        numberInput.setInputType(InputType.TYPE_CLASS_PHONE);
        builder.setView(numberInput);

        // Configure dialog
        builder.setPositiveButton(getResources().getString(R.string.continue_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimmed before validation, so the stored number has no surrounding spaces.
                String enteredNumber = numberInput.getText().toString().trim();
                if (isValidPhoneNumber(enteredNumber)) {
                    // The raw entry is stored in the per-user prefs under "mobile number". The
                    // on-screen label and the activity's static field get the formatted form.
                    prefs.edit().putString("mobile number", enteredNumber).apply();
                    mobileNumberText.setText(PhoneFormatter.format(enteredNumber));
                    LinphoneActivity.mobileNumber = PhoneFormatter.format(enteredNumber);
                } else {
                    // The snackbar is anchored to this sheet's decor view. If the dialog or its
                    // window is gone, the exception is caught and only printed.
                    try {
                        Snackbar.make(getDialog().getWindow().getDecorView(), getString(R.string.enter_valid_phone_number), Snackbar.LENGTH_SHORT).show();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Create and show dialog
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Measures the activity's default display, so the context must be an Activity here or the cast
     * fails.
     */
    private int getScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Input shorter than 10 characters is rejected before the validator runs, and the count
     * includes a leading '+'. A '+' is accepted only as the first character and is removed before
     * validation: "+15551234567" checks "15551234567", while "555+1234567" fails. When there is no
     * '+', the whole string goes to the validator.
     */
    private boolean isValidPhoneNumber(String enteredNumber) {
        boolean goodNumber = false;
        if (enteredNumber.length() < 10) {
            return false;
        }
        if (enteredNumber.contains("+")) {
            if (enteredNumber.indexOf("+") == 0) {
                String numberWithoutPlus = enteredNumber.substring(1);
                if (PhoneValidator.isValid(numberWithoutPlus)) {
                    goodNumber = true;
                }
            }
        } else if (PhoneValidator.isValid(enteredNumber)) {
            goodNumber = true;
        }

        return goodNumber;
    }

    /**
     * Same full-height sizing as the web page sheet, but dragging stays enabled, so the user can
     * still pull this sheet down.
     */
    private void setupBottomSheet(BottomSheetDialog d) {
        FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
            int screenHeight = getScreenHeight();
            if (layoutParams != null) {
                // sets full screen height
                layoutParams.height = screenHeight;
            }
            bottomSheet.setLayoutParams(layoutParams);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Shows a dialog explaining that Gravatar is disabled.
     */
    private void showGravatarDisabledDialog() {
        // Returns without showing anything when the fragment is detached, because the builder
        // needs a context.
        if (getContext() == null) return;

        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.gravatar_disabled_dialog_title))
                .setMessage(getString(R.string.gravatar_disabled_dialog_message))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The sheet container only exists after the dialog is shown, so sizing is deferred to the
        // show listener.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                setupBottomSheet(d);
            }
        });
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the options menu for this fragment. prefs is loaded here so it exists before any
        // view or dialog code reads it.
        setHasOptionsMenu(true);
        prefs = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_preferences, container, false);
        // The switches and the calling method use these default preferences. Key strings such as
        // "gravitar.enable" must match exactly wherever else they are read.
        SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        SwitchCompat vib = (SwitchCompat) rootView.findViewById(R.id.vibration_checkbox);
        SwitchCompat geolocation = (SwitchCompat) rootView.findViewById(R.id.geolocation_checkbox);
        SwitchCompat autodimSwitch = (SwitchCompat) rootView.findViewById(R.id.autodim_checkbox);
        SwitchCompat rportSwitch = (SwitchCompat) rootView.findViewById(R.id.rport_checkbox);
        SwitchCompat grav = (SwitchCompat) rootView.findViewById(R.id.gravitar_checkbox);
        mobileNumberText = (TextView) rootView.findViewById(R.id.fragment_preferences_mobile_number);
        RelativeLayout micGainLayout = (RelativeLayout) rootView.findViewById(R.id.mic_gain_layout);

        ImageView gravatarInfoButton = (ImageView) rootView.findViewById(R.id.gravitar_disabled_info_button);

        // Autodmode should always be visible
        rootView.findViewById(R.id.autodim_layout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.autodim_line).setVisibility(View.VISIBLE);

        // Defaults when a key is unset: vibration, auto-dim and rport are on, geolocation is off.
        vib.setChecked(SecurePrefs.getBooleanSafe(globalPrefs, "vibration.enable", true));
        geolocation.setChecked(SecurePrefs.getBooleanSafe(globalPrefs, "geolocation.enable", false));
        autodimSwitch.setChecked(SecurePrefs.getBooleanSafe(globalPrefs, "autodim.enable", true));
        rportSwitch.setChecked(SecurePrefs.getBooleanSafe(globalPrefs, "rport.enable", true));

        // Gravatar should only be enabled if the account preference allows it
        boolean gravatarEnabled = SecurePrefs.getBooleanSafe(globalPrefs, "gravitar.enable", false) && UserSession.instance.gravatarEnabled;
        // The switch shows as on only when both the stored choice and the account allow it. When
        // the account disallows it, the switch is shown off and disabled, but the stored value is
        // left unchanged.
        grav.setChecked(gravatarEnabled);
        grav.setEnabled(UserSession.instance.gravatarEnabled);

        // Show info button if gravatar is disabled
        if (UserSession.instance.gravatarEnabled) {
            gravatarInfoButton.setVisibility(View.GONE);
        } else {
            gravatarInfoButton.setVisibility(View.VISIBLE);
        }
        // Set click listener for the info button
        gravatarInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGravatarDisabledDialog();
            }
        });

        // Set click listener for the gravatar layout when disabled
        if (!UserSession.instance.gravatarEnabled) {
            RelativeLayout gravatarLayout = rootView.findViewById(R.id.gravatar_enable_layout);
            gravatarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGravatarDisabledDialog();
                }
            });
        }

        // Change pref on click
        vib.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton group, boolean checked) {
                // The listeners are attached after the initial setChecked calls, so filling in the
                // switches does not write the preferences back. Each write uses apply, which saves
                // asynchronously.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                prefs.edit().putBoolean("vibration.enable", checked).apply();
            }
        });

        geolocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton group, boolean checked) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                prefs.edit().putBoolean("geolocation.enable", checked).apply();
                // After the choice is stored, the country code is recomputed so it reflects the
                // new geolocation setting right away.
                CountryLocator.updateCountryCode(getActivity());
            }
        });

        autodimSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton group, boolean checked) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                prefs.edit().putBoolean("autodim.enable", checked).apply();
            }
        });

        rportSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton group, boolean checked) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                prefs.edit().putBoolean("rport.enable", checked).apply();
            }
        });

        grav.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton group, boolean checked) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                prefs.edit().putBoolean("gravitar.enable", checked).apply();
            }
        });

        micGainLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMicGainDialog();
            }
        });

        callingMethodLayout = (RelativeLayout) rootView.findViewById(R.id.fragment_preferences_default_calling_method_layout);
        callingMethodText = (TextView) rootView.findViewById(R.id.fragment_preferences_selected_calling_method);
        LinearLayout mobileNumberLayout = (LinearLayout) rootView.findViewById(R.id.fragment_preferences_mobile_number_layout);
        
        // Without mobile callback, both the number row and the calling method row are hidden,
        // though their values are still loaded below.
        if(!UserSession.instance.mobileCallbackEnabled){
            mobileNumberLayout.setVisibility(View.GONE);
            callingMethodLayout.setVisibility(View.GONE);
        }

        // The number shown comes from the per-user prefs first, then from the activity's static
        // field, and is blank if neither has one.
        String secCellNumber = SecurePrefs.getStringSafe(prefs, "mobile number", null);
        if (secCellNumber != null) {
            mobileNumberText.setText(PhoneFormatter.format(secCellNumber));
        } else if (LinphoneActivity.mobileNumber != null) {
            mobileNumberText.setText(PhoneFormatter.format(LinphoneActivity.mobileNumber));
        } else {
            mobileNumberText.setText("");
        }

        mobileNumberLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMobileNumberDialog();
            }
        });

        // 0 means the app, 1 the phone and 2 ask each time. Any other stored value leaves the
        // label as the layout set it.
        switch (SecurePrefs.getIntSafe(globalPrefs, "calltype.enable", 0)) {
            case 1:
                callingMethodText.setText(getString(R.string.call_type_phone));
                break;
            case 2:
                callingMethodText.setText(getString(R.string.call_type_ask));
                break;
            case 0:
                callingMethodText.setText("SampleVoice");
                break;
        }

        callingMethodLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            public void onClick(View v) {

                PopupMenu popup = new PopupMenu(getActivity(), callingMethodLayout);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.calling_type_menu, popup.getMenu());

                for (int i = 0; i < popup.getMenu().size(); i++){
                    // An alpha of 222 out of 255 slightly dims every menu icon.
                    popup.getMenu().getItem(i).getIcon().setAlpha(222);
                }
                MenuItem appCallMenuItem = popup.getMenu().findItem(R.id.call_type_app);
                // This item's title is built at runtime from "call with" plus the app name. It
                // matches neither the phone string nor the ask string, so the click handler's
                // final branch stores 0 for it.
                String appWith = getResources().getString(R.string.call_with) + " " + "SampleVoice";
                appCallMenuItem.setTitle(appWith);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        // The choice is recognised by comparing the item title with the localised
                        // strings, not by item id. The phone and ask titles in the menu resource
                        // must therefore equal those strings exactly.
                        String option = item.getTitle().toString();

                        if (option.equals(getString(R.string.call_type_phone))) {
                            globalPrefs.edit().putInt("calltype.enable", 1).apply();
                            callingMethodText.setText(getString(R.string.call_type_phone));
                        } else if (option.equals(getString(R.string.call_type_ask))) {
                            globalPrefs.edit().putInt("calltype.enable", 2).apply();
                            callingMethodText.setText(getString(R.string.call_type_ask));
                        } else {
                            globalPrefs.edit().putInt("calltype.enable", 0).apply();
                            callingMethodText.setText("SampleVoice");
                        }
                        return true;
                    }
                });

                // MenuPopupHelper is used instead of popup.show so icons can be forced visible. It
                // is a restricted library API, which is why the click handler suppresses the
                // RestrictedApi lint warning.
                MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(), (MenuBuilder)popup.getMenu(), callingMethodLayout);
                menuHelper.setForceShowIcon(true);
                menuHelper.show();
            }
        });

        // sets title and back arrow
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_settings));
        toolbar.setNavigationIcon(R.drawable.baseline_close_24);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Starts forwarding window focus changes to the service as soon as the view exists.
        rootView.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);

        return rootView;
    }

    @Override
    public void onDestroy() {
        try {
            // Wrapped in try because rootView is null if the view was never created.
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
        } catch (Exception e){
            e.printStackTrace();
        }
        
        // Reports focus as lost on dismissal, since the listener was just removed and will not
        // report it.
        LinphoneService.setWindowFocus(false);
        super.onDismiss(dialog);
        // The hosting activity is told about the dismissal only if it implements
        // OnDismissListener.
        FragmentActivity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener)activity).onDismiss(dialog);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            ViewTreeObserver observer = rootView.getViewTreeObserver();
            // Removing first keeps the listener from being registered twice when onResume follows
            // onCreateView.
            observer.removeOnWindowFocusChangeListener(windowFocusListener);
            observer.addOnWindowFocusChangeListener(windowFocusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Closes the mobile number dialog so it does not stay on screen while the fragment is
        // paused.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    /**
     * A single final instance, so every add and remove call refers to the same listener object.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
        public void onWindowFocusChanged(boolean hasFocus) {
            AppLog.debug("PreferencesFragment", "hasFocus: " + hasFocus);
            LinphoneService.setWindowFocus(hasFocus);
        }
    };
}
