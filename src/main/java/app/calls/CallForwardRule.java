/*
 * Builds the display model for one call-forwarding rule. Boolean conditions pick up to six rule
 * icons in order, and each filled icon slot gets a subtitle saying where that condition sends
 * calls. Most subtitles are written by SettingsStore.resolve through listeners from
 * createListener, into the slot that matches the icon. The simultaneous-ring subtitle is built
 * directly from space-separated destination tokens.
 */
package app.calls;

import android.content.Context;

import app.settings.SettingsStore;

import com.yokonetworks.yokomobile.R;

import java.io.Serializable;
import java.util.ArrayList;

import org.linphone.LinphoneActivity;

public class CallForwardRule implements Serializable {
	public int currentValue;
	public String name;
	public int originalValue;
	public boolean active, disabled;
	/**
	 * Rule icon resource ids in display order; count is the number of filled slots, and unused
	 * slots stay 0.
	 */
	public int iconIds[];
	public String subtitles[];
	public int count = 0;
	public String extraText;
	public ArrayList<String> items = new ArrayList<String>();
	public String[] labels;
	
	/**
	 * The returned listener writes whatever SettingsStore reports into subtitles at the given
	 * slot, so the slot must match the icon's position in iconIds.
	 */
	public SettingsStore.SettingsListener createListener(int list, CallForwardRule rule) {
		return new SettingsStore.SettingsListener(){
			@Override
			public void onResult(String whatTheSettingsItemIs) {
				rule.subtitles[list] = whatTheSettingsItemIs;
			}
		};
	}
	
	public CallForwardRule(String name, int currentValue, boolean disabled, boolean active, boolean called, boolean offline, boolean timedOut, boolean busy, boolean forwarding, boolean byEmail, boolean doNotDisturb, String[] destinations, String[] labels, boolean incoming, Context c) {
		this.name = name;
		this.currentValue = currentValue;
		this.originalValue = currentValue;
		this.disabled = disabled;
		this.active = active;
		this.iconIds = new int[6];
		for (int ii=0; ii<iconIds.length; ii++) {
			iconIds[ii] = 0;
		}
		// Do-not-disturb shows alone, and forwarding hides the per-condition icons. Simultaneous
		// ring is skipped whenever busy is set. For example, busy and timedOut alone give busy,
		// unanswered, then four 0 slots.
		if (doNotDisturb) {
			iconIds[count++] = R.drawable.ic_ns_rule_dnd;
		} else {
			if (byEmail) {
				iconIds[count++] = R.drawable.ic_ns_rule_screen;
			}
			if (forwarding) {
				iconIds[count++] = R.drawable.ic_ns_rule_forward;
			} else {
				if (incoming) {
					iconIds[count++] = R.drawable.ic_ns_rule_on_active;
				}
				if (busy) {
					iconIds[count++] = R.drawable.ic_ns_rule_busy;
				}
				if (timedOut) {
					iconIds[count++] = R.drawable.ic_ns_rule_unanswered;
				}
				if (offline) {
					iconIds[count++] = R.drawable.ic_ns_rule_offline;
				}
				if (!busy) {
					if (called) {
						iconIds[count++] = R.drawable.ic_ns_rule_simring;
					}
				}
			}
		}
		this.labels = new String[7];
		// The given array may hold at most seven entries; any slots past its length stay null.
		for (int ilabels=0; ilabels<labels.length; ilabels++) {
			this.labels[ilabels] = labels[ilabels];
		}
		subtitles = new String[6];
		this.extraText = "";
		// Slots holding 0 match no case and get no subtitle. Destination indexes are offline 1,
		// unanswered 2, busy 3, forward 4, on-active 5 and simultaneous ring 0.
		for(int i2=0; i2<iconIds.length; i2++) {
			final int index = i2;
			switch(iconIds[i2]) {
			case R.drawable.ic_ns_rule_offline:
				SettingsStore.getInstance(c).resolve(destinations[1], this.createListener(index, this));
				break;
			case R.drawable.ic_ns_rule_unanswered:
				SettingsStore.getInstance(c).resolve(destinations[2], this.createListener(index, this));
				break;
			case R.drawable.ic_ns_rule_busy:
				SettingsStore.getInstance(c).resolve(destinations[3], this.createListener(index, this));
				break;
			case R.drawable.ic_ns_rule_forward:
				SettingsStore.getInstance(c).resolve(destinations[4], this.createListener(index, this));
				break;
			case R.drawable.ic_ns_rule_on_active:
				SettingsStore.getInstance(c).resolve(destinations[5], this.createListener(index, this));
				break;
			case R.drawable.ic_ns_rule_simring:
				// Starts from the user name and appends each token. "<OwnDevices>" replaces the
				// whole subtitle, a "confirm_" prefix is stripped, and tokens containing ";" go to
				// extraText instead. For example, "1001 confirm_1002" gives "name, 1001, 1002".
				String ringing[] = destinations[0].split(" ");
				subtitles[i2] = UserSession.getUserName();
				for(int j=0; j<ringing.length; j++) {
					if(ringing[j].equals("<OwnDevices>")) {
						try {
							subtitles[i2] = LinphoneActivity.instance().getString(R.string.all_my_devices);
						} catch (Exception e) {
							e.printStackTrace();
							subtitles[i2] = "All My Devices";
						}
					} else if (ringing[j].length() > 8 && ringing[j].substring(0,8).equals("confirm_")) {
						if (ringing[j].contains(";")) {
							extraText = extraText.concat(", " + ringing[j].substring(8));
						} else {
							subtitles[i2] += ", " + ringing[j].substring(8);
						}
					} else {
						if (ringing[j].contains(";")) {
							extraText  = extraText.concat(", " + ringing[j]);
						} else {
							subtitles[i2] += ", " + ringing[j];
						}
					}
				}
				break;
			}
		}
		
	}
	public int getOriginalValue() {
		return originalValue;
	}
	public String getName() {
		return name;
	}
}
