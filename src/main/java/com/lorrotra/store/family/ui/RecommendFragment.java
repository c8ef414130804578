/*
 * Shows five fixed promotional tiles with bundled images and reflections, each of which opens a
 * screen when clicked. Tile 0 opens the more-apps list, and the other four open the detail screen
 * for a fixed package name, all routed through openDetail. Only tile 0 also gets a key listener,
 * which opens it on a D-pad center press and counts MENU presses to toggle the app's debug mode.
 */
package com.lorrotra.store.family.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.activity.AppDetailActivity;
import com.lorrotra.store.family.activity.MoreAppsActivity;
import com.sollevik.core.Debug;
import com.sollevik.store.AppInfo;
import com.sollevik.util.ImageUtil;

import java.util.List;

public class RecommendFragment extends Fragment implements View.OnClickListener,
		View.OnKeyListener {
	public void setAppEntries(List<AppInfo> entries) {
	}


	/**
	 * Tile view ids. Adding a tile needs an entry here, a case in onCreateView for its image and a
	 * branch in openDetail for its action.
	 */
	public static final int item_ids[] = { R.id.fp_item_0, R.id.fp_item_1,
			R.id.fp_item_2, R.id.fp_item_3, R.id.fp_item_4, };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_recommend, container, false);
		for (int i = 0; i < item_ids.length; i++) {
			final View root = v.findViewById(item_ids[i]);
			final View item = root.findViewById(R.id.first_page_item);
			final ImageView image = (ImageView) root
					.findViewById(R.id.first_page_item_image);
			final ImageView icon = (ImageView) root
					.findViewById(R.id.first_page_item_icon);
			final TextView text = (TextView) root
					.findViewById(R.id.first_page_item_text);
			final ImageView reflecting = (ImageView) root
					.findViewById(R.id.first_page_item_reflecting);

			// Icon and text start hidden on every tile; only case 0 shows them again.
			icon.setVisibility(View.GONE);
			text.setVisibility(View.GONE);
			switch (i) {
			case 0:
				image.setImageBitmap(getBitmap(R.drawable.icon_shop_launchers));
				icon.setVisibility(View.VISIBLE);
				text.setVisibility(View.VISIBLE);
				// Only tile 0 receives key events, so onKey's debug counter only sees presses on
				// that tile.
				root.setOnKeyListener(this);
				break;
			case 1:
				image.setImageBitmap(getBitmap(R.drawable.icon_shop_safe));
				break;
			case 2:
				image.setImageBitmap(getBitmap(R.drawable.icon_shop_games));
				break;
			case 3:
				image.setImageBitmap(getBitmap(R.drawable.icon_shop_zoo));
				break;
			case 4:
				image.setImageBitmap(getBitmap(R.drawable.icon_shop_bulu));
				break;
			}
			// The reflection is a snapshot of the item view taken while the view is built, after
			// the tile image has been set.
			reflecting.setImageBitmap(makeReflecting(item));
			root.setOnClickListener(this);
		}
		return v;
	}

	private Bitmap getBitmap(int resId) {
		return getBitmap(resId, false);
	}

	/**
	 * Converts the drawable to a bitmap and, when gray is true, replaces it with the grayscale
	 * result of ImageUtil.gray.
	 */
	private Bitmap getBitmap(int resId, boolean gray) {
		Drawable drawable = getResources().getDrawable(resId);
		Bitmap bitmap = ImageUtil.toBitmap(drawable);
		if (gray) {
			bitmap = ImageUtil.gray(bitmap);
		}
		return bitmap;
	}

	/**
	 * Every tile's reflection uses the same size: width from icon_store_safe_width and height from
	 * icon_reflecting_height.
	 */
	private Bitmap makeReflecting(Bitmap bitmap) {
		int w = getResources().getDimensionPixelSize(
				R.dimen.icon_store_safe_width);
		int h = getResources().getDimensionPixelSize(
				R.dimen.icon_reflecting_height);
		return ImageUtil.reflect(bitmap, w, h);
	}

	/**
	 * Renders the view to a bitmap first, then reflects it with the overload above.
	 */
	private Bitmap makeReflecting(View view) {
		Bitmap bitmap = ImageUtil.toBitmap(view);
		return makeReflecting(bitmap);
	}
	
	
	@Override
	public void onClick(View v) {
		Debug.e("yyy","onClick() invoked ----------------------------------");
		openDetail(v);
	}

	/**
	 * Ids other than the five tiles fall through every branch and start nothing.
	 */
	public void openDetail(View v){
		final int vId = v.getId();
		if (vId == R.id.fp_item_0) {
			Debug.i("------------------", "----------------");
			Intent intent=new Intent(getActivity(),MoreAppsActivity.class);
			getActivity().startActivity(intent);
		} else if (vId == R.id.fp_item_1) {
			jumpDetail("com.lorrotra.SolleVikSafetyLauncherF");
		} else if (vId == R.id.fp_item_2) {
			jumpDetail("com.lorrotra.SolleVikSportsLauncherF");
		} else if (vId == R.id.fp_item_3) {
			jumpDetail("com.lorrotra.SolleVikZoo");
		} else if (vId == R.id.fp_item_4) {
			jumpDetail("com.lorrotra.SolleVikWayBulooF");
		}
	}
	/**
	 * Only the package name is sent, with no version code, unlike the store page fragments.
	 */
	public void jumpDetail(String packageName) {
		if (!TextUtils.isEmpty(packageName)) {
			Intent intent = new Intent(getActivity(), AppDetailActivity.class);
			intent.putExtra("packageName", packageName);
			getActivity().startActivity(intent);
		}
	}

	/**
	 * Count of consecutive MENU key-down events on tile 0; reset after a toggle or by any other
	 * key-down.
	 */
	private int menuDownCount;
	// More than five MENU presses in a row toggle debug mode
	private void updateDebugTrigger(int keyCode, int action) {
		// Only key-down events count, so a press and its release add one. Example: the sixth MENU
		// press makes the count 6, which toggles debug and resets the count to 0.
		if (KeyEvent.ACTION_DOWN == action) {
			if (KeyEvent.KEYCODE_MENU == keyCode) {
				if (++menuDownCount > 5) {
					AppsMarket.app.toggleDebug();
					menuDownCount = 0;
				}
			} else {
				menuDownCount = 0;
			}
		}
	}
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

        if (R.id.fp_item_0 == v.getId()) {
            updateDebugTrigger(keyCode, event.getAction());
        }

		// Only a D-pad center key-down is consumed; other keys return false so normal key
		// handling, such as moving focus, continues.
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			openDetail(v);
			consumed = true;
		}
		return consumed;
	}
}
