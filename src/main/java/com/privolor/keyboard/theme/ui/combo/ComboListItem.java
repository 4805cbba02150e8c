package com.privolor.keyboard.theme.ui.combo;

import com.privolor.keyboard.http.KeyboardWallpaperCallscreenPair;

/**
 * One item of the combo carousel: the pack, and whether the item's part of it is applied.
 */
public class ComboListItem {
	public KeyboardWallpaperCallscreenPair pair;
	public boolean applied;


	public ComboListItem(KeyboardWallpaperCallscreenPair pair, boolean applied) {
		this.pair = pair;
		this.applied = applied;
	}
}
