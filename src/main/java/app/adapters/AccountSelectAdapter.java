/*
 * Shows a list of enrolled accounts, each row built from a JSON entry by reading its name and
 * subscriber_login fields, with an initials badge and a radio button. A tap on a row's radio
 * button is passed to the AccountSelectionListener by position, and the holder keeps its own
 * checked flag that flips with each tap.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.calls.UserSession;
import app.json.JsonResponse;
import app.util.AppLog;

import com.yokonetworks.yokomobile.R;

import java.util.ArrayList;
import java.util.List;

public class AccountSelectAdapter extends RecyclerView.Adapter<AccountSelectAdapter.AccountViewHolder> {

    private final List<JsonResponse> accounts;
    private final AccountSelectionListener listener;

    /**
     * Keeps the caller's list by reference, so later changes to it show up only after the adapter
     * is notified; a null list gives zero rows through getItemCount.
     */
    public AccountSelectAdapter(ArrayList<JsonResponse> accounts, AccountSelectionListener listener) {
        this.listener = listener;
        this.accounts = accounts;
    }

    @Override
    public void onBindViewHolder(final AccountViewHolder holder, final int position) {
        // Any exception while reading the JSON fields or binding is printed and swallowed, so the
        // row keeps whatever text its recycled views already had.
        try {
            String name = accounts.get(position).getString("name");
            // The initials come from the same name that nameView shows, and their order follows
            // the UI config flag checked in initialsFor.
            holder.initialsView.setText(initialsFor(name, holder.itemView.getContext()));
            holder.extensionView.setText(accounts.get(position).getString("subscriber_login"));

            holder.nameView.setText(name);

            holder.selectRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLog.debug("OnClickPosition", "" + position);
                    listener.onAccountSelected(position);
                    // The selected flag lives on the holder and flips on every tap.
                    // clearSelection (the header row) runs only when a tap turns it on, while
                    // onAccountSelected runs on every tap.
                    holder.selected = !holder.selected;
                    holder.selectRadio.setChecked(holder.selected);
                    if(holder.selected) listener.clearSelection();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sso_enrolled_account_layout, parent, false);
        AccountViewHolder viewHolder = new AccountViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return (accounts != null) ? accounts.size() : 0;
    }


    /**
     * Splits at the first space: the text before it is the first name and the rest is the last
     * name. With the reverse-order flag off, Alpha Beta gives AB; with it on, it gives BA. A name
     * with no space gives one letter, an empty name gives an empty string, and letters keep their
     * case.
     */
    private String initialsFor(String name, Context context) {
        String initials = "";
        int spaceIndex = name.indexOf(" ");
        // a name without a space has no last name
        String firstName = spaceIndex < 0 ? name : name.substring(0, spaceIndex);
        String lastName = spaceIndex < 0 ? "" : name.substring(spaceIndex + 1);

        // The flag is read through UserSession on every call, so a change applies to rows bound
        // afterwards.
        if (UserSession.getUiConfigBoolean("MOBILE_REVERSE_NAME_DISPLAY_ORDER", false, context)) {

            if (!"".equals(lastName))
                initials += lastName.substring(0, 1);

            if (!"".equals(firstName))
                initials += firstName.substring(0, 1);
        } else {

            if (!"".equals(firstName))
                initials += firstName.substring(0, 1);

            if (!"".equals(lastName))
                initials += lastName.substring(0, 1);
        }

        return initials;
    }

    public static class AccountViewHolder extends RecyclerView.ViewHolder {
        TextView initialsView, nameView, extensionView;
        RadioButton selectRadio;

        public boolean selected = false;

        public AccountViewHolder(View itemView) {
            super(itemView);
            initialsView = itemView.findViewById(R.id.sso_contact_initials);
            nameView     =  itemView.findViewById(R.id.sso_account_name);
            extensionView = itemView.findViewById(R.id.sso_extension);
            selectRadio = itemView.findViewById(R.id.account_select);

            // selected is always false at this point, so a new holder starts unchecked and only
            // the tap handler checks it later.
            selectRadio.setChecked(selected);
        }
    }
}
