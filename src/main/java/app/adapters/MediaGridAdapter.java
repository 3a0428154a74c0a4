/*
 * Shows MediaItems in a RecyclerView grid and keeps the picked items in an insertion-ordered map
 * of item to adapter position. A tap toggles an entry, redraws that cell and passes a copy of the
 * map to the listener. setItems keeps the picks still present and recomputes their positions.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.calls.MediaItem;

import com.bumptech.glide.Glide;
import com.yokonetworks.yokomobile.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The attach panel's grid of device images and videos. A tap selects or unselects an item; the
 * listener then gets a copy of the selection in the order it was made, each item with its
 * position. A selected cell is tinted and shows a check mark.
 */
public class MediaGridAdapter extends RecyclerView.Adapter<MediaGridAdapter.MediaGridHolder> {

    private final MediaPickerListener listener;
    /**
     * Replaced, not copied, by setItems.
     */
    private ArrayList<MediaItem> items = new ArrayList<>();
    /**
     * Keys are the picked items, values their positions; iteration order is the order of picking.
     */
    private final LinkedHashMap<MediaItem, Integer> selection = new LinkedHashMap<>();

    public MediaGridAdapter(MediaPickerListener listener) {
        this.listener = listener;
    }

    /** One grid cell: its container (tinted when selected), thumbnail and check mark. */
    public static class MediaGridHolder extends RecyclerView.ViewHolder {
        public boolean selected;
        public View container;
        public View checkIcon;
        final ImageView image;

        MediaGridHolder(View view) {
            super(view);
            container = view.findViewById(R.id.media_grid_container);
            checkIcon = view.findViewById(R.id.media_grid_check);
            image = view.findViewById(R.id.media_grid_image);
        }
    }

    public void setItems(ArrayList<MediaItem> items) {
        this.items = items;
        // Picks missing from the new list are dropped, and the rest get their new index, keeping
        // their pick order. For example, an item picked at 5 that is now third gets 2.
        selection.keySet().retainAll(items);
        for (Map.Entry<MediaItem, Integer> entry : selection.entrySet()) {
            entry.setValue(items.indexOf(entry.getKey()));
        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selection.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MediaGridHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MediaGridHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final MediaGridHolder holder, int position) {
        final MediaItem item = items.get(position);
        Glide.with(holder.image).load(item.getContentUri()).centerCrop().into(holder.image);
        // The selection is read on every bind, so a recycled holder shows its own item's state.
        showSelected(holder, selection.containsKey(item));
        holder.container.setOnClickListener(v -> {
            // The position is read at tap time, not bind time, so it is current after inserts or
            // moves. NO_POSITION means the holder is leaving the list, and the tap is ignored.
            int at = holder.getBindingAdapterPosition();
            if (at == RecyclerView.NO_POSITION) {
                return;
            }
            // A picked item always maps to a position, so a null from remove means it was not
            // picked and the tap adds it. Otherwise the tap has just unpicked it.
            if (selection.remove(item) == null) {
                selection.put(item, at);
            }
            showSelected(holder, selection.containsKey(item));
            // A copy is sent, so the listener cannot change the adapter's own selection.
            listener.onMediaSelectionChanged(new LinkedHashMap<>(selection));
        });
    }

    private static void showSelected(MediaGridHolder holder, boolean selected) {
        holder.selected = selected;
        holder.container.setBackgroundColor(ContextCompat.getColor(holder.container.getContext(),
                selected ? R.color.light_grey_color : R.color.white));
        holder.checkIcon.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
