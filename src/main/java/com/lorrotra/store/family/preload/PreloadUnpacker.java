/*
 * A thread that copies one asset APK from the app's assets into the public Downloads directory
 * under the same file name. As it copies, it writes the state and the byte progress onto the given
 * PreloadInfo: RUNNING at the start, FINISH after both streams close, and FAILED on any
 * IOException.
 */
package com.lorrotra.store.family.preload;

import android.content.res.AssetFileDescriptor;
import android.os.Environment;

import com.sollevik.core.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PreloadUnpacker extends Thread implements Preload
{

    private PreloadInfo info;
    private File path;

    public PreloadUnpacker(PreloadInfo info)
    {
        this.info=info;
        this.path= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @Override
    public void run()
    {
        try
        {
            info.setAssetsUnpack(ASSETS_UNPACK_RUNNING);

            AssetFileDescriptor afd = info.getContext().getAssets().openFd(info.getAssetsApkFile());
            // The total size comes from the asset's file descriptor; openFd throws for an asset
            // stored compressed, and that IOException ends in FAILED.
            long totalBytes = afd.getLength();
            long curBytes = 0;

            InputStream is = info.getContext().getAssets().open(info.getAssetsApkFile());
            File file = new File(path, info.getAssetsApkFile());
            // If the file already exists this returns false, and the stream below truncates it
            // anyway.
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            byte[] temp = new byte[1024];
            int len = 0;
            // The loop stops when read returns -1 at end of stream.
            while ((len = is.read(temp)) > 0)
            {
                fos.write(temp, 0, len);
                curBytes += len;

                // Progress is updated after every chunk of up to 1024 bytes; a 3000-byte asset
                // reports 1024, 2048 and then 3000.
                info.setUnpackCurBytes(curBytes);
                info.setUnpackTotalBytes(totalBytes);
            }

            fos.close();
            is.close();
            info.setAssetsUnpack(ASSETS_UNPACK_FINISH);
        }
        catch (IOException e)
        {
            info.setAssetsUnpack(ASSETS_UNPACK_FAILED);
            Debug.e(TAG, e.getMessage(), e);
        }
    }
}
