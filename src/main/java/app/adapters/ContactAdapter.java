/*
 * Feeds a RecyclerView a list of contacts and serves SectionIndexer letter sections and a text
 * filter over that list. setContacts sorts the list by sortMode and ascending and can then apply a
 * favorites pass. rebuildSections then maps each first letter to the first non-favorite row that
 * has it, and submits the list to ListAdapter, which diffs rows with DIFF_CALLBACK. The fields
 * contacts (shown rows) and unfilteredContacts (full sorted list) are shared: ContactFilter
 * narrows contacts and publishResults rebuilds the sections. onBindViewHolder reads sectionIndex
 * to decide which rows show a letter header. setSortMode and setAscending take effect only at the
 * next setContacts call.
 */
package app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.auth.ImageLoader;
import app.auth.PhoneFormatter;
import app.call.ContactComparator;
import app.call.EventListener;
import app.calls.Contact;
import app.databinding.ContactItemBinding;
import app.util.AppLog;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.linphone.LinphoneActivity;

public class ContactAdapter extends ListAdapter<Contact, ContactAdapter.ContactViewHolder> implements SectionIndexer, Filterable
{

    private static final String TAG = "ContactAdapter";

    /**
     * Rows currently shown and submitted; the filter replaces this with its results, and
     * clearFilter points it back at unfilteredContacts.
     */
    private List<Contact> contacts;
    /**
     * Full sorted list that a filter pass falls back to when a query does not extend the previous
     * one.
     */
    private List<Contact> unfilteredContacts;
    private EventListener listener;
    private final boolean showAvatars;
    /**
     * Sorted keys of sectionIndex, returned by getSections; the array position is the section
     * number used by getPositionForSection.
     */
    private String[] sectionTitles;
    /**
     * Uppercase first letter mapped to the position of the first contact that has it; as a
     * LinkedHashMap it keeps letters in the order they first appear in the list.
     */
    private HashMap<String, Integer> sectionIndex = new LinkedHashMap<>();
    private Filter filter;
    /**
     * 0 groups by sortRank, and 1, 2 and 3 sort with comparator modes 4, 1 and 2; any other value
     * leaves the order as given. -1 is also read by onBindViewHolder for header decisions.
     */
    private int sortMode = 2;
    private boolean ascending = true;


    public static final DiffUtil.ItemCallback<Contact> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<Contact>()
            {

                @Override
                public boolean areContentsTheSame(Contact oldContact, Contact newContact)
                {
                    // Note that in kotlin, == checking on data classes compares all contents, but in Java, typically you'll implement Object#equals
                    return oldContact.equals(newContact);
                }

                @Override
                public boolean areItemsTheSame(Contact oldContact, Contact newContact)
                {
                    // Rows count as the same item when their primary labels are equal, so an
                    // edited contact with the same label is updated in place rather than removed
                    // and inserted.
                    return oldContact.getPrimaryLabel().equals(newContact.getPrimaryLabel());
                }
            };

    public ContactAdapter(ArrayList<Contact> contacts, EventListener listener, boolean showAvatars, Context context)
    {
        super(DIFF_CALLBACK);
        this.contacts = contacts;
        this.unfilteredContacts = contacts;
        this.listener = listener;
        this.showAvatars = showAvatars;
        // This index is built from last names, but rebuildSections at the end of the constructor
        // replaces it and the titles with values built from sort letters or initials.
        this.sectionIndex = new LinkedHashMap<>();

        //this also tells us how many sections we're dealing with
        if (contacts != null && contacts.size()>0)
        {
            for (int i = 0; i<contacts.size();i++)
            {
                if (contacts.get(i) != null)
                {
                    String word = contacts.get(i).getLastName();
                    if (word != null && word.length()>0)
                    {
                        // For example, a last name of "smith" gives the key "S".
                        String firstLetter = word.substring(0, 1).toUpperCase(Locale.getDefault());
                        if (!sectionIndex.containsKey(firstLetter))
                        {
                            // Only the first position per letter is kept: with "Adams" at 0 and
                            // "Allen" at 1, A maps to 0.
                            sectionIndex.put(firstLetter, i);
                        }
                    }
                }
            }
        }
        Set<String> keys = sectionIndex.keySet();
        ArrayList<String> keyList = new ArrayList<>(keys);
        Collections.sort(keyList);
        this.sectionTitles = new String[keyList.size()];
        keyList.toArray(sectionTitles);

        rebuildSections(context);

    }

    public boolean isAscending()
    {
        return ascending;
    }

    public Contact getContact(int position)
    {
        // Out-of-range positions give null instead of letting getItem throw.
        if (position < 0 || position >= getItemCount() )
        {
            return null;
        }
        return getItem(position);
    }

    public int getSortMode()
    {
        return sortMode;
    }

    @Override
    public void onBindViewHolder(final ContactViewHolder holder, final int position)
    {
        final Contact contact = getItem(position);

        final Context context = holder.avatar.getContext();
        // Before getFilter has been called there is no filter, so the binding gets an empty query.
        holder.binding.setFilter(filter != null ? ((ContactFilter) filter).getQuery() : "");
        holder.binding.setShowAvatars(showAvatars);
        holder.binding.setPosition(position);
        holder.binding.setContext(context);
        String contactAvatar = contact.getAvatarUrl();

        // An empty URL, or a context the image loader refuses, shows a grey background with the
        // initials instead of starting a load.
        if (contactAvatar.equals("") || !ImageLoader.canLoad(context))
        {
            holder.avatar.setImageResource(com.yokonetworks.yokomobile.R.color.grey_icon_background);

            holder.initialsView.setVisibility(View.VISIBLE);
            holder.initialsView.setText(contact.getInitials(context));
        }
        else
        {
            final String initials = contact.getInitials(context);
            holder.initialsView.setText(initials);
            // Load avatar image through the image loader, falling back to the initials on failure
            ImageLoader.load(new ImageLoader.ImageRequestBuilder(context)
                    .url(contactAvatar)
                    .placeholder(com.yokonetworks.yokomobile.R.color.grey_icon_background)
                    .listener(new RequestListener<Drawable>()
                    {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                        {
                            holder.initialsView.setVisibility(View.INVISIBLE);
                            // Returning false lets the image loader still put the drawable into
                            // the target, after the initials have been hidden.
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource)
                        {
                            // On failure the placeholder color is restored, and bringToFront keeps
                            // the initials above the image view.
                            holder.avatar.setImageResource(com.yokonetworks.yokomobile.R.color.grey_icon_background);
                            holder.initialsView.setVisibility(View.VISIBLE);
                            holder.initialsView.setText(initials);
                            holder.initialsView.bringToFront();
                            return false;
                        }
                    })
                    .into(holder.avatar));
        }


        try
        {
            // Modes 2 and -1 key sections by sort letter, all others by initial. A letter with no
            // entry (favorites are never indexed) gives null, which fails unboxing to int and is
            // caught below, so setShowHeader is skipped for that row.
            int index = sortMode == 2 || sortMode == -1 ? sectionIndex.get(contact.getSortLetter(context)) : sectionIndex.get(contact.getInitial());

            // A header shows only on the first row of its letter. With A at 0 and B at 3, row 3
            // has a header and row 4 does not. Favorites and modes 0 and 1 never show one.
            holder.binding.setShowHeader(index == position && !contact.favorite && (sortMode == 2 || sortMode == 3 || sortMode == -1));
        }
        catch (Exception e)
        {
            AppLog.debug(TAG,"No sorting letter");
        }

        holder.binding.setSortMode(sortMode);

        // The listener field is read at click time, so a later setListener also reaches rows that
        // are already bound.
        holder.rootView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    listener.onEvent(contact);
                }
            }
        });
        // executePendingBindings inside bind applies the variables set above in this pass instead
        // of on the next frame.
        holder.bind(contact);
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ContactViewHolder(DataBindingUtil.inflate(
                LayoutInflater.from(parent.getContext()),
                com.yokonetworks.yokomobile.R.layout.item_contact,
                parent,
                false));
    }

    public void clearFilter(Context context)
    {
        // The stored query is cleared and the full list is shown again.
        if (filter != null)
        {
            ((ContactFilter) filter).setQuery("");
        }
        // The full list is restored and the sections are rebuilt, which also resubmits it.
        contacts = unfilteredContacts;
        rebuildSections(context);
    }

    public void setAscending(boolean isAscending)
    {
        ascending = isAscending;
    }

    public void setListener(EventListener eventListener)
    {
        this.listener = eventListener;
    }

    public void setContacts(List<Contact> data, boolean doFavoritesLast, Context context)
    {
         AppLog.debug(TAG,"setData() called, size before sorting is " + data.size());
        // Both fields share the caller's list, so modes 1 to 3 sort that list in place. Mode 0
        // builds a new list, and unfilteredContacts is pointed at the sorted result below.
        contacts = data;
        unfilteredContacts = data;

        switch (sortMode)
        {
            case 0:
                // Split contacts into two groups by sort rank, each sorted by comparator mode 1
                contacts = new ArrayList<>();
                List<Contact> normal = new ArrayList<>();
                List<Contact> important = new ArrayList<>();
                for (Contact contact : data)
                {
                    // Ranks 1 and -1 go to the important group and 0 and 2 to the normal group; a
                    // contact with any other rank is left out of the mode 0 result. For example,
                    // rank 5 is dropped.
                    switch (contact.sortRank)
                    {
                        case 1:
                        case -1:
                            important.add(contact);
                            break;
                        case 0:
                        case 2:
                            normal.add(contact);
                            break;
                        default:
                            break;
                    }
                }

                normal.sort(new ContactComparator(1, true));
                important.sort(new ContactComparator(1, true));
                // Ascending puts normal contacts before important ones and descending reverses the
                // groups, but each group is always sorted ascending.
                if (ascending)
                {
                    contacts.addAll(normal);
                    contacts.addAll(important);
                }
                else
                {
                    contacts.addAll(important);
                    contacts.addAll(normal);
                }
                break;
            case 1:
                contacts.sort(new ContactComparator(4, ascending));
                break;
            case 2:
                contacts.sort(new ContactComparator(1, ascending));
                break;
            case 3:
                contacts.sort(new ContactComparator(2, ascending));
                break;
            default:
                break;
        }

        // This runs after the main sort. List.sort is stable, so contacts that comparator mode 6
        // ranks equal keep the order from the main sort.
        if ( doFavoritesLast )
                contacts.sort( new ContactComparator(6, true) );
        // This makes the new list built by mode 0 the base for later filtering and for
        // clearFilter.
        unfilteredContacts = contacts;

        AppLog.debug(TAG,"setData() called, size after sorting is " + data.size());
        rebuildSections(context);
    }

    public void setSortMode(int sortMode)
    {
        // The list is not re-sorted here; the new mode applies at the next setContacts.
        this.sortMode = sortMode;
    }

    // Rebuilds the section index from the current contacts and submits them to the list
    public void rebuildSections(Context context)
    {
        // A fresh map drops letters from the previous list, for example ones that a filter has
        // removed.
        this.sectionIndex = new LinkedHashMap<>();

        if (contacts == null)
        {
            return;
        }

        //this also tells us how many sections we're dealing with
        for (int i = 0; i<contacts.size();i++)
        {
            if (contacts.get(i) == null)
            {
                return;
            }
            // Mode 3 sections by initial and the other modes by sort letter. Favorites are skipped
            // so that they never claim the first row of a letter.
            String word_ = sortMode == 3 ? contacts.get(i).getInitial() : contacts.get(i).getSortLetter(context);
            if (word_.length()>0 && i<contacts.size() && !contacts.get(i).favorite)
            {
                String firstLetter = word_.substring(0, 1).toUpperCase(Locale.getDefault());
                if (!sectionIndex.containsKey(firstLetter))
                {
                    sectionIndex.put(firstLetter, i);
                }
            }
        }

        // Titles are sorted alphabetically whatever the list order, while positions come from the
        // map. A descending list giving {B=0, A=5} yields titles [A, B], with A at 5.
        Set<String> keys = new HashSet<>();
        keys.addAll(sectionIndex.keySet());
        ArrayList<String> keyList = new ArrayList<>(keys);
        Collections.sort(keyList);
        this.sectionTitles = new String[keyList.size()];
        keyList.toArray(sectionTitles);

        // ListAdapter diffs this list against the previous one before it updates the rows.
        submitList(contacts);

    }

    @Override
    public Filter getFilter()
    {
        // Created once and reused, so the stored query survives between filter calls and stays
        // readable by onBindViewHolder.
        if (filter == null)
        {
            filter = new ContactFilter();
        }
        return filter;
    }

    private class ContactFilter extends Filter
    {

        /**
         * One results object is reused and overwritten on every filtering pass.
         */
        private final FilterResults filterResults;
        private String query;

        ContactFilter()
        {
            super();
            query = "";
            filterResults = new FilterResults();
        }

        /**
         * A contact matches when the uppercased query is in the first, last or display name, or in
         * any formatted number. For example "jo" becomes "JO" and matches "John". Results go into
         * the shared filterResults.
         */
        public void filterContacts(List<Contact> unfilteredContacts, CharSequence input)
        {
            List<Contact> contactsTemp = new ArrayList<>();

            Locale defaultLocale = Locale.getDefault();

            for (Contact contact : unfilteredContacts)
            {
                String firstName = contact.getFirstName().toUpperCase(defaultLocale);
                String lastName = contact.getLastName().toUpperCase(defaultLocale);
                String displayName = contact.getDisplayName(LinphoneActivity.getInstance()).toUpperCase(defaultLocale);
                String sipName = PhoneFormatter.format(contact.getExtension());
                String workNumber = PhoneFormatter.format(contact.getWorkNumber());
                String homeNumber = PhoneFormatter.format(contact.getHomeNumber());
                String cellNumber = PhoneFormatter.format(contact.getCellNumber());

                // Digits are unaffected by uppercasing, so the number checks compare the formatted
                // numbers as they are.
                String q = input.toString().toUpperCase(defaultLocale);

                if (firstName.contains(q) || lastName.contains(q))
                {
                    contactsTemp.add(contact);
                }else if(displayName.contains(q)){
                    contactsTemp.add(contact);
                }else if(sipName.contains(q) || workNumber.contains(q) || homeNumber.contains(q) || cellNumber.contains(q)){
                    contactsTemp.add(contact);
                }
            }
            filterResults.values = contactsTemp;
            filterResults.count = contactsTemp.size();
        }

        public String getQuery()
        {
            return query;
        }

        public void setQuery(String query)
        {
            this.query = query;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {

            if (constraint == null || constraint.length() == 0)
            {
                // No filter, return the whole list
                filterResults.values = unfilteredContacts;
                filterResults.count = unfilteredContacts.size();
                query = "";
            }
            else
            {
                // Narrowing rule: a query that contains the previous one searches only the
                // current results, and any other query goes back to the full list. Example: "JO"
                // then "JOH" searches the "JO" matches, while "J" after "JO" searches everything
                // again.
                if (!constraint.toString().toUpperCase(Locale.getDefault()).contains(query.toUpperCase(Locale.getDefault())))
                {
                    filterContacts(unfilteredContacts, constraint);
                }
                else
                {
                    filterContacts(contacts, constraint);
                }

            }
            // The query is stored after filtering, so the next call compares its input against
            // this one.
            query = constraint == null ? "" : constraint.toString();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            //noinspection unchecked
            contacts = (List<Contact>) results.values;
            rebuildSections(LinphoneActivity.getInstance());
        }

    }


    @Override
    public Object[] getSections()
    {
        return sectionTitles;
    }

    @Override
    public int getPositionForSection(int sectionIndex)
    {
        // The title at that section index is looked up in the map, so an index outside
        // sectionTitles throws.
        return this.sectionIndex.get(sectionTitles[sectionIndex]);
    }

    @Override
    public int getSectionForPosition(int position)
    {
        // Every position reports section 0.
        return 0;
    }

    public static class ContactViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * The root, avatar and initials views are looked up once per holder and reused at each
         * bind.
         */
        private final View rootView;
        private final CircleImageView avatar;
        private final TextView initialsView;
        private final ContactItemBinding binding;

        public ContactViewHolder(ContactItemBinding b)
        {
            super(b.getRoot());
            rootView = b.getRoot();
            avatar = rootView.findViewById(com.yokonetworks.yokomobile.R.id.contact_item_circle_image);
            initialsView = rootView.findViewById(com.yokonetworks.yokomobile.R.id.contact_item_image_initials);
            binding = b;
        }

        public void bind(Contact contact)
        {
            binding.setContact(contact);
            binding.executePendingBindings();
        }
    }

}
