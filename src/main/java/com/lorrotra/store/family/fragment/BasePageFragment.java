/*
 * Gives page fragments a zoom effect driven by focus, with each focusable poster view's id mapped
 * to a PageViewContainer that holds the views to animate. When a view gains focus, onFocusChange
 * brings the root layout, the frame and the background image to the front and scales the poster
 * up, showing the background once the animation ends. Losing focus scales it back and hides the
 * background. Both paths reuse the one ScaleAnimEffect built in onCreate, so subclasses must fill
 * containerMap and set rootRelativeLayout before any focus event arrives.
 */
package com.lorrotra.store.family.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.lorrotra.store.family.animation.ScaleAnimEffect;
import com.lorrotra.store.family.util.BitmapUtil;
import com.lorrotra.store.family.util.ImageCache;

import java.util.HashMap;
import java.util.Map;

public class BasePageFragment extends BaseFragment implements View.OnFocusChangeListener, View.OnClickListener{

	/**
	 * Keyed by the focusable view's id as passed to the focus callbacks; every view wired to this
	 * listener needs an entry, or the lookup yields null and the animation code fails on it.
	 */
	protected Map<Integer, PageViewContainer> containerMap = new HashMap<Integer, PageViewContainer>();
    protected int[] imagePosterIdArr;
    protected int[] imageViewBgIdArr;
    protected int[] frameLayoutIdArr;
    protected int[] relativeLayoutPosterIdArr;
    protected int[] updateTextViewIdArr;
    protected boolean[] isRelativeLayoutArr;
    protected boolean[] isReflectedViewArr;
  
	protected View rootView;	
	private RelativeLayout mAllRelativeLayout;
	protected RelativeLayout rootRelativeLayout;

	protected int mViewCount;

	/**
	 * Stays 1920 until initWindowView replaces it with the display's pixel width.
	 */
	protected int mScreenWidth = 1920;
    
    protected ImageLoader mImageLoader;
    
    protected ImageCache mImageCache;
    
    protected ScaleAnimEffect animEffect;
	   
	/**
	 * Groups the views for one poster: isRelativeLayout picks whether relativeLayout or
	 * networkImageView is scaled, and bgImageView is the layer shown only while the poster has
	 * focus.
	 */
	public class PageViewContainer{
		public boolean isRelativeLayout;
		public boolean isReflected;
		public int postViewId;
		public NetworkImageView networkImageView;
		public ImageView bgImageView;
		public FrameLayout frameLayout;	
		public RelativeLayout relativeLayout;
		public TextView tipTextView;	
	}
	
	
	/**
	 * Needs an attached activity, since getActivity() supplies the window manager.
	 */
	protected void initWindowView() {
        DisplayMetrics dm = new DisplayMetrics();  
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);  
        mScreenWidth = dm.widthPixels;  //屏幕宽度
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(hasFocus){
			// 获得焦点
			showOnFocusAnimation(v.getId());
		}else{
			// 失去焦点
			showLooseFocusAinimation(v.getId());
		}
	}
	/**
	 * 失去焦点动画
	*/
	protected void showLooseFocusAinimation(int postId) {
		// The effect object is shared with the focus-gain path, so its attributes must be set
		// again before every createAnimation.
		animEffect.setAttributs(1.15F, 1.0F, 1.15F, 1.0F, 100);
		Animation localAnimation = animEffect.createAnimation();
		PageViewContainer container = containerMap.get(postId);
		
		if(container.isRelativeLayout){
			container.relativeLayout.startAnimation(localAnimation);
		}else{
			container.networkImageView.startAnimation(localAnimation);
		}
		// Hidden at once, whereas the focus-gain path shows it only after the grow animation ends.
		container.bgImageView.setVisibility(ImageView.GONE);
	}
	/**
	 * 显示得到焦点动画
	*/
	protected void showOnFocusAnimation(final int postId) {
		// Raises the whole page layout, then the poster's frame and background inside it, so the
		// enlarged poster draws over its neighbours.
		rootRelativeLayout.bringToFront();  //设置 RelativeLayout 在所有控件的最前面   
		
		final PageViewContainer container = containerMap.get(postId);
		
		container.frameLayout.bringToFront();
		container.bgImageView.bringToFront();
		animEffect.setAttributs(1.0F, 1.15F, 1.0F, 1.15F, 100);
		Animation localAnimation = animEffect.createAnimation();
		localAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
			}
			
			public void onAnimationRepeat(Animation animation) {
			}
			
			// The background appears only once the poster has reached full size.
			public void onAnimationEnd(Animation animation) {
				container.bgImageView.setVisibility(ImageView.VISIBLE);
			}
		});
		
		if(container.isRelativeLayout){
			container.relativeLayout.startAnimation(localAnimation);
		}else{
			container.networkImageView.startAnimation(localAnimation);
		}
	}	
	
	private Bitmap getReflactedImage(Bitmap bitmap,int gap,int startY,int h) {
		return BitmapUtil.createReflectedImageByHeight(bitmap, gap, startY,h);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created here, so a focus callback arriving before onCreate would find animEffect null.
		animEffect = new ScaleAnimEffect();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		setUserVisibleHint(true);
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onClick(View v) {
	}
	
	private void setLocation(View v){
		int [] location = new int[2];
		v.getLocationOnScreen(location);
		
	}
	
}
