/*
 * Static helpers for a pen-and-paper Android app, mostly independent of each other. They size the
 * paper to the display, match pen devices by Bluetooth address or class, read a PDF page's size,
 * show toasts and dialogs, format timestamps, convert display units, zip and unzip folders, report
 * network state, and draw a color-wheel bitmap. The only shared mutable state is the single cached
 * Toast, so the toast methods replace each other's text rather than stacking. Nothing here needs
 * calls in a set order.
 */
package kr.dravevel.papertube.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kr.dravevel.papertube.R;
import kr.dravevel.papertube.data.CaliData;
import kr.dravevel.sdk.metadata.MetadataCtrl;
import kr.dravevel.sdk.util.NLog;

/**
 * Holds no instance state; every member is static, and only the toast methods keep anything
 * between calls.
 */
public class CommonUtils {

    /**
     * Chunk size in bytes (4096) for the copy loops in zipEntry and unzip.
     */
    public static final int BUFFER_SIZE = 1024 * 4;
    /**
     * Values returned by checkNetworkStatus; callers compare the returned string against these
     * fields.
     */
    public static String NETWORK_STATE_WIFI = "wifi";
    public static String NETWORK_STATE_MOBILE = "mobile";
    public static String NETWORK_STATE_NONE = "none";
    /**
     * Divisor used by pxToDp; sizes are treated as authored for a 1.5 density screen.
     */
    private static final float DEFAULT_HDIP_DENSITY_SCALE = 1.5f;
    /**
     * One shared Toast, so a new message replaces the one on screen instead of queuing behind it.
     * It is created with the application context of the first call.
     */
    private static Toast sToast;

    /**
     * @return 현재 기기에서 출력해야할 스케일값
     */
    public static float getPaperScaleA4(Context context) {
        // Takes the smaller of the width and height ratios, so the whole default note page fits on
        // the display with no axis overflowing.
        return Math.min(PrefHelper.getInstance(context)
                        .getDisplayWidth() / Constants.DEFAULT_NOTE_WIDTH,
                PrefHelper.getInstance(context)
                        .getDisplayHeight() / Constants.DEFAULT_NOTE_HEIGHT);
    }

    /**
     * Same fit-to-display rule as getPaperScaleA4, but the page size comes from the given
     * calibration data.
     */
    public static float getPaperScale(Context context, CaliData caliData) {
        return Math.min(PrefHelper.getInstance(context)
                        .getDisplayWidth() / caliData.getWidth(),
                PrefHelper.getInstance(context)
                        .getDisplayHeight() / caliData.getHeight());
    }

    /**
     * Same fit rule, with the page size looked up from the metadata controller for the given
     * section.
     */
    public static float getPaperScalePlate(Context context, int section) {
        return Math.min(PrefHelper.getInstance(context)
                        .getDisplayWidth() / MetadataCtrl.getInstance()
                        .getPageWidth(2, section),
                PrefHelper.getInstance(context)
                        .getDisplayHeight() / MetadataCtrl.getInstance()
                        .getPageHeight(2, section));
    }

    /**
     * Checks whether a Bluetooth MAC address carries the accepted pen prefix but not the excluded
     * older prefix.
     */
    public static boolean isNeoPenDevice(String address) {

        // Null is rejected with an exception, while an empty string just yields false on the next
        // check.
        if (address == null) {
            throw new NullPointerException("device is null");
        }

        boolean isNeoPenDevice = false;

        if (TextUtils.isEmpty(address)) {
            return false;
        }
        // Upper-casing lets a lowercase address match the prefix constants; it uses the default
        // locale.
        address = address.toUpperCase(Locale.getDefault());
        isNeoPenDevice = address.startsWith(Constants.NEO_PEN_MAC_PREFIX);

        // An address that starts with both prefixes counts as not matching, so the older prefix is
        // carved out of the broader one.
        if (isNeoPenDevice) {
            isNeoPenDevice &= !address.startsWith(Constants.NEO_OLD_PEN_MAC_PREFIX);
        }

        return isNeoPenDevice;
    }

    /**
     * True when the address starts with any of the first, second or fourth prefix, or with the
     * third prefix but none of the three excluded prefixes. The match is case-sensitive, with no
     * upper-casing as in isNeoPenDevice.
     */
    public static boolean isMoleskinePen1Device(String address) {
        boolean isMoleskinePen1Device = false;
        isMoleskinePen1Device |= address.startsWith(Constants.MOLESKINE_PEN_MAC_PREFIX_01);
        isMoleskinePen1Device |= address.startsWith(Constants.MOLESKINE_PEN_MAC_PREFIX_02);
        isMoleskinePen1Device |= address.startsWith(Constants.MOLESKINE_PEN_MAC_PREFIX_04);
        isMoleskinePen1Device |= address.startsWith(Constants.MOLESKINE_PEN_MAC_PREFIX_03) && !address.startsWith(Constants.OREE_PEN_MAC_PREFIX_01) && !address.startsWith(Constants.OREE_PEN_MAC_PREFIX_02) && !address.startsWith(Constants.OREE_PEN_MAC_PREFIX_03);

        return isMoleskinePen1Device;
    }

    /**
     * Opens the PDF only long enough to read one page's size and returns a rectangle anchored at
     * the origin. The result is null when the file is missing, the index is past the last page, or
     * opening and reading throw.
     */
    public static Rect getPdfPageRect(File pdf, int number) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        PdfRenderer mPdfRenderer = null;
        PdfRenderer.Page mCurrentPage = null;

        if (!pdf.exists()) {
            return null;
        }

        try {
            parcelFileDescriptor = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);

            mPdfRenderer = new PdfRenderer(parcelFileDescriptor);

            NLog.d("getPdfPageRect page_number=" + number);

            // Indexes are zero-based, so a three-page file accepts 0 to 2; a negative index fails
            // in openPage and lands in the catch.
            if (number >= mPdfRenderer.getPageCount()) {
                return null;
            }

            mCurrentPage = mPdfRenderer.openPage(number);

            int width = mCurrentPage.getWidth();
            int height = mCurrentPage.getHeight();

            return new Rect(0, 0, width, height);
        } catch (Exception e) {
            // Any failure is only logged, and control falls through to the final null return after
            // the finally block runs.
            e.printStackTrace();
        } finally {
            // The page is closed before its renderer, and the renderer before its descriptor.
            if (mCurrentPage != null) {
                mCurrentPage.close();
            }
            if (mPdfRenderer != null) {
                mPdfRenderer.close();
            }
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }


    /**
     * Starts an activity by explicit class with no extras or flags, so a non-activity context may
     * need its own new-task flag.
     */
    public static void startActivity(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        context.startActivity(intent);
    }


    /**
     * The first call creates the shared toast from the application context, so the toast does not
     * hold a reference to an activity. Later calls only swap the text and re-show.
     */
    public static void showToast(Context context, String msg) {

        // The duration is fixed when the shared toast is first created; the setText branch keeps
        // the old duration.
        if (sToast == null) {
            sToast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        } else {
            sToast.setText(msg);
        }
        sToast.show();
    }

    public static void showToast(Context context, int id) {

        if (sToast == null) {
            sToast = Toast.makeText(context.getApplicationContext(), id, Toast.LENGTH_SHORT);
        } else {
            sToast.setText(id);
        }
        sToast.show();
    }

    /**
     * Like showToast, but a long duration applies only if this call is the one that creates the
     * shared toast.
     */
    public static void showLongToast(Context context, String msg) {

        if (sToast == null) {
            sToast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG);
        } else {
            sToast.setText(msg);
        }
        sToast.show();
    }

    public static void showLongToast(Context context, int id) {

        if (sToast == null) {
            sToast = Toast.makeText(context.getApplicationContext(), id, Toast.LENGTH_LONG);
        } else {
            sToast.setText(id);
        }
        sToast.show();
    }


    /**
     * The single-message overloads below all resolve resource ids to strings and delegate to the
     * four-string version, with an OK button and an empty title by default.
     */
    public static void showAlert(Context context, String msg) {
        showAlert(context, msg, context.getResources()
                .getString(R.string.ok), "");
    }

    public static void showAlert(final Context context, final String msg, final String title) {
        showAlert(context, msg, context.getResources()
                .getString(R.string.ok), title);
    }


    public static void showAlert(Context context, int msg) {
        showAlert(context, context.getResources()
                .getString(msg), context.getResources()
                .getString(R.string.ok), "");
    }

    public static void showAlert(Context context, int msg, int btn) {
        showAlert(context, context.getResources()
                .getString(msg), context.getResources()
                .getString(btn), "");
    }

    public static void showAlert(Context context, int msg, int btn, int title) {
        showAlert(context, context.getResources()
                .getString(msg), context.getResources()
                .getString(btn), context.getResources()
                .getString(title));
    }

    /**
     * Builds a one-button dialog and shows it at once; the context must be able to host a dialog,
     * such as an activity.
     */
    public static void showAlert(Context context, final String msg, final String btn, final String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);


        // An empty or null title leaves the dialog without a title bar instead of an empty
        // heading.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        // A null listener means the button just dismisses the dialog.
        builder.setPositiveButton(btn, null);
        // Non-cancelable, so back presses and outside touches do not close it; only the button
        // does.
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same as the four-string form but with a fixed OK label, no title, and a caller-supplied
     * click callback.
     */
    public static void showAlert(Context context, final String msg, DialogInterface.OnClickListener callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok, callback);
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Adds an optional title to the callback variant; an empty title is skipped as in the string
     * overload.
     */
    public static void showAlert(Context context, final String msg, final String title, DialogInterface.OnClickListener callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok, callback);
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Tells the user to switch to another app, naming it by its installed label, and launches it
     * on OK.
     */
    public static void showBTAlertGoApp(final Context context, final String packageName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final ApplicationInfo applicationInfo;
        String appName = "";
        try {
            applicationInfo = context.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // If the package is not installed, the lookup throws, is logged, and appName stays
            // empty, so the message is formatted with a blank name.
            appName = applicationInfo.loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String msg = context.getString(R.string.d_bt_switching_message, appName);

        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The launch intent is fetched at click time; when none exists, the click only
                // closes the dialog.
                Intent intent = context.getPackageManager()
                        .getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    // The new-task flag lets the launch work even when the context is not an
                    // activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });

        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Permission prompt whose OK button runs the caller's request logic; the Exit button is added
     * only when an exit listener is given.
     */
    public static void showAlertPermission(Context context, DialogInterface.OnClickListener runtimePermission,
                                           DialogInterface.OnClickListener onClickExit,
                                           String permission_msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.permission_popup_title);
        builder.setMessage(permission_msg);

        builder.setPositiveButton(R.string.ok, runtimePermission);
        if (onClickExit != null) {
            builder.setNegativeButton(R.string.exit, onClickExit);
        }
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * The three formatters below differ only in their strftime-style patterns: dotted date, dotted
     * date with hours and minutes, and dashed date with seconds.
     */
    public static String timestampToDefaultDateFormat(long time) {
        return getLongToDateTime(time, "%Y.%m.%d");
    }

    public static String timestampToDefaultDateTimeFormat(long time) {
        return getLongToDateTime(time, "%Y.%m.%d %H:%M");
    }

    public static String timestampToDefaultDateTimeFullFormat(long time) {
        return getLongToDateTime(time, "%Y-%m-%d %H:%M:%S");
    }


    /**
     * Converts epoch milliseconds to text in the device's current default time zone, so the same
     * timestamp can print differently after a zone change.
     */
    public static String getLongToDateTime(long time, String fmt) {
        String tz = TimeZone.getDefault()
                .getID();
        // The time zone id is passed to the Time constructor, so set() reads the epoch value in
        // that zone before format() applies the pattern.
        Time localTime = new Time(tz);
        localTime.set(time);
        return localTime.format(fmt);
    }


    /**
     * Converts density-independent units to pixels and truncates. For example, 10 at density 1.5
     * gives 15, and 10 at density 1.33 gives 13.3, which becomes 13.
     */
    public static int dpToPixel(Context context, float dpi) {
        DisplayMetrics displayMetrics = context.getResources()
                .getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpi, displayMetrics);
    }


    /**
     * Maps a stroke weight to a circle size in pixels, with a divisor per device type and a cap at
     * the full size. For example, at density 2 with size 20, type 0 and weight 3: cal_size is 40,
     * the ratio is 40 / 8 = 5, and the result is 15.
     */
    public static int getPenCircleSize(Context context, int size, float strokeWeight, int device_type) {

        int cal_size = dpToPixel(context, size);
        int fix_size = 0;
        // Only type 2 gets a fixed base, which is one seventh of the size with integer division.
        // Size 21 at density 2 gives 6 pixels, so the ratio is (42 - 6) / 60 = 0.6, and weight 10
        // yields 6 + 6 = 12.
        if (device_type == 2) {
            fix_size = dpToPixel(context, size / 7);
        }

        float ratio = 0f;

        // Type 0 divides by 8 and type 1 by 15; any other type, including 2, divides by 60.
        if (device_type == 0) {
            ratio = (cal_size - fix_size) / 8f;
        } else if (device_type == 1) {
            ratio = (cal_size - fix_size) / 15f;
        } else {
            ratio = (cal_size - fix_size) / 60f;
        }

        int result = (int) (ratio * strokeWeight);
        result += fix_size;
        // Large weights would overshoot the full size, so the result is clamped to cal_size.
        if (result > cal_size) {
            result = cal_size;
        }

        return result;
    }


    public static int pxToDp(Context context, int size) {
        DisplayMetrics displayMetrics = context.getResources()
                .getDisplayMetrics();
        // Rescales from the 1.5 baseline to the current density and truncates; 30 at density 3
        // gives (30 / 1.5) * 3 = 60.
        return (int) ((size / DEFAULT_HDIP_DENSITY_SCALE) * displayMetrics.density);
    }

    public static int ptToPs(Context context, int size) {
        DisplayMetrics displayMetrics = context.getResources()
                .getDisplayMetrics();
        // Divides by the font scaling density, so 30 at a scaled density of 2 gives 15, truncated
        // toward zero.
        return (int) (size / displayMetrics.scaledDensity);
    }


    /**
     * 지정된 디렉토리 또는 파일을 사용하여 ZIP파일을 생성한다.
     *
     * @param sourcePathname    ZIP할 디렉토리 또는 파일 경로명
     * @param targetPathFilename 생성될 파일명(완전한 경로 포함)
     * @return 성공이면 true 실패면 false
     */
    public static boolean zip(String sourcePathname, String targetPathFilename) throws IOException {
        // Only a missing source returns false without touching the target. Exceptions while
        // writing are logged and give false, but an IOException from the closes in finally
        // propagates to the caller.
        boolean returnValue = false;

        File sourceFile = new File(sourcePathname); // 압축할 대상이되는 디렉토리 객체

        if (sourceFile.isFile() || sourceFile.isDirectory()) // 디렉토리 또는 파일이 있나 확인한다.
        {
            FileOutputStream fos = null;        // 파일 아웃풋 스트림
            BufferedOutputStream bos = null;    // 버퍼 아웃풋 스트림
            ZipOutputStream zos = null;            // 집 아웃풋 스트림

            try {
                fos = new FileOutputStream(targetPathFilename);
                bos = new BufferedOutputStream(fos);
                zos = new ZipOutputStream(bos);

                String sourceName;
                // Entry names are built from this prefix. For a directory named notes, a.txt
                // inside it becomes notes/a.txt and sub/b.txt becomes notes/sub/b.txt. A single
                // file gets the empty prefix, so its name starts with the separator.
                if (sourceFile.isDirectory()) {
                    sourceName = sourceFile.getName();
                } else {
                    sourceName = "";
                }

                zipEntry(sourceFile, sourceName, zos);
                // finish() writes the archive's central directory; the streams are then closed
                // outermost first.
                zos.finish();
                returnValue = true;

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (zos != null) {
                    zos.close();
                }
                if (bos != null) {
                    bos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            }
        } else {
            Log.e("zip", "Zip - file not found: " + sourcePathname);
        }

        return returnValue;
    }


    /**
     * ZIP에 들어갈 객체를 zos(ZipOutputStream)에 넣는다.
     *
     * @param sourceFile     파일명
     * @param sourceName     ZIP에 들어가 이름
     * @param zos            ZIP스트림
     */
    private static void zipEntry(File sourceFile, String sourceName, ZipOutputStream zos) throws IOException {
        // sourceFile 이 디렉토리인 경우 하위 파일 리스트 가져와 재귀호출
        if (sourceFile.isDirectory()) {
            // Any directory named .metadata, in any letter case, is skipped along with all of its
            // contents, at the root and at every level below it.
            if (sourceFile.getName()
                    .equalsIgnoreCase(".metadata")) {            // .metadata 디렉토리는 제외
                return;
            }

            File[] fileArray = sourceFile.listFiles(); // sourceFile 의 하위 파일 리스트
            int fileArrayLength = fileArray.length;
            for (int i = 0; i < fileArrayLength; ++i) {
                File file = fileArray[i];
                // Subdirectories extend the path prefix, while plain files keep the current prefix
                // and get their own name appended in the else branch.
                if (file.isDirectory()) {                // 재귀 호출
                    zipEntry(file, sourceName + File.separator + file.getName(), zos);
                } else {
                    if (file.isFile()) {                    //하위파일 감지
                        zipEntry(file, sourceName, zos);
                    }
                }
            }

        } else {
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(sourceFile));
                // The file's modification time is copied into the entry so extraction tools can
                // restore it.
                ZipEntry zentry = new ZipEntry(sourceName + File.separator + sourceFile.getName());
                zentry.setTime(sourceFile.lastModified());
                zos.putNextEntry(zentry);

                byte[] buffer = new byte[BUFFER_SIZE];
                int cnt = 0;
                // Copies in BUFFER_SIZE chunks until end of stream, then closes the entry so the
                // next putNextEntry starts cleanly.
                while ((cnt = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    zos.write(buffer, 0, cnt);
                }
                zos.closeEntry();
            } finally {
                if (bis != null) {
                    bis.close();
                }
            }
        }
    }


    /**
     * Zip파일의 압축을 푼다.
     *
     * @param sourceFilename 압축을 풀 대상 파일명
     * @param targetPathname 압축이 풀린 파일이 위치할 디렉토리
     * @return 성공하면 true, 실패하면 false
     */
    public static boolean unzip(String sourceFilename, String targetPathname) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        try {
            // The trailing slash matters because entry names are appended by plain string
            // concatenation below.
            if (!targetPathname.endsWith("/")) {
                targetPathname = targetPathname + "/";
            }
            File file = new File(targetPathname);
            if (!file.isDirectory()) {
                file.mkdirs();
            }

            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(sourceFilename), BUFFER_SIZE));
            ZipEntry entry = null;
            try {
                // The canonical target path with a trailing separator is the prefix every
                // extracted file must resolve under.
                String targetCanonicalPath = file.getCanonicalPath() + File.separator;
                while ((entry = zis.getNextEntry()) != null) {
                    // An entry whose name resolves outside the target, for example through ..
                    // segments, fails the canonical-prefix test and is skipped without an error.
                    String filename = targetPathname + entry.getName();
                    file = new File(filename);
                    // 대상 디렉토리 밖으로 나가는 항목은 건너뛴다
                    if (!file.getCanonicalPath().startsWith(targetCanonicalPath)) {
                        continue;
                    }
                    if (entry.isDirectory()) {
                        if (!file.isDirectory()) {
                            file.mkdirs();
                        }
                        continue;
                    }

                    // Parent folders are created on demand, since archives need not list directory
                    // entries before their files.
                    File dir = file.getParentFile();
                    if (dir != null && !dir.isDirectory()) {
                        dir.mkdirs(); // 디렉토리 생성
                    }

                    BufferedOutputStream bos = null;
                    try {
                        // Opening with append false overwrites any existing file of the same name.
                        bos = new BufferedOutputStream(new FileOutputStream(file, false), BUFFER_SIZE);
                        int len = 0;
                        while ((len = zis.read(buf, 0, BUFFER_SIZE)) != -1) {
                            bos.write(buf, 0, len);
                        }
                        zis.closeEntry();
                    } finally {
                        bos.flush();
                        bos.close();
                    }
                }
                // Reached only after every entry is handled. Any exception, including a missing
                // source archive, is logged and gives false, and files already extracted are left
                // in place.
                return true;
            } finally {
                zis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Creates the folder if needed, writes the bytes to the named file, and overwrites any
     * existing file. It returns true on success and false on an IOException, and errors while
     * closing are ignored.
     */
    public static boolean byteToFile(byte[] bytes, String folder, String fileNm) {
        BufferedOutputStream f_out = null;
        File dir = new File(folder);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }

        try {
            f_out = new BufferedOutputStream(new FileOutputStream(new File(dir, fileNm)));

            for (int i = 0; i < bytes.length; i++) {
                // Each call writes one byte; the buffered stream groups them before they reach the
                // file.
                f_out.write(bytes, i, 1);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (f_out != null) {
                try {
                    f_out.close();
                } catch (IOException e) {
                    ;
                }
            }
        }
        return false;
    }


    /**
     * Tests an activity's visible label instead of its package, so detection depends on the
     * label's wording.
     */
    public static boolean isMailApp(PackageManager pm, ResolveInfo info) {
        String appTitle = info.loadLabel(pm)
                .toString()
                .toLowerCase();
        return isMailApp(appTitle);
    }

    public static boolean isMailApp(String title) {
        String lowerTitle = title.toLowerCase();
        // Case-insensitive substring match, so a label such as Email or Mail Client counts.
        return lowerTitle.contains("메일") || lowerTitle.contains("mail");

    }


    /**
     * Reports whether any running task has this app's package as its base activity and holds at
     * least one activity.
     */
    public static boolean isRunningNeoNotes(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for as many tasks as the system will return.
        final List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        if (recentTasks.size() > 0) {
            for (ActivityManager.RunningTaskInfo task : recentTasks) {

                if (task.baseActivity.getPackageName()
                        .equals(context.getPackageName())) {
                    if (task.numActivities > 0) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Reduces connectivity to one of three tags. Wi-Fi wins when both Wi-Fi and mobile are
     * connected, and none is returned when neither is.
     */
    public static String checkNetworkStatus(final Context aContext) {

        ConnectivityManager cm = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isWifiConn = false;
        boolean isMobileConn = false;

        // On Android M and later, every known network is inspected and a type counts as connected
        // if any network of that type is connected. Older versions query each type directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network[] networks = cm.getAllNetworks();
            if (networks != null) {
                for (Network network : networks) {
                    NetworkInfo networkInfo = cm.getNetworkInfo(network);
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        isWifiConn |= networkInfo.isConnected();

                    }
                    else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        isMobileConn |= networkInfo.isConnected();
                    }
                }
            }
        }
        else {
            // The mobile result is null-checked because devices without a cellular radio may
            // report no mobile network info.
            isWifiConn = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                    .isConnected();
            NetworkInfo mobileConnection = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileConnection != null) {
                isMobileConn = mobileConnection.isConnected();
            }

        }

        final int OnWifi = 1;
        final int OnMobile = 2;
        final int NONE = 0;

        int currentStatus = NONE;
        // Wi-Fi is checked first, so it takes precedence over a simultaneous mobile link.
        if (isWifiConn) {
            currentStatus = OnWifi;
        }
        else if (isMobileConn) {
            currentStatus = OnMobile;
        }


        String currentStatusTag = NETWORK_STATE_NONE;
        switch (currentStatus) {
            case NONE:
                currentStatusTag = NETWORK_STATE_NONE;
                break;
            case OnMobile:
                currentStatusTag = NETWORK_STATE_MOBILE;
                break;
            case OnWifi:
                currentStatusTag = NETWORK_STATE_WIFI;
                break;
            default:
                break;
        }

        NLog.d("checkNetworkStatus =" + currentStatusTag);
        return currentStatusTag;
    }


    /**
     * Any exception from the lookup, such as the package being absent, is swallowed and reported
     * as not installed.
     */
    public static boolean isInstalled(Context context, String pkg) {
        boolean installed = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            packageManager.getPackageInfo(pkg, 0);
            installed = true;
        } catch (Exception e) {
        }
        return installed;
    }


    /**
     * Renders a circular HSV color wheel: hue follows the angle around the center and saturation
     * grows with distance, with full brightness. The result is written as a PNG.
     */
    public static void createColorPickerBitmap(Context context, int w, int h) {
        Paint paint = new Paint();

        float density = context.getResources()
                .getDisplayMetrics().density;

        // Cell size in pixels; each color sample covers a cellSize by cellSize block. At density 2
        // it is 1, at density 4 it is 2, and at 1.5 it truncates to 0.
        int cellSize = (int) (0.5f * density);

        paint.setStyle(Paint.Style.FILL);

        // The margin is half of 36 dp on every side; the bitmap is the size of the inner
        // rectangle, w - 2m by h - 2m.
        int startMargin = CommonUtils.dpToPixel(context, 36) / 2;

        Rect r1 = new Rect(startMargin, startMargin, w - startMargin, h - startMargin);

        Bitmap bitmap = Bitmap.createBitmap(w - startMargin * 2, h - startMargin * 2, Bitmap.Config.ARGB_8888);

        int radius = Math.min(r1.width(), r1.height()) / 2;

        // Prevents division by zero below, since a density under 2 makes 0.5 * density truncate to
        // 0.
        if (cellSize == 0 && density < 2) {
            cellSize = 1;
        }

        // Counts of cells across and down. For example, w = h = 600 at density 2 gives a margin of
        // 36, an inner width of 528, cellSize 1, and 528 cells per side.
        int partTotalWidth = r1.width() / cellSize;
        int partTotalHeight = r1.height() / cellSize;

        // Integer division happens before the float store, so 528 cells give a radius of 264
        // cells.
        float radius_total = Math.min(partTotalWidth, partTotalHeight) / 2;

        // The outer 0.3% of the radius forms a thin ring where alpha fades out; for a radius of
        // 264 the opaque part ends at about 263.2.
        float radius_whitePart = radius_total * 0.997f;
        float radius_part = radius_total - radius_whitePart;


        final int colorSpaceSize = partTotalWidth * partTotalHeight;
        int[] paintColors = new int[colorSpaceSize];
        int[] pixels = new int[r1.width() * r1.height()];
        int widthLimit = r1.width();
        int heightLimit = r1.height();


        float[] hsv = {0, 0, 1};
        {
            // x and y are cell offsets from the wheel center. y starts one row above, so the
            // increment at i = 0 puts the first row at -radius_total.
            int x = (int) -radius_total;
            int y = x;

            for (int i = 0; i < colorSpaceSize; i++) {
                // At the start of each row of partTotalWidth cells, x resets to the left edge and
                // y moves down one row.
                if (i % partTotalWidth == 0) {
                    x = (int) -radius_total;
                    y++;
                }
                else {
                    x++;
                }

                // Cells whose distance from the center exceeds radius_total stay transparent,
                // which leaves the corners clear.
                double hypot = Math.sqrt(x * x + y * y);

                if (hypot <= radius_total) {
                    double angle;
                    angle = Math.atan2(y, x);
                    // atan2 gives -180 to 180 degrees, and adding 180 moves the hue into 0 to 360.
                    hsv[0] = (float) (angle / Math.PI * 180) + 180f;
                    // Saturation is 0 at the center, which is white at full value, and reaches 1
                    // at the edge of the opaque part.
                    hsv[1] = (float) ((hypot) / radius_whitePart);

                    int alpha = 255;
                    // In the fade ring, alpha falls linearly from 255 at radius_whitePart to 0 at
                    // radius_total.
                    if (!(hypot <= radius_whitePart)) {
                        alpha = 255 - (int) ((hypot - radius_whitePart) / radius_part * 255f);
                    }

                    paintColors[i] = Color.HSVToColor(alpha, hsv);

                }
                else {
                    paintColors[i] = Color.TRANSPARENT;
                }
            }
        }

        // Expands the per-cell colors to per-pixel colors, with each pixel taking the color of the
        // cell it falls in.
        for (int x = 0; x < widthLimit; x++) {
            int widthIndex = x / cellSize;

            // The area may not divide evenly into cellSize-sized cells, so trailing pixels reuse the
            // last cell.
            if (widthIndex >= partTotalWidth) {
                widthIndex = partTotalWidth - 1;
            }

            for (int y = 0; y < heightLimit; y++) {
                int heightIndex = y / cellSize;
                if (heightIndex >= partTotalHeight) {
                    heightIndex = partTotalHeight - 1;
                }

                // Both buffers are row-major: cell rows are partTotalWidth wide and pixel rows are
                // widthLimit wide.
                int colorForIndex = heightIndex * partTotalWidth + widthIndex;
                int colorIndex = y * widthLimit + x;
                pixels[colorIndex] = paintColors[colorForIndex];
            }
        }
        // Only the inner rectangle's size is filled, which matches the bitmap's dimensions, so the
        // offset is zero.
        bitmap.setPixels(pixels, 0, widthLimit, 0, 0, widthLimit, heightLimit);

        // The bitmap goes to a file named test.png in the public Downloads folder by way of
        // FileUtils.copyFile.
        FileUtils.copyFile(bitmap, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "test.png"));
    }

    /**
     * Classifies a device by the text form of its Bluetooth class: a device with no class, or any
     * class other than the two listed values, counts as a match.
     */
    public static boolean isF110DeviceByBluetoothClass(BluetoothDevice device) {
        // A missing class cannot be compared, so it is treated as a match.
        if (device.getBluetoothClass() == null) {
            return true;
        }

        // The class text is compared exactly, so case or formatting differences make these checks
        // fail and fall through to true.
        if (device.getBluetoothClass()
                .toString()
                .equals("51c")) {
            return false;
        }
        if (device.getBluetoothClass()
                .toString()
                .equals("2510")) {
            return false;
        }

        return true;
    }

}
