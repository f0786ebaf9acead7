/*
 * Wraps a list footer with a progress bar and shows or hides the whole item.
 */
package com.calmevel.pvp.model.viewholder;

import android.view.View;
import android.widget.ProgressBar;

import com.calmevel.pvp.R;

public class FooterViewHolder extends BaseViewHolder {
    public ProgressBar progress;

    public FooterViewHolder(View itemView) {
        super(itemView);
        progress = (ProgressBar) itemView.findViewById(R.id.progressbar);
        // Hidden from creation until startAnim; stopAnim hides the item again but leaves the bar's
        // own visibility set.
        itemView.setVisibility(View.GONE);
    }

    public void startAnim() {
        progress.setVisibility(View.VISIBLE);
        itemView.setVisibility(View.VISIBLE);
    }

    public void stopAnim() {
        itemView.setVisibility(View.GONE);
    }

}
