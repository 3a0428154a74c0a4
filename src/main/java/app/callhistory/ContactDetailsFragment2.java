/*
 * Builds and refreshes a contact details screen, with rows for numbers, emails, addresses,
 * websites, company, edit and delete, and routes taps on those rows to dialing, chat, browser,
 * mail, map and delete actions. onCreate reads the arguments, resolves the contact and publishes
 * it to an activity-scoped ContactDetailsViewModel. onCreateView inflates each row through data
 * binding with the shared actions object. onViewCreated then observes the view model, so a later
 * contact swaps the displayed data through setContact and the refresh methods instead of
 * recreating the fragment. The favorite button belongs to the hosting activity, so this fragment
 * shows, hides and rewires it across its lifecycle.
 */
package app.callhistory;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanralin.snapmobileandroid.utilities.uicomponents.CustomSpinner;
import com.yokonetworks.yokomobile.R;

import app.api.ApiManager;
import app.auth.PhoneFormatter;
import app.auth.SecurePrefs;
import app.call.ContactDetailItem;
import app.calls.Account;
import app.calls.Contact;
import app.calls.ContactNumber;
import app.calls.OrganizationContact;
import app.calls.UserSession;
import app.util.AppLog;
import app.voicemail.CallHistoryFragment;

import app.viewmodel.ContactDetailsViewModel;

import app.databinding.ContactCompanyBinding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.linphone.LinphoneActivity;

public class ContactDetailsFragment2 extends Fragment {
	
	/**
	 * Current contact: set by loadContact, replaced by setContact, and read by nearly every row
	 * builder and action.
	 */
	private Contact contact;
	/**
	 * Handler object bound into every inflated row. It is created in onCreate after loadContact,
	 * so it exists before onCreateView builds any row.
	 */
	private ContactDetailsActions actions;
	/**
	 * Items built by addExtraRows, kept so that refreshNumbers can hide them when the next contact
	 * is different.
	 */
	private ArrayList<ContactDetailItem> extraRows = new ArrayList<>();
	/**
	 * Latest item built for each row kind. Builders that loop overwrite the field, so it holds
	 * only the last row of that kind; refreshTitles relies on editRow and deleteRow.
	 */
	private ContactDetailItem extensionRow,workNumberRow,
	cellNumberRow,homeNumberRow,emailRow,workAddressRow,
	homeAddressRow,websiteRow,companyRow,editRow,deleteRow;
	/**
	 * Taken from the "is_phone_contact" argument; decides whether the contact is resolved as an
	 * OrganizationContact or cast to Account.
	 */
	private boolean isPhoneContact = false;
	/**
	 * Makes only the first number row (extension, work, cell, home or extra) show the call icon
	 * and start the section. Reset before every rebuild.
	 */
	private boolean iconShown = false;
	/**
	 * Same first-row rule as iconShown, but for the email section.
	 */
	private boolean emailIconShown = false;
	/**
	 * First-row flag for the address section; it is never reset in this class.
	 */
	private boolean addressIconShown = false;
	
	private SharedPreferences preferences;
	
	/**
	 * These are compile-time constants, which is what lets addNumberRow use them as switch case
	 * labels.
	 */
	private final int kindExtension = 0;
	private final int kindWork = 1;
	private final int kindCell = 2;
	private final int kindHome = 3;
	
	private View rootView;
	
	/**
	 * True only for contacts that are not phone contacts. It enables the favorite button and the
	 * edit and delete rows, and turns off the address, website and company rows.
	 */
	private boolean canEdit;
	
	private LinearLayout numberLayout;
	private LinearLayout emailLayout;
	
	private FloatingActionButton favoriteButton;
	
	/**
	 * Container passed to onCreateView. Rows are inflated against it for layout parameters but are
	 * not attached to it.
	 */
	private ViewGroup parentContainer;
	/**
	 * Scoped to the activity, so other screens sharing that activity can push a new contact into
	 * this fragment.
	 */
	private ContactDetailsViewModel viewModel;
	
	/**
	 * Used by refreshNumbers to rebuild one number row for the given kind. Each case checks again
	 * for an empty value, inflates with the fragment's own inflater, and appends to numberLayout,
	 * so the order of calls sets the order on screen.
	 */
	private void addNumberRow(int kindToAdd){
		ContactCompanyBinding contactCompanyBinding;
		
		switch (kindToAdd){
			case kindExtension:
				if(!"".equals(contact.getExtension())) {
					contactCompanyBinding = (ContactCompanyBinding) DataBindingUtil.inflate(getLayoutInflater(), R.layout.item_contact_details, parentContainer, false);
					extensionRow = new ContactDetailItem();
					contactCompanyBinding.setActions(actions);
					extensionRow.setCallable(true);
					
					if(UserSession.isChatEnabled(getContext())){
						extensionRow.setChatEnabled(true);
					}
					
					// iconShown is shared across all kinds, so whichever kind is added first after
					// a reset gets the icon.
					if(!iconShown) {
						iconShown = true;
						extensionRow.setIconVisible(true);
						extensionRow.setSectionStart(true);
						extensionRow.setIconResource(R.drawable.ic_call_white_36dp);
					}
					
					extensionRow.setTitle(PhoneFormatter.format(contact.getExtension()));
					extensionRow.setSubtitle(getResources().getString(R.string.extension));
					
					contactCompanyBinding.setItem(extensionRow);
					numberLayout.addView(contactCompanyBinding.getRoot());
				}
				break;
				
			case kindWork:
				if(!"".equals(contact.getWorkNumber())) {
					contactCompanyBinding = (ContactCompanyBinding) DataBindingUtil.inflate(getLayoutInflater(), R.layout.item_contact_details, parentContainer, false);
					contactCompanyBinding.setActions(actions);
					workNumberRow = new ContactDetailItem();
					workNumberRow.setCallable(true);
					
					if(UserSession.isChatEnabled(getContext())){
						workNumberRow.setChatEnabled(true);
					}
					
					if(!iconShown) {
						iconShown = true;
						workNumberRow.setIconVisible(true);
						workNumberRow.setSectionStart(true);
						workNumberRow.setIconResource(R.drawable.ic_call_white_36dp);
					}
					
					workNumberRow.setTitle(PhoneFormatter.format(contact.getWorkNumber()));
					workNumberRow.setSubtitle(getResources().getString(R.string.work_number));
					
					contactCompanyBinding.setItem(workNumberRow);
					numberLayout.addView(contactCompanyBinding.getRoot());
				}
				break;
				
			case kindCell:
				if(!"".equals(contact.getCellNumber())) {
					contactCompanyBinding = (ContactCompanyBinding) DataBindingUtil.inflate(getLayoutInflater(), R.layout.item_contact_details, parentContainer, false);
					cellNumberRow = new ContactDetailItem();
					contactCompanyBinding.setActions(actions);
					cellNumberRow.setCallable(true);
					
					if(UserSession.isChatEnabled(getContext())){
						cellNumberRow.setChatEnabled(true);
					}
					
					
					if(!iconShown) {
						iconShown = true;
						cellNumberRow.setIconVisible(true);
						cellNumberRow.setSectionStart(true);
						cellNumberRow.setIconResource(R.drawable.ic_call_white_36dp);
					}
					
					cellNumberRow.setTitle(PhoneFormatter.format(contact.getCellNumber()));
					cellNumberRow.setSubtitle(getResources().getString(R.string.cell_number));
					
					contactCompanyBinding.setItem(cellNumberRow);
					numberLayout.addView(contactCompanyBinding.getRoot());
				}
				break;
			
			case kindHome:
				if(!"".equals(contact.getHomeNumber())) {
					contactCompanyBinding = (ContactCompanyBinding) DataBindingUtil.inflate(getLayoutInflater(), R.layout.item_contact_details, parentContainer, false);
					homeNumberRow = new ContactDetailItem();
					contactCompanyBinding.setActions(actions);
					homeNumberRow.setCallable(true);
					
					if(UserSession.isChatEnabled(getContext())){
						homeNumberRow.setChatEnabled(true);
					}
					
					if(!iconShown) {
						iconShown = true;
						homeNumberRow.setIconVisible(true);
						homeNumberRow.setSectionStart(true);
						homeNumberRow.setIconResource(R.drawable.ic_call_white_36dp);
					}
					
					homeNumberRow.setTitle(PhoneFormatter.format(contact.getHomeNumber()));
					homeNumberRow.setSubtitle(getResources().getString(R.string.home_number));
					
					contactCompanyBinding.setItem(homeNumberRow);
					numberLayout.addView(contactCompanyBinding.getRoot());
				}
				break;
		}
	}
	
	/**
	 * Adds the cell row during the first build in onCreateView. The caller has already checked
	 * that the cell number is not empty.
	 */
	private void addCellRow(LayoutInflater inflater){
		ContactCompanyBinding contactCompanyBinding = (ContactCompanyBinding) DataBindingUtil.inflate(inflater, R.layout.item_contact_details, parentContainer, false);
		cellNumberRow = new ContactDetailItem();
		contactCompanyBinding.setActions(actions);
		cellNumberRow.setCallable(true);
		
		if(UserSession.isChatEnabled(getContext())){
			cellNumberRow.setChatEnabled(true);
		}
		
		if(!iconShown) {
			iconShown = true;
			cellNumberRow.setIconVisible(true);
			cellNumberRow.setSectionStart(true);
			cellNumberRow.setIconResource(R.drawable.ic_call_white_36dp);
		}
		
		cellNumberRow.setTitle(PhoneFormatter.format(contact.getCellNumber()));
		cellNumberRow.setSubtitle(getResources().getString(R.string.cell_number));
		
		contactCompanyBinding.setItem(cellNumberRow);
		numberLayout.addView(contactCompanyBinding.getRoot());
	}
	
	/**
	 * Adds the company row to the layout passed as deleteLayout; onCreateView passes its extras
	 * layout here. The contact must be an OrganizationContact, or the casts throw
	 * ClassCastException.
	 */
	private void addCompanyRow(LayoutInflater inflater,LinearLayout deleteLayout){
		rootView.findViewById(R.id.contact_details_extras_line).setVisibility(View.VISIBLE);
		
		companyRow = new ContactDetailItem();
		ContactCompanyBinding contactCompanyBinding = (ContactCompanyBinding) DataBindingUtil.inflate(inflater, R.layout.item_contact_details, parentContainer, false);
		
		companyRow.setTitle(((OrganizationContact)contact).getCompanyName());
		
		// An empty company title falls back to the generic company name label as the subtitle.
		if(!"".equals(((OrganizationContact)contact).getCompanyTitle())){
			companyRow.setSubtitle(((OrganizationContact)contact).getCompanyTitle());
		}else{
			companyRow.setSubtitle(getResources().getString(R.string.company_name));
		}
		
		contactCompanyBinding.setItem(companyRow);
		deleteLayout.addView(contactCompanyBinding.getRoot());
	}
	
	/**
	 * Parses displayName as semicolon-separated "label:number" entries into extra number rows. For
	 * example, "Office:5551000;:5552000" gives a row "5551000" labelled Office and a row "5552000"
	 * with the default label.
	 */
	private void addExtraRows(LayoutInflater inflater){
		ArrayList<String> extras = (new ArrayList<String>(Arrays.asList(contact.displayName.split(";"))));
		
		for (String extra : extras) {
			// Every entry must contain a colon: indexOf returns -1 otherwise, and substring(0, -1)
			// throws StringIndexOutOfBoundsException.
			String extraLabel = extra.substring(0, extra.indexOf(":"));
			String extraNumber = extra.substring(extra.indexOf(":")+1);
			
			//dont add extras row if no number exists
			if (extraNumber.equals("")){
				continue;
			}
			
			//use the default label if empty
			if(extraLabel.equals("") || extraLabel.equals("null")){
				extraLabel = getString(R.string.default_contact_label);
			}
			
			ContactCompanyBinding contactCompanyBinding = (ContactCompanyBinding) DataBindingUtil.inflate(inflater, R.layout.item_contact_details, parentContainer, false);
			ContactDetailItem row = new ContactDetailItem();
			contactCompanyBinding.setActions(actions);
			row.setCallable(true);
			
			if(UserSession.isChatEnabled(getContext())){
				row.setChatEnabled(true);
			}
			
			// Extra rows come after the fixed number rows, so they get the call icon only when the
			// contact has no extension, work, cell or home number.
			if(!iconShown) {
				iconShown = true;
				row.setIconVisible(true);
				row.setSectionStart(true);
				row.setIconResource(R.drawable.ic_call_white_36dp);
			}
			
			row.setTitle(PhoneFormatter.format(extraNumber));
			row.setSubtitle(extraLabel);
			
			contactCompanyBinding.setItem(row);
			// Kept so refreshNumbers can hide these rows when a different contact is shown.
			extraRows.add(row);
			
			numberLayout.addView(contactCompanyBinding.getRoot());
		}
	}
	
	/**
	 * The delete row uses action type 5, a value no other row in this class uses. Its subtitle is
	 * the display name, which refreshTitles updates later.
	 */
	private void addDeleteRow(LayoutInflater inflater,LinearLayout deleteLayout){
		deleteRow = new ContactDetailItem();
		ContactCompanyBinding contactCompanyBinding = (ContactCompanyBinding) DataBindingUtil.inflate(inflater, R.layout.item_contact_details, parentContainer, false);
		contactCompanyBinding.setActions(actions);
		deleteRow.setActionable(true);
		deleteRow.setActionType(5);
		rootView.findViewById(R.id.contact_details_delete_line).setVisibility(View.VISIBLE);
		
		deleteRow.setIconVisible(true);
		deleteRow.setSectionStart(true);
		deleteRow.setIconResource(R.drawable.baseline_delete_white_36);
		
		deleteRow.setTitle(getResources().getString(R.string.delete_contact));
		deleteRow.setSubtitle(contact.getDisplayName(getContext()));
		
		contactCompanyBinding.setItem(deleteRow);
		deleteLayout.addView(contactCompanyBinding.getRoot());
	}
	
	/**
	 * The edit row uses action type 4 and also makes the extras divider visible. refreshTitles
	 * keeps its subtitle in step with the contact's display name.
	 */
	private void addEditRow(LayoutInflater inflater,LinearLayout deleteLayout){
		editRow = new ContactDetailItem();
		ContactCompanyBinding contactCompanyBinding = (ContactCompanyBinding) DataBindingUtil.inflate(inflater, R.layout.item_contact_details, parentContainer, false);
		contactCompanyBinding.setActions(actions);
		editRow.setActionable(true);
		editRow.setActionType(4);
		rootView.findViewById(R.id.contact_details_extras_line).setVisibility(View.VISIBLE);
		
		editRow.setIconVisible(true);
		editRow.setSectionStart(true);
		editRow.setIconResource(R.drawable.baseline_edit_white_36);
		
		editRow.setTitle(getResources().getString(R.string.edit_contact));
		editRow.setSubtitle(contact.getDisplayName(getContext()));
		
		contactCompanyBinding.setItem(editRow);
		deleteLayout.addView(contactCompanyBinding.getRoot());
	}
	
	/**
	 * Builds one email row per entry in contact.emails, in list order, and always uses action type
	 * 1.
	 */
	private void addEmailRows(LayoutInflater inflater){
		ContactCompanyBinding contactCompanyBinding;
		
		for (int i = 0; i < contact.emails.size(); i++) {
			contactCompanyBinding = (ContactCompanyBinding) DataBindingUtil.inflate(inflater, R.layout.item_contact_details, parentContainer, false);
			emailRow = new ContactDetailItem();
			contactCompanyBinding.setActions(actions);
			emailRow.setActionType(1);
			emailRow.setActionable(true);
			
			contactCompanyBinding.setActions(actions);
			
			// Sets the icon on the first entry even when that entry is empty; that row is then
			// hidden, so its icon is hidden too.
			if(!emailIconShown) {
				emailIconShown = true;
				emailRow.setIconVisible(true);
				emailRow.setSectionStart(true);
				emailRow.setIconResource(R.drawable.baseline_email_white_36);
			}
			
			if (contact.emails.get(i).equals("")){
				emailRow.setVisible(false);
				this.rootView.findViewById(R.id.email_layout_line).setVisibility(View.INVISIBLE);
			}else{
				this.rootView.findViewById(R.id.email_layout_line).setVisibility(View.VISIBLE);
				emailRow.setTitle(contact.emails.get(i));
				emailRow.setSubtitle(getResources().getString(R.string.email));
			}
			
			contactCompanyBinding.setItem(emailRow);
			emailLayout.addView(contactCompanyBinding.getRoot());
		}
	}
	
	/**
	 * Builds the extension row during the first build. Only this builder also sets the region
	 * header and the star, which the addNumberRow path does not.
	 */
	private void addExtensionRow(LayoutInflater inflater){
		ContactCompanyBinding contactCompanyBinding = (ContactCompanyBinding) DataBindingUtil.inflate(inflater, R.layout.item_contact_details, parentContainer, false);
		contactCompanyBinding.setActions(actions);
		extensionRow = new ContactDetailItem();
		extensionRow.setCallable(true);
		
		if(UserSession.isChatEnabled(getContext())){
			extensionRow.setChatEnabled(true);
		}
		
		if(!iconShown) {
			iconShown = true;
			extensionRow.setIconVisible(true);
			extensionRow.setSectionStart(true);
			extensionRow.setIconResource(R.drawable.ic_call_white_36dp);
		}
		
		extensionRow.setTitle(PhoneFormatter.format(contact.getExtension()));
		extensionRow.setSubtitle(getResources().getString(R.string.extension));
		
		// sets the list header region from the contact's sort rank
		if (contact.sortRank >= 0) {
			// A sortRank of 0 or 2 maps to the same region number, and any other non-negative
			// rank, such as 1 or 5, maps to region 1. A negative rank, such as -1, skips the whole
			// block, so no region or header is shown.
			switch (contact.sortRank){
				case 0:
					extensionRow.setRegion(0);
					break;
				case 2:
					extensionRow.setRegion(2);
					break;
				default:
					extensionRow.setRegion(1);
			}
			extensionRow.setRegionVisible(true);
			extensionRow.setHeaderVisible(true);
		}
		
		// The star is only turned on here. A contact that is not starred keeps the defaults of
		// ContactDetailItem.
		if (contact.isStarred(getContext())) {
			extensionRow.setStarred(true);
			extensionRow.setStarVisible(true);
		}
		
		contactCompanyBinding.setItem(extensionRow);
		numberLayout.addView(contactCompanyBinding.getRoot());
	}
	
	/**
	 * Unlike the work address row, this row is never made actionable, though it carries action
	 * type 2. It casts the contact to OrganizationContact.
	 */
	private void addHomeAddressRow(LayoutInflater inflater,LinearLayout addressLayout){
		homeAddressRow = new ContactDetailItem();
		ContactCompanyBinding contactCompanyBinding = (ContactCompanyBinding) DataBindingUtil.inflate(inflater, R.layout.item_contact_details, parentContainer, false);
		contactCompanyBinding.setActions(actions);
		homeAddressRow.setActionType(2);
		
		if(!addressIconShown) {
			addressIconShown = true;
			this.rootView.findViewById(R.id.contact_details_address_line).setVisibility(View.VISIBLE);
			homeAddressRow.setIconVisible(true);
			homeAddressRow.setSectionStart(true);
			homeAddressRow.setIconResource(R.drawable.baseline_place_white_36);
		}
		
		homeAddressRow.setTitle(((OrganizationContact)contact).getHomeAddress());
		homeAddressRow.setSubtitle(getResources().getString(R.string.home_address));
		
		contactCompanyBinding.setItem(homeAddressRow);
		addressLayout.addView(contactCompanyBinding.getRoot());
	}
	
	private void addHomeNumberRow(LayoutInflater inflater){
		ContactCompanyBinding contactCompanyBinding = (ContactCompanyBinding) DataBindingUtil.inflate(inflater, R.layout.item_contact_details, parentContainer, false);
		homeNumberRow = new ContactDetailItem();
		contactCompanyBinding.setActions(actions);
		homeNumberRow.setCallable(true);
		
		if(UserSession.isChatEnabled(getContext())){
			homeNumberRow.setChatEnabled(true);
		}
		
		if(!iconShown) {
			iconShown = true;
			homeNumberRow.setIconVisible(true);
			homeNumberRow.setSectionStart(true);
			homeNumberRow.setIconResource(R.drawable.ic_call_white_36dp);
		}
		
		homeNumberRow.setTitle(PhoneFormatter.format(contact.getHomeNumber()));
		homeNumberRow.setSubtitle(getResources().getString(R.string.home_number));
		
		contactCompanyBinding.setItem(homeNumberRow);
		numberLayout.addView(contactCompanyBinding.getRoot());
	}
	
	/**
	 * Adds one website row per entry, with action type 3, to the layout passed as addressLayout;
	 * onCreateView passes its web layout. The caller checks that websites is non-null.
	 */
	private void addWebsiteRows(LayoutInflater inflater,LinearLayout addressLayout){
		for (int i = 0; i < ((OrganizationContact) contact).websites.size(); i++) {
			// Runs on every pass, but it only needs to run once for the divider to show when there
			// is at least one website.
			rootView.findViewById(R.id.contact_details_web_line).setVisibility(View.VISIBLE);
			websiteRow = new ContactDetailItem();
			ContactCompanyBinding contactCompanyBinding = (ContactCompanyBinding) DataBindingUtil.inflate(inflater, R.layout.item_contact_details, parentContainer, false);
			contactCompanyBinding.setActions(actions);
			websiteRow.setActionable(true);
			websiteRow.setActionType(3);
			
			websiteRow.setTitle(((OrganizationContact) contact).websites.get(i));
			websiteRow.setSubtitle(getResources().getString(R.string.any_website));
			
			contactCompanyBinding.setItem(websiteRow);
			addressLayout.addView(contactCompanyBinding.getRoot());
		}
	}
	
	/**
	 * The work address is actionable with action type 2. Whichever address row is built first
	 * turns on the address divider and the place icon.
	 */
	private void addWorkAddressRow(LayoutInflater inflater,LinearLayout addressLayout){
		workAddressRow = new ContactDetailItem();
		ContactCompanyBinding contactCompanyBinding = (ContactCompanyBinding) DataBindingUtil.inflate(inflater, R.layout.item_contact_details, parentContainer, false);
		contactCompanyBinding.setActions(actions);
		workAddressRow.setActionable(true);
		workAddressRow.setActionType(2);
		
		if(!addressIconShown) {
			addressIconShown = true;
			this.rootView.findViewById(R.id.contact_details_address_line).setVisibility(View.VISIBLE);
			workAddressRow.setIconVisible(true);
			workAddressRow.setSectionStart(true);
			workAddressRow.setIconResource(R.drawable.baseline_place_white_36);
		}
		
		workAddressRow.setTitle(((OrganizationContact) contact).getWorkAddress());
		workAddressRow.setSubtitle(getResources().getString(R.string.work_address));
		
		contactCompanyBinding.setItem(workAddressRow);
		addressLayout.addView(contactCompanyBinding.getRoot());
	}
	
	/**
	 * Builds the work number row during the first build, with the same icon rule as the other
	 * number rows.
	 */
	private void addWorkNumberRow(LayoutInflater inflater){
		ContactCompanyBinding contactCompanyBinding = (ContactCompanyBinding) DataBindingUtil.inflate(inflater, R.layout.item_contact_details, parentContainer, false);
		contactCompanyBinding.setActions(actions);
		workNumberRow = new ContactDetailItem();
		workNumberRow.setCallable(true);
		
		if(UserSession.isChatEnabled(getContext())){
			workNumberRow.setChatEnabled(true);
		}
		
		if(!iconShown) {
			iconShown = true;
			workNumberRow.setIconVisible(true);
			workNumberRow.setSectionStart(true);
			workNumberRow.setIconResource(R.drawable.ic_call_white_36dp);
		}
		
		workNumberRow.setTitle(PhoneFormatter.format(contact.getWorkNumber()));
		workNumberRow.setSubtitle(getResources().getString(R.string.work_number));
		
		contactCompanyBinding.setItem(workNumberRow);
		numberLayout.addView(contactCompanyBinding.getRoot());
	}
	
	
	/**
	 * Actions bound into each row layout. It is an inner class, so every method reads the
	 * fragment's current contact, activity and favorite button. Each action hides the favorite
	 * button before leaving the screen or opening a dialog.
	 */
	public class ContactDetailsActions{
		
		public ContactDetailsActions(Context context){
		}
		
		/**
		 * <p>Dials the input phone number through the activity</p>
		 *
		 * @param s the phone number to dial
		 */
		public void dialNumber(String s){
			
			AppLog.debug("ContactDetailsFragment", "showDialer: ");
			
			// Looks the button up again in the activity, so this still works if favoriteButton was
			// never assigned.
			ContactDetailsFragment2.this.favoriteButton = getActivity().findViewById(R.id.contact_details_fab);
			ContactDetailsFragment2.this.favoriteButton.setVisibility(View.GONE);
			AppLog.debug("ContactDetailsFragment", "Number dialed: " + s );

			((LinphoneActivity)getActivity()).callNumber(s, s);
		}
		
		/**
		 * <p>Passes the input number and its computed session id to the activity</p>
		 *
		 * @param number the phone number
		 */
		public void callNumber(String number) {
			// The number is normalized before the session id is computed, so differently formatted
			// forms of one number should give the same id.
			ContactDetailsFragment2.this.favoriteButton.setVisibility(View.GONE);
			
			ArrayList<Contact> contactArrayList = new ArrayList<>();
			contactArrayList.add(contact);
			((LinphoneActivity) getActivity()).openChat(number, null, computeSessionId(PhoneFormatter.normalize(number)));
		}
		
		/**
		 * Shows a confirmation dialog. Only the accept button deletes, through deleteContact;
		 * cancel just dismisses.
		 */
		public void promptDelete(){
			getParentFragment();
			AppLog.error("ContactDetailsFragment","Prompting to Delete Contact");
			
			Dialog deleteConfirmationDialog = new Dialog(getContext());
			deleteConfirmationDialog.setContentView(R.layout.custom_alert_dialog);
			// A transparent window background lets the custom layout's own shape show through.
			deleteConfirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			
			TextView title = (TextView) deleteConfirmationDialog.findViewById(R.id.dialog_title);
			title.setText(R.string.delete_contact);
			
			TextView message = (TextView) deleteConfirmationDialog.findViewById(R.id.dialog_message);
			
			message.setText(R.string.delete_contact_message);
			((TextView) deleteConfirmationDialog.findViewById(R.id.dialog_accept)).setText(R.string.delete);
			((TextView) deleteConfirmationDialog.findViewById(R.id.dialog_accept)).setOnClickListener((v)->deleteContact(deleteConfirmationDialog,v));
			((TextView) deleteConfirmationDialog.findViewById(R.id.dialog_cancel)).setOnClickListener((v)-> dismissDialog(deleteConfirmationDialog,v));
			deleteConfirmationDialog.show();
		}
		
		private static void dismissDialog(Dialog deleteConfirmationDialog, View v) {
			deleteConfirmationDialog.dismiss();
		}
		
		/**
		 * Removal and sync run on LinphoneActivity.executor. The button is hidden and the dialog
		 * dismissed at once on the calling thread, before the background work finishes.
		 */
		private void deleteContact(Dialog deleteConfirmationDialog, View v){
			Runnable runnable = new Runnable(){
				
				private void showDeleted(){
					((LinphoneActivity)getActivity()).showMessage(getString(R.string.contact_deleted), 0);
					getActivity().onBackPressed();
				}
				
				// Runs on the executor thread. It removes the contact from the three Account
				// lists, syncs the delete, resets the call history if an instance exists, and only
				// then returns to the UI thread.
				public void run() {
					
					Account.contacts.remove(contact);
					
					Account.myContacts.remove(contact);
					
					Account.favorites.remove(contact);
					// Casts the contact to Account, so this path expects a contact that is not a
					// phone contact, which matches the delete row being shown only when canEdit is
					// true.
					Account.syncContact(getContext(), "delete", (Account)contact,"notUpdating");
					
					CallHistoryFragment callHistory = CallHistoryFragment.instance;
					if(callHistory != null) {
						callHistory.resetCallHistory();
					}
					
					// The fragment may be detached by the time the background work ends. The check
					// skips the message and back navigation in that case.
					if(getActivity() != null) {
						getActivity().runOnUiThread(()->showDeleted());
					}
				}
				
			};
			
			LinphoneActivity.executor.submit(runnable);
			
			favoriteButton.setVisibility(View.GONE);
			deleteConfirmationDialog.dismiss();
		}
		
		public void openWebsite(String  url)
		{
			favoriteButton.setVisibility(View.GONE);
			
			if (!url.startsWith("http://") && !url.startsWith("https://")){
				if(!url.startsWith("http://") && !url.startsWith("https://"))
					url = "http://"+url;
				else
					url = "http://www."+url;
			}
			
			Intent openBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(openBrowser);
		}
		
		public void sendEmail(String email){
			favoriteButton.setVisibility(View.GONE);
			
			// Uri.fromParts encodes the address as the scheme-specific part of a mailto URI, and
			// ACTION_SENDTO lets mail apps handle it.
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
			startActivity(emailIntent);
		}
		
		/**
		 * Hands the current contact to the activity's editing flow, with 0 and null as the other
		 * arguments.
		 */
		public void editContact(){
			favoriteButton.setVisibility(View.GONE);
			
			AppLog.debug("ContactDetailsFragment","Editing Contact");
			((LinphoneActivity)getActivity()).addNumberToContact(contact,0,null);
		}
		
		public void openMap(String address){
			favoriteButton.setVisibility(View.GONE);
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			
			// The address is appended to a geo query as is, so "1 Main St" becomes "geo:0,0?q=1
			// Main St".
			intent.setData(Uri.parse("geo:0,0?q="+address));
			
			// Limits resolution to that one package. If it is not installed, startActivity throws
			// ActivityNotFoundException.
			intent.setPackage("com.google.android.apps.maps");
			
			startActivity(intent);
		}
	}
	
	/**
	 * Null-safe, since a row field stays null when its kind was never built.
	 */
	private void hideRow(ContactDetailItem row){
		if(row != null) {
			row.setVisible(false);
		}
	}
	
	/**
	 * Matches by display name against OrganizationContact.contacts, so with duplicate names the
	 * first match wins. With no match, or if the lookup throws, the passed-in contact is used.
	 */
	private OrganizationContact resolveContact(Contact input) {
		// The cast on return requires the result to be an OrganizationContact.
		Contact updatedContact = null;
		
		try {
			// Display names are compared through getDisplayName with the current context, so both
			// sides are formatted the same way.
			for (Contact organizationContact : OrganizationContact.contacts) {
				if (organizationContact.getDisplayName(getContext()).equals(input.getDisplayName(getContext()))) {
					updatedContact = organizationContact;
					break;
				}
			}
			
			if (updatedContact == null) {
				updatedContact = input;
			}
			return (OrganizationContact) updatedContact;
		} catch (Exception e) {
			e.printStackTrace();
			return (OrganizationContact) input;
		}
	}
	
	/**
	 * A number counts as long when the part before any "@" has 10 or more characters. For example,
	 * "5551234567@host" is long and "1234@host" is short; null or empty gives false.
	 */
	private boolean isLongNumber(String endPoint){
		if(endPoint == null || endPoint.equals("")){
			return false;
		}
		// strip off everything after any @
		if (endPoint.contains("@")) {
			// This reassigns only the local parameter, so the caller's string keeps its "@" part.
			endPoint = endPoint.substring(0, endPoint.indexOf("@"));
		}
		
		//determine if the number is long or short based on the length of the number
		if (endPoint.length() >= 10) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * A contact that is the same object as the current one is ignored, so an observer
	 * re-delivering the contact already loaded causes no rebuild.
	 */
	private void setContact(Contact contact){
		Contact previousContact = this.contact;
		if (contact == previousContact) return;
		this.contact = contact;
		refreshViews(previousContact);
	}
	
	/**
	 * Builds a sorted list of endpoints, joins them, removes commas and hashes the result with
	 * ApiManager.hashString. Sorting makes the result independent of the order the pieces were
	 * added.
	 */
	private String computeSessionId(String endPoint) {
		//Computes the session ID from various inputs and hashes the sorted list
		
		ArrayList<String> endpoints = new ArrayList<>();
		
		// Short numbers are treated as in-domain users: the domain, the own user@domain and
		// endPoint@domain.
		if(!isLongNumber(endPoint)){
			endpoints.add(UserSession.getDomain());
			endpoints.add(UserSession.getUserName() + "@" + UserSession.getDomain());
			endpoints.add(endPoint + "@" + UserSession.getDomain());
		}else{
			
			// The saved "Saved SMS Number" index, default 0, falls back to 0 when it is outside the
			// session's SMS number list.
			int smsIndex = SecurePrefs.getIntSafe(preferences, "Saved SMS Number", 0);
			// If the SMS list is null, the index is left unchecked, but smsNumber below becomes
			// null anyway.
			if (UserSession.instance.getSmsNumbers() != null && (smsIndex < 0 || smsIndex >= UserSession.instance.getSmsNumbers().size())) {
				smsIndex = 0;
			}
			ContactNumber smsNumber = (UserSession.instance.getSmsNumbers() != null && !UserSession.instance.getSmsNumbers().isEmpty()) ? (ContactNumber) UserSession.instance.getSmsNumbers().get(smsIndex) : null;
			
			// Exactly 10 digits get a leading "1", so "5551234567" and "15551234567" produce the
			// same session id; 11 or more are left alone.
			if (endPoint.length() == 10)
				endPoint = "1" + endPoint;
			
			endpoints.add(endPoint);
			
			if (smsNumber != null) {
				endpoints.add(smsNumber.getNumber());
			}
			
			endpoints.add(UserSession.getUserName() + "@" + UserSession.getDomain());
			endpoints.add(UserSession.getDomain());
		}
		
		Collections.sort(endpoints, new Comparator<String>() {
			
			@Override
			public int compare(String lhs, String rhs) {
				return lhs.compareTo(rhs);
			}
			
		});
		
		String unique = "";
		for (int i = 0; i < endpoints.size(); i++) {
			unique = unique + endpoints.get(i);
		}
		
		// Commas are removed after joining, so a comma inside any piece does not change the hashed
		// string.
		unique = unique.replaceAll(",", "");
		
		AppLog.debug("Session id before hash", unique);
		
		return ApiManager.hashString(unique);
	}
	
	/**
	 * Must run after viewModel is assigned in onCreate, since it publishes the contact to it.
	 * canEdit is set first so that it is known before any view is built.
	 */
	private void loadContact(){
		canEdit = !isPhoneContact;
		// Phone contacts go through resolveContact. Everything else is cast straight to Account,
		// which throws ClassCastException for any other type.
		contact = (isPhoneContact) ? resolveContact((Contact)getArguments().getSerializable("contact")): (Account) getArguments().getSerializable("contact");
		
		// A null contact shows an error and navigates back. Execution still continues and
		// publishes null to the view model.
		if (contact == null){
			if(getActivity() != null) {
				((LinphoneActivity) getActivity()).showMessage(getString(R.string.error_retrieving_contact), 0);
			}
			
			getActivity().onBackPressed();
		}
		
		viewModel.setContact(contact);
	}
	
	/**
	 * Updates the subtitles of the edit and delete rows to the new display name, following the
	 * same canEdit and sortRank == -1 condition that created the delete row.
	 */
	private void refreshTitles(){
		if(contact != null) {
			if(canEdit && contact.sortRank == -1 && deleteRow != null) {
				//Then a delete row exists
				if(deleteRow != null) {
					deleteRow.setSubtitle(contact.getDisplayName(getContext()));
				}
			}
			
			//Then edit row exists and should be updated
			if(editRow != null) {
				editRow.setSubtitle(contact.getDisplayName(getContext()));
			}
		}
	}
	
	/**
	 * Rebuilds extension, work, cell, home and extra number rows. The extension row appears only for
	 * Account contacts. iconShown is reset first so the first rebuilt row gets the call icon
	 * again.
	 */
	private void refreshNumbers(Contact previousContact){
		// Returns early when no view has been created yet; setContact can run before onCreateView
		// has assigned numberLayout.
		if(numberLayout == null) {
			return;
		}
		
		iconShown = false;
		numberLayout.removeAllViews();
		
		// Only Account contacts get an extension row on refresh, while the first build in
		// onCreateView adds one for any contact with an extension.
		if(contact instanceof Account && !contact.getExtension().equals("")){
			addNumberRow(kindExtension);
		}
		if(!contact.getWorkNumber().equals("")){
			addNumberRow(kindWork);
		}
		if(!contact.getCellNumber().equals("")){
			addNumberRow(kindCell);
		}
		if(!contact.getHomeNumber().equals("")){
			addNumberRow(kindHome);
		}
		
		//unless the same organization contact is shown again, hide the extra number rows
		if(!(previousContact instanceof OrganizationContact && contact instanceof OrganizationContact && ((OrganizationContact) previousContact).id.equals(((OrganizationContact) contact).id))) {
			// When the new contact is the same OrganizationContact as before, matched by equal id,
			// the old extra rows are kept visible; otherwise each is hidden.
			for (ContactDetailItem row : extraRows) {
				hideRow(row);
			}
		}
		
		// Clearing before addExtraRows ensures the list holds only the rows of the contact now
		// shown.
		extraRows.clear();
		if(!contact.displayName.isEmpty()) {
			addExtraRows(getLayoutInflater());
		}
	}
	
	/**
	 * Replaces every email row. A null email list on either contact is treated as empty.
	 */
	private void refreshEmails(Contact previousContact){
		ArrayList<String> oldEmails = previousContact.getEmails() != null ? previousContact.getEmails() : new ArrayList<>();
		ArrayList<String> newEmails = contact.getEmails() != null ? contact.getEmails() : new ArrayList<>();
		
		// If the old contact had no emails, the divider is shown first. If the new list is also
		// empty, the else branch below hides it again.
		if(oldEmails.size() == 0){
			rootView.findViewById(R.id.email_layout_line).setVisibility(View.VISIBLE);
		} else if(newEmails.size() == 0){
			rootView.findViewById(R.id.email_layout_line).setVisibility(View.GONE);
		}
		
		emailIconShown = false;
		emailLayout.removeAllViews();
		
		if(newEmails.size() > 0) {
			this.rootView.findViewById(R.id.contact_details_email_layout).setVisibility(View.VISIBLE);
			for (int i = 0; i < newEmails.size(); i++) {
				ContactCompanyBinding emailItem = (ContactCompanyBinding) DataBindingUtil.inflate(getLayoutInflater(), R.layout.item_contact_details, parentContainer, false);
				
				emailRow = new ContactDetailItem();
				emailItem.setActions(actions);
				emailRow.setActionType(1);
				emailRow.setActionable(true);
				
				emailItem.setActions(actions);
				
				if (!emailIconShown) {
					emailIconShown = true;
					emailRow.setIconVisible(true);
					emailRow.setSectionStart(true);
					emailRow.setIconResource(R.drawable.baseline_email_white_36);
				}
				
				// Entries blank after trimming give hidden rows, so spaces alone count as empty
				// here, unlike in addEmailRows.
				if (contact != null && !((String) contact.getEmails().get(i)).trim().equals("")) {
					emailRow.setTitle((String) contact.getEmails().get(i));
					emailRow.setSubtitle(getResources().getString(R.string.email));
				} else {
					emailRow.setVisible(false);
				}
				
				emailItem.setItem(emailRow);
				emailLayout.addView(emailItem.getRoot());
			}
		}else{
			// The whole email section and its divider are hidden when the new contact has no
			// emails.
			this.rootView.findViewById(R.id.contact_details_email_layout).setVisibility(View.GONE);
			this.rootView.findViewById(R.id.email_layout_line).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Titles are updated before numbers and emails. refreshNumbers and refreshEmails both need the
	 * previous contact to decide what to hide.
	 */
	private void refreshViews(Contact previousContact){
		refreshTitles();
		refreshNumbers(previousContact);
		refreshEmails(previousContact);
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Registers this fragment to take part in the options menu.
		setHasOptionsMenu(true);
		
		viewModel = new ViewModelProvider(requireActivity()).get(ContactDetailsViewModel.class);
		
		// Private preferences file read later by computeSessionId for the "Saved SMS Number"
		// index.
		preferences = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
		
		isPhoneContact = getArguments().getBoolean("is_phone_contact");
		// Order matters here: isPhoneContact must be set before loadContact reads it, and
		// viewModel and preferences must exist before loadContact and computeSessionId use them.
		loadContact();
		
		actions = new ContactDetailsActions(getContext());
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		
		// Kept for later inflations in the refresh methods, which run outside onCreateView.
		this.parentContainer = container;
		rootView = inflater.inflate(R.layout.fragment_contact_details, container, false);
		numberLayout = rootView.findViewById(R.id.contact_details_number_layout);
		emailLayout = rootView.findViewById(R.id.contact_details_email_layout);
		LinearLayout addressLayout = rootView.findViewById(R.id.contact_details_address_layout);
		LinearLayout websiteLayout = rootView.findViewById(R.id.contact_details_web_layout);
		LinearLayout extrasLayout = rootView.findViewById(R.id.contact_details_extras_layout);
		LinearLayout deleteLayout = rootView.findViewById(R.id.contact_details_delete_layout);
		
		// The button lives in the activity's layout, not in rootView, so it is looked up through
		// getActivity.
		favoriteButton = (FloatingActionButton) getActivity().findViewById(R.id.contact_details_fab);
		
		if(canEdit) {
			favoriteButton.setVisibility(View.VISIBLE);
			favoriteButton.bringToFront();
		} else {
			favoriteButton.setVisibility(View.GONE);
		}
		
		// The icon reflects the contact's favorite flag; with no contact, the button stays hidden.
		if(contact != null) {
			if(contact.favorite) {
				favoriteButton.setImageResource(R.drawable.ic_star_white_24dp);
			} else {
				favoriteButton.setImageResource(R.drawable.ic_star_border_white_24dp);
			}
		} else {
			favoriteButton.setVisibility(View.GONE);
		}
		
		// Toggles the favorite state. The state is stored as tags in the contact's comma-separated
		// email string and then synced as an update.
		favoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> tempEmailList = new ArrayList<>();
				// Splitting on commas leaves a leading space on entries written back by
				// List.toString, which is why the comparisons below trim.
				tempEmailList.addAll(Arrays.asList(contact.email.split(",")));
				
				if(contact.favorite){
					contact.favorite = false;
					favoriteButton.setImageResource(R.drawable.ic_star_border_white_24dp);
					
					for(int i=0;i<tempEmailList.size();i++){
						if(tempEmailList.get(i).trim().equals("fav")){
							tempEmailList.remove(i);
						}
					}
					
					boolean contactFound = false;
					for(int i=0;i<tempEmailList.size();i++){
						if(tempEmailList.get(i).trim().equals("ext")){
							contactFound = true;
						}
					}
					
					// Adds at most one "ext" tag: the loop above first checks whether one already
					// exists.
					if(!contactFound){
						tempEmailList.add("ext");
					}
					
					// List.toString gives "[a, b]", so removing the first and last characters
					// leaves "a, b".
					if(tempEmailList.size() > 0)
						contact.setEmail(tempEmailList.toString().substring(1, tempEmailList.toString().length()-1));
				}else{
					contact.favorite = true;
					favoriteButton.setImageResource(R.drawable.ic_star_white_24dp);
					tempEmailList.add("fav");
					contact.setEmail(tempEmailList.toString().substring(1,tempEmailList.toString().length()-1));
				}
				
				// Casts to Account, which holds when canEdit is true; the button is hidden for
				// other contacts.
				Account.syncContact(getContext(),"update",(Account)contact,"");
			}
		});
		
		if(contact != null) {
			if (!"".equals(contact.getExtension())){
				addExtensionRow(inflater);
			}
			
			if(!"".equals(contact.getWorkNumber())){
				addWorkNumberRow(inflater);
			}
			
			if(!"".equals(contact.getCellNumber())){
				addCellRow(inflater);
			}
			
			if(!"".equals(contact.getHomeNumber())){
				addHomeNumberRow(inflater);
			}
			
			if(contact != null && !contact.displayName.isEmpty()) {
				addExtraRows(inflater);
			}
			
			if(contact.emails != null && contact.emails.size() > 0){
				addEmailRows(inflater);
			}
			
			// Address, website and company rows are built only for phone contacts. They cast the
			// contact to OrganizationContact.
			if(!canEdit){
				if(!"".equals(((OrganizationContact)contact).getWorkAddress())){
					addWorkAddressRow(inflater,addressLayout);
				}
				
				if(!"".equals(((OrganizationContact)contact).getHomeAddress())){
					addHomeAddressRow(inflater,addressLayout);
				}
				
				if(((OrganizationContact)contact).websites != null && ((OrganizationContact)contact).websites.size() > 0){
					addWebsiteRows(inflater,websiteLayout);
				}
				
				if(!"".equals(((OrganizationContact)contact).getCompanyName())){
					addCompanyRow(inflater,extrasLayout);
				}
			}
			
			// Editable contacts get the edit row; the delete row additionally needs sortRank ==
			// -1.
			if(canEdit){
				addEditRow(inflater,extrasLayout);
			}
			
			if(canEdit && contact.sortRank == -1){
				addDeleteRow(inflater,deleteLayout);
			}
		}
		
		return rootView;
	}
	
	/**
	 * The favorite button belongs to the activity and outlives this fragment, so it is hidden when
	 * the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (favoriteButton != null)
		{
			favoriteButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {
		
		AppLog.debug("ContactDetailsFragment","onResume: ");
		
		// Configures the activity's action bar with the formatted display name. Any failure, such
		// as a null contact or a missing action bar, is caught and only printed.
		try{
			((LinphoneActivity)getActivity()).getSupportActionBar().show();
			((LinphoneActivity)getActivity()).getSupportActionBar().setTitle(PhoneFormatter.format(contact.getDisplayName(getContext())));
			
			((LinphoneActivity)getActivity()).setMenuVisible(false);
			((LinphoneActivity)getActivity()).updateToolbar();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// The navigation spinner is hidden while this screen is showing.
		CustomSpinner spinner = (CustomSpinner) getActivity().findViewById(R.id.nav_spinner);
		
		if(spinner != null)
			spinner.setVisibility(View.GONE);
		
		// Resetting these flags gives the next rebuild its section icons again.
		emailIconShown = false;
		iconShown = false;
		
		// Restores the favorite button's visibility every time the screen resumes, since the row
		// actions hide it before leaving.
		if(canEdit) {
			favoriteButton.setVisibility(View.VISIBLE);
			favoriteButton.bringToFront();
		} else {
			favoriteButton.setVisibility(View.GONE);
		}
		
		super.onResume();
	}
	
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Tied to the view lifecycle, so updates stop when the view is destroyed. Each value goes
		// through setContact, which ignores the object already shown.
		viewModel.getContact().observe(getViewLifecycleOwner(),(contact)-> setContact(contact));
	}
}
