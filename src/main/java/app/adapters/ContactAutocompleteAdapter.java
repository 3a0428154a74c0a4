/*
 * ArrayAdapter for autocomplete rows that show a NamedIcon's label, formatted as a phone number,
 * next to its icon drawable. Row views are reused, with their child views cached in a holder
 * stored as the row's tag.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.yokonetworks.yokomobile.R;

import java.util.List;

import app.auth.PhoneFormatter;
import app.calls.NamedIcon;

public class ContactAutocompleteAdapter extends ArrayAdapter<NamedIcon> {

    private final AppCompatActivity activity;
    private final List<NamedIcon> contacts;

    public ContactAutocompleteAdapter(AppCompatActivity activity, List<NamedIcon> contacts) {
        super(activity, R.layout.dialog_call_autocomplete_row, contacts);
        this.activity = activity;
        this.contacts = contacts;
    }

    /**
     * Caches the two child views so a reused row skips findViewById.
     */
    static class AutocompleteViewHolder {
        protected TextView numberView;
        protected ImageView avatarView;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        View rowView = view;

        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.dialog_call_autocomplete_row, null);

            AutocompleteViewHolder viewHolder = new AutocompleteViewHolder();
            viewHolder.numberView = rowView.findViewById(R.id.number);
            viewHolder.avatarView = rowView.findViewById(com.microsoft.identity.msal.R.id.image);

            rowView.setTag(viewHolder);
        }

        // A reused row already carries its holder in its tag, and a new row received one just
        // above.
        AutocompleteViewHolder holder = (AutocompleteViewHolder) rowView.getTag();
        holder.numberView.setText(PhoneFormatter.formatForDisplay(getItem(pos).getLabel()));
        holder.avatarView.setImageDrawable(getItem(pos).getIcon());

        return rowView;
    }
}
