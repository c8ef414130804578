/*
 * Checks that CustomRadioButton draws both with no tabDrawable and with a tabDrawable that has no
 * size attribute. The plain button only has to draw without throwing. For the button with the
 * icon, the pixel on the icon's last column, half way down, must equal the decoded resource's
 * pixel at the same spot, which is what an icon drawn at its own size from the top-left corner
 * gives.
 */
package com.lorrotra.store.family.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View.MeasureSpec;

import com.lorrotra.store.family.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomRadioButtonTest {

    /** A button without an icon draws as a plain one; an icon without a size is drawn at its own size. */
    @Test
    public void drawsWithoutIconOrIconSize() {
        Context context = RuntimeEnvironment.getApplication();
        // This plain button is drawn and then thrown away; the test passes this step as long as
        // drawing does not throw.
        draw(new CustomRadioButton(context));
        // The attribute set holds tabDrawable alone, with no size attribute.
        Bitmap drawn = draw(new CustomRadioButton(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tabDrawable, "@drawable/icon_shop_games").build()));
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_shop_games);
        // The compared point lies inside the 200 px bitmap only while the icon is at most 200 px
        // wide and high.
        assertEquals(icon.getPixel(icon.getWidth() - 1, icon.getHeight() / 2), drawn.getPixel(icon.getWidth() - 1, icon.getHeight() / 2));
    }

    /**
     * Uses a fixed 200 by 200 EXACTLY measure, a layout from the origin and a fresh transparent
     * bitmap, so both buttons are drawn under the same conditions.
     */
    private static Bitmap draw(CustomRadioButton button) {
        button.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        button.layout(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(bitmap));
        return bitmap;
    }
}
