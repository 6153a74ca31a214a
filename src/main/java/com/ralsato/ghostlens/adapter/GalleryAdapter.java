package com.ralsato.ghostlens.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsato.splitlens.R;

/**
 * A strip of items, icons (item_gallery) or labelled (item_frame). A tap highlights the item and
 * reports its position to the listener, if there is one.
 */
abstract class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.Holder> {
    private final ItemSelectedListener listener;
    private final int layout;
    int selected = -1;

    GalleryAdapter(ItemSelectedListener listener, int layout) {
        this.listener = listener;
        this.layout = layout;
    }

    /** Drawable of the item at position, 0 for none. */
    abstract int getIcon(int position);

    /** Text of the item at position (item_frame only). */
    CharSequence getLabel(int position) {
        return null;
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        Holder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.imgIcon);
            name = (TextView) view.findViewById(R.id.txtName);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Holder holder = new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                setSelectedPosition(position);
                if (listener != null) listener.onItemSelected(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        int icon = getIcon(position);
        holder.icon.setVisibility(icon == 0 ? View.GONE : View.VISIBLE);
        holder.icon.setImageResource(icon);
        if (holder.name != null) holder.name.setText(getLabel(position));
        holder.itemView.setSelected(position == selected);
    }

    /** Only moves the highlight; the listener is not called. */
    public final void setSelectedPosition(int position) {
        selected = position;
        notifyDataSetChanged();
    }
}
