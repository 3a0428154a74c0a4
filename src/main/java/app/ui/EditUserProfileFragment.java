/*
 * Presents a full-height bottom sheet where the signed-in user edits first name, last name, status
 * message and email, prefilled from UserSession alongside a login name field and a Gravatar
 * avatar. Tapping the submit menu item runs submitProfile, which copies each non-empty field into
 * UserSession, sends a subscriber update through AuthTokenManager with the fragment handling the
 * replies, hides the keyboard, refreshes the host's header and dismisses the sheet. A window-focus
 * listener mirrors the sheet window's focus into LinphoneService. It is registered in onCreateView
 * and re-registered on resume, and it is removed on pause, destroy and dismiss.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import app.auth.AuthTokenManager;
import app.auth.ImageLoader;
import app.calls.UserSession;
import app.tabs.MainTabFragment;
import app.util.AppLog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.yokonetworks.yokomobile.R;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.load.engine.GlideException;

import java.util.HashMap;
import java.util.Map;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

public class EditUserProfileFragment extends BottomSheetDialogFragment implements AuthTokenManager.SuccessCallback, AuthTokenManager.ErrorCallback, AuthTokenManager.ResponseHook {

    /**
     * Bound in onCreateView. submitProfile reads all four, so it must only run once the view
     * exists.
     */
    private EditText statusMessageEdit, firstNameEdit, lastNameEdit, emailEdit;
    private CircleImageView avatarView;
    private View rootView;

    /**
     * Forwards each focus change of the sheet's window to LinphoneService. onDismiss clears the
     * flag itself, because by then this listener has been removed and no longer reports.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
        @Override
        public void onWindowFocusChanged(boolean focus) {
            AppLog.debug("EditUserProfileFragment", "hasFocus: " + focus);
            LinphoneService.setWindowFocused(focus);
        }
    };

    /**
     * Returns the display height in pixels. getContext() is cast to Activity, so the fragment must
     * be attached to an Activity, or the cast or the null context throws.
     */
    private int getScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Activity activity = (Activity) getContext();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        return screenHeight;
    }

    /**
     * Opens the Gravatar site through an ACTION_VIEW intent; the clicked view is not used.
     * startActivity throws ActivityNotFoundException if no app can handle the link.
     */
    private void openGravatar(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://en.gravatar.com/"));
        startActivity(intent);
    }

    /**
     * Stretches the sheet container to the full display height and sets the behavior to expanded,
     * so the sheet opens covering the screen rather than at its peek height. If the container is
     * not found in the dialog, nothing changes.
     */
    private void expandBottomSheet(final BottomSheetDialog dialog) {
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            final BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);

            final ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
            int windowHeight = getScreenHeight();
            if (layoutParams != null) {
                layoutParams.height = windowHeight;
            }
            bottomSheet.setLayoutParams(layoutParams);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        dialog = super.onCreateDialog(savedInstanceState);

        // Expansion is deferred until the dialog is shown, when it holds the sheet container that
        // expandBottomSheet looks up.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The cast holds because BottomSheetDialogFragment's onCreateDialog returns a
                // BottomSheetDialog.
                BottomSheetDialog localDialog = (BottomSheetDialog) dialog;
                expandBottomSheet(localDialog);
            }
        });

        return dialog;
    }

    /**
     * Response hook for the update request. It logs the status code followed by the header map,
     * and it ignores a null response.
     */
    @Override
    public void onNetworkResponse(NetworkResponse response, int id, Object userData) {
        if (response != null){
            AppLog.debug("Volley response code update subscriber", response.statusCode + response.headers.toString());
        }
    }

    /**
     * Each non-empty field is stored in UserSession and also added to the request. An emptied
     * field is left out of the request and its session value is kept, so a field cannot be cleared
     * here. For example, first name "Ann" with an empty email sends first_name=Ann and no email
     * key. The session is changed before any reply arrives, and onError does not undo it.
     */
    public void submitProfile() {
        AppLog.debug("EditUserProfileFragment", "Tried to submit....");
        // The four fixed keys describe a subscriber update for the current user and domain. Field
        // keys are added below only when their field has text.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("object", "subscriber");
        params.put("action", "update");
        params.put("user", UserSession.getUserName());
        params.put("domain", UserSession.getDomain());


        String status_message = "";
        String first_name = "";
        String last_name = "";
        String email = "";
        if (!"".equals(statusMessageEdit.getText().toString())) {
            status_message = statusMessageEdit.getText().toString();
            UserSession.setMessage(status_message);
            params.put("message", status_message);
        }
        if (!"".equals(firstNameEdit.getText().toString())) {
            first_name = firstNameEdit.getText().toString();
            UserSession.setFirstName(first_name);
            params.put("first_name", first_name);
        }
        if (!"".equals(lastNameEdit.getText().toString())) {
            last_name = lastNameEdit.getText().toString();
            UserSession.setLastName(last_name);
            params.put("last_name", last_name);
        }
        if (!"".equals(emailEdit.getText().toString())) {
            email = emailEdit.getText().toString();
            UserSession.setEmail(email);
            params.put("email", email);
        }

        // The fragment itself is passed for all three callback roles: success, error and response
        // hook.
        AuthTokenManager.sendRequest(getContext(), UserSession.instance.getApiRoot(), params, this, this, this);

        // The keyboard can only be hidden through the focused view's window token, so nothing is
        // done when no view holds focus.
        if (getActivity() != null) {
            if (getActivity().getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        }
        // refreshHeader requires the host to be a LinphoneActivity. If the cast fails or there is
        // no activity, the exception is printed, dismiss() is skipped and the sheet stays open.
        try {
            ((LinphoneActivity) getActivity()).refreshHeader();
            dismiss();
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    @Override
    public void onError(VolleyError error, int id, Object userData) {
        // Each link of error.networkResponse.headers is checked before use. A null error, or one with no message, logs
        // nothing.
        if (error != null && error.networkResponse != null && error.networkResponse.headers != null) {
            AppLog.error("Volley Error Update Subscriber", error.getMessage() + " " + error.networkResponse.headers.toString());
        } else if (error != null && error.getMessage() != null) {
            AppLog.error("Volley Error Update Subscriber", error.getMessage());
        }
    }

    /**
     * Only logs the success, because submitProfile has already written the new values into the
     * session.
     */
    @Override
    public void onSuccess(String message, int id, Object userData) {
        AppLog.debug("EditUserProfileFragment", "Volley update successful");
    }

    /**
     * Collapses the search action view in MainTabFragment's shared static toolbar menu, when that
     * menu and its search item both exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (MainTabFragment.toolMenu != null) {
            if (MainTabFragment.toolMenu.findItem(R.id.action_bar_search) != null) {
                MenuItemCompat.collapseActionView(MainTabFragment.toolMenu.findItem(R.id.action_bar_search));
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_edit_user_profile, container, false);

        // Giving focus to the root means the root, rather than the first text field, takes the
        // initial focus.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        firstNameEdit = rootView.findViewById(R.id.user_profile_first_name_edit);
        lastNameEdit = rootView.findViewById(R.id.user_profile_last_name_edit);
        statusMessageEdit = rootView.findViewById(R.id.user_profile_status_message_edit);
        // The login name is only displayed; submitProfile never reads it back.
        EditText loginNameEdit = rootView.findViewById(R.id.user_profile_login_name_edit);
        emailEdit = rootView.findViewById(R.id.user_profile_email_edit);
        avatarView = rootView.findViewById(R.id.profile_gravatar);
        TextView descriptionView = rootView.findViewById(R.id.change_gravatar_description);

        TextView changeGravatarView = rootView.findViewById(R.id.change_gravatar);

        firstNameEdit.setText(UserSession.getFirstName());
        lastNameEdit.setText(UserSession.getLastName());
        loginNameEdit.setText(UserSession.getUsername());
        statusMessageEdit.setText(UserSession.getMessage());
        // Email is set only when the session has one, while the other fields are set from the
        // session as they are.
        if (UserSession.getEmail() != null)
            emailEdit.setText(UserSession.getEmail());

        // The avatar is loaded only when a non-empty URL exists and ImageLoader allows loading.
        // Otherwise the default image is shown directly.
        if (UserSession.instance.getGravatarUrl() != null && !UserSession.instance.getGravatarUrl().equals("") && ImageLoader.canLoad(getContext())) {
            ImageLoader.load(new ImageLoader.ImageRequestBuilder(getContext())
                    .url(UserSession.instance.getGravatarUrl())
                    .placeholder(R.drawable.gravitar_default)
                    .listener(new RequestListener<Drawable>() {
                        // On a failed load the default image is set explicitly. Returning false
                        // leaves Glide's own failure handling for the target in place.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            avatarView.setImageResource(R.drawable.gravitar_default);
                            return false;
                        }

                        // Returning false lets Glide put the loaded image into avatarView as
                        // usual.
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(avatarView));
        } else {
            avatarView.setImageResource(R.drawable.gravitar_default);
        }

        // When images cannot be loaded, the change-avatar link is hidden, and the description is
        // hidden further down.
        if (!ImageLoader.canLoad(getContext()))
            changeGravatarView.setVisibility(View.GONE);

        changeGravatarView.setOnClickListener(v -> {
            openGravatar(v);
        });

        // Builds one line from three pieces: the first description part plus a space in grey, the
        // gravatar word in the secondary color, then a space plus the second part in grey. Each
        // span covers its whole piece including the added space; a 9-character first part becomes
        // a 10-character piece spanned from 0 to 10.
        SpannableStringBuilder text = new SpannableStringBuilder();
        String gravaterText = getResources().getString(R.string.gravatar);
        String changeGravatarText = getResources().getString(R.string.change_gravatar_desc_1);
        String changeGravatarText2 = getResources().getString(R.string.change_gravatar_desc_2);
        SpannableString gravatar = new SpannableString(gravaterText);
        gravatar.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.secondary, getContext().getTheme())), 0, gravaterText.length(), 0);
        SpannableString changeGravatar = new SpannableString(changeGravatarText + " ");
        changeGravatar.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey_text_color, getContext().getTheme())), 0, changeGravatarText.length() + 1, 0);
        SpannableString changeGravatar2 = new SpannableString(" " + changeGravatarText2);
        changeGravatar2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey_text_color, getContext().getTheme())), 0, changeGravatarText2.length() + 1, 0);

        text.append(changeGravatar);
        text.append(gravatar);
        text.append(changeGravatar2);

        descriptionView.setText(text, TextView.BufferType.SPANNABLE);

        if (!ImageLoader.canLoad(getContext()))
            descriptionView.setVisibility(View.GONE);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_my_profile));
        toolbar.setNavigationIcon(R.drawable.baseline_close_24);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        toolbar.inflateMenu(R.menu.submit_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the submit item acts. Returning false in every case reports the click as
                // not consumed.
                if (item.getItemId() == R.id.action_bar_submit) {
                    submitProfile();
                }
                return false;
            }
        });
        // Registered here for the first display. onResume removes it and adds it again, so it is
        // held only once.
        rootView.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
        return rootView;
    }

    /**
     * The removal is wrapped because rootView is null if no view was created, and a
     * ViewTreeObserver that is no longer alive throws. Either error is printed and ignored; the
     * same pattern recurs in onDismiss, onPause and onResume.
     */
    @Override
    public void onDestroy() {
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Sets the focus flag to false directly, then forwards the dismissal to the host activity if
     * it implements OnDismissListener.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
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
        // Removing first keeps the listener from being registered twice when onResume follows
        // onCreateView, which has already added it.
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
            rootView.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
