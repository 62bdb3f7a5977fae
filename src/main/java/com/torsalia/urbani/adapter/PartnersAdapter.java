package com.torsalia.urbani.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsalia.urbani.R;
import com.torsalia.urbani.model.json.Partner;
import com.torsalia.urbani.utils.ViewUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * RecyclerView adapter for partners, always kept sorted by name.
 */
public final class PartnersAdapter extends RecyclerView.Adapter<PartnersAdapter.ViewHolder> {

    final private ArrayList<Partner> partners = new ArrayList<>();
    private final ImageLoader imageLoader;
    private OnPartnerSelectListener partnerSelectListener;

    /**
     * Interface for callback which will be invoked when any partner selected from list
     */
    public interface OnPartnerSelectListener {
        void onPartnerSelected(Partner partner);
    }

    /**
     * Create adapter with given image loader
     *
     * @param imageLoader image loader to pull images for adapter list
     */
    public PartnersAdapter(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Initialize view for holder and make custom view holder
     *
     * @param viewGroup recycler view
     * @param viewType  view type of the item. This value is not used here
     * @return custom view holder for partners list
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.partner_list_item, viewGroup, false);

        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        public final ImageView partnerImage;
        public final TextView partnerText;
        public final TextView partnerUrl;

        public ViewHolder(View itemView) {
            super(itemView);
            partnerImage = (ImageView) itemView.findViewById(R.id.partner_logo);
            partnerText = (TextView) itemView.findViewById(R.id.partner_name);
            partnerUrl = (TextView) itemView.findViewById(R.id.partner_url);
        }
    }

    /**
     * Bind custom view with partner data, and customize view with it.
     *
     * @param viewHolder view holder
     * @param position   position in list
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        final Partner partner = partners.get(position);
        // A new listener per bind captures the partner now at this position. Row, name and image
        // all select the same partner.
        final PartnerClickListener clickListener = new PartnerClickListener(partner);

        // A recycled row may still have a load pending for an earlier partner. Cancelling it keeps
        // that image from landing on this row.
        imageLoader.cancelDisplayTask(viewHolder.partnerImage);
        ViewUtils.setImage(partner.getIconUrl(), R.drawable.logo_default,
                viewHolder.partnerImage, imageLoader);
        viewHolder.partnerText.setText(partner.getName());
        viewHolder.partnerUrl.setText(partner.getAppUrl());

        viewHolder.itemView.setOnClickListener(clickListener);
        viewHolder.partnerText.setOnClickListener(clickListener);
        viewHolder.partnerImage.setOnClickListener(clickListener);
    }

    /**
     * invoke in onBindViewHolder
     */
    private class PartnerClickListener implements View.OnClickListener {
        private final Partner partner;

        public PartnerClickListener(Partner partner) {
            this.partner = partner;
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored while no listener is set.
            if (partnerSelectListener != null) {
                partnerSelectListener.onPartnerSelected(partner);
            }
        }
    }

    @Override
    public int getItemCount() {
        return partners.size();
    }

    /**
     * Sets the list of partners. It will be automatically sort by "name" field
     *
     * @param partnerList list of partners
     */
    public void setData(List<Partner> partnerList) {
        // A null list leaves the adapter empty.
        partners.clear();
        if (partnerList != null) {
            partners.addAll(partnerList);
            // Collator orders names by the default locale's rules rather than by raw character
            // codes.
            Collections.sort(partners, new Comparator<Partner>() {

                private Collator instance = Collator.getInstance();

                @Override
                public int compare(Partner lhs, Partner rhs) {
                    return instance.compare(lhs.getName(), rhs.getName());
                }
            });
        }
        notifyDataSetChanged();
    }

    /**
     * Register callback to get notified when user selects a partner
     *
     * @param partnerSelectListener listener
     */
    public void setOnPartnerSelectListener(OnPartnerSelectListener partnerSelectListener) {
        this.partnerSelectListener = partnerSelectListener;
    }

    /**
     * @param url find partner by url
     * @return partner or null
     */
    public Partner getPartnerByUrl(@NotNull String url) {
        // Case-insensitive match on the app URL. The first match in name order wins, and a partner
        // with a null URL never matches.
        for (Partner partner : partners) {
            if (url.equalsIgnoreCase(partner.getAppUrl())) {
                return partner;
            }
        }
        return null;
    }
}
