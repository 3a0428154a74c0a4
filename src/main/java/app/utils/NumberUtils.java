/*
 * highlight bolds matches of a filter regardless of case. getSmsNumber builds the chat's
 * conversation id from the session user, its domain and the user's SMS lines, then hashes it
 * through ApiManager.
 */
package app.utils;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import app.api.ApiManager;
import app.calls.ContactNumber;
import app.calls.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Helpers for numbers shown in lists and for the chat with a number. */
public final class NumberUtils {
    private NumberUtils() {
    }

    /** The text with every occurrence of filter (any case) in bold. */
    public static CharSequence highlight(String text, String filter) {
        if (text == null || filter == null || filter.isEmpty()) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        String lower = text.toLowerCase();
        String needle = filter.toLowerCase();
        // The search resumes after each match, so matches never overlap: filter "aa" in "aaaa"
        // bolds 0–2 and 2–4.
        for (int at = lower.indexOf(needle); at >= 0; at = lower.indexOf(needle, at + needle.length())) {
            spannable.setSpan(new StyleSpan(Typeface.BOLD), at, at + needle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * The conversation id for a chat with one number, as the server forms it: the hash of the
     * sorted endpoints joined (commas dropped). A phone number (10 characters or more before any
     * '@', 10 digits getting a leading 1) is texted from the user's SMS line at smsNumberIndex;
     * a short one is an extension on the user's domain.
     */
    public static String getSmsNumber(String number, int smsNumberIndex) {
        String domain = UserSession.getDomain();
        String user = UserSession.getUserName() + "@" + domain;
        String endpoint = number == null ? "" : number;
        List<String> endpoints = new ArrayList<>();
        // Only the part before '@' decides the kind: "2001@x" has 4 characters there, so it counts
        // as an extension.
        String userPart = endpoint.contains("@") ? endpoint.substring(0, endpoint.indexOf('@')) : endpoint;
        if (userPart.length() < 10) {
            // Extension chat: the domain, the user, and the number qualified with the domain.
            endpoints.add(domain);
            endpoints.add(user);
            endpoints.add(endpoint + "@" + domain);
        } else {
            // A 10-character number gets a leading 1, so "5551234567" becomes "15551234567";
            // longer ones are kept as given.
            endpoints.add(endpoint.length() == 10 ? "1" + endpoint : endpoint);
            ArrayList<ContactNumber> lines = UserSession.instance == null ? null : UserSession.instance.getSmsNumbers();
            // With no session, or an index outside the SMS line list, the line is simply left out
            // of the id.
            if (lines != null && smsNumberIndex >= 0 && smsNumberIndex < lines.size()) {
                endpoints.add(lines.get(smsNumberIndex).getNumber());
            }
            endpoints.add(user);
            endpoints.add(domain);
        }
        Collections.sort(endpoints);
        return ApiManager.hashString(String.join("", endpoints).replaceAll(",", ""));
    }
}
