/*
 * Shows a full-screen dialog that finds a nearby pen over Bluetooth LE and hands it to the pen
 * controller to connect, then reacts to the controller's broadcasts. A tap on connect or register
 * checks Bluetooth and GPS. When either is off, the user is sent to the system enable or location
 * screen, and the result of that screen resumes the scan. A scan result stronger than -70 dBm
 * stops scanning and calls onFoundDevice, which connects through PenCtrl. Status, firmware and
 * password broadcasts arrive through mReceiverConnectState, which is registered in onAttach and
 * removed in onDetach, and they drive the animations, the password prompt and dismissal. A classic
 * discovery path with its own receiver and restart counter also leads to onFoundDevice.
 */
package kr.dravevel.papertube.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kr.dravevel.papertube.MainViewActivity;
import kr.dravevel.papertube.R;
import kr.dravevel.papertube.util.CommonUtils;
import kr.dravevel.papertube.util.Constants;
import kr.dravevel.sdk.pen.MultiPenCtrl;
import kr.dravevel.sdk.pen.PenCtrl;
import kr.dravevel.sdk.pen.bluetooth.BLENotSupportedException;
import kr.dravevel.sdk.pen.bluetooth.BTLEAdt;
import kr.dravevel.sdk.util.NLog;
import kr.dravevel.sdk.util.UuidUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PenConnectFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Shared pen controller singleton, fetched in onCreate; every connect, disconnect, password
     * and status call in this dialog goes through it.
     */
    private PenCtrl mPenCtrl;

    /**
     * Both UUIDs serve as scan filters and also pick the protocol version passed to connect: a
     * record advertising ServiceUuidV5 selects VER_5, and any other record selects VER_2.
     */
    public final static UUID ServiceUuidV2 = UUID.fromString("000019F1-0000-1000-8000-00805F9B34FB");
    public final static UUID ServiceUuidV5 = UUID.fromString("4f99f138-9d53-5bfa-9e50-b147491afe68");

    /**
     * Set when stopPenDiscovery cancels discovery, so the finished broadcast that follows does not
     * start another round.
     */
    private boolean mDiscoveryInterrupted = false;
    /**
     * Counts discovery rounds started since the last reset; the finished handler stops restarting
     * once it reaches 2.
     */
    private int mDiscoveryCount = 0;

    private EditText input_password_text;
    private TextView password_txt;
    private TextView password_txt2;
    /**
     * True from a password request until the connection is authorized; while it is true,
     * dismissing the dialog disconnects the pen.
     */
    private boolean isPasswordOn = false;
    /**
     * Attempt counters from the last password request; their difference is the number of tries
     * left shown to the user.
     */
    private int mRetryCount = 0;
    private int mResetCount = 0;
    /**
     * Pen firmware version taken from status 16 and reported with the connect analytics event; it
     * stays empty if that status has not arrived.
     */
    private String fwVer = "";
    /**
     * Set on the last-try prompt for protocol version 1 pens; a later request whose retry count is
     * 0 then closes the dialog instead of prompting again. Authorization and disconnect clear it.
     */
    private boolean readyReset = false;

    private ImageView icon_pen;
    private ImageView icon_spin;
    private Button button_connect;
    private Button button_register;
    private LinearLayout connect_layout;
    private RelativeLayout layout_fragment;

    private LinearLayout layout_connect;
    private RelativeLayout layout_password;

    private ScanSettings mScanSetting;
    private ScanSettings mScanLowPowerSetting;
    /**
     * Service filters for the LE scan; startLeScan appends both UUID filters each time it scans.
     */
    private List<ScanFilter> mScanFilters = new ArrayList<>();
    /**
     * Obtained lazily in startLeScan and reused by penStopScan, which needs the same scanner and
     * callback to stop the scan.
     */
    private BluetoothLeScanner mBluetoothLeScanner;

    /**
     * Uses a title-less translucent full-screen theme so the dialog covers the screen, and caches
     * the pen controller before any view or receiver needs it.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setStyle( STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen );
        mPenCtrl = PenCtrl.getInstance();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
        View view = inflater.inflate( R.layout.fragment_pen_connect, container, false );
        findViewById(view);
        return view;
    }

    /**
     * 뷰 정의
     */
    private void findViewById( View view ){
        // Binds views and listeners; a tap on layout_fragment closes the dialog, while the
        // password and touch areas keep their own handling.
        connect_layout = view.findViewById( R.id.connect_layout );
        layout_connect = view.findViewById(R.id.layout_connect);
        layout_password = view.findViewById( R.id.layout_password );
        layout_password.setOnClickListener(this);
        // Consumes every touch on this area and stops parents from intercepting it, so those
        // touches are not handled by the views behind it.
        view.findViewById( R.id.touch_layout ).setOnTouchListener( new View.OnTouchListener()  {
            @Override
            public boolean onTouch( View v, MotionEvent event ){
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        });

        input_password_text = view.findViewById( R.id.input_password_text );
        input_password_text.setTransformationMethod( new PasswordTransformationMethod() );
        input_password_text.setOnEditorActionListener( new TextView.OnEditorActionListener()  {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ){
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    // The password is sent only when Done is pressed with exactly four characters;
                    // any other length is ignored and the prompt stays open.
                    if (v.getText().length() == 4 ) {
                        mPenCtrl.inputPassword( v.getText().toString() );
                    }
                }
                // Returning false lets the keyboard's default Done handling still run.
                return false;
            }
        });
        password_txt = view.findViewById( R.id.password_txt );
        password_txt2 = view.findViewById( R.id.password_txt2 );
        layout_fragment = view.findViewById( R.id.layout_fragment );
        layout_fragment.setOnClickListener( this );

        icon_pen = view.findViewById( R.id.icon_pen );
        icon_spin = view.findViewById( R.id.pen_oval );

        button_connect = view.findViewById( R.id.button_connect );
        button_connect.setOnClickListener( this );

        button_register = view.findViewById( R.id.button_register );
        button_register.setOnClickListener( this );
    }

    // region onClick 클릭리스너
    @Override
    public void onClick( View v )
    {
        // Connect and register both start the LE scan; they differ only in how the Bluetooth
        // enable request is made.
        switch( v.getId() )
        {
            case R.id.button_connect:
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // A null adapter or Bluetooth off sends the user to the system enable request;
                // its request code resumes the scan in onActivityResult.
                if( mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() ){
                    Intent intent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE );
                    startActivityForResult( intent, MainViewActivity.REQUEST_BLUETOOTH_ENABLE );
                } else {
                    startLeScan();
                }
                break;
            case R.id.button_register:
                BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
                // Here the enable request is not started for a result, so after Bluetooth is
                // turned on the user must tap again to scan.
                if( mBtAdapter == null || !mBtAdapter.isEnabled() ) {
                    Intent btOnIntent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE );
                    startActivity( btOnIntent );
                } else {
                    startLeScan();
                }
                break;
            case R.id.layout_fragment:
                // The keyboard opened for the password field is hidden before the dialog closes.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
                imm.hideSoftInputFromWindow( input_password_text.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
                dismiss();
                break;
            case R.id.layout_password:
                // initPassword has an empty body, so this only moves focus to the password area.
                layout_password.requestFocus();
                initPassword();
                break;
        }
    }
    // endregion

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ){
        super.onActivityResult( requestCode, resultCode, data );
        
        NLog.d( "requestCode=" + requestCode + "resultCode=" + resultCode );
        
        // The Bluetooth enable request and the location settings screen both resume
        // the scan only if the precondition now holds.
        if( requestCode == MainViewActivity.REQUEST_BLUETOOTH_ENABLE ) {
            if( resultCode == Activity.RESULT_OK ) {
                startLeScan();
            }
        } else if(requestCode == MainViewActivity.REQUEST_ENABLE_LOCATION){
            // Only the GPS provider is checked, matching checkLocation; if it is still off, the
            // user must tap connect again.
            LocationManager manager = (LocationManager)getActivity().getSystemService( getContext().LOCATION_SERVICE );
            if(manager!=null && manager.isProviderEnabled( LocationManager.GPS_PROVIDER )){
                startLeScan();
            }
        }
    }

    /**
     * Listens for connection, password request and illegal password broadcasts for as long as the
     * fragment is attached; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
     */
    @Override
    public void onAttach( Context context ){
        IntentFilter filter = new IntentFilter( "kr.dravevel.papertube.broadcast.action.connection" );
        filter.addAction( "kr.dravevel.papertube.broadcast.action.password_request" );
        filter.addAction( "kr.dravevel.papertube.broadcast.action.password_illegal" );

        ContextCompat.registerReceiver( getContext(), mReceiverConnectState, filter, ContextCompat.RECEIVER_NOT_EXPORTED );
        super.onAttach( context );
    }

    @Override
    public void onDetach(){
        // Pairs with the registration in onAttach; unregistering a receiver that is not registered
        // throws.
        getContext().unregisterReceiver( mReceiverConnectState );

        // A value of 3 is at or above the limit of 2 checked when discovery finishes, so a round
        // ending after detach does not start another.
        mDiscoveryCount = 3;
        super.onDetach();
    }
    
    // --------------------------------------------------------------------------------------------
    // Connect animation
    /**
     * 연결 애니메이션을 시작한다.
     */
    private void startConnectAni(){
        icon_pen.setBackgroundResource( R.drawable.pen_turnon_02 );
        Animation animation = AnimationUtils.loadAnimation( getContext(), R.anim.rotation_infinite );
        icon_spin.startAnimation( animation );
    }

    /**
     * 연결 애니메이션을 종료한다.
     */
    private void stopConnectAni(){
        icon_pen.setBackgroundResource( R.drawable.pen_image );
        icon_spin.clearAnimation();
    }

    // 등록 애니메이션을 시작한다.
    private void startRegisterAni(){
        icon_pen.setBackgroundResource( R.drawable.pen_register_ani );
        // The cast requires pen_register_ani to be an animation-list drawable; starting it runs
        // the frame animation while icon_spin rotates.
        AnimationDrawable anim = (AnimationDrawable)icon_pen.getBackground();
        anim.start();

        Animation animation = AnimationUtils.loadAnimation( getContext(), R.anim.rotation_infinite );
        icon_spin.startAnimation( animation );
    }

    private void stopRegisterAni(){
        // Same reset as stopConnectAni: the static pen image and no rotation.
        icon_pen.setBackgroundResource( R.drawable.pen_image );
        icon_spin.clearAnimation();
    }
    // --------------------------------------------------------------------------------------------
    // End

    // --------------------------------------------------------------------------------------------
    // Scan pen
    private void startLeScan()
    {
        // Scans only when the adapter exists, is enabled and yields a scanner, and GPS is on.
        // Missing GPS shows the location alert instead, while a missing adapter or scanner asks
        // the user to enable Bluetooth.
        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothLeScanner == null){
            // getBluetoothLeScanner returns null while Bluetooth is off; once a scanner is
            // obtained it is kept.
            mBluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        }
        if( mBtAdapter != null && mBtAdapter.isEnabled() && mBluetoothLeScanner != null )
        {
            if(checkLocation() == true ) {
                startConnectAni();
                // Low-latency mode with zero report delay delivers each advertisement to
                // onScanResult right away instead of in batches.
                mScanLowPowerSetting = new ScanSettings.Builder().setScanMode( ScanSettings.SCAN_MODE_LOW_LATENCY ).setReportDelay( 0 ).build();

                ScanFilter scanFilter2 = new ScanFilter.Builder().setServiceUuid( new ParcelUuid( ServiceUuidV2 ) ).build();
                ScanFilter scanFilter5 = new ScanFilter.Builder().setServiceUuid( new ParcelUuid( ServiceUuidV5 ) ).build();
                mScanFilters.add( scanFilter2 );
                mScanFilters.add( scanFilter5 );
                // Results keep arriving in mScanCallback until penStopScan runs, either from
                // onFoundDevice or from onDismiss.
                mBluetoothLeScanner.startScan( mScanFilters, mScanLowPowerSetting, mScanCallback);
            }
        } else {
            // This request returns to onActivityResult with REQUEST_BLUETOOTH_ENABLE, which
            // retries the scan on RESULT_OK.
            Intent intent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE );
            startActivityForResult( intent, MainViewActivity.REQUEST_BLUETOOTH_ENABLE );
        }
    }

    /**
     * GPS 사용 여부를 확인하고, 꺼져 있으면 위치 설정 화면으로 안내한다.
     */
    private boolean checkLocation(){
        LocationManager manager = (LocationManager)getActivity().getSystemService( getContext().LOCATION_SERVICE );
        // Only the GPS provider counts; a device with only network location enabled still gets the
        // alert.
        if(manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER) == true){
            return true;
        } else {
            // The alert's button opens location settings; on return, onActivityResult checks GPS
            // again and restarts the scan if it is on.
            CommonUtils.showAlert( getContext(), getString( R.string.check_gps_msg ), getString( R.string.ok ), new DialogInterface.OnClickListener()  {
                @Override
                public void onClick( DialogInterface dialogInterface, int i ){
                    Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                    startActivityForResult( intent, MainViewActivity.REQUEST_ENABLE_LOCATION );
                }
            } );
            // false tells startLeScan to skip both the scan and the animation for now.
            return false;
        }
    }

    private void penStopScan(){
        // With Bluetooth off the scan has already ended, and stopScan would throw.
        if(mBluetoothLeScanner != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            mBluetoothLeScanner.stopScan( mScanCallback );
        }
    }

    /**
     * BluetoothAdapter discovery 시작
     */
    private void startPenDiscovery(){
        // A discovery that is already running is left alone and not counted; each new round
        // registers mReceiverDiscovery, which unregisters itself when the round finishes.
        if( BluetoothAdapter.getDefaultAdapter().isDiscovering() == false ){
            mDiscoveryInterrupted = false;
            mDiscoveryCount++;

            IntentFilter filter = new IntentFilter();
            filter.addAction( BluetoothDevice.ACTION_FOUND );
            filter.addAction( BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED );
            filter.addAction( BluetoothAdapter.ACTION_DISCOVERY_FINISHED );
            filter.addAction( BluetoothAdapter.ACTION_DISCOVERY_STARTED );
            getContext().registerReceiver( mReceiverDiscovery, filter );
            BluetoothAdapter.getDefaultAdapter().startDiscovery();
        }
    }

    /**
     * BluetoothAdapter discovery 종료
     */
    private void stopPenDiscovery(){
        // Cancelling marks the round as interrupted and resets the count, so the finished
        // broadcast that follows neither restarts discovery nor reports failure.
        if( BluetoothAdapter.getDefaultAdapter().isDiscovering() == true ){
            mDiscoveryInterrupted = true;
            mDiscoveryCount = 0;
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
    }

    /**
     * 펜을 찾았다.
     */
    private void onFoundDevice( String sppAddress ){
        // Classic-only path: with no LE address, onFoundDevice connects over SPP with LE mode off.
        onFoundDevice( sppAddress, null, null );
    }

    /**
     * 펜을 찾았다.
     */
    private void onFoundDevice( String sppAddress, String leAddress, BTLEAdt.UUID_VER version ){
        // Both searches stop before connecting so that further results do not start a second
        // connection attempt.
        stopPenDiscovery();
        penStopScan();

        // Even when the pen status is 4 and no connection is tried, discovery and scanning have
        // already been stopped.
        if(mPenCtrl.getPenStatus() == 4) return;

        NLog.i("CONNECTION TRY sppAddress: " + sppAddress + " / leAddress:" + ((leAddress == null) ? "" : leAddress) );
        try {
            // The LE address decides the transport: when it is null only the SPP address is used;
            // otherwise both addresses, the UUID version and the app constants go to the LE
            // connect.
            if(leAddress == null) {
                mPenCtrl.setLeMode(false);
                mPenCtrl.connect(sppAddress);
            } else {
                mPenCtrl.setLeMode(true);
                mPenCtrl.connect(sppAddress, leAddress, version, Constants.APP_TYPE_FOR_PEN, Constants.REQ_PROTOCOL_VER );
            }
        } catch( BLENotSupportedException e ){
            // The exception is only printed; onFailedConnect is not called from here.
            e.printStackTrace();
        }
    }
    // --------------------------------------------------------------------------------------------
   // End

    /**
     * 펜 연결 성공
     */
    private void onFinishConnect(){
        // Reached from status 5 once the pen is authorized; dismissing runs onDismiss, which stops
        // the scan.
        dismiss();
    }

    /**
     * 펜 연결 실패
     */
    private void onFailedConnect(){
        // Resets the animation and relabels the connect button, so the next tap runs the whole
        // scan again.
        stopConnectAni();
        button_connect.setText( R.string.try_again );
    }

    /**
     * 펜 자동 등록 실패시 실행
     */
    private void onFailRegister(){
        // Called when discovery has finished twice in a row without being interrupted.
        stopRegisterAni();
    }

    private void onDisconnected(){
    }

    @Override
    public void onDismiss( DialogInterface dialog ){
        
        // A connection that is still waiting for a password is disconnected when the dialog
        // closes.
        if( isPasswordOn == true ) {
            mPenCtrl.disconnect();
        }
        // A scan still looking for a pen ends with the dialog.
        penStopScan();
        super.onDismiss( dialog );
    }
    
    private void initPassword(){
    }
    
    /**
     * Receives classic discovery broadcasts while a round runs; it is registered in
     * startPenDiscovery and removed on the finished broadcast.
     */
    private final BroadcastReceiver mReceiverDiscovery = new BroadcastReceiver(){
        @Override
        public void onReceive( Context context, Intent intent ){
            String action = intent.getAction();
            // When discovery finds a device
            if( BluetoothDevice.ACTION_FOUND.equals(action) == true ){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing RSSI defaults to Short.MIN_VALUE, which never passes the -70 check
                // below.
                short rssi = intent.getShortExtra( BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE );
                NLog.i("DeviceInfo:  " + device.getName() + "/" + device.getAddress() + "/" + rssi);

                // Devices whose address CommonUtils does not accept as a pen are ignored before
                // the signal check.
                if( CommonUtils.isNeoPenDevice(device.getAddress()) == false ) {
                    NLog.w("IS NOT NeoPen Device: " + device.getName() + ", " + device.getAddress());
                    return;
                }

                // Only strong signals connect: -65 dBm passes, while -70 and -75 do not.
                if( rssi > -70 ) {
                    onFoundDevice( device.getAddress() );
                }
            } else if( BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action) == true ){
                NLog.d( "Broadcast Pen Discovery started" );
            } else if( BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) == true ){
                NLog.d( "Broadcast Pen Discovery finished" );
                // Unregistering can throw if the receiver is already gone; the error is only
                // printed and the restart logic still runs.
                try {
                    getContext().unregisterReceiver( mReceiverDiscovery );
                } catch( Exception e ){
                    e.printStackTrace();
                }

                // Pen 디스커버리가 예기치 않게 종료되었을 때, 재시작해준다.
                if( mDiscoveryInterrupted == false ){
                    // Example: round one ends uninterrupted with count 1 and restarts as round
                    // two; when that round ends with count 2, the count resets to 0 and
                    // onFailRegister runs.
                    if( mDiscoveryCount >= 2 ){
                        mDiscoveryCount = 0;
                        onFailRegister();
                    } else {
                        startPenDiscovery();
                    }
                }
            } else if( BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action) == true ){
                NLog.d( "Broadcast Bluetooth connection state changed: " );
            }
        }
    };

    /**
     * Handles each LE advertisement that matches the service filters. Only LE or dual-mode devices
     * that MultiPenCtrl reports as available, that pass the pen address check and that are
     * stronger than -70 dBm lead to a connect.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            // The SPP address is derived from the raw scan record bytes, not from the device's LE
            // address, and it is this address that the availability and pen checks use.
            String sppAddress = UuidUtil.changeAddressFromLeToSpp( result.getScanRecord().getBytes() );
            NLog.d( "ScanCallback onScanResult device=" + device.getType() + ",Name:" + device.getName() + "Address:" + device.getAddress() + ":sppAddress:" + sppAddress + ",result:" + result.toString() );

            if( device.getType() == BluetoothDevice.DEVICE_TYPE_LE || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL){
                try {
                    // Availability is checked before the pen check; a BLENotSupportedException
                    // from it skips this result after printing.
                    boolean isAvailable = MultiPenCtrl.getInstance().isAvailableDevice(sppAddress);

                    if( CommonUtils.isNeoPenDevice(sppAddress) == false ) {
                        NLog.w("IS NOT NeoPen Device: " + device.getName() + ", " + device.getAddress());
                        return;
                    }

                    if( isAvailable ) {
                        List<ParcelUuid> uuidList = result.getScanRecord().getServiceUuids();
                        // VER_2 is the default; the loop switches to VER_5 when any advertised
                        // service UUID prints the same as ServiceUuidV5.
                        BTLEAdt.UUID_VER uuidVer = BTLEAdt.UUID_VER.VER_2;
                        for(ParcelUuid uuid: uuidList){
                            if(uuid.toString().equals(ServiceUuidV5.toString())){
                                uuidVer = BTLEAdt.UUID_VER.VER_5;
                                UuidUtil.getColorCodeFromUUID( result.getScanRecord().getBytes() );
                                break;
                            }
                        }

                        int rssi = result.getRssi();
                        NLog.i("DeviceInfo:  " + device.getName() + "/" + device.getAddress() + "/" + rssi);

                        if( rssi > -70 ){
                            // The LE address is passed along with the SPP address, so
                            // onFoundDevice takes the LE connect path.
                            onFoundDevice( sppAddress, device.getAddress(), uuidVer );
                        }
                    }
                } catch (BLENotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }

        // With a report delay of 0 results are not batched, so this only calls the default
        // implementation.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }
    };

    /**
     * 펜 브로드캐스트 리시버
     */
    private BroadcastReceiver mReceiverConnectState = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ){
            String action = intent.getAction();
            if( "kr.dravevel.papertube.broadcast.action.connection".equals( action ) == true ){
                // A missing status extra becomes -1, which matches no case and is ignored.
                int command = intent.getIntExtra( "kr.dravevel.papertube.broadcast.extra.status", -1 );
                String content = intent.getStringExtra( "kr.dravevel.papertube.broadcast.extra.content" );
                switch (command) {
                    case 1:
                        NLog.d( "Broadcast Pen connection try" );
                        break;
                    case 2:
                        NLog.d( "Broadcast Pen connection success" );
                        break;
                    case 5:
                        // Authorization ends the password phase, so isPasswordOn is cleared before
                        // onFinishConnect dismisses the dialog and onDismiss runs.
                        readyReset = false;
                        isPasswordOn = false;
                        NLog.d( "Broadcast Pen connection Authorized" );

                        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                        // The connected address from PenCtrl is looked up on the adapter to get
                        // the device name for the analytics event.
                        BluetoothDevice btDevice = btAdapter.getRemoteDevice(mPenCtrl.getConnectedDevice());
                        String btId = btDevice.getName();

                        Bundle bundle = new Bundle();
                        bundle.putString("mac", mPenCtrl.getConnectedDevice());
                        bundle.putBoolean("is_connecting", true);
                        // fwVer holds whatever status 16 last stored, or an empty string if none
                        // has arrived.
                        bundle.putString("firmware", fwVer);
                        bundle.putString("bt_id", btId);
                        FirebaseAnalytics.getInstance(getContext()).logEvent("pen_connect", bundle);

                        onFinishConnect();
                        break;
                    case 3:
                        NLog.e( "Broadcast Pen connection failure" );

                        // Status 3 leaves the dialog open and lets the user retry with the connect
                        // button.
                        onFailedConnect();
                        break;
                    case 4:
                        // A disconnect clears readyReset, so a later password request with retry
                        // count 0 shows the first prompt again.
                        readyReset = false;
                        NLog.w( "Broadcast Pen connection disconnected" );

                        onDisconnected();
                        break;
                    case 84:
                        // 다른 앱으로 안내한다. 패키지명을 읽지 못하면 빈 문자열을 넘긴다.
                        String packageName;
                        try {
                            JSONObject json = new JSONObject(content);
                            packageName = json.getString("packageName");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            packageName = "";
                        }
                        CommonUtils.showBTAlertGoApp(context, packageName);
                        break;
                    case 16:
                        try {
                            JSONObject json = new JSONObject(content);
                            // On malformed JSON or a missing key, fwVer keeps its previous value.
                            fwVer = json.getString("pen_fw_version");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            } else if( "kr.dravevel.papertube.broadcast.action.password_illegal".equals( action ) == true ){
                // The illegal password broadcast warns with a toast and then calls the empty
                // initPassword, so the prompt stays as it is.
                CommonUtils.showToast( getContext(), R.string.set_password_no_zero );
                initPassword();
            } else if( "kr.dravevel.papertube.broadcast.action.password_request".equals( action ) == true ){
                // The retry count defaults to 0 and the reset count to 10 when the extras are
                // absent.
                mRetryCount = intent.getIntExtra( "kr.dravevel.papertube.broadcast.extra.arg1", 0 );
                mResetCount = intent.getIntExtra( "kr.dravevel.papertube.broadcast.extra.arg2", 10 );
                
                NLog.d("ACTION_PASSWORD_REQUEST mRetryCount=" + mRetryCount + ",mResetCount=" + mResetCount);
                // Marks the connection as awaiting a password and switches the dialog from the
                // connect view to the password view.
                isPasswordOn = true;

                layout_connect.setVisibility( View.GONE );
                layout_password.setVisibility( View.VISIBLE );

                initPassword();

                // Tries left is mResetCount minus mRetryCount. With 10 and 10 it is 0 and the
                // dialog closes; 10 and 0 gives the first prompt; 10 and 9 leaves one try; 10 and
                // 3 shows 7 tries left.
                if( mResetCount - mRetryCount == 0 ){
                    dismiss();
                } else {
                    if( mRetryCount == 0 ){
                        // A retry count of 0 after readyReset was set on a last-try prompt closes
                        // the dialog instead of showing the first prompt.
                        if( readyReset == true ){
                            dismiss();
                        } else {
                            password_txt.setText( R.string.password_first_1 );
                            password_txt.setTextColor( getResources().getColor( R.color.password_default ) );
                            password_txt2.setText( R.string.password_first_2 );
                            password_txt2.setTextColor( getResources().getColor( R.color.password_default ) );
                        }
                    } else if( mResetCount - mRetryCount == 1 ){
                        // One try left: both lines switch to red warning text.
                        password_txt.setText( R.string.password_last_1 );
                        password_txt.setTextColor( getResources().getColor( R.color.password_red ) );
                        password_txt2.setText( R.string.password_last_2 );
                        password_txt2.setTextColor( getResources().getColor( R.color.password_red ) );
                        // Only pens reporting protocol version 1 set readyReset.
                        if( mPenCtrl.getProtocolVersion() == 1 ) {
                            readyReset = true;
                        }
                    } else {
                        password_txt.setText( R.string.password_try_1 );
                        password_txt.setTextColor( getResources().getColor( R.color.password_default ) );
                        // The remaining tries are formatted into the second line, for example 7
                        // for reset 10 and retry 3.
                        password_txt2.setText( getString( R.string.password_try_2, mResetCount - mRetryCount ) );
                        password_txt2.setTextColor( getResources().getColor( R.color.password_default ) );
                    }
                }
            }
        }
    };
}
