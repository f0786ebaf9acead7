/*
 * Holds the RecyclerGallery view of a gallery list item.
 */
package com.calmevel.pvp.model.viewholder;

import android.view.View;

import com.calmevel.pvp.R;
import com.calmevel.pvp.views.RecyclerGallery;

public class GalleryViewHolder extends BaseViewHolder {
    public RecyclerGallery gallery;

    public GalleryViewHolder(View itemView) {
        super(itemView);
        gallery = (RecyclerGallery) itemView.findViewById(R.id.gallery_item_gallery);
    }
}
