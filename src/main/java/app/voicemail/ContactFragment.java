/*
 * Shows the contacts tab: a spinner in the activity picks a numbered contact type, and the
 * matching list is pushed into a RecyclerView adapter while the screen switches between loading,
 * data and empty views. Lists come from an activity-scoped view model through LiveData observers,
 * which copy each list into a field and submit it when its type is the current one. What each type
 * number means depends on UserSession.instance.contactsEnabled, which selects either a five-type
 * mapping (0 to 4) or a three-type mapping (0 to 2). Static fields such as contactType, loadState,
 * refreshEnabled and the instance reference are shared with other screens and outlive this
 * fragment. A menu provider, registered on resume and removed on pause, supplies search filtering
 * and sort toggles that set the adapter's sort mode and resubmit the list.
 */
package app.voicemail;

import app.tabs.MainTabFragment;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.ContactAdapter;

import com.lanralin.snapmobileandroid.utilities.uicomponents.CustomSpinner;
import com.yokonetworks.yokomobile.R;

import app.calls.Account;
import app.calls.Contact;
import app.calls.OrganizationContact;
import app.calls.ResidentialChecker;
import app.calls.UserSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.call.ContactComparator;
import app.call.ContactViewModelFactory;
import app.call.EventListener;

import app.util.AppLog;

import app.auth.ConfigLoader;
import app.auth.ContactUtility;
import app.auth.SecurePrefs;

import org.linphone.LinphoneActivity;

import app.viewmodel.ContactCallback;

/**
 * Receives both row clicks from an AdapterView and item events from the adapter through
 * EventListener; both routes open the contact detail screen with the same extras.
 */
public class ContactFragment extends Fragment implements AdapterView.OnItemClickListener, EventListener {

    /**
     * Index of the selected spinner entry. With contactsEnabled false it is 0 all, 1 my contacts,
     * 2 server, 3 shared, 4 phone; with it true it is 0 residential, 1 phone, 2 my contacts. It is
     * static, so it is shared across instances; setupViewModel sets it to 0, and the view model's
     * contactType observer can replace that value.
     */
    public static int contactType;
    public SwipeRefreshLayout contactsRefresh, emptyRefresh;
    public RecyclerView contactsList;
    /**
     * False only while a phone type is selected. It disables the list's swipe-to-refresh, picks
     * the phone empty message in onCreateView and is part of the data-versus-empty test. onDestroy
     * sets it back to true.
     */
    public static boolean refreshEnabled = true;
    /**
     * Goes from START to LOADING in onFragmentVisible or refreshContacts, and to DATA when a
     * non-scheduled load finishes or phone contacts arrive for the phone type. Because it is
     * static, resetLoadState and onDestroy can send the next visible fragment back through a fresh
     * first load.
     */
    public static MainTabFragment.LoadState loadState = MainTabFragment.LoadState.START;
    /**
     * Maps a contact type to the first visible row of its list. The view model's scrollPositions
     * observer replaces the whole map, and later scroll events write into whichever map is
     * current.
     */
    private static Map<Integer, Integer> scrollPositions = new HashMap<>();
    public static boolean visibleToUser = false;
    private SharedPreferences prefs;
    /**
     * While true, updateViewVisibility leaves the views as they are for START and LOADING, so a
     * swipe refresh keeps its list and spinner visible instead of switching to the loading view.
     * onContactsLoaded clears it.
     */
    private static boolean refreshPending = false;
    private View loadingView, emptyView;
    private TextView emptyText;
    private Button emptyButton;
    private MenuItem addContactItem, sortItem;
    private CustomSpinner spinner;
    private MenuProvider menuProvider;
    private ContactAdapter adapter;
    private ContactCallback viewModel;
    private ContactViewModelFactory viewModelFactory;
    /**
     * The most recent fragment that ran onCreate, onCreateView, onResume or became visible. It
     * stays null until the first onCreate, and onContactsLoaded reads its context through
     * getInstance.
     */
    private static ContactFragment instance = null;

    private String screenName = "";
    /**
     * Local copies of each list as the observers last delivered them. Search reset, sorting,
     * getSmsNumbers and the visibility checks read these fields, not the static Account lists.
     */
    public ArrayList<Contact> serverContacts = new ArrayList<>();
    public ArrayList<Contact> myContacts = new ArrayList<>();
    public ArrayList<Contact> sharedContacts = new ArrayList<>();
    public ArrayList<Contact> allContacts = new ArrayList<>();
    public ArrayList<Contact> phoneContacts = new ArrayList<>();
    public ArrayList<Contact> residentialContacts = new ArrayList<>();

    /**
     * Sort direction flags, where true draws the up arrow and sets the adapter to ascending. A
     * click flips its own flag. A first-name or last-name click also resets the other name flag to
     * true.
     */
    private boolean sortOnline = true;
    private boolean sortFirstName = true;
    private boolean sortLastName = true;
    private boolean sortExtension = true;
    /**
     * Set to false once the search text is non-empty, and back to true when the text is cleared
     * and the full list is submitted again.
     */
    private boolean unfiltered = true;
    /**
     * One-shot guard for retrievePhoneContacts. It is set when a fetch starts and cleared only in
     * onContactsReload, so swipe refreshes and later visibility changes do not fetch phone
     * contacts again.
     */
    private boolean phoneContactsLoaded = false;

    /**
     * Runs before any view exists. It reads the preferences and binds the view model, and the view
     * model setup also builds the adapter that onCreateView attaches to the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allows onOptionsItemSelected to receive this fragment's sort and add-contact actions
        // from the menu that the provider inflates.
        setHasOptionsMenu(true);

        screenName = "Server";

        // Preference file used for the phone permission flag and the GDPR-shown and
        // contacts_perm_shown markers.
        prefs = getActivity().getSharedPreferences(
                getString(R.string.user_preferences_file_key),
                Context.MODE_PRIVATE
        );

        // The factory must exist before setupViewModel, because it is passed to the
        // ViewModelProvider there.
        viewModelFactory = new ContactViewModelFactory(getActivity().getApplication());
        setupViewModel();

        instance = this;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup parent,
            Bundle savedInstanceState
    ) {
        // The view is inflated without attaching it to the parent; the fragment manager adds it.
        View view = inflater.inflate(R.layout.fragment_contact, parent, false);

        // The spinner is looked up in the activity's layout, not in this fragment's view, so the
        // navigation control is shared with the activity.
        spinner = getActivity().findViewById(R.id.nav_spinner);
        spinner.setSelection(contactType);
        loadingView = view.findViewById(R.id.contact_loading_view);
        contactsRefresh = view.findViewById(R.id.contact_data_parent_view);
        emptyRefresh = view.findViewById(R.id.contact_empty_parent_view);
        contactsList = view.findViewById(R.id.contact_data_view);
        contactsList.setLayoutManager(new LinearLayoutManager(getContext()));
        contactsList.setHasFixedSize(true);
        // The adapter was created in onCreate, so it exists here and may already hold lists that
        // the observers delivered earlier.
        contactsList.setAdapter(adapter);
        // Each scroll state change records where the current type's list now starts and pushes the
        // whole map to the view model, so the position survives this fragment. For example,
        // settling type 2 with row 37 at the top stores {2=37}.
        contactsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(
                    RecyclerView recyclerView,
                    int newState
            ) {
                super.onScrollStateChanged(recyclerView, newState);

                LinearLayoutManager layoutManager =
                        (LinearLayoutManager) recyclerView.getLayoutManager();

                if (layoutManager != null) {
                    int firstVisible = layoutManager.findFirstVisibleItemPosition();

                    scrollPositions.put(contactType, firstVisible);

                    // The view model can be null if this fires before setupViewModel has run, so
                    // the local map is still updated.
                    if (viewModel != null)
                        viewModel.saveScrollPositions(scrollPositions);
                }
            }
        });

        // The saved position is applied before any list is submitted. Later paths call
        // restoreScrollPosition again after lists change.
        restoreScrollPosition();

        emptyView = view.findViewById(R.id.contact_empty_view);
        emptyText = view.findViewById(R.id.contact_empty_text);
        // Phone types use the phone empty message and every other type uses the server one. The
        // spinner listener sets the text again on each type change.
        emptyText.setText(refreshEnabled
                ? R.string.no_contacts_server_message
                : R.string.no_contacts_phone_message
        );

        // Without READ_CONTACTS, the plain message is replaced at once by the text with a settings
        // link, whatever type is shown.
        if (ContextCompat.checkSelfPermission(
                getActivity(),
                Manifest.permission.READ_CONTACTS
        ) != PackageManager.PERMISSION_GRANTED) {
            showPermissionMessage(); // Sets the text dynamically
        }

        emptyButton = view.findViewById(R.id.contact_empty_button);
        // INVISIBLE hides the add button but keeps its space in the layout, so the empty view does
        // not shift between types.
        emptyButton.setVisibility(refreshEnabled ? View.VISIBLE : View.INVISIBLE);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LinphoneActivity) getActivity()).openAddContact();
            }
        });

        // refreshPending is set before refreshContacts, because refreshContacts moves to LOADING,
        // and updateViewVisibility then keeps the current list and spinner instead of showing the
        // loading view. Phone contacts are fetched again only while permission is granted;
        // otherwise they are dropped.
        contactsRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                  @Override
                  public void onRefresh() {
                      refreshPending = true;
                      refreshContacts();

                      if (getActivity() != null &&
                              ContextCompat.checkSelfPermission(getActivity(),
                                      Manifest.permission.READ_CONTACTS)
                                      == PackageManager.PERMISSION_GRANTED) {
                          // This fetch is skipped if phoneContactsLoaded is already true, so a
                          // swipe alone does not reload phone contacts after the first fetch.
                          retrievePhoneContacts();
                      }
                      else {
                          removePhoneContacts();
                      }
                  }
              }
        );

        // Swipe-to-refresh on the data list is turned off while a phone type is selected.
        contactsRefresh.setEnabled(refreshEnabled);

        // The empty layout runs the same refresh sequence, so an empty list can also be pulled to
        // reload.
        emptyRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                  @Override
                  public void onRefresh() {
                      refreshPending = true;
                      refreshContacts();

                      if (getActivity() != null &&
                              ContextCompat.checkSelfPermission(getActivity(),
                                      Manifest.permission.READ_CONTACTS)
                                      == PackageManager.PERMISSION_GRANTED) {
                          retrievePhoneContacts();
                      }
                      else {
                          removePhoneContacts();
                      }
                  }
              }
        );

        // Unlike the data list, the empty layout can always be pulled, even for phone types.
        emptyRefresh.setEnabled(true);

        instance = this;

        return view;
    }

    /**
     * Clears the static state so the next fragment starts at START with refresh enabled. The
     * stored scroll positions are replaced with an empty map, so every list reopens at the top.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            refreshEnabled = true;
            loadState = MainTabFragment.LoadState.START;
        } catch(NullPointerException n) {
            n.printStackTrace();
        }

        if (viewModel != null) {
            viewModel.saveScrollPositions(new HashMap<>());
        }
    }

    /**
     * Same extras as onEvent; the keys are read by the detail screen. An
     * OrganizationContact is flagged as a phone contact. The contact must be Serializable or the
     * cast throws.
     */
    @Override
    public void onItemClick(
            AdapterView<?> parent,
            View view,
            int position,
            long id
    ) {
        Bundle extras = new Bundle();
        // The row is read from the AdapterView's own adapter at the clicked position.
        Contact contact = (Contact) parent.getAdapter().getItem(position);
        boolean isPhoneContact = contact instanceof OrganizationContact;

        extras.putBoolean("FromCallHistory", false);
        extras.putBoolean("is_phone_contact", isPhoneContact);
        extras.putSerializable("contact", (Serializable) contact);

        ((LinphoneActivity) getActivity()).openContactDetail(extras);
    }

    /**
     * Called by the ContactAdapter, which receives this fragment as its listener in setupViewModel
     * and again on resume. It builds the same extras as onItemClick, so detail handling does not
     * depend on which path fired.
     */
    @Override
    public void onEvent(Contact contact) {
        Bundle extras = new Bundle();
        boolean isPhoneContact = contact instanceof OrganizationContact;

        extras.putBoolean("FromCallHistory", false);
        extras.putBoolean("is_phone_contact", isPhoneContact);
        extras.putSerializable("contact", (Serializable) contact);

        ((LinphoneActivity) getActivity()).openContactDetail(extras);
    }

    /**
     * Each sort entry flips its flag, first resets all four submenu titles to down arrows, then
     * redraws the clicked one with an arrow that matches its new flag. The name sorts re-sort
     * every type. Online and extension re-sort only when contactType is 2. For all branches except
     * add contact, the result comes from the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();

        if (menuId == R.id.action_bar_add_contact) {
            ((LinphoneActivity) getActivity()).openAddContact();

            return true;
        } else if (menuId == R.id.sort_online) {
            sortOnline = !sortOnline;

            // MainTabFragment.toolMenu is the menu stored in onCreateMenu, so these branches
            // depend on the menu having been created.
            MenuItem menuItem = MainTabFragment.toolMenu.findItem(R.id.action_bar_sort);

            // The titles are reset before the clicked item is redrawn, so only the clicked item
            // can show an up arrow. For example, sortFirstName starts true, so the first click
            // sets it false, draws a down arrow and sorts descending.
            updateSortMenuTitles();
            setSortItemTitle(sortOnline,
                    "    " + getResources().getText(R.string.online),
                    menuItem, R.id.sort_online, true
            );

            if (contactType == 2) {
                // Sort modes as used here and in updateSortTitle: 0 online, 1 extension, 2 first
                // name, 3 last name.
                adapter.setSortMode(0);
                adapter.setAscending(sortOnline);
                submitContacts(getSmsNumbers(), true);
            }
        } else if (menuId == R.id.sort_first_name) {
            sortFirstName = !sortFirstName;
            // With the last-name flag reset to true, the next last-name click flips it to false
            // and starts descending.
            sortLastName = true;

            MenuItem menuItem = MainTabFragment.toolMenu.findItem(R.id.action_bar_sort);

            updateSortMenuTitles();
            setSortItemTitle(sortFirstName,
                "    " + getResources().getText(R.string.first_name_sort),
                menuItem, R.id.sort_first_name, true
            );

            adapter.setSortMode(2);
            adapter.setAscending(sortFirstName);
            // getSmsNumbers rebuilds the current type's list from the local fields, so the new
            // order applies to the full list and not only to the filtered rows.
            submitContacts(getSmsNumbers(), true);
        } else if (menuId == R.id.sort_last_name) {
            sortLastName = !sortLastName;
            sortFirstName = true;

            MenuItem menuItem = MainTabFragment.toolMenu.findItem(R.id.action_bar_sort);

            updateSortMenuTitles();
            setSortItemTitle(sortLastName,
                "    " + getResources().getText(R.string.last_name_sort),
                menuItem, R.id.sort_last_name, true
            );

            adapter.setSortMode(3);
            adapter.setAscending(sortLastName);
            submitContacts(getSmsNumbers(), true);
        } else if (menuId == R.id.sort_extension) {
            sortExtension = !sortExtension;

            MenuItem menuItem = MainTabFragment.toolMenu.findItem(R.id.action_bar_sort);

            updateSortMenuTitles();
            setSortItemTitle(sortExtension,
                "    " + getResources().getText(R.string.extension),
                menuItem,
                R.id.sort_extension,
                true
            );

            if (contactType == 2) {
                adapter.setSortMode(1);
                adapter.setAscending(sortExtension);
                // For type 2 this is the same list that getSmsNumbers would give without
                // contactsEnabled.
                submitContacts(new ArrayList<>(serverContacts), true);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The provider added in onResume is removed, so the menu leaves with the tab. Any search
     * filter is cleared so the tab reopens with full lists.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (menuProvider != null) {
            requireActivity().removeMenuProvider(getMenuProvider());
        }

        if (adapter != null) {
            adapter.clearFilter(getContext());
        }

        // Read by other screens through the static field; onResume and setUserVisibleHint set it
        // back to true.
        visibleToUser = false;
    }

    /**
     * Runs on every resume. It re-registers the menu, updates the views, starts the first load
     * only from START, points the spinner at this fragment, re-attaches the adapter listener,
     * restores the scroll position and asks the contact loader to load again.
     */
    @Override
    public void onResume() {
        AppLog.debug("ContactFragment", "onResume");

        super.onResume();

        if (viewModel != null && spinner != null) {
            AppLog.debug("ContactFragment", "Contact type selected: " + contactType);
            spinner.setSelection(contactType);
        }

        // The provider was removed in onPause, so it is added again on every resume.
        registerMenuProvider();

        instance = this;

        visibleToUser = true;

        updateViewVisibility();

        // Only a fragment still at START starts the first load; later resumes skip it because
        // loadState has moved on.
        if (loadState == MainTabFragment.LoadState.START &&
                getActivity() != null
        ) {
            onFragmentVisible();
        }

        setupSpinner();

        if (adapter != null) {
            adapter.setListener(this);
        }

        restoreScrollPosition();
        // The loader is asked for contacts on every resume, whatever the load state. The
        // residential flag selects which set it loads.
        Account.getContactLoader().loadContacts(
                getContext(),
                ResidentialChecker.getInstance().getResidential()
        );
    }

    /**
     * Starts the first load. It records the permission state, moves START to LOADING, fetches
     * phone contacts if allowed, and checks the permission again on the executor before updating
     * the views. If loadState has already moved past START, only the spinner and scroll position
     * are refreshed.
     */
    public void onFragmentVisible() {
        AppLog.debug("ContactFragment", "fragmentVisible.");

        if (getActivity() == null) return;

        // If permission is missing, this already drops phone contacts before the load starts.
        savePhonePermission();
        setupSpinner();

        if (loadState == MainTabFragment.LoadState.START) {
            // The state changes before any work starts, so a second call during the same load
            // skips this block.
            setLoadState(MainTabFragment.LoadState.LOADING);

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED
            ) {
                retrievePhoneContacts();
            }

            // The activity can go away while the task waits in the queue, so a null activity is
            // handled like a denied permission and phone contacts are dropped.
            LinphoneActivity.executor.submit(new Runnable() {
                 @Override
                 public void run() {
                    if (getActivity() == null ||
                            ContextCompat.checkSelfPermission(
                            getActivity(),
                            Manifest.permission.READ_CONTACTS
                    ) == PackageManager.PERMISSION_DENIED) {
                        removePhoneContacts();
                    }

                    FragmentActivity activity = getActivity();

                    if (activity != null) {
                        // The view changes are sent to the UI thread because this part runs on the
                        // executor's thread.
                        activity.runOnUiThread(new Runnable() {
                             @Override
                             public void run() {
                                 updateViewVisibility();
                             }
                        });
                    }
                 }
             }
            );
        }

        if (viewModel != null && spinner != null) {
            spinner.setSelection(contactType);

            AppLog.debug("ContactFragment selection", contactType + "");
        }

        restoreScrollPosition();
    }

    /**
     * Created once and reused, so onPause removes the same object that onResume added. Without the
     * cache, removeMenuProvider would get a new provider and the old menu would stay.
     */
    public MenuProvider getMenuProvider() {
        if (menuProvider == null) {
            menuProvider = new MenuProvider() {
                @Override
                public void onCreateMenu(
                        @NonNull Menu menu,
                        @NonNull MenuInflater menuInflater
                ) {
                    // The whole tab menu is inflated each time the menu is built, and the Menu is
                    // stored in MainTabFragment.toolMenu, which the sort handlers read later.
                    menuInflater.inflate(R.menu.main_tabs_menu, menu);

                    MainTabFragment.toolMenu = menu;

                    MenuItem searchItem = menu.findItem(R.id.action_bar_search);
                    SearchView searchView = null;

                    if (searchItem != null) {
                        searchView = (SearchView) searchItem.getActionView();
                        searchItem.setVisible(true);
                    }

                    if (searchView != null) {
                        setupSearchView(searchView);
                    }

                    // The add-contact action is shown when the menu is built only for types 0 and
                    // 1. The spinner listener changes it later through addContactItem.
                    updateAddContactVisibility(
                            contactType == 1 ||
                                    contactType == 0,
                            menu
                    );

                    setupSortMenu(menu);
                }

                @Override
                public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                    // Returns false, so this provider claims no items. The add and sort actions
                    // are handled in onOptionsItemSelected.
                    return false;
                }
            };
        }

        return menuProvider;
    }

    /**
     * The pager visibility callback. When the tab becomes visible it repeats the onResume steps:
     * spinner, sort item, first load from START, loader request, adapter listener and scroll
     * position. When it is hidden, only the sort item is hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        visibleToUser = isVisibleToUser;

        if (isVisibleToUser) {
            setupSpinner();

            if (sortItem != null) {
                sortItem.setVisible(true);
            }

            if (viewModel != null && spinner != null) {
                AppLog.debug("ContactFragment", "Contact type selected: " + contactType);
                spinner.setSelection(contactType);
            }

            instance = this;

            if (loadState == MainTabFragment.LoadState.START &&
                    getActivity() != null
            ) {
                onFragmentVisible();
            }

            Account.getContactLoader().loadContacts(
                    getContext(),
                    ResidentialChecker.getInstance().getResidential()
            );

            if (adapter != null) {
                adapter.setListener(this);
            }

            restoreScrollPosition();
        }
        else {
            if (sortItem != null) {
                sortItem.setVisible(false);
            }
        }
    }

    /**
     * Stores the server list and submits it only when contactType is 2. A null delivery is
     * ignored, so the previous list stays.
     */
    private void onServerContactsChanged(ArrayList contacts) {
        if (contacts != null) {
            AppLog.debug("ContactFragment", "Server contacts observer, size " + contacts.size());

            serverContacts = contacts;

            if (contactType == 2) {
                submitContacts(contacts, true);
            }
        }
    }

    /**
     * Stores the shared list and submits it only when contactType is 3; a null delivery is
     * ignored.
     */
    private void onSharedContactsChanged(ArrayList contacts) {
        if (contacts != null) {
            AppLog.debug("ContactFragment", "Shared contacts observer, size " + contacts.size());

            sharedContacts = contacts;

            if (contactType == 3) {
                submitContacts(contacts, true);
            }
        }
    }

    /**
     * Stores the saved list and submits it only when contactType is 1; a null delivery is ignored.
     */
    private void onSavedContactsChanged(ArrayList contacts) {
        if (contacts != null) {
            AppLog.debug("ContactFragment", "Saved contacts observer, size " + contacts.size());

            myContacts = contacts;

            if (contactType == 1) {
                submitContacts(contacts, true);
            }
        }
    }

    /**
     * Stores the combined list and submits it only when contactType is 0; a null delivery is
     * ignored.
     */
    private void onAllContactsChanged(ArrayList contacts) {
        if (contacts != null) {
            AppLog.debug("ContactFragment", "All contacts observer, size " + contacts.size());

            allContacts = contacts;

            if (contactType == 0) {
                submitContacts(contacts, true);
            }
        }
    }

    /**
     * Changes only the static field. The spinner and the list keep showing the previous type until
     * another path calls setSelection or submits.
     */
    private static void setContactType(Integer type) {
        contactType = type;
    }

    /**
     * Replaces the map reference, so later scroll events write into the view model's map object
     * and restoreScrollPosition reads from it.
     */
    private static void setScrollPositions(Map positions) {
        scrollPositions = positions;
    }

    /**
     * Permission is checked again because the callback can arrive after access was revoked;
     * without it, cached phone contacts are dropped. Only the phone type (4, or 1 with contacts
     * enabled) submits and moves to DATA, and
     * phone lists are submitted without a count. The received list is copied for the field and
     * saved back to the view model.
     */
    private void onPhoneContactsChanged(List contacts) {
        if (getContext() != null &&
                ContextCompat.checkSelfPermission(
                        getContext(),
                        Manifest.permission.READ_CONTACTS
                ) == PackageManager.PERMISSION_GRANTED
        ) {
            // The field gets its own copy, and the adapter gets a second copy, so sorting or
            // filtering in one does not reorder the other.
            phoneContacts = new ArrayList<Contact>(contacts);

            if (contactType == (UserSession.instance.contactsEnabled ? 1 : 4)) {
                submitContacts(new ArrayList<Contact>(contacts), false);
                setLoadState(MainTabFragment.LoadState.DATA);
            }

            // Cache phone contacts.

            viewModel.savePhoneContacts((ArrayList) contacts);
        } else {
            removePhoneContacts();
        }
    }

    /**
     * Ignored unless contactsEnabled is true, because residential lists exist only in that
     * mapping. When it applies, the list is stored and submitted if contactType is 0.
     */
    private void onResidentialContactsChanged(ArrayList residential) {
        if (residential != null &&
            UserSession.instance.contactsEnabled) {
            AppLog.debug("ContactFragment", "Residential all contacts observer, " +
                    "size " + residential.size()
            );

            residentialContacts = residential;

            if (contactType == 0) {
                submitContacts(residential, true);
            }
        }
    }

    /**
     * The view model is scoped to the activity, so its lists and the saved type and scroll map
     * outlive this fragment. The adapter is built before the observers are registered, so any
     * immediate delivery has an adapter to submit to. Observers follow the fragment's lifecycle,
     * so they are removed when this fragment is destroyed.
     */
    private void setupViewModel() {
        viewModel = new ViewModelProvider(requireActivity(), viewModelFactory).get(ContactCallback.class);

        // Contacts are initialised before the adapter and the observers, so the first deliveries
        // find Account ready.
        Account.initContacts();

        // Starts at 0 each time the fragment is created. If the view model holds a saved type, its
        // observer replaces this value.
        contactType = 0;

        adapter = new ContactAdapter(
                new ArrayList<>(),
                this,
                false,
                getContext()
        );

        // The observers are raw and cast each delivery, so a LiveData value of another type fails
        // at the cast inside the callback.
        Observer phoneObserver = list -> onPhoneContactsChanged((List) list);

        Observer serverObserver = list -> onServerContactsChanged((ArrayList) list);

        Observer sharedObserver = list -> onSharedContactsChanged((ArrayList) list);

        Observer myObserver = list -> onSavedContactsChanged((ArrayList) list);

        Observer allObserver = list -> onAllContactsChanged((ArrayList) list);

        Observer contactTypeObserver =
                type -> setContactType((Integer) type);

        Observer pageObserver =
                positions -> setScrollPositions((Map) positions);

        Observer residentialObserver =
                residential -> onResidentialContactsChanged((ArrayList) residential);

        viewModel.phoneContacts().observe(this, phoneObserver);

        viewModel.serverContacts().observe(this, serverObserver);

        viewModel.sharedContacts().observe(this, sharedObserver);

        viewModel.savedContacts().observe(this, myObserver);

        viewModel.allContacts().observe(this, allObserver);

        viewModel.contactType().observe(this, contactTypeObserver);

        viewModel.scrollPositions().observe(this, pageObserver);

        viewModel.residentialContacts().observe(this, residentialObserver);
    }

    /**
     * Returns the most recently registered fragment. It is null until the first onCreate, and it
     * is not cleared when that fragment is destroyed.
     */
    public static ContactFragment getInstance() {return instance;}

    /**
     * Builds the current type's list from the static Account lists, using the same type mapping as
     * getSmsNumbers. Phone contacts are added only when that list is non-null, and an unmapped
     * type gives an empty list. The sort is done in place on the new list, so the Account lists
     * keep their order.
     */
    private ArrayList<Contact> collectContacts() {
        ArrayList<Contact> contacts = new ArrayList<>();

        if (!UserSession.instance.contactsEnabled) {
            switch (contactType) {
                case 0:
                    contacts.addAll(Account.serverContacts);
                    contacts.addAll(Account.myContacts);
                    contacts.addAll(Account.sharedContacts);

                    if (OrganizationContact.contacts != null)
                        contacts.addAll(OrganizationContact.contacts);

                    break;
                case 1:
                    contacts.addAll(Account.myContacts);
                    break;
                case 2:
                    contacts.addAll(Account.serverContacts);
                    break;
                case 3:
                    contacts.addAll(Account.sharedContacts);
                    break;
                case 4:
                    if (OrganizationContact.contacts != null)
                        contacts.addAll(OrganizationContact.contacts);
                    break;
            }
        }
        else {
            switch (contactType) {
                case 0:
                    if (OrganizationContact.contacts != null)
                        contacts.addAll(OrganizationContact.contacts);
                    contacts.addAll(Account.myContacts);
                    break;
                case 1:
                    if (OrganizationContact.contacts != null)
                        contacts.addAll(OrganizationContact.contacts);
                    break;
                case 2:
                    contacts.addAll(Account.myContacts);
                    break;
            }
        }

        contacts.sort(new ContactComparator(6, true));

        return contacts;
    }

    /**
     * Fetches only once until onContactsReload clears the flag. The flag is set before the fetch
     * starts, so calls made during the fetch do nothing. The displayed phone list arrives through
     * the phoneContacts observer, not through a return value.
     */
    private void retrievePhoneContacts() {
        AppLog.debug("ContactFragment",
                "retrievePhoneContacts called, retrievedPersonalContacts is " +
                        phoneContactsLoaded + " and activity is null: " +
                        (getActivity() == null)
        );

        if (!phoneContactsLoaded && getActivity() != null) {
            if (getActivity() != null && viewModel != null) {
                phoneContactsLoaded = true;

                if (getActivity() != null)
                    ContactUtility.fetchPhoneContacts(viewModel, getActivity());
            }
        }
    }

    /**
     * Called when a contact load finishes. It stops both refresh spinners, copies the Account
     * lists into the view model and reads back the combined list for the active mapping. For
     * non-scheduled loads it may request more, updates the call history and moves to DATA. The
     * chat badge and config reload run in both cases.
     */
    public void onContactsLoaded(boolean scheduled) {
        refreshPending = false;
        contactsRefresh.setRefreshing(false);
        emptyRefresh.setRefreshing(false);

        if (viewModel != null) {
            // New ArrayLists are made, so the view model holds lists that later changes to the
            // static Account lists do not reach.
            ArrayList<Contact> server = new ArrayList<>(Account.serverContacts);
            ArrayList<Contact> shared = new ArrayList<>(Account.sharedContacts);
            ArrayList<Contact> saved = new ArrayList<>(Account.myContacts);

            viewModel.updateContacts(server, shared, saved);

            // The value is taken from the view model as it stands right after updateContacts,
            // either the residential list or the all-contacts list.
            if (UserSession.instance.contactsEnabled)
                residentialContacts = (ArrayList) viewModel.residentialContacts().getValue();
            else
                allContacts = (ArrayList) viewModel.allContacts().getValue();
        }

        // Scheduled loads leave loadState and the call history untouched; only a non-scheduled
        // load moves the screen to DATA.
        if (!scheduled) {
            int pageSize = Account.pageSize;

            // The pageSize of 0 is tested first, so the division never runs with a zero divisor.
            // Integer division decides: with pageSize 50, both 5000 and 5049 server contacts give
            // 100 and start another load, while 5050 gives 101 and does not.
            if (pageSize != 0 &&
                    Account.serverContacts.size() / Account.pageSize == 100) {
                Account.getContactLoader().loadContacts(
                        getInstance().getContext(),
                        ResidentialChecker.getInstance().getResidential()
                );
            }

            if (CallHistoryFragment.instance != null)
                CallHistoryFragment.instance.updateCallDetails(true);

            setLoadState(MainTabFragment.LoadState.DATA);
        }

        // The chat badge is refreshed after every load, scheduled or not.
        MainTabFragment.refreshChatBadge();

        try {
            // A failed config reload is logged and does not stop the load handling above.
            if (getContext() != null)
                ConfigLoader.reload(getContext());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * showRefreshing is posted to the list's message queue, so it runs on the UI thread whatever
     * thread calls this. The loader then starts without changing loadState.
     */
    public void onRefreshRequested() {
        contactsRefresh.post(ContactFragment.this::showRefreshing);

        if (getContext() != null)
            Account.getContactLoader().
                    loadContacts(
                            getContext(),
                            ResidentialChecker.getInstance().getResidential()
                    );
    }

    /**
     * Clears the one-shot flag, so phone contacts are fetched again if permission allows, then
     * runs the same full reload as a swipe.
     */
    public void onContactsReload() {
        phoneContactsLoaded = false;

        if (getActivity() != null &&
                ContextCompat.checkSelfPermission(
                        getActivity(),
                        Manifest.permission.READ_CONTACTS
                ) == PackageManager.PERMISSION_GRANTED
        ) {
            retrievePhoneContacts();
        }

        refreshContacts();
    }

    /**
     * The views are updated only when the state actually changes; setting the same state twice
     * does nothing.
     */
    private void setLoadState(MainTabFragment.LoadState state) {
        if (loadState != state) {
            loadState = state;

            updateViewVisibility();
        }
    }

    /**
     * The Account lists are cleared before the loader starts, so the new load fills them from
     * empty. Moving to LOADING first shows the loading view unless a swipe refresh is pending.
     */
    private void refreshContacts() {
        setLoadState(MainTabFragment.LoadState.LOADING);
        Account.clearContacts();
        Account.getContactLoader().loadContacts(
                getContext(),
                ResidentialChecker.getInstance().getResidential()
        );
        collectContacts();
    }

    /**
     * Static, so other screens can reset the tab without an instance. The next onResume or
     * visibility change then starts a fresh load.
     */
    public static void resetLoadState() {
        loadState = MainTabFragment.LoadState.START;
    }

    /**
     * Acts only when the static phone list has entries. The clearing runs on the executor, so
     * phoneContacts and the view model's cached list are emptied after this method returns, not
     * before.
     */
    private void removePhoneContacts() {
        if (OrganizationContact.contacts != null &&
                OrganizationContact.contacts.size() > 0 &&
                phoneContacts != null) {
            AppLog.debug("ContactFragment", "removePhoneContacts");

            LinphoneActivity.executor.submit(new Runnable() {
                 @Override
                 public void run() {
                     if (OrganizationContact.contacts != null)
                         OrganizationContact.clear();

                     if (viewModel != null)
                         viewModel.clearPhoneContacts();

                     phoneContacts.clear();
                 }
             }
            );
        }
    }

    /**
     * Called from every visibility path, so the activity-level spinner gets this fragment's
     * listener again whenever the tab is shown. Navigation is then rebuilt and refreshed, and the
     * spinner is set to the current type.
     */
    void setupSpinner() {
        if (getActivity() == null || spinner == null) return;

        AppLog.debug("ContactFragment", "setupUISpinner");

        spinner.setListener(spinnerListener);

        ((LinphoneActivity) getActivity()).setupNavigation();

        ((LinphoneActivity) requireActivity()).refreshNavigation();

        if (viewModel != null && spinner != null) {
            spinner.setSelection(contactType);

            AppLog.debug("ContactFragment selection", contactType + "");
        }
    }

    private void setupSearchView(SearchView searchView) {
        // The search configuration comes from the SearchManager entry for the host activity's
        // component.
        searchView.setSearchableInfo(
                ((SearchManager) requireActivity().getSystemService(
                        Context.SEARCH_SERVICE
                )).getSearchableInfo(requireActivity().getComponentName())
        );

        // The text field background uses ids from a library's R class. Any failure is logged, and
        // the search still works with the default look.
        try {
            int searchTextId = com.microsoft.identity.msal
                    .R.id.search_src_text;

            int searchIconId = com.microsoft.identity.msal
                    .R.drawable.abc_textfield_search_default_mtrl_alpha;

            View textView = searchView.findViewById(searchTextId);

            textView.setBackgroundResource(searchIconId);
        } catch(Exception e) {
            e.printStackTrace();
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                AppLog.info("ContactFragment", "filtering with text: " + query);

                // For example, typing "an" sets unfiltered to false and filters the adapter.
                // Clearing the text to "" takes the other branch: unfiltered becomes true, the
                // filter is cleared and the current type's full list is submitted again. Phone
                // lists are submitted without a count.
                if (!query.equals("")) {
                    unfiltered = false;
                }

                // With no filter text, the full list for the current type is submitted again.

                if (!unfiltered && !query.equals("")) {
                    adapter.getFilter().filter(query);
                } else {
                    unfiltered = true;
                    adapter.clearFilter(getContext());
                    if (!UserSession.instance.contactsEnabled) {
                        switch (contactType) {
                            case 1:
                                submitContacts(new ArrayList<Contact>(myContacts), true);
                                break;
                            case 4:
                                submitContacts(new ArrayList<Contact>(phoneContacts), false);
                                break;
                            case 3:
                                submitContacts(new ArrayList<Contact>(sharedContacts), true);
                                break;
                            case 2:
                                submitContacts(new ArrayList<Contact>(serverContacts), true);
                                break;
                            case 0:
                                submitContacts(new ArrayList<Contact>(allContacts), true);
                                break;
                        }
                    } else {
                        switch (contactType) {
                            case 2:
                                submitContacts(new ArrayList<Contact>(myContacts), true);
                                break;
                            case 1:
                                submitContacts(new ArrayList<Contact>(phoneContacts), false);
                                break;
                            case 0:
                                submitContacts(new ArrayList<Contact>(residentialContacts), true);
                                break;
                        }
                    }
                }

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Pressing submit does nothing extra; filtering already follows every text change.
                AppLog.info("ContactFragment", "onQueryTextSubmit" + query);

                return true;
            }
        });
    }

    /**
     * Sets refreshPending together with the indicator, so a later move to LOADING keeps the list
     * visible.
     */
    private void showRefreshing() {
        contactsRefresh.setRefreshing(true);
        refreshPending = true;
    }

    /**
     * Stores the sort item and sets up its titles. Only first name is drawn as the active sort,
     * with its arrow from sortFirstName; the other three get down arrows. Online and extension are
     * then hidden until the server type is chosen in the five-type mapping.
     */
    private void setupSortMenu(Menu menu) {
        sortItem = menu.findItem(R.id.action_bar_sort);
        sortItem.setVisible(true);

        setSortItemTitle(sortOnline,
            "    " + getResources().getText(R.string.online),
            sortItem,
            R.id.sort_online,
            false
        );

        setSortItemTitle(sortFirstName,
                "    " + getResources().getText(R.string.first_name_sort),
                sortItem, R.id.sort_first_name, true
        );

        setSortItemTitle(sortLastName,
                "    " + getResources().getText(R.string.last_name_sort),
                sortItem, R.id.sort_last_name, false
        );

        setSortItemTitle(sortExtension,
                "    " + getResources().getText(R.string.extension),
                sortItem, R.id.sort_extension, false
        );

        hideSortOptions();
    }

    /**
     * Saves the current grant state under a preference key. When permission is missing, phone
     * contacts are also dropped.
     */
    private void savePhonePermission() {
        if (getActivity() != null &&
                ContextCompat.checkSelfPermission(
                        getActivity(),
                        Manifest.permission.READ_CONTACTS
                ) == PackageManager.PERMISSION_GRANTED
        ) {
            prefs.edit().putBoolean("Phone Contacts Permission", true).apply();
        }
        else {
            prefs.edit().putBoolean("Phone Contacts Permission", false).apply();
            removePhoneContacts();
        }
    }

    /**
     * A type with no saved entry scrolls to row 0. For example, with {2=37}, type 2 goes to row 37
     * and type 3 goes to the top.
     */
    private void restoreScrollPosition() {
        if (contactsList != null) {
            int position = scrollPositions.get(contactType) != null ?
                    scrollPositions.get(contactType) : 0;

            contactsList.scrollToPosition(position);
        }
    }

    /**
     * Redraws the sort titles from the adapter's current mode and direction after a type switch.
     * Mode 2 and any unknown mode show first name. Any exception, such as from reading toolMenu
     * before it exists, is logged and skipped.
     */
    private void updateSortTitle() {
        try {
            updateSortMenuTitles();

            if (adapter != null) {
                switch (adapter.getSortMode()) {
                    case 0:
                        setSortItemTitle(
                                adapter.isAscending(),
                                "    " + getResources().getText(R.string.online),
                                sortItem, R.id.sort_online, true
                        );
                        break;
                    case 1:
                        setSortItemTitle(
                                adapter.isAscending(),
                                "    " + getResources().getText(R.string.extension),
                                sortItem, R.id.sort_extension, true
                        );
                        break;
                    case 3:
                        setSortItemTitle(
                                adapter.isAscending(),
                                "    " + getResources().getText(R.string.last_name_sort),
                                sortItem, R.id.sort_last_name, true
                        );
                        break;
                    default:
                        setSortItemTitle(
                                adapter.isAscending(),
                                "    " + getResources().getText(R.string.first_name_sort),
                                sortItem, R.id.sort_first_name, true
                        );
                        break;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing before onCreateView sets contactsList. The adapter update is posted to the
     * list's queue, so it runs on the UI thread. setCount is false only for phone lists.
     */
    private void submitContacts(ArrayList<Contact> toSubmit, boolean setCount) {
        if (contactsList != null) {
            contactsList.post(new Runnable() {
                @Override
                public void run() {
                    adapter.setContacts(toSubmit, setCount, getContext());
                }
            });
        }
    }

    /**
     * No-op until the views exist. START and LOADING hide everything and show the loader, unless a
     * swipe refresh is pending; its list and indicator then stay as they are. DATA chooses data or empty per type:
     * phone lists need refreshEnabled false and the others true, plus a non-empty list. An unknown
     * type always shows the empty state.
     */
    private void updateViewVisibility() {
        if (contactsList == null || emptyView == null || loadingView == null) {
            return;
        }

        switch(loadState) {
            case START:
            case LOADING:
                if (!refreshPending) {
                    contactsRefresh.setVisibility(View.GONE);
                    emptyRefresh.setVisibility(View.GONE);
                    contactsList.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                }

                break;

            case DATA:
                if (!UserSession.instance.contactsEnabled) {
                    switch (contactType) {
                        case 2:
                            // For each type, the list is shown only when refresh is enabled and
                            // that type's local list is non-empty; otherwise the empty view is
                            // shown.
                            if (refreshEnabled && serverContacts.size() > 0) {
                                showDataState();
                            } else {
                                showEmptyState();
                            }
                            break;
                        case 3:
                            if (refreshEnabled && sharedContacts.size() > 0) {
                                showDataState();
                            } else {
                                showEmptyState();
                            }
                            break;
                        case 1:
                            if (refreshEnabled && myContacts.size() > 0) {
                                showDataState();
                            } else {
                                showEmptyState();
                            }
                            break;
                        case 4:
                            // The phone type is the one case in this mapping that needs
                            // refreshEnabled false to show data.
                            if (!refreshEnabled && phoneContacts.size() > 0) {
                                showDataState();
                            } else {
                                showEmptyState();
                            }
                            break;
                        case 0:
                            if (refreshEnabled && allContacts.size() > 0) {
                                showDataState();
                            } else {
                                showEmptyState();
                            }
                            break;
                        default:
                            showEmptyState();
                            break;
                    }
                } else {
                    switch (contactType) {
                        case 2:
                            if (refreshEnabled && myContacts.size() > 0) {
                                showDataState();
                            } else {
                                showEmptyState();
                            }
                            break;
                        case 1:
                            // With contactsEnabled, the phone type checks only the list size, not
                            // refreshEnabled.
                            if (phoneContacts.size() > 0) {
                                showDataState();
                            } else {
                                showEmptyState();
                            }
                            break;
                        case 0:
                            if (refreshEnabled && residentialContacts.size() > 0) {
                                showDataState();
                            } else {
                                showEmptyState();
                            }
                            break;
                        default:
                            showEmptyState();
                            break;
                    }
                }

                break;

            // Any other load state leaves the views unchanged.
            default:
                break;
        }
    }

    /**
     * Stores the add item so the spinner listener can show or hide it later without the Menu.
     */
    private void updateAddContactVisibility(boolean visible, Menu menu) {
        addContactItem = menu.findItem(R.id.action_bar_add_contact);

        if (addContactItem != null)
            addContactItem.setVisible(visible);
    }

    /**
     * The data and empty groups are never visible together; each of these two methods shows one
     * group and hides the other along with the loading view.
     */
    private void showDataState() {
        contactsRefresh.setVisibility(View.VISIBLE);
        contactsList.setVisibility(View.VISIBLE);
        emptyRefresh.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    private void showEmptyState() {
        emptyRefresh.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.VISIBLE);
        contactsRefresh.setVisibility(View.GONE);
        contactsList.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Opens the system details screen for this app's package, where permissions can be changed. A
     * failure to start it is logged.
     */
    private void openAppSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", ((LinphoneActivity) getActivity()).getPackageName(),
                    null);
            intent.setData(uri);
            ((LinphoneActivity) getActivity()).startActivity(intent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The image span replaces the first character of the title, and every caller starts the title
     * with four spaces, so the arrow covers the first space. If the item is not the one being
     * clicked, it always gets a down arrow; if it is, the arrow is up when order is true. The item
     * needs a submenu that contains subItemId.
     */
    private void setSortItemTitle(
            boolean order,
            String title,
            MenuItem item,
            int subItemId,
            boolean itemIsBeingClicked
    ) {
        SpannableString spannableString = new SpannableString(title);

        if (!itemIsBeingClicked) {
            spannableString.setSpan(
                    new ImageSpan(getContext(), R.drawable.baseline_arrow_drop_down_black_24),
                    0, 1, 0
            );
            item.getSubMenu().findItem(subItemId).setTitle(spannableString);
        }
        else {
            spannableString.setSpan(order ? new ImageSpan(getContext(),
                    R.drawable.ic_baseline_arrow_drop_up
                    ) : new ImageSpan(getContext(),
                    R.drawable.baseline_arrow_drop_down_black_24), 0, 1, 0
            );
            item.getSubMenu().findItem(subItemId).setTitle(spannableString);
        }
    }

    /**
     * Hides the online and extension entries; the two name sorts stay visible.
     */
    private void hideSortOptions() {
        if (sortItem != null) {
            Menu menu = sortItem.getSubMenu();

            if (menu != null) {
                MenuItem extension = menu.findItem(R.id.sort_extension);
                MenuItem online = menu.findItem(R.id.sort_online);

                if (extension != null) extension.setVisible(false);
                if (online != null) online.setVisible(false);
            }
        }
    }

    /**
     * Used only for the server type in the five-type mapping; the other types hide these entries
     * again.
     */
    private void showSortOptions() {
        if (sortItem != null) {
            Menu menu = sortItem.getSubMenu();

            if (menu != null) {
                MenuItem extension = menu.findItem(R.id.sort_extension);
                MenuItem online = menu.findItem(R.id.sort_online);

                if (extension != null) extension.setVisible(true);
                if (online != null) online.setVisible(true);
            }
        }
    }

    /**
     * Resets all four submenu titles to down arrows. It reads MainTabFragment.toolMenu, so the
     * menu must have been created first.
     */
    private void updateSortMenuTitles() {
        setSortItemTitle(
                sortOnline,
                "    " + getResources().getText(R.string.online),
                MainTabFragment.toolMenu.findItem(R.id.action_bar_sort),
                R.id.sort_online,
                false
        );

        setSortItemTitle(
                sortFirstName,
                "    " + getResources().getText(R.string.first_name_sort),
                MainTabFragment.toolMenu.findItem(R.id.action_bar_sort),
                R.id.sort_first_name,
                false
        );

        setSortItemTitle(
                sortLastName,
                "    " + getResources().getText(R.string.last_name_sort),
                MainTabFragment.toolMenu.findItem(R.id.action_bar_sort),
                R.id.sort_last_name,
                false
        );

        setSortItemTitle(
                sortExtension,
                "    " + getResources().getText(R.string.extension),
                MainTabFragment.toolMenu.findItem(R.id.action_bar_sort),
                R.id.sort_extension,
                false
        );
    }

    /**
     * Builds the permission text plus a tappable privacy-settings link. The start offset includes
     * the added space, so the space is not part of the link. For example, a 10-character message
     * becomes length 11, and with an 8-character link the full length is 19 and the span covers 11
     * to 19, end exclusive.
     */
    private void showPermissionMessage() {
        String message = getString(R.string.no_phone_contacts_permission_message) +
                " ";
        int start = message.length();
        String endMessage = getString(R.string.privacy_settings);
        String fullMessage = message + endMessage;
        SpannableString spannable = new SpannableString(fullMessage);

        // The link starts after the added space and ends at the text end, so only the
        // privacy-settings words can be tapped.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                openAppSettings();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);

                // The default ClickableSpan styling is kept except for the underline.
                ds.setUnderlineText(false);
            }
        },
        start,
        fullMessage.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        emptyText.setText(spannable);
        // LinkMovementMethod is needed so taps reach the ClickableSpan inside the TextView.
        emptyText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shows the GDPR dialog once. The marker is tested with contains, so any stored value, true or
     * false, stops it from showing again. Separately, phone contacts are dropped whenever
     * permission is denied.
     */
    private void checkContactPermission() {
        if (getContext() != null &&
                ContextCompat.checkSelfPermission(
                        getContext(),
                        Manifest.permission.READ_CONTACTS
                ) == PackageManager.PERMISSION_DENIED &&
                !prefs.contains("GDPR_shown_in_fragment")) {
            AppLog.debug("ContactFragment", "checkContactPermission from contacts frag: " +
                    "GDPR_shown_in_fragment will be set to true");
            ((LinphoneActivity) requireActivity()).showGdprDialog();
            prefs.edit().putBoolean("GDPR_shown_in_fragment", true).apply();
        }

        if (getContext() != null && ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_DENIED
        ) {
            removePhoneContacts();
        }
    }

    /**
     * Builds the current type's list from the local fields with the same type mapping as
     * collectContacts, but unsorted. An unmapped type gives an empty list.
     */
    private ArrayList<Contact> getSmsNumbers() {
        ArrayList<Contact> combined = new ArrayList<Contact>();

        if (!UserSession.instance.contactsEnabled) {
            switch (contactType) {
                case 0:
                    combined.addAll(serverContacts);
                    combined.addAll(myContacts);
                    combined.addAll(sharedContacts);
                    combined.addAll(phoneContacts);
                    break;
                case 1:
                    combined.addAll(myContacts);
                    break;
                case 2:
                    combined.addAll(serverContacts);
                    break;
                case 3:
                    combined.addAll(sharedContacts);
                    break;
                case 4:
                    combined.addAll(phoneContacts);
                    break;
            }
        }
        else {
            switch (contactType) {
                case 0:
                    combined.addAll(phoneContacts);
                    combined.addAll(myContacts);
                    break;
                case 1:
                    combined.addAll(phoneContacts);
                    break;
                case 2:
                    combined.addAll(myContacts);
                    break;
            }
        }

        return combined;
    }

    /**
     * The provider is tied to the view lifecycle owner, so it is also removed when the view is
     * destroyed, in addition to the removal in onPause.
     */
    private void registerMenuProvider() {
        requireActivity().addMenuProvider(
                getMenuProvider(),
                getViewLifecycleOwner()
        );
    }

    public void onContactTypeUpdatedExternally(int type) {
        // If the type that was updated externally is what the current contactType is, then we
        // should update the contact list.

        if (adapter != null && type == contactType) {
            AppLog.debug("ContactFragment", "contactsUpdatedExternally, type: " + type);

            ArrayList<Contact> updatedArray;
            // The count is hidden for types 1 and 4 in both mappings. For example, type 2 keeps it
            // and type 4 hides it.
            boolean countVisible = type != 4 && type != 1;

            // In the five-type mapping, the default covers type 0 and any unknown number, which
            // get the all-contacts list.
            if (!UserSession.instance.contactsEnabled) {
                switch (type) {
                    default:
                        updatedArray = new ArrayList<>(allContacts);
                        break;
                    case 2:
                        updatedArray = new ArrayList<>(serverContacts);
                        break;
                    case 1:
                        updatedArray = new ArrayList<>(myContacts);
                        break;
                    case 3:
                        updatedArray = new ArrayList<>(sharedContacts);
                        break;
                    case 4:
                        updatedArray = new ArrayList<>(phoneContacts);
                        break;
                }
            }
            else {
                switch (type) {
                    case 0:
                        updatedArray = new ArrayList<>(residentialContacts);
                        break;
                    case 2:
                        updatedArray = new ArrayList<>(myContacts);
                        break;
                    // In the three-type mapping, type 1 and any other number fall back to the
                    // phone list.
                    default:
                        updatedArray = new ArrayList<>(phoneContacts);
                        break;
                }
            }

            submitContacts(updatedArray, countVisible);
        }
    }

    /**
     * Reacts to each spinner choice. It stores the type locally and in the view model, then sets
     * refresh, empty text, the add button, the add menu item and the sort entries for that type,
     * submits its list and updates the views. The scroll position and sort titles are restored
     * last.
     */
    private final AdapterView.OnItemSelectedListener spinnerListener =
            new AdapterView.OnItemSelectedListener() {

        @Override
        public void onNothingSelected(AdapterView<?> parentView) {
        }

        @Override
        public void onItemSelected(
                AdapterView<?> parent,
                View view,
                int position,
                long id
        ) {
            AppLog.debug("ContactFragment", "onItemSelected: Position clicked: " + position);
            contactType = position;
            AppLog.debug("ContactFragment", "onItemSelected: Not from resume and position is: " + contactType);
            if (viewModel != null)
                viewModel.savePhoneContactsType(contactType);
            AppLog.debug("ContactFragment", "Spinner Item Selected: " + position);
            // Selects the same position again, so the spinner matches the stored type.
            spinner.setSelection(contactType);
            if (!UserSession.instance.contactsEnabled) {
                switch(contactType) {
                    case 0:
                        contactType = position;

                        // The contacts_perm_shown flag is read with a default of false, so the
                        // permission check runs until that flag is set to true.
                        if (!SecurePrefs.getBooleanSafe(prefs,
                                "contacts_perm_shown",
                                false
                        ))
                            checkContactPermission();

                        refreshEnabled = true;
                        // The data list's swipe-to-refresh follows refreshEnabled, and the empty
                        // layout keeps its own setting.
                        contactsRefresh.setEnabled(refreshEnabled);
                        screenName = "All contacts";

                        AppLog.info("ContactFragment", "Setting screen name: " + screenName + " " +
                                "Contacts");

                        emptyText.setText(R.string.no_contacts_server_message);
                        emptyButton.setVisibility(View.VISIBLE);

                        updateViewVisibility();

                        if (addContactItem != null)
                            addContactItem.setVisible(true);

                        hideSortOptions();
                        submitContacts(new ArrayList<Contact>(allContacts), true);
                        break;
                    case 2:
                        contactType = position;
                        refreshEnabled = true;
                        contactsRefresh.setEnabled(refreshEnabled);
                        submitContacts(new ArrayList<Contact>(serverContacts), true);
                        screenName = "Server";
                        AppLog.info("ContactFragment", "Setting screen name: " + screenName + " " +
                                "Contacts");
                        emptyText.setText(R.string.no_contacts_server_message);
                        // Server and shared lists get no add button; only the all and my-contacts
                        // types show it.
                        emptyButton.setVisibility(View.INVISIBLE);

                        updateViewVisibility();

                        if (addContactItem != null)
                            addContactItem.setVisible(false);

                        // The online and extension sort entries are shown only here, for the
                        // server type.
                        showSortOptions();
                        break;
                    case 3:
                        contactType = position;
                        refreshEnabled = true;
                        contactsRefresh.setEnabled(refreshEnabled);
                        submitContacts(new ArrayList<Contact>(sharedContacts), true);
                        screenName = "Shared";
                        AppLog.info("ContactFragment", "Setting screen name: " + screenName + " " +
                                "Contacts");
                        emptyText.setText(R.string.no_contacts_server_message);
                        emptyButton.setVisibility(View.INVISIBLE);

                        updateViewVisibility();

                        if (addContactItem != null)
                            addContactItem.setVisible(false);

                        hideSortOptions();
                        break;
                    case 1:
                        contactType = position;
                        refreshEnabled = true;
                        contactsRefresh.setEnabled(refreshEnabled);
                        submitContacts(new ArrayList<Contact>(myContacts), true);
                        screenName = "My Contacts";
                        AppLog.info("ContactFragment", "Setting screen name: " + screenName + " " +
                                "Contacts");
                        emptyText.setText(R.string.no_contacts_server_message);
                        emptyButton.setVisibility(View.VISIBLE);

                        updateViewVisibility();

                        if (addContactItem != null)
                            addContactItem.setVisible(true);

                        hideSortOptions();
                        break;
                    case 4:
                        contactType = position;
                        // The permission check runs before the phone list is submitted, so a
                        // denied permission can start dropping cached phone contacts first.
                        checkContactPermission();
                        refreshEnabled = false;
                        contactsRefresh.setEnabled(refreshEnabled);
                        submitContacts(new ArrayList<Contact>(phoneContacts), false);
                        screenName = "Phone";
                        AppLog.info("ContactFragment", "Setting screen name: " + screenName + " " +
                                "Contacts");

                        // The empty text depends on the current grant: a settings link when
                        // permission is missing, the phone empty message otherwise.
                        if (getActivity() != null &&
                                ContextCompat.checkSelfPermission(
                                        getActivity(),
                                        Manifest.permission.READ_CONTACTS
                                ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            showPermissionMessage();
                        } else {
                            emptyText.setText(R.string.no_contacts_phone_message);
                        }

                        emptyButton.setVisibility(View.INVISIBLE);

                        updateViewVisibility();

                        if (addContactItem != null)
                            addContactItem.setVisible(false);

                        hideSortOptions();
                        break;
                }
            }
            else {
                switch(contactType) {
                    case 0:
                        contactType = position;
                        // Same permission gate as the all type in the five-type mapping. Here type
                        // 0 submits the residential list instead.
                        if (!SecurePrefs.getBooleanSafe(prefs,
                                "contacts_perm_shown",
                                false
                        ))
                            checkContactPermission();

                        refreshEnabled = true;
                        contactsRefresh.setEnabled(refreshEnabled);
                        screenName = "All contacts";

                        AppLog.info("ContactFragment", "Setting screen name: "
                                + screenName + " Contacts"
                        );

                        emptyText.setText(R.string.no_contacts_server_message);
                        emptyButton.setVisibility(View.VISIBLE);

                        updateViewVisibility();

                        if (addContactItem != null)
                            addContactItem.setVisible(true);

                        hideSortOptions();
                        submitContacts(
                                new ArrayList<Contact>(residentialContacts),
                                        true
                        );
                        break;
                    case 2:
                        contactType = position;
                        refreshEnabled = true;
                        contactsRefresh.setEnabled(refreshEnabled);
                        submitContacts(new ArrayList<Contact>(myContacts), true);
                        screenName = "My Contacts";
                        AppLog.info("ContactFragment", "Setting screen name: "
                                + screenName + " Contacts"
                        );
                        emptyText.setText(R.string.no_contacts_server_message);

                        emptyButton.setVisibility(View.VISIBLE);

                        updateViewVisibility();

                        if (addContactItem != null)
                            addContactItem.setVisible(true);

                        hideSortOptions();
                        break;
                    case 1:
                        contactType = position;
                        // In the three-type mapping, the phone type gets the same setup as type 4
                        // in the five-type mapping. Refresh is disabled and the list is submitted
                        // without a count.
                        checkContactPermission();
                        refreshEnabled = false;
                        contactsRefresh.setEnabled(refreshEnabled);
                        submitContacts(new ArrayList<Contact>(phoneContacts), false);
                        screenName = "Phone";
                        AppLog.info("ContactFragment", "Setting screen name: " + screenName + " " +
                                "Contacts");

                        // Unlike the five-type branch, this check runs without a null test on the
                        // activity.
                        if (ContextCompat.checkSelfPermission(
                                getActivity(),
                                Manifest.permission.READ_CONTACTS
                        ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            showPermissionMessage();
                        } else {
                            emptyText.setText(R.string.no_contacts_phone_message);
                        }

                        emptyButton.setVisibility(View.INVISIBLE);

                        updateViewVisibility();

                        if (addContactItem != null)
                            addContactItem.setVisible(false);

                        hideSortOptions();
                        break;
                }
            }

            // Done after the switch so the new type's saved scroll position and the adapter's sort
            // title are applied.
            restoreScrollPosition();
            updateSortTitle();
        }
    };

}
