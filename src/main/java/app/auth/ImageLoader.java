/*
 * Describes one Glide picture request and starts it, and decides whether avatars may be loaded at
 * all. A caller fills an ImageRequestBuilder with a context, a source, optional looks, a listener
 * and a destination, then passes it to load (or submit or enqueue). load picks the Glide resource
 * type from asBitmap, and start copies each set field onto the Glide builder and ends with into,
 * which is what starts the request. canLoad does not gate load; callers check it first.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import app.calls.UserSession;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

/**
 * Loads pictures with Glide. A request is described with {@link ImageRequestBuilder} (source,
 * placeholder, listener, target) and run with {@link #load}; avatars are loaded only when
 * {@link #canLoad} allows it.
 */
public final class ImageLoader {
    /**
     * Only static members; never instantiated.
     */
    private ImageLoader() {
    }

    /**
     * True when avatars may be loaded: the user turned avatars on in the settings, the account
     * allows them, and the context is still alive.
     */
    public static boolean canLoad(Context context) {
        // A null context, or an Activity that is finishing or destroyed, gives false before the
        // settings are read, so no request is started for a screen that is going away.
        if (context == null || context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
            return false;
        }
        // All three must hold: the settings flag under the key "gravitar.enable" (false when never
        // set), a current UserSession, and its gravatarEnabled flag. A null UserSession.instance
        // gives false rather than throwing.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("gravitar.enable", false)
                && UserSession.instance != null && UserSession.instance.gravatarEnabled;
    }

    /**
     * This method and the next three are other names for canLoad and give the same answer.
     */
    public static boolean isEnabled(Context context) {
        return canLoad(context);
    }

    public static boolean canLoadImages(Context context) {
        return canLoad(context);
    }

    public static boolean isAvailable(Context context) {
        return canLoad(context);
    }

    public static boolean isAvatarEnabled(Context context) {
        return canLoad(context);
    }

    /** Starts the described request. */
    public static void load(ImageRequestBuilder request) {
        // The flag only picks the Glide resource type (Bitmap or Drawable); start then applies the
        // same settings to either builder.
        if (request.asBitmap) {
            start(Glide.with(request.context).asBitmap(), request);
        } else {
            start(Glide.with(request.context).asDrawable(), request);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void start(RequestBuilder<T> builder, ImageRequestBuilder request) {
        // A Uri takes precedence over a URL when both are set; when neither is set, null is handed
        // to Glide as the model.
        builder = builder.load(request.uri != null ? request.uri : request.url);
        if (request.options != null) {
            builder = builder.apply(request.options);
        }
        // 0 means no resource was set, so placeholder and error are applied only for real resource
        // ids.
        if (request.placeholder != 0) {
            builder = builder.placeholder(request.placeholder);
        }
        if (request.error != 0) {
            builder = builder.error(request.error);
        }
        if (request.circleCrop) {
            builder = builder.circleCrop();
        }
        if (request.listener != null) {
            // The unchecked cast holds only if the listener was written for the type chosen by
            // asBitmap; the mismatch does not fail here but when the listener is handed the
            // resource.
            builder = builder.listener((RequestListener<T>) request.listener);
        }
        // A view wins over a target when both are set. With neither, into is never called and the
        // request never starts.
        if (request.view != null) {
            builder.into(request.view);
        } else if (request.target != null) {
            builder.into((Target<T>) request.target);
        }
    }

    /**
     * submit and enqueue are other names for load; neither queues anything of its own.
     */
    public static void submit(ImageRequestBuilder request) {
        load(request);
    }

    public static void enqueue(ImageRequestBuilder request) {
        load(request);
    }

    /** Describes one picture request; each setter returns the builder. */
    public static class ImageRequestBuilder {
        /**
         * The context given to Glide.with, which ties the request to that context's lifecycle.
         */
        private final Context context;
        private String url;
        private Uri uri;
        /**
         * All options default to off, zero or null, which start reads as "not set".
         */
        private boolean asBitmap;
        private int placeholder;
        private int error;
        private boolean circleCrop;
        private RequestOptions options;
        private RequestListener<?> listener;
        private ImageView view;
        private Target<?> target;

        public ImageRequestBuilder(Context context) {
            this.context = context;
        }

        /** Delivers a Bitmap instead of a Drawable. */
        public ImageRequestBuilder asBitmap() {
            // One-way: nothing sets the flag back to false.
            asBitmap = true;
            return this;
        }

        public ImageRequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * load and fromUrl only store the URL, like url; they do not start the request.
         */
        public ImageRequestBuilder load(String url) {
            return url(url);
        }

        public ImageRequestBuilder fromUrl(String url) {
            return url(url);
        }

        /**
         * When set, this Uri is used instead of any URL.
         */
        public ImageRequestBuilder fromUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public ImageRequestBuilder placeholder(int resource) {
            placeholder = resource;
            return this;
        }

        public ImageRequestBuilder error(int resource) {
            error = resource;
            return this;
        }

        public ImageRequestBuilder circleCrop(boolean circle) {
            circleCrop = circle;
            return this;
        }

        public ImageRequestBuilder options(RequestOptions options) {
            this.options = options;
            return this;
        }

        public ImageRequestBuilder listener(RequestListener<?> listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A view is used before a target in start, whichever setter was called last.
         */
        public ImageRequestBuilder into(ImageView view) {
            this.view = view;
            return this;
        }

        /**
         * Only stores the view; the request still has to be passed to ImageLoader.load.
         */
        public ImageRequestBuilder build(ImageView view) {
            return into(view);
        }

        public ImageRequestBuilder into(Target<?> target) {
            this.target = target;
            return this;
        }

        public ImageRequestBuilder intoBitmapTarget(Target<?> target) {
            return into(target);
        }

        public ImageRequestBuilder intoDrawableTarget(Target<?> target) {
            return into(target);
        }
    }
}
