/*
 * Moves the .obb packs from the local sollevik/hpk folder on external storage to the same path on
 * a USB drive. onCreate counts that folder's entries and shows a non-cancelable prompt; declining
 * keeps the local path and finishes. Confirming clears pending templates, updates and downloads,
 * broadcasts a USB-detect action, and after the installed launchers load, runs copyF on the UI
 * thread. copyF queues a request whose execute calls copyFolder and whose callback cleans up and
 * switches the path. copyFolder reports progress through mHandler and stops when the cancel dialog
 * sets cancelled.
 */
package com.lorrotra.store.family.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.entity.FLoadInstalledAppsCallBack;
import com.lorrotra.store.family.util.Utils;
import com.sollevik.core.Debug;
import com.sollevik.request.Request;
import com.sollevik.store.AppInfo;
import com.sollevik.util.XTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.List;

public class CopyActivity extends Activity implements View.OnClickListener {
    /**
     * currentCount is the entry being copied, counted from 1. totalCount is the entry count of the local
     * hpk folder, taken once in onCreate; it stays 0 if the folder cannot be listed. Both are
     * shown as "current/total".
     */
    private int currentCount, totalCount;
    private TextView textView;
    private Button cancelButton;
    /**
     * Created in onCreate on the main thread, so its messages are handled there; copyFolder posts
     * progress through it instead of touching textView.
     */
    private Handler mHandler;
    public static final int WHAT_UPDATE_UI = 0;
    /**
     * Set only by the cancel dialog and never reset; copyFolder reads it before each write.
     */
    public Boolean cancelled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_copy);
        mHandler = new MyHandler();
        textView = (TextView) findViewById(R.id.copy_text);
        cancelButton = (Button) findViewById(R.id.copy_cancel);
        cancelButton.setOnClickListener(this);
        File file = new File(Environment.getExternalStorageDirectory()
                + "/sollevik/hpk");
        // Counts every entry, subfolders and non-.obb files included, so the total can exceed the
        // number of packs copied.
        if (file.list() != null) {
            totalCount = file.list().length;
        }

        // 询问是否迁移到U盘
        showDialog(this);
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it.
     */
    public void showDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示")
                .setMessage("是否将本地空间的所有内容迁移到U盘？")
                .setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 选择下载模式
                        AppsMarket.app.setLocalPath(true);
                        dialog.dismiss();
                        CopyActivity.this.finish();
                    }
                })
                .setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 清除下载任务
                        AppsMarket.app.getTemplateManager().removeAllTemplateDownload();
                        AppsMarket.app.getUpdateManager().clear();
                        AppsMarket.app.clearDownloadInfo();
                        // The keys are copied into a separate list first, so remove() never
                        // changes the collection being iterated.
                        List<Long> keys = new LinkedList<Long>(AppsMarket.app.getDownloadManager().keys());
                        for(Long key : keys) {
                            AppsMarket.app.getDownloadManager().remove(key);
                        }
                        sendDetectUSBBroadcast();
                        // The copy waits for the installed launchers to load; runOnUiThread starts
                        // copyF on the UI thread whatever thread delivers the callback.
                        AppsMarket.app.getAppInfoManager().loadInstalledLaunchers(new FLoadInstalledAppsCallBack() {
                            @Override
                            public void onLoadFinish(List<AppInfo> listInstalledApps) {
                                CopyActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        copyF();
                                    }
                                });
                            }
                        });
                        // The dialog closes at once, without waiting for the launcher load.
                        dialog.dismiss();
                    }
                });
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    private static void sendDetectUSBBroadcast() {
        Debug.d("dev", "on receive sendDetectUSBBroadcast=");
        Intent intent = new Intent();
        intent.setAction("com.lorrotra.store.detectUsb");
        AppsMarket.app.sendBroadcast(intent);
    }

    /**
     * Installed apps are reloaded before the checked-USB broadcast goes out.
     */
    private static void sendUSBChecked() {
        AppsMarket.app.getAppInfoManager().reloadInstalledApps();
        Intent intent = new Intent();
        intent.setAction("com.lorrotra.store.checkedUsb");
        AppsMarket.app.sendBroadcast(intent);
    }

    // 文件拷贝
    public void copyF() {
        AppsMarket.app.getRequestQueue().put(new Request<Boolean>(){
            @Override
            public Boolean execute() {
                // The path to copy is rebuilt here; getSolleVikHpkDirectory is only checked for
                // null.
                final String LOCAL_PATH = Environment.getExternalStorageDirectory() + "/sollevik/hpk";
                boolean result = false;

                // With no hpk directory nothing is copied but the result is still true. The
                // callback then deletes the local packs and switches the path anyway.
                if (AppsMarket.getSolleVikHpkDirectory() != null){
                    // The USB target mirrors the local suffix under the USB root directory.
                    final String USB_PATH = XTools.path(AppsMarket.getUsbRootDir(), "/sollevik/hpk");
                    File localFolder = new File(LOCAL_PATH);
                    File targetFolder = new File(USB_PATH);

                    try{
                        // Any exception thrown by copyFolder counts as a failed copy.
                        result = copyFolder(localFolder, targetFolder);
                    } catch(Exception e){
                        e.printStackTrace();
                        result = false;
                    }
                } else
                    result = true;

                return result;
            }

            @Override
            public void callback(Boolean data) {
                // On success the copied packs are deleted from the local folder, the path switches
                // to the USB drive, and the activity finishes. On failure the local path is kept
                // and the activity stays open for the message.
                if(data) {
                    File delFile = new File(Environment.getExternalStorageDirectory()
                            + "/sollevik/hpk");
                    // deleteF removes only top-level .obb files, the same set copyFolder copies,
                    // and keeps the folder unless it was already empty.
                    deleteF(delFile);
                    AppsMarket.app.setLocalPath(false);
                    Toast.makeText(CopyActivity.this, "文件拷贝成功！！！", Toast.LENGTH_LONG)
                            .show();
                    textView.setText("文件拷贝成功，请返回");
                    sendUSBChecked();
                    CopyActivity.this.finish();
                    // The camera check runs after finish() has been requested.
                    Utils.checkCamera(CopyActivity.this);
                } else {
                    // 选择下载模式
                    AppsMarket.app.setLocalPath(true);
                    textView.setText("课程迁移失败，请检查U盘是否连接！");
                    Toast.makeText(CopyActivity.this, "文件拷贝失败！！！", Toast.LENGTH_LONG).show();
                }
            }
        }, true);
    }

    // UI更新
    private void updateText() {
        // Called only from MyHandler, so the TextView is updated on the main thread.
        textView.setText(currentCount + "/" + totalCount);
    }

    // 文件复制，只拷贝.obb文件
    public Boolean copyFolder(File sourceFolder, File targetFolder) {
        Boolean copyOk = true;
        File[] files = sourceFolder.listFiles();
        if (files != null) {
            File targetFile;
            if (!targetFolder.exists()) {
                // If mkdirs fails, opening the first target file throws and the copy returns
                // false.
                targetFolder.mkdirs();
            }
            for (int i = 0; i < files.length; i++) {
                // currentCount tracks every entry, but the UI only sees it when a message is sent
                // below. Example with [a.obb, notes.txt, b.obb] and total 3: after a.obb it shows
                // "1/3", notes.txt sends nothing, after b.obb "3/3".
                currentCount = i + 1;
                if (files[i].isFile()) {
                    if (files[i].getName().endsWith(".obb")){
                        targetFile = new File(targetFolder, files[i].getName());
                        FileInputStream fis = null;
                        FileOutputStream fos = null;
                        byte[] b = new byte[5 * 1024];
                        try {
                            fis = new FileInputStream(files[i]);
                            fos = new FileOutputStream(targetFile);
                            int len;
                            // cancelled is checked before each buffer write, so a cancel takes effect
                            // within one 5120-byte chunk.
                            while ((len = fis.read(b)) != -1&&cancelled==false) {
                                fos.write(b, 0, len);
                            }
                            fos.flush();
                            // 迁移已取消，不能当作拷贝成功
                            if (cancelled) {
                                copyOk = false;
                                return copyOk;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            copyOk = false;
                            return copyOk;
                        } finally {
                            // Each stream is closed in its own try, so a failure closing fos still
                            // closes fis.
                            try {
                                if (fos != null) {
                                    fos.close();
                                }
                            } catch (Exception e) {
                            }
                            try {
                                if (fis != null) {
                                    fis.close();
                                }
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        // Non-.obb files skip the progress message below.
                        continue;
                    }

                }
                // Sent after each copied pack and each entry that is not a file, such as a
                // subfolder.
                mHandler.sendEmptyMessage(WHAT_UPDATE_UI);
            }
        } else {
            return true;
        }
        return copyOk;
    }

    // 文件删除，只删除copyFolder拷贝过的.obb文件，子文件夹和其他文件留在本地
    public void deleteF(File file) {
        // A plain file is deleted directly. A directory that is empty or cannot be listed is
        // deleted itself; otherwise only its direct .obb children go and the directory stays, even
        // when it ends up empty.
        if (file.isFile()) {
            file.delete();
            return;
        } else {
            if (file.isDirectory()) {
                File[] childFile = file.listFiles();
                if (childFile == null || childFile.length == 0) {
                    file.delete();
                    return;
                }
                for (int i = 0; i < childFile.length; i++) {
                    if (childFile[i].isFile() && childFile[i].getName().endsWith(".obb")) {
                        deleteF(childFile[i]);
                    }
                }
            }
        }
    }

    // 事件监听
    @Override
    public void onClick(View v) {
        // Cancelling asks again in a non-cancelable dialog; only the positive button stops the
        // copy.
        if (v == cancelButton) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示")
                    .setMessage("是否取消课程迁移？")
                    .setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AppsMarket.app.setLocalPath(true);
                            // cancelled is set before finishing so a copy still running stops at its
                            // next chunk.
                            cancelled = true;
                            CopyActivity.this.finish();
                            // MainAppActivity is started in a new task, reset if needed, after
                            // this activity is finished.
                            Intent i = new Intent(CopyActivity.this, MainAppActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            startActivity(i);
                            dialog.dismiss();
                        }
                    });
            Dialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.show();

        }
    }

    // 屏蔽返回键
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For BACK, super.onKeyDown is skipped and false returned, so the activity's default back
        // handling does not start from this key; other keys go to super.
        boolean flag;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            flag = false;
            System.out.println("按下了back键   onKeyDown()");
        } else
            flag = super.onKeyDown(keyCode, event);
        return flag;
    }

    // 内部类
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            // Any message other than WHAT_UPDATE_UI is ignored.
            switch (msg.what) {
                case WHAT_UPDATE_UI:
                    updateText();
                    break;
            }
        }
    }

}
