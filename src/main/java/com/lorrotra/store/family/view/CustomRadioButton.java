/*
 * A RadioButton that paints a bitmap icon, taken from styled attributes, at a margin offset and
 * then draws the normal button over it. When tabicon_size is positive, the icon is scaled
 * uniformly so its width matches that size.
 */
package com.lorrotra.store.family.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.lorrotra.store.family.R;

public class CustomRadioButton extends RadioButton {
	private Context mContext;
	private int mIconId;
	private int mMarginLeft;
	private int mMarginTop;
	private int mIconSize;

	public CustomRadioButton(Context context) {
		super(context);
		mContext = context;
	}

	public CustomRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomRadioButton, 0, 0);
		mIconId = typedArray.getResourceId(R.styleable.CustomRadioButton_tabDrawable, 0);
		mMarginLeft = typedArray.getDimensionPixelSize(R.styleable.CustomRadioButton_tabiconMarginleft, 0);
		mMarginTop = typedArray.getDimensionPixelSize(R.styleable.CustomRadioButton_tabiconMargintop, 0);
		// Read as a plain integer rather than a dimension, and used directly as the target width
		// in pixels.
		mIconSize = typedArray.getInteger(R.styleable.CustomRadioButton_tabicon_size, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		Resources res = getResources();
		// The icon is decoded and scaled again on every draw.
		Bitmap bmp = BitmapFactory.decodeResource(res, mIconId);
		// Without an icon (id 0, or the one-argument constructor) only the button is drawn.
		if (bmp == null) {
			super.onDraw(canvas);
			return;
		}

		// 图片宽高
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		// 设置想要的大小; without a size the icon keeps its own width
		int newWidth = mIconSize > 0 ? mIconSize : width;
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleWidth);
		// 得到新的图片
		Bitmap newbm = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix,
				true);

		paint.setAntiAlias(true);
		// The icon is drawn before super.onDraw, so the button's own text and drawable are painted
		// on top of it.
		canvas.drawBitmap(newbm, mMarginLeft, mMarginTop, paint);
		super.onDraw(canvas);
	}
}
