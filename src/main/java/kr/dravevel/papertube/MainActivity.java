/*
 * Entry activity that shows a splash fragment, starts PenService and, one second later, swaps in
 * the agreement screen, the permission screen or the main menu. Runtime permissions for location,
 * storage, camera and audio move through a loop. chkPermissions requests the missing ones, and
 * onRequestPermissionsResult either proceeds or shows a dialog offering an in-app retry or the
 * system settings screen. onActivityResult re-checks the grants after the user returns from
 * settings. PrefHelper flags remember earlier denials and the grant state before settings was
 * opened, and these flags link the three methods. successPermission loads the nproj assets into
 * MetadataCtrl and shows the main menu; onDestroy stops the service and disconnects the pen.
 */
package kr.dravevel.papertube;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import kr.dravevel.papertube.fragment.AgreementFragment;
import kr.dravevel.papertube.fragment.MainMenuFragment;
import kr.dravevel.papertube.fragment.PermissionFragment;
import kr.dravevel.papertube.fragment.SettingFragment;
import kr.dravevel.papertube.fragment.SplashFragment;
import kr.dravevel.papertube.service.PenService;
import kr.dravevel.papertube.task.FirmwareManager;
import kr.dravevel.papertube.util.CommonUtils;
import kr.dravevel.papertube.util.PrefHelper;
import kr.dravevel.sdk.metadata.MetadataCtrl;
import kr.dravevel.sdk.pen.PenCtrl;
import kr.dravevel.sdk.util.NLog;

public class MainActivity extends FragmentActivity implements PermissionFragment.ChkPermissionListener {

    /**
     * Request codes: 0x1001 tags the runtime permission request and 0x1002 tags the return from
     * the app settings screen.
     */
    public static final int REQ_GPS_EXTERNAL_CAMERA_RECORD_PERMISSION = 0x1001;
    public static final int REQ_SETTING_PERMISSION = 0x1002;

    private FirebaseAnalytics mFirebaseAnalytics;

    int previous_notification_interrupt_setting = 0;
    /**
     * Set once a runtime permission result has been handled. onActivityResult repeats its dialog
     * only when this is true.
     */
    private boolean isRequestPermission = false;
    /**
     * Armed by the first back press and cleared 2000 ms later, so only a second press inside that
     * window closes the app.
     */
    private boolean mBackPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NLog.d("MainActivity onCreate");
        // Set before super.onCreate, so DEVELOPER_MODE is already in place when fragments are
        // created; BuildConfig.DEBUG is false in this release build.
        PapertubeApplication.DEVELOPER_MODE = BuildConfig.DEBUG;
        super.onCreate(savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        FirmwareManager.getInstance(MainActivity.this).getFwData();

        Bundle bundle = new Bundle();
        // Logs an "app_start" event with an empty bundle on every onCreate, including when the
        // activity is recreated.
        mFirebaseAnalytics.logEvent("app_start", bundle);

        setContentView(R.layout.activity_main);
        // The splash is committed with commitAllowingStateLoss, which skips the
        // IllegalStateException a normal commit throws after the state has been saved. The same
        // applies to the delayed commits below, which may run after that point.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_frame, new SplashFragment());
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commitAllowingStateLoss();


        if (PrefHelper.getInstance(this).isAgreement()) {
            // Below Android 6.0 permissions are granted at install time, so the main menu is shown
            // at once, with no delay.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                successPermission();
            } else {
                int geo = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                int ext = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int cam = checkSelfPermission(Manifest.permission.CAMERA);
                int record = checkSelfPermission(Manifest.permission.RECORD_AUDIO);

                // If any of the four permissions is missing, the splash stays up for 1000 ms and
                // is then replaced by PermissionFragment. That fragment calls back
                // OnChkPermission, which starts the runtime request.
                if (geo == PackageManager.PERMISSION_DENIED || ext == PackageManager.PERMISSION_DENIED || cam == PackageManager.PERMISSION_DENIED || record == PackageManager.PERMISSION_DENIED ) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FragmentTransaction transaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
                            PermissionFragment permissionFragment = new PermissionFragment();
                            permissionFragment.setListener(MainActivity.this);
                            transaction.replace(R.id.fragment_frame, permissionFragment);
                            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            transaction.commitAllowingStateLoss();
                        }
                    }, 1000);
                } else {
                    successPermission();
                }
            }
        } else {
            // Without a recorded agreement, the agreement screen replaces the splash after the
            // same one-second delay. No permission check runs in this branch.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FragmentTransaction transaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_frame, new AgreementFragment());
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.commitAllowingStateLoss();
                }
            }, 1000);
        }

        // The pen service is started on every onCreate, whatever branch was taken above, and
        // stopped again in onDestroy.
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(MainActivity.this, PenService.class);
        startService(serviceIntent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        NLog.d("MainActivity onRestart");
    }

    @Override
    protected void onDestroy() {
        NLog.d("MainActivity onDestroy");
        super.onDestroy();

        Intent serviceIntent = new Intent();
        serviceIntent.setClass(MainActivity.this, PenService.class);
        stopService(serviceIntent);

        //disconnect dot pen
        PenCtrl.getInstance().disconnect();
    }

    /**
     * Requests only the permissions still missing, so the system dialog lists only those. The
     * answer arrives in onRequestPermissionsResult under
     * REQ_GPS_EXTERNAL_CAMERA_RECORD_PERMISSION.
     */
    private void chkPermissions() {
        // android sdk version 23 이상의 device 인 경우는 permission check 시-작
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 인증할 permision 리스트
            int geo = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            int ext = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int cam = checkSelfPermission(Manifest.permission.CAMERA);
            int record = checkSelfPermission(Manifest.permission.RECORD_AUDIO);

            if (geo == PackageManager.PERMISSION_DENIED || ext == PackageManager.PERMISSION_DENIED || cam == PackageManager.PERMISSION_DENIED || record == PackageManager.PERMISSION_DENIED) {
                // 거부한 퍼미션이 있으면 다시 요청

                ArrayList<String> arrayPers = new ArrayList<String>();

                if (geo == PackageManager.PERMISSION_DENIED) {
                    arrayPers.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }

                if (ext == PackageManager.PERMISSION_DENIED) {
                    arrayPers.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                if (cam == PackageManager.PERMISSION_DENIED) {
                    arrayPers.add(Manifest.permission.CAMERA);
                }

                if (record == PackageManager.PERMISSION_DENIED) {
                    arrayPers.add(Manifest.permission.RECORD_AUDIO);
                }

                // requestPermissions takes an array, so the list is copied into one sized to the
                // number of missing permissions (1 to 4).
                String[] permissions = arrayPers.toArray(new String[arrayPers.size()]);
                requestPermissions(permissions, REQ_GPS_EXTERNAL_CAMERA_RECORD_PERMISSION);
            } else {
                // 이미 허가된 퍼미션이면 controller main 호출
                successPermission();
            }
        } else {
            successPermission();
        }
        //android api 23 이상의 permission check 과정 -끝
    }

    /**
     * Loads every file under the assets folder "nproj" into MetadataCtrl as "nproj/<name>", then
     * replaces the current fragment with the main menu. The try wraps the whole loop, so an
     * exception stops the remaining files from loading, but the main menu is still shown.
     */
    private void successPermission() {
        try {
            String[] list = this.getAssets().list("nproj");
            if (list!=null) {
                for (String str:list){
                    MetadataCtrl.getInstance().loadFileAsset(getApplicationContext(),"nproj/"+str);
                    NLog.d("successPermission name="+str);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_frame, new MainMenuFragment());
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commitAllowingStateLoss();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        NLog.d("SplashActivity onRequestPermissionsResult");
        switch (requestCode) {
            case REQ_GPS_EXTERNAL_CAMERA_RECORD_PERMISSION:
                // 3 = not requested, 1 = granted, 0 = denied
                int grantLoc = 3;
                int grantExt = 3;
                int grantCam = 3;
                int grantRec = 3;
                // Matches each returned permission to its own code by name. A permission that was
                // not requested keeps 3, so a cancelled request with empty arrays leaves all four
                // at 3.
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            grantExt =1;
                        } else {
                            grantExt =0;
                        }
                    } else if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            grantLoc = 1;
                        } else {
                            grantLoc = 0;
                        }
                    } else if (permissions[i].equals(Manifest.permission.CAMERA)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            grantCam = 1;
                        } else {
                            grantCam = 0;
                        }
                    } else if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            grantRec = 1;
                        } else {
                            grantRec = 0;
                        }
                    }
                }

                // Combines the four codes with bitwise AND: 1&1=1, 1&3=1 and 3&3=3, while any 0
                // gives 0. So only 1 or 3 means nothing was denied. For example, location granted
                // and storage not requested gives 1&3&3&3 = 1, and success follows.
                int perResult = grantLoc&grantExt&grantCam&grantRec;

                if (perResult ==1 || perResult ==3) {
                    successPermission();
                } else {
                    boolean locShowRequest = false;
                    boolean extShowRequest = false;
                    boolean camShowRequest = false;
                    boolean recShowRequest = false;
                    // shouldShowRequestPermissionRationale returns false once the user has chosen
                    // not to be asked again. Below Android 6.0 the four values simply stay false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        locShowRequest = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
                        recShowRequest = shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
                        extShowRequest = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        camShowRequest = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                    }

                    String msg = getString(R.string.permission_popup_msg);
                    boolean locFlag = false;
                    boolean extFlag = false;
                    boolean camFlag = false;
                    boolean recFlag = false;

                    // A flag is true only if this permission was just denied and the system can
                    // still ask again, or no earlier denial is stored. For example, a second
                    // denial with "don't ask again" has no rationale and a stored denial, so the
                    // flag is false. The stored denials are read here, before the same request
                    // records them below, so they reflect only earlier rounds.
                    if((!locShowRequest && PrefHelper.getInstance(this).getDeniedPermissionLocation()) || grantLoc!=0) {
                        locFlag = false;
                    } else {
                        locFlag = true;
                    }

                    if((!extShowRequest && PrefHelper.getInstance(this).getDeniedPermissionExternal()) || grantExt!=0) {
                        extFlag = false;
                    } else {
                        extFlag = true;
                    }

                    if((!camShowRequest && PrefHelper.getInstance(this).getDeniedPermissionCamera()) || grantCam!=0) {
                        camFlag = false;
                    } else {
                        camFlag = true;
                    }

                    if((!recShowRequest && PrefHelper.getInstance(this).getDeniedPermissionAudio()) || grantRec!=0) {
                        recFlag = false;
                    } else {
                        recFlag = true;
                    }

                    // Adds a line to the message for each denied permission and collects a
                    // comma-separated title list in the order storage, location, camera, audio.
                    // Each denial is also recorded in PrefHelper for the next round.
                    String permissionTitle = "";
                    if(grantExt == 0) {
                        msg += "\n"+getString(R.string.permission_storage_title)+":"+getString(R.string.permission_storage_desc);
                        PrefHelper.getInstance(this).setDeniedPermissionExternal(true);
                        permissionTitle = getString(R.string.permission_external);
                    }
                    if(grantLoc == 0) {
                        msg += "\n"+getString(R.string.permission_location_title)+":"+getString(R.string.permission_location_desc);
                        PrefHelper.getInstance(this).setDeniedPermissionLocation(true);
                        if(permissionTitle.length()==0) {
                            permissionTitle = getString(R.string.permission_location);
                        } else {
                            permissionTitle += ","+getString(R.string.permission_location);
                        }
                    }
                    if(grantCam == 0) {
                        msg += "\n"+getString(R.string.permission_camera_title)+":"+getString(R.string.permission_camera_desc);
                        PrefHelper.getInstance(this).setDeniedPermissionCamera(true);
                        if(permissionTitle.length()==0) {
                            permissionTitle = getString(R.string.permission_camera);
                        } else {
                            permissionTitle += ","+getString(R.string.permission_camera);
                        }
                    }
                    if(grantRec == 0) {
                        msg += "\n"+getString(R.string.permission_record_title)+":"+getString(R.string.permission_record_desc);
                        PrefHelper.getInstance(this).setDeniedPermissionAudio(true);
                        if(permissionTitle.length()==0) {
                            permissionTitle = getString(R.string.permission_audio);
                        } else {
                            permissionTitle += ","+getString(R.string.permission_audio);
                        }
                    }

                    // The collected title list is filled into the closing message string.
                    msg += getString(R.string.permission_popup_msg2,permissionTitle);

                    // If any denied permission can still be asked in-app, the positive button runs
                    // chkPermissions again and the negative one finishes the activity.
                    if(locFlag || extFlag || camFlag || recFlag) {
                        CommonUtils.showAlertPermission(this, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                chkPermissions();
                            }
                        }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }, msg);
                    } else {
                        // Otherwise the grant state is saved before sending the user to settings.
                        // Any code other than 0 counts as granted, so a permission that was not
                        // requested is stored as true. onActivityResult compares its fresh check
                        // against these saved values.
                        PrefHelper.getInstance(this).setPermissionExternalTemp(grantExt!=0 ? true:false);
                        PrefHelper.getInstance(this).setPermissionLocationTemp(grantLoc!=0 ? true:false);
                        PrefHelper.getInstance(this).setPermissionCameraTemp(grantCam!=0 ? true:false);
                        PrefHelper.getInstance(this).setPermissionAudioTemp(grantRec!=0 ? true:false);
                        CommonUtils.showAlertPermission(this, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens this app's system details screen; the user's return lands
                                // in onActivityResult with REQ_SETTING_PERMISSION.
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, REQ_SETTING_PERMISSION);
                            }
                        }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }, msg);
                    }
                }
                // Set after every handled result, whichever dialog was shown.
                isRequestPermission = true;
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        NLog.d("SplashActivity onActivityResult requestCode="+requestCode+";resultCode="+resultCode);

        // Returns before any processing if the activity is already finishing, for example after
        // the dialog's negative button.
        if (isFinishing()) return;
        super.onActivityResult(requestCode, resultCode, data);

        // 권한요청 팝업
        if(requestCode == REQ_SETTING_PERMISSION) {
            boolean grantLoc = false;
            boolean grantExt = false;
            boolean grantCam = false;
            boolean grantRec = false;

            // Below Android 6.0 the four flags stay false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int geo = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                int ext = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int cam = checkSelfPermission(Manifest.permission.CAMERA);
                int record = checkSelfPermission(Manifest.permission.RECORD_AUDIO);

                if (geo == PackageManager.PERMISSION_GRANTED) {
                    grantLoc = true;
                }

                if (ext == PackageManager.PERMISSION_GRANTED) {
                    grantExt = true;
                }

                if (cam == PackageManager.PERMISSION_GRANTED) {
                    grantCam = true;
                }

                if (record == PackageManager.PERMISSION_GRANTED) {
                    grantRec = true;
                }
            }

            boolean permissionExternalTemp = PrefHelper.getInstance(this).getPermissionExternalTemp();
            boolean permissionCameraTemp = PrefHelper.getInstance(this).getPermissionCameraTemp();
            boolean permissionLocationTemp = PrefHelper.getInstance(this).getPermissionLocationTemp();
            boolean permissionAudioTemp = PrefHelper.getInstance(this).getPermissionAudioTemp();

            // With all four granted after the settings visit, the app proceeds to the main menu.
            if(grantLoc && grantExt && grantCam && grantRec) {
                successPermission();
            } else {
                // isDenied becomes true when a permission's state changed during the settings
                // visit and it is now not granted, that is, it was revoked there. Every changed
                // permission also has its stored denial cleared, so the next runtime round treats
                // it as never denied.
                boolean isDenied = false;

                NLog.d("");
                if(grantLoc != permissionLocationTemp) {
                    PrefHelper.getInstance(this).setDeniedPermissionLocation(false);
                    if(!grantLoc) {
                        isDenied = true;
                    }
                }

                if(grantExt != permissionExternalTemp) {
                    PrefHelper.getInstance(this).setDeniedPermissionExternal(false);
                    if(!grantExt) {
                        isDenied = true;
                    }
                }

                if(grantCam != permissionCameraTemp) {
                    PrefHelper.getInstance(this).setDeniedPermissionCamera(false);
                    if(!grantCam) {
                        isDenied = true;
                    }
                }

                if(grantRec != permissionAudioTemp) {
                    PrefHelper.getInstance(this).setDeniedPermissionAudio(false);
                    if(!grantRec) {
                        isDenied = true;
                    }
                }

                // The dialog is repeated only if nothing was revoked in settings and a runtime
                // result was handled earlier in this activity instance. For example, with storage
                // granted and camera denied before the visit, returning with camera still denied
                // changes nothing, so the dialog shows again. Otherwise no dialog appears and the
                // current fragment stays.
                if(!isDenied && isRequestPermission) {
                    String msg = getString(R.string.permission_popup_msg);
                    String permission = "";
                    if(!grantExt) {
                        msg += getString(R.string.permission_splash_external);
                        permission = getString(R.string.permission_external);
                    }

                    if(!grantLoc) {
                        msg += getString(R.string.permission_splash_gps);
                        if(permission.length()==0) {
                            permission = getString(R.string.permission_location);
                        } else {
                            permission += ","+getString(R.string.permission_location);
                        }
                    }

                    if(!grantCam) {
                        msg += getString(R.string.permission_splash_camera);
                        if(permission.length()==0) {
                            permission = getString(R.string.permission_camera);
                        } else {
                            permission += ","+getString(R.string.permission_camera);
                        }
                    }

                    if(!grantRec) {
                        msg += getString(R.string.permission_splash_audio);
                        if(permission.length()==0) {
                            permission = getString(R.string.permission_audio);
                        } else {
                            permission += ","+getString(R.string.permission_audio);
                        }
                    }
                    // The collected permission names are filled into the closing message string,
                    // as in the runtime branch.
                    msg += getString(R.string.permission_popup_msg2,permission);


                    CommonUtils.showAlertPermission(this, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                            // Reopens settings with the same request code, so each return passes
                            // through this check again until everything is granted or the user
                            // cancels.
                            startActivityForResult(intent, REQ_SETTING_PERMISSION);
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }, msg);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        NLog.d("onBackPressed :"+getSupportFragmentManager().getBackStackEntryCount());

        // When the first attached fragment is SettingFragment, the default back handling applies
        // instead of the exit confirmation.
        if(!getSupportFragmentManager().getFragments().isEmpty()) {
            if(getSupportFragmentManager().getFragments().get(0) instanceof SettingFragment) {
                super.onBackPressed();
                return;
            }
        }

        // A second press within 2000 ms of the first finishes the activity. The first press only
        // shows a warning toast and schedules the flag to reset.
        if (mBackPressed) {
            finish();
        } else {
            mBackPressed = true;
            CommonUtils.showToast(this, R.string.warning_exit);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBackPressed = false;
                }
            }, 2000);
        }
    }

    @Override
    public void OnChkPermission() {
        chkPermissions();
    }
}
