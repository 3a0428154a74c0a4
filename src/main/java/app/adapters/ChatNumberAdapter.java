/*
 * Lists phone numbers from Label values, formatted for display, so the user can pick a chat
 * number. The row matching the saved SMS number is shown in bold. Tapping a row reports the row's
 * last bound position to the CodeListener. On every bind, formatNumber reads the SMS number list
 * from UserSession and the saved index from preferences.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.yokonetworks.yokomobile.R;

import java.util.ArrayList;
import java.util.List;

import app.auth.PhoneFormatter;
import app.auth.SecurePrefs;
import app.call.CodeListener;
import app.call.Label;
import app.calls.ContactNumber;
import app.calls.UserSession;

public class ChatNumberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final CodeListener clickListener;
	/**
	 * Replaced by the constructor argument; if that argument is null, getItemCount returns 0.
	 */
	private ArrayList<Label> numbers = new ArrayList<>();

	private static class ChatNumberViewHolder extends RecyclerView.ViewHolder {

		TextView numberView;
		RelativeLayout layout;
		/**
		 * The click listener is set once in the constructor but reads this field, which each bind
		 * updates, so a click reports the row's current position.
		 */
		int position = 0;

		public ChatNumberViewHolder(View itemView, final CodeListener clickListener) {
			super(itemView);

			numberView = itemView.findViewById(R.id.full_number);
			numberView.setTypeface(null, Typeface.NORMAL);

			layout = itemView.findViewById(R.id.chat_number_relative_layout);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickListener.onCode(position);
				}
			});
		}
	}


	public ChatNumberAdapter(CodeListener clickListener, ArrayList<Label> numbers) {
		this.clickListener = clickListener;
		this.numbers = numbers;
	}

	/**
	 * Returns null when the session has no SMS numbers, so no formatted text is produced for the
	 * row.
	 */
	private Spanned formatNumber(String number, Context context) {
		List<?> deviceList = UserSession.instance.getSmsNumbers();
		if (deviceList == null || deviceList.isEmpty()) {
			return null;
		}
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
		// The saved index, 0 by default, falls back to 0 when it is outside the device list, as
		// where the chat is created; the entry must be a ContactNumber.
		int sendIndex = SecurePrefs.getIntSafe(settings, "Saved SMS Number", 0);
		if (sendIndex < 0 || sendIndex >= deviceList.size()) {
			sendIndex = 0;
		}
		ContactNumber selectedNumber = (ContactNumber) deviceList.get(sendIndex);

		// Compares raw number strings; formatting is only applied for display.
		if(selectedNumber.getNumber().equals(number))
		{
			String displayString = PhoneFormatter.formatForDisplay(number);
			// The b tag becomes a bold span through Html.fromHtml.
			String htmlStringBoldNumber = "<b>" + displayString + "</b>";
			return Html.fromHtml(htmlStringBoldNumber);
		}
		else
		{
			// Also goes through Html.fromHtml, so both branches return a Spanned.
			return Html.fromHtml(PhoneFormatter.formatForDisplay(number));
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Label number = numbers.get(position);
		((ChatNumberViewHolder)holder).numberView.setText(formatNumber(number.getValue(), holder.itemView.getContext()));
		((ChatNumberViewHolder)holder).position = position;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_number_layout, parent, false);
		return new ChatNumberViewHolder(view, clickListener);
	}

	@Override
	public int getItemCount() {
		return numbers != null ? numbers.size() : 0;
	}
}
