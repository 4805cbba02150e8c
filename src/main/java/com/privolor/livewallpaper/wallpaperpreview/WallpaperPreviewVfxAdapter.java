/*
 * Binds a list of VfxItem cells to item_vfx views. A cell with none set shows a built-in close
 * icon, and the others load their icon URL with Picasso. Three marker views follow the selected,
 * locked and loading flags. Taps are pushed into a PublishSubject as adapter positions, so a
 * subscriber gets only the taps made after it subscribes. setItems swaps the whole list and
 * redraws everything, while setLoading changes one cell in place.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.privolor.keyboard.theme.supercolor.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * The effect grid: a cell per effect with its icon and its selected, locked and loading marks.
 * Taps come out of getItemClicks as positions.
 */
public class WallpaperPreviewVfxAdapter extends RecyclerView.Adapter<WallpaperPreviewVfxAdapter.Holder> {

    private final Context context;
    /**
     * The list is held by reference, so changes made to the caller's list show only after a notify
     * call.
     */
    private List<VfxItem> items;
    private final PublishSubject<Integer> itemClicks = PublishSubject.create();

    public WallpaperPreviewVfxAdapter(Context context, List<VfxItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(List<VfxItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setLoading(int position, boolean loading) {
        // position must lie within the current list or get throws. The flag lives on the item, so
        // it survives scrolling and rebinding.
        items.get(position).loading = loading;
        notifyItemChanged(position);
    }

    public Observable<Integer> getItemClicks() {
        return itemClicks;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_vfx, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        VfxItem item = items.get(position);
        if (item.none) {
            holder.icon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        } else {
            // Picasso cancels an earlier request into the same ImageView, so a recycled view
            // doesn't later receive a previous cell's icon.
            Picasso.get().load(item.iconUrl).into(holder.icon);
        }
        holder.selected.setVisibility(item.selected ? View.VISIBLE : View.GONE);
        holder.locked.setVisibility(item.locked ? View.VISIBLE : View.GONE);
        holder.loading.setVisibility(item.loading ? View.VISIBLE : View.GONE);
        // The position is read at tap time rather than bind time, so moves since binding are
        // counted. It is RecyclerView.NO_POSITION (-1) when the item has been removed and the view
        // not yet rebound.
        holder.itemView.setOnClickListener(v -> itemClicks.onNext(holder.getBindingAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final View selected;
        final View locked;
        final View loading;

        Holder(View view) {
            super(view);
            icon = view.findViewById(R.id.vfx_icon);
            selected = view.findViewById(R.id.vfx_selected);
            locked = view.findViewById(R.id.vfx_locked);
            loading = view.findViewById(R.id.vfx_loading);
        }
    }
}
