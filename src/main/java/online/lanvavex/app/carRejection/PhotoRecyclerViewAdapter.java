/*
 * Shows a list of photo URIs, each with a delete button. The list is read from a PhotoProvider on
 * every count and every bind, so the adapter holds no copy of its own. Glide loads each URI into
 * the item's image view. A tap on delete passes the holder's current position to the provider's
 * remove. The adapter calls no notify method itself, so any refresh after a removal has to come
 * from the provider side.
 */
package online.lanvavex.app.carRejection;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import online.lanvavex.app.R;

public class PhotoRecyclerViewAdapter extends RecyclerView.Adapter<PhotoRecyclerViewAdapter.PhotoViewHolder> {

    /**
     * getPhotos is read for both the count and each item, so it has to reflect the same list
     * between those calls.
     */
    public interface PhotoProvider {
        void remove(int adapterPosition);

        List<Uri> getPhotos();
    }

    private PhotoProvider photoProvider;

    public PhotoRecyclerViewAdapter(PhotoProvider provider) {
        this.photoProvider = provider;
    }

    @NonNull
    @Override
    public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.car_damages_finish_photo_item, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PhotoViewHolder holder, int position) {

        // The delete button is forced visible on every bind, whatever state a recycled holder had.
        holder.mImageRemovePhoto.setVisibility(View.VISIBLE);
        Uri photoUri = photoProvider.getPhotos().get(position);
        // Glide ties the load to the image view, and into() replaces any load still pending from
        // an earlier bind of a recycled holder.
        Glide.with(holder.mImageView)
                .load(photoUri)
                .into(holder.mImageView);
        holder.mImageRemovePhoto.setOnClickListener(v -> {
            // Uses the holder's current position instead of the bound one, since items can shift
            // after binding. During a pending layout this can be NO_POSITION (-1), and the tap is
            // then ignored.
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return;
            }
            // The index passed to remove is the holder's current adapter position, not the
            // position it was bound at.
            photoProvider.remove(adapterPosition);
        });

    }

    @Override
    public int getItemCount() {
        // The count comes straight from the provider, so an empty list shows no rows.
        return photoProvider.getPhotos().size();
    }

    /**
     * The holder looks up both image views once, so binding does no view searches.
     */
    static class PhotoViewHolder extends RecyclerView.ViewHolder {

        ImageView mImageRemovePhoto;
        ImageView mImageView;

        PhotoViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.imageViewPhoto);
            mImageRemovePhoto = itemView.findViewById(R.id.button_delete_photo);
        }
    }
}
