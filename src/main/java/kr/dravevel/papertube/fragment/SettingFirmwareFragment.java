/*
 * Shows the connected pen's firmware version next to the version offered by the server, enables an
 * update button only when the server version is numerically higher, and closes itself when the pen
 * disconnects. onCreateView reads the pen's version, sub name and device name from PenCtrl, then
 * asks FirmwareManager for server data with this fragment as listener. onReceiveFwData stores that
 * data and updates the texts and button on the UI thread. The update button passes the stored data
 * to FirmwareUpdateDialog. A broadcast receiver, live from attach to detach, shares the
 * isUpdateDisconnect flag between its power-off and status 4 branches.
 */
package kr.dravevel.papertube.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import kr.dravevel.papertube.R;
import kr.dravevel.papertube.dialog.CommonDialog;
import kr.dravevel.papertube.dialog.FirmwareUpdateDialog;
import kr.dravevel.papertube.task.FirmwareManager;
import kr.dravevel.papertube.util.PrefHelper;
import kr.dravevel.sdk.pen.PenCtrl;
import kr.dravevel.sdk.pen.bluetooth.lib.ProtocolNotSupportedException;
import kr.dravevel.sdk.util.NLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the FirmwareManager listener that receives server firmware data and as the click handler
 * for the update button.
 */
public class SettingFirmwareFragment extends DialogFragment implements FirmwareManager.FwDataListener, View.OnClickListener {
    public static String TAG = "setting_firmware";

    private Button button_back;

    private final String firmDir = Environment.getExternalStorageDirectory() + "/dravevel/firmware";
    private FirmwareManager.FirmwareData firmwareData;

    private TextView curr_ver_textView, server_ver_textView;
    private String currFirmVer = null;
    private TextView device_name_textView;
    private TextView detail_textView;
    private TextView btn_update;

    /**
     * Set when a status 100 broadcast reports power-off reason 2, and cleared by the next status 4
     * broadcast, which is then ignored instead of showing the disconnect notice.
     */
    boolean isUpdateDisconnect = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The translucent full-screen theme without a title bar makes this dialog fragment cover
        // the whole screen like a page.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration here and unregistration in onDetach must stay paired: unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        IntentFilter intentFilter = new IntentFilter("kr.dravevel.papertube.broadcast.action.connection");
        getActivity().registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(mReceiver);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting_firmware, container, false);

        button_back = rootView.findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the back stack entry that was added when this screen was shown.
                getFragmentManager().popBackStack();
            }
        });

        curr_ver_textView = rootView.findViewById(R.id.curr_ver_textView);
        server_ver_textView = rootView.findViewById(R.id.server_ver_textView);

        // 현재 펌웨어 버전
        try {
            // If PenCtrl throws ProtocolNotSupportedException, currFirmVer stays null, the label
            // keeps its layout text, and updateCheckVer later returns false for it.
            currFirmVer = PenCtrl.getInstance().getFirmwareVer();

            if (currFirmVer == null || currFirmVer.length() == 0)
                curr_ver_textView.setText(R.string.setting_firmware_unknown);
            else
                curr_ver_textView.setText("V" + currFirmVer);
        } catch (ProtocolNotSupportedException e) {
            e.printStackTrace();
        }

        detail_textView = rootView.findViewById(R.id.detail_textView);

        btn_update = rootView.findViewById(R.id.btn_update);
        // Stays disabled until onReceiveFwData finds a server version higher than the pen's.
        btn_update.setEnabled(false);
        btn_update.setOnClickListener(this);

        // 펜모델
        String penModel = "";
        String connectDeviceName = null;
        try {
            // On ProtocolNotSupportedException penModel stays "" and connectDeviceName stays null,
            // and that null name is still passed to getFwData below.
            penModel = PenCtrl.getInstance().getConnectSubName();
            connectDeviceName = PenCtrl.getInstance().getConnectDeviceName();
        } catch (ProtocolNotSupportedException e) {
            e.printStackTrace();
        }
        device_name_textView = rootView.findViewById(R.id.device_name_textView);
        device_name_textView.setText(penModel);

        FirmwareManager fw = FirmwareManager.getInstance(getContext());
        // The answer comes back through onReceiveFwData, which fills in the server version and the
        // button state.
        fw.getFwData(connectDeviceName, this);

        return rootView;
    }

    @Override
    public void onReceiveFwData(final FirmwareManager.FirmwareData firmwareData) {
        // Stored before the activity check, so the field holds the latest data even when the UI
        // update is skipped.
        this.firmwareData = firmwareData;

        if (getActivity() == null) return;

        if (!getActivity().isFinishing()) {
            // runOnUiThread lets this callback come from any thread while the view changes below
            // still run on the main thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (SettingFirmwareFragment.this.firmwareData == null) {
                        // A null result resets the stored firmware check time to 0 and the cached
                        // firmware JSON to an empty string before the screen reports no update.
                        PrefHelper.getInstance(getContext()).setFWCheckTime(0);
                        PrefHelper.getInstance(getContext()).setFWJson("");

                        // 서버 펌웨어 값이 NULL 임.
                        server_ver_textView.setText(R.string.setting_firmware_unknown);
                        detail_textView.setText(R.string.setting_firmware_no_update);
                        btn_update.setEnabled(false);
                        return;
                    }

                    server_ver_textView.setText("V" + SettingFirmwareFragment.this.firmwareData.version);

                    // currFirmVer can still be null here if the pen query failed, which
                    // updateCheckVer treats as no update.
                    boolean checkUpdateVer = updateCheckVer(currFirmVer, SettingFirmwareFragment.this.firmwareData.version);
                    if (checkUpdateVer == false) {
                        // 펜이 최신버전이거나 서버파일이 최신이 아님.
                        detail_textView.setText(R.string.setting_firmware_no_update);
                        btn_update.setEnabled(false);
                    } else {
                        // 펜이 업데이트가 필요함.
                        detail_textView.setText(R.string.setting_firmware_need_update);
                        btn_update.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Returns true only when both strings are non-empty, both parse as floats and the pen value is
     * strictly smaller than the server value.
     */
    public boolean updateCheckVer(String currPenVer, String serverVer) {
        // 업데이트 조건설명
        // 펜의 펌웨어 버전이 Low Version 인 경우 예) 서버 : 1.72, 펜 : 1.62 인 경우 업데이트 가능
        // 펜의 펌웨어 버전이 같거나 높으면 업데이트 불가능 예) 서버 : 1.72, 펜 : 1.72 or 1.78 은 업데이트 불가능
        if ((TextUtils.isEmpty(currPenVer)) || TextUtils.isEmpty(serverVer)) { // 문자열 NULL 또는 빈값임
            return false;
        } else { // 펜버전 & 서버버전 문자열 있음
            try { // float 비교
                // Versions compare as decimal numbers: pen "1.62" and server "1.72" give true,
                // while "1.72" against "1.72" gives false. "1.10" parses to 1.1 and so counts as
                // lower than "1.9". A string such as "1.7.2" throws NumberFormatException and
                // returns false.
                float floatPen = Float.parseFloat(currPenVer); // String 값을 Float 타입으로 변환
                float floatServer = Float.parseFloat(serverVer);
                if (floatPen < floatServer) {
                    return true;
                } else {
                    return false;
                }
            } catch (NumberFormatException ex) {
                return false;
            }
        }
    }

    private void updateFirmware() {
        FirmwareUpdateDialog.OnDismissListener listener = new FirmwareUpdateDialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog, boolean isOk) {
                if (isOk) {
                    // Only a positive result from the update dialog closes this screen; otherwise
                    // it stays open.
                    dismiss();
                }
            }
        };
        // The update button is enabled only in the branch that has already checked firmwareData
        // for null, so a click sends non-null data.
        FirmwareUpdateDialog.showDlg(getFragmentManager(), firmwareData, listener);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_update:
                updateFirmware();
                break;

            case R.id.button_back:
                getFragmentManager().popBackStack();
                break;
        }
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // 연결요청
            if (action.equals("kr.dravevel.papertube.broadcast.action.connection")) {
                int status = intent.getIntExtra("kr.dravevel.papertube.broadcast.extra.status", -1);

                // Status 100 carries a JSON string whose "poweroff_reason" is logged; reason 2
                // arms the flag. Unparsable content or a missing key only prints a stack trace.
                if (status == 100) {
                    String content = intent.getStringExtra("kr.dravevel.papertube.broadcast.extra.content");
                    try {
                        JSONObject json = new JSONObject(content);
                        int reason = json.getInt("poweroff_reason");
                        NLog.d("EVENT_POWER_OFF reason=" + reason);
                        if (reason == 2) {
                            isUpdateDisconnect = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (status == 4) {
                    // Exactly one status 4 after a reason-2 power-off is swallowed, and the flag
                    // is reset so a later status 4 shows the notice again.
                    if (isUpdateDisconnect) {
                        isUpdateDisconnect = false;
                        return;
                    }
                    // 펜 연결이 해제되면 안내 후 화면을 닫음
                    String msg = getString(R.string.d_pen_disconnect);
                    // Shown through the child fragment manager; dismissing the notice also
                    // dismisses this firmware screen.
                    CommonDialog commonDialog = CommonDialog.showDlg(getChildFragmentManager(), msg, getString(R.string.ok), null);
                    commonDialog.setOnDismissListener(new CommonDialog.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dismiss();
                        }
                    });
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
