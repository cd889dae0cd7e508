/*
 * Shows the host activity's photo slots in a three-column grid, wrapped by the drag-and-drop
 * library so long-pressed photos can be reordered. The adapter reads every item from the
 * activity's provider, moves items in it as a drag passes over other photos, and rebinds the whole
 * grid when a drag starts and ends. The wrapped adapter lives only between onCreateView and
 * onDestroyView.
 */
package love.waiter.android.demo_d_grid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import love.waiter.android.R;
import love.waiter.android.activities.infos.PhotosEditActivity;
import love.waiter.android.common.data.AbstractDataProvider;
import love.waiter.android.common.data.ExampleDataProvider;

/**
 * The photo grid of PhotosEditActivity: a long press drags a photo to another photo's place; a
 * tap on a free slot adds a photo.
 */
public class DraggableGridExampleFragment extends Fragment {

    /**
     * Item URLs are appended to this host as they are; the host has no trailing slash, so a URL
     * needs its own leading one.
     */
    private static final String PHOTO_HOST = "https://lb.waiter.love";

    private RecyclerViewDragDropManager dragDropManager;
    private RecyclerView.Adapter mWrappedAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_photo_grid, container, false);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        dragDropManager = new RecyclerViewDragDropManager();
        // Drags begin only after a long press, never from a plain move, so a tap on a free slot
        // still reaches its click listener.
        dragDropManager.setInitiateOnLongPress(true);
        dragDropManager.setInitiateOnMove(false);
        // The grid holds the library's wrapper around PhotoAdapter, and that wrapper is what
        // getmWrappedAdapter returns.
        mWrappedAdapter = dragDropManager.createWrappedAdapter(new PhotoAdapter(getDataProvider()));
        recyclerView.setAdapter(mWrappedAdapter);
        dragDropManager.attachRecyclerView(recyclerView);
        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        // Released with the view; the reference is cleared so getmWrappedAdapter returns null
        // until the view is created again.
        dragDropManager.release();
        mWrappedAdapter = null;
        super.onDestroyView();
    }

    /** The adapter the grid shows, or null before the view exists. */
    public RecyclerView.Adapter getmWrappedAdapter() {
        return mWrappedAdapter;
    }

    private ExampleDataProvider getDataProvider() {
        // The host must be a PhotosEditActivity whose provider is an ExampleDataProvider; any
        // other host fails with a ClassCastException.
        return (ExampleDataProvider) ((PhotosEditActivity) requireActivity()).getDataProvider();
    }

    static class PhotoHolder extends AbstractDraggableItemViewHolder {
        final ImageView photo;
        final View addPhoto;

        PhotoHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.photo);
            addPhoto = itemView.findViewById(R.id.addPhoto);
        }
    }

    private class PhotoAdapter extends RecyclerView.Adapter<PhotoHolder> implements DraggableItemAdapter<PhotoHolder> {
        private final ExampleDataProvider provider;

        PhotoAdapter(ExampleDataProvider provider) {
            this.provider = provider;
            // Ids come from the provider's items, so a photo keeps its id while its position
            // changes during a drag.
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            return provider.getItem(position).getId();
        }

        @NonNull
        @Override
        public PhotoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PhotoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_grid_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PhotoHolder holder, int position) {
            AbstractDataProvider.Data item = provider.getItem(position);
            holder.addPhoto.setVisibility(item.isEmpty() ? View.VISIBLE : View.GONE);
            // Holders are recycled between slots, so each branch sets both the image and the click
            // listener, clearing what a previous item left.
            if (item.isEmpty()) {
                holder.photo.setImageDrawable(null);
                holder.itemView.setOnClickListener(v -> ((PhotosEditActivity) requireActivity()).pickImageFromGallery());
            } else {
                Glide.with(holder.photo).load(PHOTO_HOST + item.getUrl()).into(holder.photo);
                holder.itemView.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return provider.getCount();
        }

        @Override
        public boolean onCheckCanStartDrag(@NonNull PhotoHolder holder, int position, int x, int y) {
            return !provider.getItem(position).isEmpty();
        }

        /** Photos move among the photos only: the free slots stay at the end. */
        @Override
        public ItemDraggableRange onGetItemDraggableRange(@NonNull PhotoHolder holder, int position) {
            // With 4 photos the range is 0 to 3; with none, Math.max keeps it at 0 to 0 instead of
            // 0 to -1.
            return new ItemDraggableRange(0, Math.max(0, provider.getPhotoCount() - 1));
        }

        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            provider.moveItem(fromPosition, toPosition);
        }

        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            // A drop onto a free slot is refused even where the range would allow it.
            return !provider.getItem(dropPosition).isEmpty();
        }

        @Override
        public void onItemDragStarted(int position) {
            // The whole grid is rebound at both ends of a drag, so every cell shows the provider's
            // current order and click listeners.
            notifyDataSetChanged();
        }

        @Override
        public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
            notifyDataSetChanged();
        }
    }
}
