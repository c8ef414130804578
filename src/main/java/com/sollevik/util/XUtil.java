/*
 * Static Android helpers cover network state, local MAC and IPv4 lookup, launching an app by
 * package name, sorting installed packages into bit flags, checking zip entry CRCs and running
 * shell commands. Mount discovery runs "mount" through shell, splits each row on whitespace and
 * passes rows whose device is a vold block or the fuse device to XMountInfo.parse, keyed by mount
 * point. getFirstUsbMountPoint then picks from that map. getUsbRoots runs mount on its own and
 * returns only vold mount points. No state is shared between calls; every method queries the
 * system again.
 */
package com.sollevik.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;


public class XUtil {
    public static final String TAG = "xutil";
    public static final String FUSE_PREFIX = "/dev/fuse";
    /**
     * Device paths of external volumes in mount output start with this prefix; VOLD_PREFIX_SIZE
     * caches its length so readDevice can cut it off.
     */
    public static final String VOLD_PREFIX = "/dev/block/vold/";
    public static final int VOLD_PREFIX_SIZE = VOLD_PREFIX.length();

    /**
     * 检查网络是否可用
     */
    public static boolean isNetworkAvailable(Context ctx) {
        // The overload below accepts a null manager, so a missing service gives false instead of
        // throwing.
        ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return isNetworkAvailable(connManager);
    }

    /**
     * True only when an active network exists and reports itself connected; a null manager or no
     * active network gives false.
     */
    public static boolean isNetworkAvailable(ConnectivityManager connManager) {
        if (null != connManager) {
            NetworkInfo ni = connManager.getActiveNetworkInfo();
            if (null != ni) {
                return ni.isConnected();
            }
        }

        return false;
    }

    /**
     * Walks every interface and keeps the last eth* and the last wlan* hardware address seen, with
     * names compared case-insensitively. Ethernet wins over wlan, and the result is uppercase hex,
     * or "" when neither is found. If enumeration throws, the trace is printed and whatever was
     * collected so far is still used.
     */
    public static String getLocalMacAddress() {
        String mac_eth = null;
        String mac_wlan = null;
        try {
            Enumeration<NetworkInterface> nie = NetworkInterface.getNetworkInterfaces();
            while (nie.hasMoreElements()) {
                NetworkInterface ni = nie.nextElement();
                // Unnamed interfaces are skipped, and so are interfaces whose getHardwareAddress
                // returns null.
                if (null != ni.getName() && !ni.getName().isEmpty()) {
                    byte[] macBytes = ni.getHardwareAddress();
                    if (null != macBytes) {
                        if (ni.getName().toLowerCase(Locale.ENGLISH).startsWith("eth")) {
                            mac_eth = XTools.Bytes2Hex(macBytes);
                        }
                        if (ni.getName().toLowerCase(Locale.ENGLISH).startsWith("wlan")) {
                            mac_wlan = XTools.Bytes2Hex(macBytes);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (null != mac_eth) {
            return mac_eth.toUpperCase(Locale.ENGLISH);
        } else if (null != mac_wlan) {
            return mac_wlan.toUpperCase(Locale.ENGLISH);
        } else {
            return "";
        }
    }

    /**
     * Returns the first non-loopback IPv4 address in enumeration order. IPv6 addresses are passed
     * over, and the result is "" when nothing matches or enumeration throws.
     */
    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> nie = NetworkInterface.getNetworkInterfaces();
            while (nie.hasMoreElements()) {
                NetworkInterface ni = nie.nextElement();
                Enumeration<InetAddress> ias = ni.getInetAddresses();
                while (ias.hasMoreElements()) {
                    InetAddress ia = ias.nextElement();
                    if (!ia.isLoopbackAddress() && ia instanceof java.net.Inet4Address) {
                        return ia.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Tries the package manager's own launch intent first. If there is none, it asks for
     * ACTION_MAIN activities limited to the package and builds an explicit intent for the first
     * match. Null arguments, a missing PackageManager or no matching activity all give null.
     */
    public static Intent getLaunchIntent(Context context, String packageName) {
        if (null == context || null == packageName) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        if (null == pm) {
            return null;
        }
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (null == intent) {
            final Intent queryIntent = new Intent(Intent.ACTION_MAIN);
            queryIntent.setPackage(packageName);
            final List<ResolveInfo> apps = pm.queryIntentActivities(queryIntent, 0);
            if (apps.size() > 0) {
                intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName(packageName, apps.get(0).activityInfo.name));
                // NEW_TASK lets startApplication start the intent from a Context that is not an
                // Activity, which Android otherwise refuses.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            }
        }

        return intent;
    }

    /**
     * Returns true as soon as startActivity has been called. Exceptions thrown by startActivity
     * are not caught here and reach the caller.
     */
    public static boolean startApplication(Context context, String packageName) {
        boolean result = false;

        if (null == context) {
            Log.e(TAG, "startApplication: context is null!");
            return result;
        }
        if (null == packageName) {
            Log.e(TAG, "startApplication: packageName is null!");
            return result;
        }

        Intent intent = getLaunchIntent(context, packageName);
        if (null != intent) {
            Log.i(TAG, "startApplication: " + intent.toString());
            context.startActivity(intent);
            result = true;
        } else {
            Log.e(TAG, "startApplication: intent is null!");
        }

        return result;
    }

    /**
     * Resolves the relative path against the external storage root without checking that it
     * exists.
     */
    public static File sdcard(String relative) {
        File sdcard = Environment.getExternalStorageDirectory();
        File file = new File(sdcard, relative);
        return file;
    }

    /**
     * Looks in the Market directory on external storage for a file named by the lowercase MD5 of
     * the package name. When the directory or the file is missing it returns false, and when the
     * file is found and read it returns true.
     */
    public boolean hasLicence(String packageName) {

        File dir = sdcard("Market");
        if (dir.exists()) {
            String fileName = XTools.MD5(packageName).toLowerCase(Locale.ENGLISH);
            File file = new File(dir, fileName);
            if (file.exists()) {
                byte[] bytes = XTools.bytes(file);
                String hex = new String(bytes);
                DESUtil.decrypt(XTools.Hex2Bytes(hex), "DES_KEY_PLACEHOLDER");
                return true;
            }
        }
        return false;
    }

    /**
     * Recomputes CRC32 for every non-directory entry and compares it with the CRC stored in the
     * entry header, stopping at the first mismatch. Any exception, such as a malformed archive or
     * a read error, counts as failure. An archive with no file entries passes.
     */
    public static final boolean testZipFileCRC(File f) {
        CRC32 crc = new CRC32();
        boolean result = true;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(f);
            Enumeration<? extends ZipEntry> es = zipFile.entries();
            while (es.hasMoreElements()) {
                ZipEntry ze = es.nextElement();
                if (ze.isDirectory()) {
                    continue;
                }
                InputStream is = zipFile.getInputStream(ze);
                byte[] b = new byte[8 * 1024];
                int len;
                // The shared CRC32 is reset for each entry so that each value covers only that
                // entry's bytes.
                crc.reset();
                while ((len = is.read(b)) != -1) {
                    crc.update(b, 0, len);
                }

                if (crc.getValue() != ze.getCrc()) {
                    result = false;
                    Log.e(TAG, "test CRC failed: " + ze.getName() + " - crc1: " + ze.getCrc() + ", crc2: " + crc.getValue());
                    break;
                }
            }
        } catch (Exception ex) {
            result = false;
            if (ex instanceof ZipException) {
                Log.e(TAG, "if a ZIP format error has occurred");
            } else if (ex instanceof IllegalStateException) {
                Log.e(TAG, "if an I/O error has occurred");
            } else if (ex instanceof IOException) {
                Log.e(TAG, "if the zip file has been closed");
            } else {
                Log.e(TAG, "other exception: " + ex.getMessage());
            }
        } finally {
            // Closing in finally frees the file handle whether the check passed, failed or threw,
            // and a failed close leaves the result unchanged.
            if (null != zipFile) {
                try {
                    zipFile.close();
                } catch (Exception ex) {
                    // ignore close failure
                }
            }
        }

        return result;
    }

    /**
     * Scans every installed package but only matches those without FLAG_SYSTEM, so a system
     * package gives false. A null packageName also gives false because equals(null) never matches.
     */
    public static boolean isInstalled(Context context, String packageName) {
        boolean result = false;
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo pi : packages) {
            if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                if (pi.packageName.equals(packageName)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }


    /**
     * These are bit flags that combine with OR; UNKNOWN (0) is what getAppInstallType returns for
     * a package that cannot be found.
     */
    public static final int APP_INSTALL_TYPE_UNKNOWN = 0x00000000;
    public static final int APP_INSTALL_TYPE_USER = 0x00000001;
    public static final int APP_INSTALL_TYPE_SYSTEM = 0x00000002;
    public static final int APP_INSTALL_TYPE_UPDATED_SYSTEM = 0x00000004;

    /**
     * For example, an updated system app has both flags, so the result is 0x2 | 0x4 = 6. A plain
     * user app sets neither, so USER is added and the result is 1. An unknown package is logged
     * and stays 0.
     */
    public static int getAppInstallType(Context ctx, String packageName) {
        PackageManager pm = ctx.getPackageManager();
        int type = APP_INSTALL_TYPE_UNKNOWN;
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                type |= APP_INSTALL_TYPE_SYSTEM;
            }
            if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                type |= APP_INSTALL_TYPE_UPDATED_SYSTEM;
            }
            if (APP_INSTALL_TYPE_UNKNOWN == type) {
                type |= APP_INSTALL_TYPE_USER;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package not found!", e);
        }

        return type;
    }

    /**
     * Builds a space-separated list of the set flags, for example 6 gives "SYSTEM UPDATED_SYSTEM"
     * and 0 gives "". The trim removes the leading space.
     */
    public static String toAppInstallTypeNames(int appType) {
        StringBuilder sAppType = new StringBuilder();
        if ((appType & APP_INSTALL_TYPE_USER) != 0) {
            sAppType.append(" USER");
        }
        if ((appType & APP_INSTALL_TYPE_SYSTEM) != 0) {
            sAppType.append(" SYSTEM");
        }
        if ((appType & APP_INSTALL_TYPE_UPDATED_SYSTEM) != 0) {
            sAppType.append(" UPDATED_SYSTEM");
        }
        return sAppType.toString().trim();
    }

    public static boolean isSystemApp(int type) {
        return (type & APP_INSTALL_TYPE_SYSTEM) != 0;
    }

    public static boolean isUpdatedSystemApp(int type) {
        return (type & APP_INSTALL_TYPE_UPDATED_SYSTEM) != 0;
    }

    /**
     * True whenever neither system bit is set, which includes 0, so an unknown package counts as a
     * user app here.
     */
    public static boolean isUserApp(int type) {
        return !(isSystemApp(type) || isUpdatedSystemApp(type));
    }

    /**
     * True only when PackageManager reports PERMISSION_GRANTED for permName in that package. The
     * raw result is logged at error level whether or not the permission is granted.
     */
    public static boolean hasPermission(Context ctx, String packageName, String permName) {
        boolean result = false;
        PackageManager pm = ctx.getPackageManager();
        if (null != pm) {
            int tmp = pm.checkPermission(permName, packageName);
            if (tmp == PackageManager.PERMISSION_GRANTED) {
                result = true;
            }
            Log.e(TAG, "hasPermission(" + packageName + ")=" + result + ", tmp=" + tmp);
        }

        return result;
    }


    /**
     * Holds one row of mount output: device, mount point, file system type and the first two
     * characters of the options field.
     */
    public static class XMountInfo {
        private String label;
        private int major;
        private int minor;
        private String mountPoint;
        private String fileSystem;
        private String permissions;

        /**
         * parts needs at least four fields and an options field of two or more characters;
         * otherwise an index exception is thrown, which scanUsbStorage catches. For example,
         * "rw,nosuid" is stored as "rw".
         */
        public static XMountInfo parse(String[] parts) {
            XMountInfo info = new XMountInfo();

            info.readDevice(parts[0].trim());
            info.mountPoint = parts[1].trim();
            info.fileSystem = parts[2].trim();
            info.permissions = parts[3].trim().substring(0, 2);

            return info;
        }

        /**
         * The fuse device keeps its whole path as label, with major and minor left at 0. A vold
         * path loses its prefix and is split on commas or colons. "/dev/block/vold/8:1" gives
         * ["8","1"], so major is 8 and minor is 1, and "public:8,1" gives ["public","8","1"] with
         * the same result. Any other field count leaves both at 0, and a non-numeric field throws
         * NumberFormatException.
         */
        private void readDevice(String device) {
            if (device.equals(FUSE_PREFIX)) {
                label = device;
            } else if (device.startsWith(VOLD_PREFIX)) {
                label = device.substring(VOLD_PREFIX_SIZE);
                String[] parts = label.split("[,:]");

                if (parts.length == 2) {
                    this.major = Integer.parseInt(parts[0].trim());
                    this.minor = Integer.parseInt(parts[1].trim());
                } else if (parts.length == 3) {
                    this.major = Integer.parseInt(parts[1].trim());
                    this.minor = Integer.parseInt(parts[2].trim());
                }
            }
        }

        /**
         * Creates the directory if it is missing, then returns File.getFreeSpace. That is 0 when
         * the path still names no partition, for example after mkdirs fails.
         */
        public static Long getFreeMemory(String path) {
            File filePath = new File(path);
            if (!filePath.exists()) {
                filePath.mkdirs();
            }
            return filePath.getFreeSpace();
        }

        /**
         * Both disk checks rest only on the major number parsed from a vold device, so fuse
         * entries, which keep major 0, match neither.
         */
        public boolean isSDCard() {
            return this.major == 179;
        }

        public boolean isUSBDisk() {
            return this.major == 8;
        }

        /**
         * isReadOnly needs the exact value "ro", while isReadable and isWriteable only search the
         * two-character permission string for a letter.
         */
        public boolean isReadOnly() {
            return permissions.equals("ro");
        }

        public boolean isReadable() {
            return permissions.contains("r");
        }

        public boolean isWriteable() {
            return permissions.contains("w");
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

        public String getMountPoint() {
            return mountPoint;
        }

        public String getFileSystem() {
            return fileSystem;
        }

        public String getPermissions() {
            return permissions;
        }

        @Override
        public String toString() {
            return "UsbStorage{" +
                    "label='" + label + '\'' +
                    ", majar=" + major +
                    ", minor=" + minor +
                    ", mountPoint='" + mountPoint + '\'' +
                    ", fileSystem='" + fileSystem + '\'' +
                    ", permissions='" + permissions + '\'' +
                    '}';
        }
    }

    /**
     * Runs the command through sh -c, so pipes and redirection work. Standard output is read to
     * its end, then standard error, then the exit code is awaited. The result is stdout plus a
     * newline, then any non-blank stderr, then "exit code: N" when N is non-zero. If an exception
     * occurs, the result is "thr:" followed by its text instead.
     */
    public static String shell(String cmdLine) {
        Process cmdProcess = null;
        byte[] cmdError = null;
        byte[] cmdResult = null;
        int cmdExit = 0;
        Exception cmdException = null;

        try {
            cmdProcess = new ProcessBuilder().command("sh", "-c", cmdLine).start();
            cmdResult = XTools.bytes(cmdProcess.getInputStream());
            cmdError = XTools.bytes(cmdProcess.getErrorStream());
            cmdExit = cmdProcess.waitFor();
        } catch (Exception e) {
            cmdException = e;
        } finally {
            // Destroying in finally cleans up the child process even when reading or waiting has
            // thrown.
            if (null != cmdProcess)
                cmdProcess.destroy();
        }

        if (null != cmdException) {
            Log.e(TAG, "shell: exception! ", cmdException);
            return "thr:" + XTools.toString(cmdException);
        } else {
            StringBuilder result = new StringBuilder();

            if (null != cmdResult) {
                result.append(CharsetUtil.toString(cmdResult) + "\n");
            }
            if (null != cmdError) {
                String tmp = CharsetUtil.toString(cmdError);
                if (!tmp.trim().isEmpty()) {
                    Log.w(TAG, "shell: error! error msg: " + tmp);
                    result.append(tmp + "\n");
                }
            }
            if (0 != cmdExit) {
                Log.w(TAG, "shell: error! exit code: " + cmdExit);
                result.append("exit code: " + cmdExit + "\n");
            }

            return result.toString();
        }
    }

    /**
     * Only rows whose first field is a vold device or the fuse device are parsed, and rows that
     * fail to parse are logged and skipped. The LinkedHashMap keeps mount output order, and a
     * repeated mount point replaces the earlier value while keeping its original position. Stderr
     * and exit-code lines appended by shell are simply ignored unless they start with one of those
     * prefixes.
     */
    public static Map<String, XMountInfo> scanUsbStorage() {
        Map<String, XMountInfo> result = new LinkedHashMap<>();
        String cmdResult = shell("mount");
        if (null != cmdResult) {
            String[] rows = cmdResult.split("\n");
            for (int i = 0; i < rows.length; i++) {
                String[] parts = rows[i].trim().split("\\s+");
                if (parts[0].startsWith(VOLD_PREFIX) || parts[0].equals(FUSE_PREFIX)) {
                    try {
                        XMountInfo us = XMountInfo.parse(parts);
                        if (null != us) {
                            result.put(us.mountPoint, us);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "parse mount info failed! : " + rows[i]);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Picks the first entry, in mount order, whose major is 8 and whose permissions contain both r
     * and w. The result is null when no entry qualifies.
     */
    public static String getFirstUsbMountPoint() {
        String result = null;
        Map<String, XMountInfo> map = scanUsbStorage();
        for (XMountInfo v : map.values()) {
            if (v.isUSBDisk()) {
                if (v.isReadable() && v.isWriteable()) {
                    result = v.getMountPoint();
                    // For example, "/mnt/media_rw/usb1" is swapped for "/storage/usb1" when that
                    // key exists. It exists only if its device also passed scanUsbStorage's
                    // vold/fuse filter.
                    if (v.getMountPoint().startsWith("/mnt/media_rw/")) { // prefer the matching fuse mount point
                        String fusePath = "/storage/" + v.getMountPoint().substring("/mnt/media_rw/".length());
                        XMountInfo fuse = map.get(fusePath);
                        if (null != fuse) {
                            result = fuse.getMountPoint();
                        }
                    }
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Runs mount directly, without sh, splits each row on single spaces and collects the second
     * field of every vold row, whatever its major number. Unlike scanUsbStorage it skips fuse rows
     * and does not trim rows. A non-zero exit logs stderr and returns an empty list, and an
     * exception returns whatever had been gathered so far.
     */
    public static List<String> getUsbRoots() {
        List<String> usbRootDirs = new LinkedList<>();
        Process process = null;

        try {
            ProcessBuilder pb = new ProcessBuilder().command("mount");
            process = pb.start();
            String result = new String(XTools.bytes(process.getInputStream()));
            String error = new String(XTools.bytes(process.getErrorStream()));
            int exit = process.waitFor();
            if (0 == exit) {
                String[] rows = result.split("\n");
                for (String s : rows) {
                    String[] parts = s.split(" ");
                    if (parts[0].startsWith(VOLD_PREFIX)) {
                        usbRootDirs.add(parts[1].trim());
                    }
                }

                // The collected roots are listed only when the tag is loggable at DEBUG.
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    for (String s : usbRootDirs) {
                        Log.d(TAG, "usb: " + s + "\n");
                    }
                }
            } else {
                Log.w(TAG, error);
            }
        } catch (Exception ex) {
            Log.e(TAG, "call mount failed!", ex);
        } finally {
            if (null != process) {
                process.destroy();
            }
        }

        return usbRootDirs;

    }


}
