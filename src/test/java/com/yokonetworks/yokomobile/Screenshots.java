/*
 * Renders an activity's window and its showing dialogs into a PNG, and lists the texts a user can
 * see in the same order. capture and visibleTexts both use showingDialogs, which keeps only the
 * still-showing dialogs among those Robolectric recorded, so the image and the text list cover the
 * same windows. The activity must already be laid out; LaunchApp idles the looper before calling.
 */
package com.yokonetworks.yokomobile;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws what an activity shows into a PNG, its dialogs on top, and lists the texts a user can
 * see (needs @GraphicsMode(NATIVE)).
 */
public final class Screenshots {
    /**
     * Static helpers only.
     */
    private Screenshots() {
    }

    public static File capture(Activity activity, File out) throws IOException {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth();
        int h = root.getHeight();
        // A zero width or height means the decor has not been laid out, and a bitmap cannot have a
        // zero size, so this fails early with the size in the message.
        if (w == 0 || h == 0) {
            throw new IllegalStateException("root view not laid out: " + w + "x" + h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // Dialog windows are not part of the activity's view tree, so each one is measured and
        // laid out here and drawn over the activity.
        for (Dialog dialog : showingDialogs()) {
            View decor = dialog.getWindow().getDecorView();
            // The dialog may take at most 90% of the screen width and at most its full height, for
            // example 648 px on a 720 px wide screen.
            decor.measure(View.MeasureSpec.makeMeasureSpec(w * 9 / 10, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
            // A translucent black layer dims everything drawn so far; each further dialog dims the
            // ones beneath it again.
            canvas.drawARGB(0x66, 0, 0, 0);
            int save = canvas.save();
            // Centres the dialog: a 648x400 decor on a 720x1280 screen is drawn from (36, 440).
            // Restoring to the saved count lets the next dialog start untranslated.
            canvas.translate((w - decor.getMeasuredWidth()) / 2f, (h - decor.getMeasuredHeight()) / 2f);
            decor.draw(canvas);
            canvas.restoreToCount(save);
        }
        // The absolute file always has a parent, so a bare relative name still gets its folders
        // created.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }

    /** The texts of the activity's shown views, then those of each showing dialog. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : showingDialogs()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static List<Dialog> showingDialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        // getShownDialogs also keeps dialogs that were dismissed, hence the isShowing filter.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so texts under a hidden
        // or gone parent are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, so a parent's text comes before those of its
            // children, depth first.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
