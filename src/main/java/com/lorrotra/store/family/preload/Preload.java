/*
 * Holds the constants shared by the preload classes: two sentinel version codes, bit flags that
 * are OR-ed into one int, and the four states an asset unpack moves through.
 */
package com.lorrotra.store.family.preload;

public interface Preload
{
    String TAG = "PRELOAD";

    int VC_DEFAULT = -1; // 缺省版本号，应用还没有安装或者处于本地缺省状态
    int VC_GET_FAILED = -2; // 因为某种原因没有取到最新的版本号

    int FLAG_IN_PROGRESS = 0x01;
    int FLAG_DOWNLOAD = 0x02;
    int FLAG_START_CHECK_CRC = 0x04;
    int FLAG_CHECK_FINISH = 0x08;

    int ASSETS_UNPACK_PENDING = 0;
    int ASSETS_UNPACK_RUNNING = 1;
    int ASSETS_UNPACK_FINISH = 2;
    int ASSETS_UNPACK_FAILED = 3;
}
