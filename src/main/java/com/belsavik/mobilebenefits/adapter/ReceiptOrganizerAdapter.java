/*
 * Feeds a RecyclerView grid from a list of header and receipt items that only ever grows. addItem
 * appends an item and reports one insertion. getItemViewType picks the layout from the item's
 * class, and onBindViewHolder fills the row. A receipt's image loads asynchronously: a download
 * token is requested first, and Glide fetches the image only when that request succeeds, with
 * headers built from the token.
 */
package com.belsavik.mobilebenefits.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.preferences.IdpTokenManager;
import com.belsavik.mobilebenefits.util.ImageHeaders;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;

import java.util.ArrayList;
import java.util.List;

/**
 * The receipt organizer's grid: header rows, which the fragment spans across the width, and
 * receipt tiles. A tile shows the receipt's image, fetched from its address with the request's
 * headers (ImageHeaders), a mark when it is used, its label, if any, and its content type; a tap
 * runs its action.
 */
public class ReceiptOrganizerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The two view types: getItemViewType returns one of them and onCreateViewHolder maps it back
     * to a layout, so each value must match a branch there.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_RECEIPT = 1;

    /**
     * A row of the grid: a header or a receipt.
     */
    public interface Item {
    }

    public static class HeaderItem implements Item {
        final String header;

        public HeaderItem(String header) {
            this.header = header;
        }
    }

    public static class ReceiptItem implements Item {
        final Uri uri;
        final Runnable onClick;
        final boolean used;
        final String label;
        final String contentType;

        public ReceiptItem(Uri uri, Runnable onClick, boolean used, String label, String contentType) {
            this.uri = uri;
            this.onClick = onClick;
            this.used = used;
            this.label = label;
            this.contentType = contentType;
        }
    }

    /**
     * Read by every position-based method; addItem is its only writer, so a position keeps the
     * same item once it has been handed out.
     */
    private final List<Item> items = new ArrayList<>();

    /**
     * Adds the item at the end; the grid shows it even when it is already on screen.
     */
    public void addItem(Item item) {
        items.add(item);
        // After the add, the new item's index is size - 1 (the third item lands at 2). Reporting
        // only that insertion lets the grid add one row without rebinding the others.
        notifyItemInserted(items.size() - 1);
    }

    /**
     * A position outside 0..size-1 throws IndexOutOfBoundsException from List.get.
     */
    public boolean isHeaderPosition(int position) {
        return items.get(position) instanceof HeaderItem;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_RECEIPT;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == VIEW_TYPE_HEADER ? R.layout.view_receiptorganizerheader : R.layout.view_receiptorganizerreceipt;
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; binding looks
        // its views up by id on each call instead of caching them.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        // A header only needs its text, and returning here keeps the receipt code below from
        // casting a HeaderItem.
        if (isHeaderPosition(position)) {
            ((TextView) view.findViewById(R.id.textview_receiptorganizerheader)).setText(((HeaderItem) items.get(position)).header);
            return;
        }
        ReceiptItem receipt = (ReceiptItem) items.get(position);
        // The listener is replaced on every bind, so a recycled tile runs the action of the
        // receipt it now shows.
        view.setOnClickListener(v -> receipt.onClick.run());
        view.findViewById(R.id.textview_receiptorganizerreceipt_used).setVisibility(receipt.used ? View.VISIBLE : View.GONE);
        TextView label = view.findViewById(R.id.textview_receiptorganizerreceipt_label);
        label.setText(receipt.label);
        // A null or empty label hides the view so that it takes no space in the tile.
        label.setVisibility(TextUtils.isEmpty(receipt.label) ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.textview_receiptorganizerreceipt_contenttype)).setText(receipt.contentType);

        ImageView image = view.findViewById(R.id.imageview_receiptorganizerreceipt);
        Context context = view.getContext();
        // The token arrives through a callback; when it fails Glide is not called, and the
        // ImageView is left as it was.
        IdpTokenManager.getInstance().getImageDownloadToken(context, (tokenInfo, failed) -> {
            if (!failed)
                Glide.with(context).load(new GlideUrl(receipt.uri.toString(), ImageHeaders.createHeaders(context, tokenInfo).build())).into(image);
        });
    }
}
