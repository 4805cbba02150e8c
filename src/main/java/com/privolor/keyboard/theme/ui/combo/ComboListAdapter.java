/*
 * Shows one combo pack as cards in a RecyclerView. The card's adapter position picks its still
 * image and its preview video: position 1 uses the keyboard fields, position 2 uses the call
 * screen fields, and every other position uses the wallpaper fields. Picasso loads the still image
 * into the holder. Kohii binds the video to the holder's PlayerView with single-item repeat, and
 * the holder is also the artwork hint listener that shows or hides the still image. Clicks pass
 * the position and the item's pair to the listener given at construction.
 */
package com.privolor.keyboard.theme.ui.combo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.privolor.keyboard.http.KeyboardWallpaperCallscreenPair;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.utils.StringUtils;

import java.util.List;

import kohii.v1.core.Binder;
import kohii.v1.core.Playback;
import kohii.v1.exoplayer.Kohii;

import kotlin.Unit;

public class ComboListAdapter
		extends RecyclerView.Adapter<ComboListAdapter.ViewHolder> {
	/**
	 * The list is held by reference, not copied. The owner edits its items in place and calls
	 * notifyItemChanged so the changes reach the cards.
	 */
	private Kohii kohii;
	private List<ComboListItem> items;
	private ItemClickListener clickListener;

	/**
	 * Receives the adapter position as well as the pair, because every item carries the same pair
	 * and only the position tells which part was tapped.
	 */
	public interface ItemClickListener {
		void onItemClick(int position, KeyboardWallpaperCallscreenPair pack);
	}


	public ComboListAdapter(List<ComboListItem> dataSet, Kohii kohii, ItemClickListener itemClickListener) {
		this.kohii = kohii;
		items = dataSet;
		this.clickListener = itemClickListener;
	}


	// Binder options for the preview video; the holder is passed to the options as well.
	private static Unit configureBinder(ComboListAdapter.ViewHolder holder, Binder.Options options) {
		options.setRepeatMode(Player.REPEAT_MODE_ONE);
		options.setArtworkHintListener(holder);
		return null;
	}


	public static class ViewHolder extends RecyclerView.ViewHolder implements
			Playback.ArtworkHintListener {
		View appliedIcon;
		View applyBackground;
		ImageView previewImage;
		PlayerView videoView;


		public ViewHolder(View v) {
			super(v);
			appliedIcon = v.findViewById(R.id.iconApplied);
			applyBackground = v.findViewById(R.id.iconApplyBg);
			previewImage = v.findViewById(R.id.previewImage);
			videoView = v.findViewById(R.id.itemVideo);
		}

		@Override
		public void onArtworkHint(Playback playback, boolean shouldShow, long position,
								  int state) {
			if (shouldShow) {
				previewImage.setVisibility(View.VISIBLE);
			}
			else {
				// Only the READY hint hides the still image. Other hide hints leave it visible.
				if (state == Player.STATE_READY) {
					previewImage.setVisibility(View.GONE);
				}
			}
		}
	}


	/**
	 * A null listener turns clicks into no-ops.
	 */
	private void onItemClicked(int position, ComboListItem item, View view) {
		if (clickListener != null) clickListener.onItemClick(position, item.pair);
	}


	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		ComboListItem item = items.get(position);
		String preview = item.pair.wallpaper.preview_img;
		String videoUrl = item.pair.wallpaper.preview_video;

		// The wallpaper values are the default and are replaced only for positions 1 and 2.
		// Position 0 and any position past 2 keep the wallpaper image and video.
		if(position == 1) {
			preview = item.pair.keyboard.previewImage;
			videoUrl = item.pair.keyboard.previewVideo;
		}
		else if(position == 2) {
			preview = item.pair.callscreen.getPreview();
			videoUrl = item.pair.callscreen.getPreviewVideo();
		}

		// Both the overlay background and the icon follow item.applied, so rebinding one position
		// after its applied flag changes updates both.
		holder.applyBackground.setVisibility(item.applied ? View.VISIBLE : View.GONE);
		holder.appliedIcon.setVisibility(item.applied ? View.VISIBLE : View.GONE);
		// Image
		if (StringUtils.isNotEmpty(preview)) {
			// The tag groups these requests under one key for Picasso's tag-based pause and cancel
			// calls. The empty callback does nothing on either outcome.
			Picasso.get().load(preview)
				   .tag("ComboListAdapter")
				   .into(holder.previewImage, new Callback() {
					   @Override
					   public void onSuccess() {

					   }

					   @Override
					   public void onError(Exception e) {
					   }
				   });
		}

		// Video
		holder.videoView.setUseController(false);
		// The keyboard card fills the width and takes its height from the video aspect. The other
		// cards fill the height and take their width from it. The still image's layout params are
		// changed in place to match.
		if(position == 1) {
			holder.videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
			FrameLayout.LayoutParams layoutParams =
					(FrameLayout.LayoutParams) holder.previewImage.getLayoutParams();
			layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
			layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		}
		else {
			holder.videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
			FrameLayout.LayoutParams layoutParams =
					(FrameLayout.LayoutParams) holder.previewImage.getLayoutParams();
			layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
			layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
		}
		// Binding
		kohii.setUp(videoUrl, (Binder.Options options) -> configureBinder(holder,
																		  options))
			 .bind(holder.videoView, null);

		// The lambda captures the position and the item at bind time, so a click reports the
		// values from the last bind of this holder.
		holder.itemView.setOnClickListener((View view) -> onItemClicked(position, item, view));
	}


	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Create a new view.
		View v = LayoutInflater.from(parent.getContext())
							   .inflate(R.layout.item_combo_pack,
										parent,
										false);
		// The view is inflated with attachToRoot set to false, because RecyclerView adds the view
		// to the parent itself.
		return new ViewHolder(v);
	}


	@Override
	public int getItemCount() {
		return items.size();
	}
}
