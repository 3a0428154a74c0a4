/*
 * Shows contacts in a RecyclerView through ListAdapter, which diffs each submitted list with
 * ContactAdapter.DIFF_CALLBACK and runs refreshCallback after each commit. Each row binds the
 * contact and the last filter query through data binding. The row loads an avatar through
 * ImageLoader when the contact has a URL; otherwise, or when loading fails, it shows initials on a
 * grey background. ContactFilter matches names, the display name and normalized numbers against
 * the query and submits the matches, while the list from the constructor stays the source for
 * widening searches. Row taps go to the EventListener.
 */
package app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.yokonetworks.yokomobile.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.auth.ImageLoader;
import app.auth.PhoneFormatter;
import app.call.EventListener;
import app.calls.Contact;
import app.databinding.ContactItemBinding;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import org.linphone.LinphoneActivity;
import org.linphone.call.CallActivity;

public class ContactListAdapter extends ListAdapter<Contact, ContactListAdapter.ContactViewHolder> implements Filterable {

	private final EventListener listener;
	/**
	 * The full list, kept as the source for widening searches; getCurrentList is the shown list,
	 * which may be narrowed.
	 */
	private final List<Contact> contacts;
	private final Filter filter = new ContactFilter();
	private final Runnable refreshCallback;

	public static class ContactViewHolder extends RecyclerView.ViewHolder {

		private final ContactItemBinding binding;
		private final View rootView;
		private final TextView initialsView;
		private final CircleImageView avatarImage;

		public ContactViewHolder(ContactItemBinding binding) {
			super(binding.getRoot());
			this.rootView = binding.getRoot();
			this.avatarImage = rootView.findViewById(R.id.contact_item_circle_image);
			this.initialsView = rootView.findViewById(R.id.contact_item_image_initials);
			this.binding = binding;
		}

		public void bind(Contact contact) {
			binding.setContact(contact);
			binding.executePendingBindings();
		}
	}

	public ContactListAdapter(ArrayList<Contact> contacts, EventListener listener, Runnable refreshCallback) {
		super(ContactAdapter.DIFF_CALLBACK);
		this.listener = listener;
		this.contacts = contacts;
		this.refreshCallback = refreshCallback;

		// The first list goes through the same diff-and-commit path as filter results, so
		// refreshCallback also runs after it.
		submitList(contacts, refreshCallback);
	}

	public boolean isEmpty() {
		return getItemCount() == 0;
	}

	@Override
	public void onBindViewHolder(ContactViewHolder holder, int position) {
		final Contact contact = getItem(position);
		final Context context = holder.avatarImage.getContext();
		final ContactItemBinding binding = holder.binding;

		// Gives the row layout the query that produced the current list.
		binding.setFilter(filter != null ? ((ContactFilter) filter).getLastQuery() : "");
		binding.setPosition(position);
		binding.setSelected(false);
		binding.setShowAvatars(true);

		// An empty URL means no avatar; getAvatarUrl must not return null. The initials are
		// computed before loading, so both load callbacks reuse them.
		if (!contact.getAvatarUrl().equals("") && ImageLoader.isAvailable(context)) {
			final String initials = contact.getInitials(context); // cache initials
			holder.initialsView.setText(initials);

			ImageLoader.submit(new ImageLoader.ImageRequestBuilder(context)
				.load(contact.getAvatarUrl())
				.placeholder(R.color.grey_icon_background)
				.listener(new RequestListener<Drawable>() {
					@Override
					public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
						// On failure, the view shows the grey background and brings the initials
						// to the front. Returning false lets Glide finish its own failure
						// handling.
						holder.avatarImage.setImageResource(R.color.grey_icon_background);
						holder.initialsView.setVisibility(View.VISIBLE);
						holder.initialsView.setText(initials);
						holder.initialsView.bringToFront();
						return false;
					}

					@Override
					public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
						// INVISIBLE hides the initials but keeps their space in the layout.
						holder.initialsView.setVisibility(View.INVISIBLE);
						return false;
					}
				}).into(holder.avatarImage));
		} else {
			// Used when there is no URL or ImageLoader is not available in this context.
			holder.avatarImage.setImageResource(R.color.grey_icon_background);
			holder.initialsView.setVisibility(View.VISIBLE);
			holder.initialsView.setText(contact.getInitials(context));
		}

		// A new listener is set on each bind, so a recycled row reports the contact it currently
		// shows.
		holder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(listener != null) {
					listener.onEvent(contact);
				}
			}
		});

		holder.bind(contact);
	}

	@Override
	public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		return new ContactViewHolder(DataBindingUtil.inflate(inflater, R.layout.item_contact, parent, false));
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	private class ContactFilter extends Filter {

		private String lastQuery = "";
		private final Filter.FilterResults results = new Filter.FilterResults();

		private Context currentContext() {
			// The display name needs a Context: LinphoneActivity when it exists, otherwise the
			// CallActivity instance.
			return LinphoneActivity.isInstantiated() ? LinphoneActivity.instance() : CallActivity.instance();
		}

		/**
		 * Each contact is checked against six fields in order, and the first match adds it once,
		 * so the result has no duplicates. The query is uppercased but not normalized, while the
		 * numbers are normalized.
		 */
		public void filterContacts(List<Contact> original, CharSequence constraint) {
			List<Contact> contacts = new ArrayList<>();
			Locale currentLocale = Locale.getDefault();

			for (Contact contact : original) {

				String firstNameUpper = contact.getFirstName().toUpperCase(currentLocale);
				String lastNameUpper = contact.getLastName().toUpperCase(currentLocale);
				String displayUpper = contact.getDisplayName(currentContext()).toUpperCase(currentLocale);
				String extension = PhoneFormatter.normalize(contact.getExtension());
				String workNumber = PhoneFormatter.normalize(contact.getWorkNumber());
				String homeNumber = PhoneFormatter.normalize(contact.getHomeNumber());
				String cellNumber = PhoneFormatter.normalize(contact.getCellNumber());
				String constraintUpper = constraint.toString().toUpperCase(currentLocale);

				if (firstNameUpper.contains(constraintUpper) || lastNameUpper.contains(constraintUpper)) {
					contacts.add(contact);
				} else if (displayUpper.contains(constraintUpper)) {
					contacts.add(contact);
				} else if (extension.contains(constraintUpper)) {
					contacts.add(contact);
				} else if (workNumber.contains(constraintUpper)) {
					contacts.add(contact);
				} else if (homeNumber.contains(constraintUpper)) {
					contacts.add(contact);
				} else if (cellNumber.contains(constraintUpper)) {
					contacts.add(contact);
				}
			}

			results.values = contacts;
			results.count = contacts.size();
		}

		public String getLastQuery() {
			return lastQuery;
		}

		@Override
		protected Filter.FilterResults performFiltering(CharSequence constraint) {
			// The results are first set to the shown list, but filterContacts with "" then
			// overwrites them with every contact, since every string contains "". An empty query
			// therefore shows the full list.
			if (constraint == null || constraint.length() == 0) {
				results.values = ContactListAdapter.this.getCurrentList();
				results.count = ContactListAdapter.this.getCurrentList().size();

				lastQuery = "";

				filterContacts(contacts, "");
			} else {
				// A query that does not contain the last one (a deletion or replacement) filters
				// from the full list, because the shown list was already narrowed. Otherwise it
				// narrows the shown list. For example, going from "abc" to "ab" starts again from
				// all contacts.
				if (!constraint.toString().contains(lastQuery)) {
					// For example, "ab" then "xab" still contains "ab" and narrows the shown list,
					// while "ab" then "a" searches all contacts again.
					filterContacts(contacts, constraint);
				} else {
					filterContacts(ContactListAdapter.this.getCurrentList(), constraint);
				}
			}

			// Stored raw, so the contains check is case-sensitive.
			lastQuery = constraint != null ? constraint.toString() : "";
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
			// The match list is diffed against the shown list, and refreshCallback runs once the
			// change is committed.
			ContactListAdapter.this.submitList((List<Contact>) results.values, refreshCallback);
		}
	}
}
