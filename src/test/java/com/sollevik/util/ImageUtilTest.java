/*
 * Generates a 300 by 300 QR code for a URL with ImageUtil.genQRCode, copies its pixels into a
 * ZXing luminance source and decodes it, expecting the same text back. An empty string must give
 * null instead of a bitmap.
 */
package com.sollevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageUtilTest {

    @Test
    public void genQRCodeDrawsACodeThatDecodesBackToItsText() throws Exception {
        String url = "http://pay.store.example/pay/T1?via=weixin";
        Bitmap code = ImageUtil.genQRCode(url, 300, 300);
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        // getPixels fills the array row by row with a stride equal to the width, which is the
        // layout RGBLuminanceSource reads.
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // HybridBinarizer reduces the luminance to black and white before QRCodeReader looks for
        // the code.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
        assertEquals(url, new QRCodeReader().decode(image).getText());
        assertNull(ImageUtil.genQRCode("", 300, 300));
    }
}
