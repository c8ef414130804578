/*
 * Declares the hooks a page fragment supplies: window setup, focus-gain animation and focus-loss
 * animation.
 */
package com.lorrotra.store.family.fragment;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
	
	protected abstract void initWindowView();
	
	protected abstract void showOnFocusAnimation(int postId);
	
	protected abstract void showLooseFocusAinimation(int postId);
	
}
