package com.ralsato.ghostlens.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralsato.ghostlens.camera2.LayoutTemplate;
import com.ralsato.ghostlens.util.PremiumGate;
import com.ralsato.ghostlens.adapter.GalleryAdapter.Holder;
import com.ralsato.splitlens.R;

/**
 * The frame list of MainActivity: icon and name of each template, with a lock on the ones
 * PremiumGate keeps locked.
 */
public final class FrameAdapter extends RecyclerView.Adapter<Holder> {
    public interface OnFrameClickListener {
        /**
         * vertical: the position indexes the available templates (else all templates); premium:
         * the frame is locked.
         */
        void onFrameClick(int typeIndex, boolean vertical, boolean premium);
    }

    private final Context context;
    /** The video layout is checked: list only the templates this device can run. */
    public boolean videoLayout;
    public OnFrameClickListener listener = null;

    public FrameAdapter(Context context, boolean videoLayout) {
        this.context = context;
        this.videoLayout = videoLayout;
    }

    private LayoutTemplate.TemplateList templates() {
        return videoLayout ? LayoutTemplate.availableTemplates() : LayoutTemplate.allTemplates();
    }

    /** Lists again, after a layout or purchase change. */
    public final void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Holder holder = new Holder(LayoutInflater.from(context).inflate(R.layout.item_frame, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onFrameClick(position, videoLayout, PremiumGate.getInstance().isLocked(templates().get(position).variant));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        LayoutTemplate template = templates().get(position);
        holder.icon.setImageResource(template.drawableRes);
        holder.name.setText(template.templateName);
        boolean locked = PremiumGate.getInstance().isLocked(template.variant);
        holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, locked ? android.R.drawable.ic_lock_lock : 0, 0);
    }

    @Override
    public int getItemCount() {
        return templates().count();
    }
}
