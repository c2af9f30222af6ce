/*
 * Runs as a sticky background service that takes the pen controller singleton, receives every pen
 * dot and pen message through two listener fields, and turns them into app-wide broadcasts. Dots
 * on three symbol-note combinations are only checked for symbol taps, which broadcast a symbol
 * action and may play a sound. Other dots always go to a broadcast queue. They also go to a
 * database queue unless calibration or plate mode is on or the dot is on the margin-adjusted note,
 * and the database thread applies per-page calibration before inserting. Pen messages are routed
 * by numeric type into connection, password and firmware-upgrade broadcasts. onCreate must run
 * first, since it registers the listeners, builds both queues and starts the two daemon consumer
 * threads that onDestroy interrupts.
 */
package kr.dravevel.papertube.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import kr.dravevel.papertube.MainViewActivity;
import kr.dravevel.papertube.R;
import kr.dravevel.papertube.data.CaliData;
import kr.dravevel.papertube.util.Constants;
import kr.dravevel.papertube.util.PDFHelper;
import kr.dravevel.papertube.util.PrefHelper;
import kr.dravevel.sdk.ink.structure.Dot;
import kr.dravevel.sdk.ink.structure.DotType;
import kr.dravevel.sdk.metadata.MetadataCtrl;
import kr.dravevel.sdk.metadata.structure.Symbol;
import kr.dravevel.sdk.pen.PenCtrl;
import kr.dravevel.sdk.pen.penmsg.IPenDotListener;
import kr.dravevel.sdk.pen.penmsg.IPenMsgListener;
import kr.dravevel.sdk.pen.penmsg.PenMsg;
import kr.dravevel.sdk.util.NLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PenService extends Service {

    /**
     * Shared by both playSound overloads. Each call stops and releases the previous player before
     * making a new one, so at most one player exists at a time; onDestroy releases the last one.
     */
    private MediaPlayer mMediaPlayer;

    private PenCtrl mPenCtrl;

    /**
     * Filled on the pen callback thread by enqueueDotForBroadcast and drained by mBroadcastThread.
     * The queue object itself is the monitor both sides use for wait and notifyAll.
     */
    private Queue<Dot> mDotQueueForBroadcast            = null;
    private DotConsumerForBroadcastThread mBroadcastThread    = null;

    /**
     * Filled by enqueueDot and drained by mDBThread, using the queue as its wait/notify monitor in
     * the same way as the broadcast queue.
     */
    private Queue<Dot> mDotQueueForDB           = null;
    private DotConsumerForDBThread mDBThread    = null;

    /**
     * Last page id passed to sendBroadcastIfPageChanged. It starts at -1, so the first dot that
     * reaches the database path triggers a page-changed broadcast unless its page id is also -1.
     */
    private int curPageId = -1;

    /**
     * Pen-down dot of the stroke in progress on a symbol note, kept until the matching pen-up.
     * checkSymbols holds the symbols hit by both ends of the last stroke and is rebuilt on each
     * pen-up.
     */
    private Dot checkSymbolDownDot                      = null;
    ArrayList<Symbol> checkSymbols                      = new ArrayList();

    /**
     * Set back to true on each connect. It lets notifyPasswordRequest submit the saved password
     * once before it starts asking the user.
     */
    private boolean mFirstTryPassword = true;

    /**
     * Registered in onCreate for Bluetooth adapter state changes only, and only the STATE_OFF case
     * does any work.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                    {
                        // When the pen status is not 1, the same check is repeated 500 ms later.
                        // Only if it is still not 1 does the code clear the controller, broadcast
                        // connection status 4 and run onPenDisconnected, mirroring the type-4 path
                        // of notifyPenMsg.
                        if ( mPenCtrl.getPenStatus() != 1 )
                        {
                            // A Handler made with no argument binds to the current thread's
                            // looper. The delayed check therefore runs on the thread that
                            // delivered the broadcast.
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int ret = mPenCtrl.getPenStatus();
                                    if ( ret != 1 ) {
                                        mPenCtrl.clear();
                                        Intent intent = new Intent("kr.dravevel.papertube.broadcast.action.connection");
                                        intent.putExtra("kr.dravevel.papertube.broadcast.extra.status", 4);
                                        sendBroadcast(intent);
                                        onPenDisconnected();
                                    }
                                }
                            }, 500);
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Called by the pen controller for each dot. It decides whether a dot is used for symbol
     * detection, for broadcast only, or for both broadcast and database storage.
     */
    private IPenDotListener mPenReceiveDotListener = new IPenDotListener() {
        @Override
        public void onReceiveDot(String bluetoothAddress, Dot dot) {
            // Dots on these three section/owner/note combinations never reach either queue. While
            // calibration is off they feed checkSymbol, and during calibration they are dropped.
            if ((dot.sectionId == 3 && dot.ownerId == 27 && dot.noteId == 161) ||
                    (dot.sectionId == 3 && dot.ownerId == 1013 && dot.noteId == 1) ||
                    (dot.sectionId == 3 && dot.ownerId == 27 && dot.noteId == 893)
                    ) {

                if (!MainViewActivity.isCalibrationOn) {
                    checkSymbol(dot);
                }
                return;
            }
            if (dot.sectionId == 3 && dot.ownerId == 1013 && dot.noteId == 2) {

                // A dot is dropped only when its x exceeds the width with margin and its y also
                // exceeds the height with margin.
                if (dot.x > MetadataCtrl.getInstance().getPageWidthWithMargin(dot.noteId, dot.pageId) && dot.y > MetadataCtrl.getInstance().getPageHeightWithMargin(dot.noteId, dot.pageId)) {
                    return;
                }

                // The remaining dots on this note are shifted so coordinates are measured from the
                // content origin. For example, with a left margin of 5, x = 30 becomes 25.
                dot.x -= MetadataCtrl.getInstance().getPageMarginLeft(dot.noteId, dot.pageId);
                dot.y -= MetadataCtrl.getInstance().getPageMarginTop(dot.noteId, dot.pageId);
            }
            NLog.d("IPenDotListener TimeCheck sectionId=" + dot.sectionId + ",ownerId=" + dot.ownerId + ",noteId=" + dot.noteId + " MACAddress=" + bluetoothAddress + ","
	                + "dotType=" + dot.dotType + " ,pressure=" + dot.pressure + ",x=" + dot.getX() + ",y=" + dot.getY() + ",pressure=" + dot.getPressure() + ",timestamp=" + dot.getTimestamp() + ",pageid=" + dot.pageId);

            // Every dot that gets this far is broadcast, including dots on the margin-shifted note
            // and dots taken while calibrating or in plate mode. Only the database path below is
            // filtered further.
            enqueueDotForBroadcast(dot);

            if ((!MainViewActivity.isCalibrationOn && MainViewActivity.modeNoteType != MainViewActivity.MODE_PLATE_NOTE)
                    && (dot.sectionId != 3 || dot.ownerId != 1013 || dot.noteId != 2)) {
                // A page without calibration data gets one mapping attempt per dot. Failure is
                // only logged and the dot is still queued; if the page still has no data when the
                // database thread reaches the dot, the dot is stored uncalibrated.
                if (PDFHelper.INSTANCE.getCalibrationData(dot.pageId) == null) {

                    if (!PDFHelper.INSTANCE.mappingCalibrationData(dot.pageId)) {
                        NLog.e("Mapping Full!!!!");
                    }
                }
                // Only dots that reach this branch update curPageId, so broadcast-only dots never
                // raise a page-changed broadcast.
                enqueueDot(dot);
                sendBroadcastIfPageChanged(dot.sectionId, dot.ownerId, dot.noteId, dot.pageId);
            }
        }
    };

    /**
     * Forwards every pen message, on the thread that delivers it, to notifyPenMsg.
     */
    private IPenMsgListener mPenMsgListener = new IPenMsgListener() {
        @Override
        public void onReceiveMessage(String bluetoothAddress, PenMsg msg) {
            notifyPenMsg(bluetoothAddress, msg);
        }
    };


    /**
     * Both names are filled from the content of a type-16 message and stay empty until one
     * arrives. Until then, the device-name check before the connect and disconnect sounds does not
     * match.
     */
    private String mPenSubName = "";
    private String mPenName = "";

    @Override
    public void onCreate() {
        super.onCreate();
        NLog.d("PenService onCreate");

        // After these calls the singleton controller delivers dots and messages to this service's
        // two listener fields.
        mPenCtrl = PenCtrl.getInstance();
        mPenCtrl.setListener(mPenMsgListener);
        mPenCtrl.setDotListener(mPenReceiveDotListener);
        mDotQueueForDB                  = new ConcurrentLinkedQueue<Dot>();
        mDotQueueForBroadcast           = new ConcurrentLinkedQueue<Dot>();

        // Both consumers are daemon threads, so they do not keep the process alive. Each one
        // blocks on its own queue when idle and returns when interrupted.
        mBroadcastThread                = new DotConsumerForBroadcastThread();
        mBroadcastThread.setDaemon(true);
        mBroadcastThread.start();   //Dot Broadcast Thread

        mDBThread                       = new DotConsumerForDBThread();
        mDBThread.setDaemon(true);
        mDBThread.start();

        // This registration is paired with unregisterReceiver in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBroadcastReceiver, filter);

        NLog.d("Service Initialize complete");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NLog.d("PenService onDestroy");

        // An interrupt wakes a consumer blocked in wait(). A consumer that is busy keeps its
        // interrupt flag set and keeps polling while its queue is non-empty, so it drains any
        // queued dots and exits at its next wait.
        if (mBroadcastThread != null) mBroadcastThread.interrupt();
        if (mDBThread != null) mDBThread.interrupt();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NLog.d("PenService onStartCommand: " + startId);
        // START_STICKY asks the system to recreate the service after it is killed, in which case
        // this method may be called with a null intent.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        NLog.d("PenService onBind - service binding");
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        NLog.d("PenService onRebind");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        NLog.d("PenService onUnbind");

        return super.onUnbind(intent);
    }

    /**
     * The concurrent queue needs no lock for offer, but Java requires holding the monitor to call
     * notifyAll. Offering before notifying ensures that a woken consumer finds the dot.
     */
    private void enqueueDotForBroadcast(Dot dot) {
        mDotQueueForBroadcast.offer(dot);
        synchronized (mDotQueueForBroadcast) {
            mDotQueueForBroadcast.notifyAll();
        }
    }

    /**
     * putExtra accepts a Dot only because Dot implements Parcelable or Serializable. Receivers get
     * it under the key "dot".
     */
    private void broadcastDot(Dot dot) {
        NLog.d("broadcastDot send: sectionId:" + dot.sectionId + " ownerId:" + dot.ownerId + " noteId:" + dot.noteId + " pageId:" + dot.pageId + " dotType:" + dot.dotType);
        Intent intent = new Intent("kr.dravevel.papertube.broadcast.action.send_dot");
        intent.putExtra("dot", dot);
        sendBroadcast(intent);
    }

    /**
     * Only the page id is compared. For example, with curPageId 3, a dot on page 3 does nothing,
     * while a dot on page 4 sets curPageId to 4 and broadcasts once.
     */
    private void sendBroadcastIfPageChanged(int sectionId, int ownerId, int noteId, int pageId) {
        // onPageChanged
        if (curPageId != pageId) {
            curPageId = pageId;
            sendPageChangedBroadcast();
        }
    }

    /**
     * Pairs each pen-down with the next pen-up of the same tip type and fires the symbols hit at
     * both ends of the stroke. Dots with a tip type other than 0 and moves between down and up are
     * ignored.
     */
    private void checkSymbol(Dot dot) {
        if (dot.penTipType != 0) {
            return;
        }

        if (DotType.isPenActionDown(dot.dotType)) {
            checkSymbolDownDot = dot;
        } else if (DotType.isPenActionUp(dot.dotType)) {
            // A pen-up with no stored pen-down, such as one after the previous stroke already
            // consumed it, is ignored.
            if (checkSymbolDownDot == null) {
                return;
            }

            // Symbols are looked up at the pen-up point and at the stored pen-down point, each
            // using its own note and page.
            Symbol[] downSymbols = MetadataCtrl.getInstance().findApplicableSymbols(dot.noteId, dot.pageId, dot.x, dot.y);
            Symbol[] upSymbols = MetadataCtrl.getInstance().findApplicableSymbols(checkSymbolDownDot.noteId, checkSymbolDownDot.pageId, checkSymbolDownDot.x, checkSymbolDownDot.y);

            // The stored down dot and the old matches are cleared before the early returns below,
            // so a rejected stroke leaves no state behind for the next one.
            checkSymbolDownDot = null;
            checkSymbols.clear();
            if (downSymbols == null || upSymbols == null) {
                return;
            }

            if (downSymbols.length == 0 || upSymbols.length == 0) {
                return;
            }

            // Keeps the symbols whose ids appear at both ends, and the inner break adds each entry
            // of the first array at most once. For example, first {A, B} and second {B, C} give
            // [B].
            for (Symbol downSymbol : downSymbols) {
                for (Symbol upSymbol : upSymbols) {
                    if (downSymbol.getId().equals(upSymbol.getId())) {
                        checkSymbols.add(downSymbol);
                        break;
                    }
                }
            }

            // Each matched symbol gets its own broadcast and playSound call. Because each
            // playSound call replaces the shared player, later matches supersede earlier ones.
            for (Symbol symbol : checkSymbols) {
                Intent intent = new Intent("kr.dravevel.papertube.broadcast.action.symbol_action");
                intent.putExtra("sectionId", dot.sectionId); //섹션, 오너, 북코드 등이 다 같다고 가정
                intent.putExtra("ownerId", dot.ownerId);
                intent.putExtra("bookcodeId", dot.noteId);
                intent.putExtra("page_id", dot.pageId);
                intent.putExtra("symbolId", symbol.getId()); //클립아트 포함, dot.symbolid
                intent.putExtra("symbol_para", symbol.getParam());//사운드 있다면 sound,
                intent.putExtra("symbol_name", symbol.getName());//파일명임 wav, png 같은,

                NLog.d("ACTION_SYMBOL_ACTION " + symbol.toString());
                sendBroadcast(intent);

                // 심볼에 사운드 넣는 부분
                playSound(symbol.getParam(), symbol.getName());
            }
        }
    }

    /**
     * Uses the same offer-then-notifyAll pattern as enqueueDotForBroadcast, here waking the
     * database consumer.
     */
    private void enqueueDot(Dot dot) {
        mDotQueueForDB.offer(dot);
        synchronized (mDotQueueForDB) {
            mDotQueueForDB.notifyAll();
        }
    }

    /**
     * Routes each pen message by its numeric type. Types not listed here fall into the default
     * case and are only logged.
     */
    private void notifyPenMsg(String macAddress, PenMsg msg) {
        NLog.w("notifyPenMsg msg: " + msg.penMsgType);
        switch(msg.penMsgType) {
            case 16: {
                // Each key is read in its own try block, so a missing "sub_name" still lets
                // "device_name" be read.
                JSONObject reason = msg.getContentByJSONObject();
                try {
                    mPenSubName = reason.getString("sub_name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    mPenName = reason.getString("device_name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } break;

            // For these types the service state is updated first and then the connection broadcast
            // is sent. Only types 2, 4 and 5 change state in updatePenConnectionStatus.
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 84:
                updatePenConnectionStatus(macAddress, msg);
                notifyPenConnectionStatus(msg);
                break;

            case 81:
                notifyPasswordRequest(macAddress, msg);
                break;

            case 38:
                notifyPasswordIllegal(msg);
                break;

            case 34:
            case 35:
            case 36:
            case 37:
                notifyPenFWUpgradeStatus(macAddress, msg);
                break;

            case 100: {
                // A missing "poweroff_reason" is only logged, and the connection broadcast is sent
                // either way.
                JSONObject reason = msg.getContentByJSONObject();

                try {
                    NLog.d("EVENT_POWER_OFF reason=" + reason.getInt("poweroff_reason"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                notifyPenConnectionStatus(msg);
            }
            // falls through to the log below
            default: {
                Log.e("main_menu_fragment", "Uncovered case: PenMsg type "+msg.penMsgType+"(0x"+Integer.toHexString(msg.penMsgType)+")");
            } break;
        }
    }

    /**
     * Broadcasts firmware-upgrade progress or results, using the message type as the status extra.
     * This method handles exactly the four types routed to it, and only type 34 adds size extras.
     */
    private void notifyPenFWUpgradeStatus(String macAddress, PenMsg msg) {
        Log.d("main_menu_fragment", "notifyPenFWUpgradeStatus: "+msg.penMsgType);
        Intent intent = new Intent("kr.dravevel.papertube.broadcast.action.fw_upgrade");
        intent.putExtra("kr.dravevel.papertube.broadcast.extra.status", msg.penMsgType);

        if(msg.penMsgType == 34) {
            Log.d("main_menu_fragment", "upgrading...");
            try {
                // Sizes come from the message content, for example total_size 1000 and sent_size
                // 250. If either key is missing, the broadcast still goes out, and the extras set
                // before the failure stay on it.
                JSONObject reason = msg.getContentByJSONObject();
                int total_size = reason.getInt("total_size");
                int sent_size = reason.getInt("sent_size");
                intent.putExtra("kr.dravevel.papertube.broadcast.extra.arg1", total_size);
                intent.putExtra("kr.dravevel.papertube.broadcast.extra.arg2", sent_size);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendBroadcast(intent);
        } else if(msg.penMsgType == 36) {
            Log.d("main_menu_fragment", "upgrade failure");
            sendBroadcast(intent);
        } else if(msg.penMsgType == 35) {
            Log.d("main_menu_fragment", "upgrade success!!!");
            sendBroadcast(intent);
        } else if(msg.penMsgType == 37) {
            Log.d("main_menu_fragment", "upgrade suspend!!!");
            sendBroadcast(intent);
        }
    }

    /**
     * Only types 2, 4 and 5 change state. The other types routed here, 1, 3 and 84, are only
     * broadcast by the caller.
     */
    private void updatePenConnectionStatus(String macAddress, PenMsg msg) {
        switch (msg.penMsgType) {
            case 2:
                onPenConnected();
                break;

            case 4:
                onPenDisconnected();
                break;

            case 5:
                onPenConnectionAuthorized(macAddress, msg);
                break;
        }
    }

    private void notifyPenConnectionStatus(PenMsg msg) {
        Log.d("main_menu_fragment", "notifyPenConnectionStatus: "+msg.penMsgType);
        Intent intent = new Intent("kr.dravevel.papertube.broadcast.action.connection");
        intent.putExtra("kr.dravevel.papertube.broadcast.extra.status", msg.penMsgType);
        // The raw message content goes along unparsed, so receivers must interpret it themselves.
        intent.putExtra("kr.dravevel.papertube.broadcast.extra.content", msg.content);
        sendBroadcast(intent);
    }

    /**
     * Both counts default to 0. Because they are read in one try block, a missing "retry_count"
     * also leaves "reset_count" at 0.
     */
    private void notifyPasswordRequest(String macAddress, PenMsg msg) {
        JSONObject reason = msg.getContentByJSONObject();
        int retry_count = 0;
        int reset_count = 0;

        try {
            retry_count = reason.getInt("retry_count");
            reset_count = reason.getInt("reset_count");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // On the first request after a connect, a saved password for this address is sent to the
        // pen and the flag is cleared. If the pen asks again, the user is asked instead. With no
        // saved password the user is asked and the flag stays true.
        if(mFirstTryPassword) {
            // 자동 입력
            String savedPassword = PrefHelper.getInstance(this).getPassword(macAddress);

            if(savedPassword == null || savedPassword.length() == 0) {
                Log.d("main_menu_fragment", "notifyPasswordRequest");
                Intent intent = new Intent("kr.dravevel.papertube.broadcast.action.password_request");
                intent.putExtra("kr.dravevel.papertube.broadcast.extra.arg1", retry_count);
                intent.putExtra("kr.dravevel.papertube.broadcast.extra.arg2", reset_count);
                sendBroadcast(intent);
            } else {
                mFirstTryPassword = false;
                mPenCtrl.inputPassword(savedPassword);
            }
        } else {
            // 사용자 입력
            Log.d("main_menu_fragment", "notifyPasswordRequest");
            Intent intent = new Intent("kr.dravevel.papertube.broadcast.action.password_request");
            intent.putExtra("kr.dravevel.papertube.broadcast.extra.arg1", retry_count);
            intent.putExtra("kr.dravevel.papertube.broadcast.extra.arg2", reset_count);
            sendBroadcast(intent);
        }
    }

    /**
     * Sends a bare broadcast with no extras; the message is not read.
     */
    private void notifyPasswordIllegal(PenMsg msg) {
        Intent intent = new Intent("kr.dravevel.papertube.broadcast.action.password_illegal");
        sendBroadcast(intent);

    }
    /**
     * Resetting the flag on each connect allows one automatic password attempt per connection.
     */
    private void onPenConnected() {
        Log.d("main_menu_fragment", "onPenConnected");
        mFirstTryPassword = true;
    }

    /**
     * The disconnect sound plays only when the stored device name matches the given name, and
     * playSound(false) still honours the ringer mode.
     */
    private void onPenDisconnected() {
        if(mPenName .equals("NWP-F30")) {
            playSound(false);
        }

        Log.d("main_menu_fragment", "onPenDisconnected");
    }

    /**
     * Handles an authorized connection in order: it saves the password from the content when
     * present, plays the connect sound for the matching device name, remembers this address as the
     * connected device, and asks the pen to use the notes of the configured section and owner.
     */
    private void onPenConnectionAuthorized(String macAddress, PenMsg msg) {
        JSONObject reason = msg.getContentByJSONObject();
        String penPassword = null;

        try {
            penPassword = reason.getString("pen_password");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(penPassword != null) {
            // 새로 받은 펜 패스워드로 갱신
            PrefHelper.getInstance(this).setPassword(macAddress, penPassword);
        }

        // 사운드 재생 - 연결
        if(mPenName .equals("NWP-F30")) {
            playSound(true);
        }

        // 연결된 디바이스 저장
        PrefHelper.getInstance(this).setConnectedDevice(macAddress);
        mPenCtrl.reqAddUsingNote(Constants.USING_SECTION, Constants.USING_OWNER);
    }

    /**
     * Receivers get the new page under "page_id", the same key the symbol broadcast uses.
     */
    private void sendPageChangedBroadcast() {
        NLog.i("Page Changed-> curPageId:"+curPageId);

        Intent intent = new Intent("kr.dravevel.papertube.broadcast.action.write_page_changed");
        intent.putExtra("page_id", curPageId);
        sendBroadcast(intent);
    }

    /**
     * Drains the broadcast queue on its own thread, so sendBroadcast calls never run on the pen
     * callback thread.
     */
    private final class DotConsumerForBroadcastThread extends Thread {

        public DotConsumerForBroadcastThread() {
        }

        @Override
        public void run() {
            // Names the thread after its class so it can be told apart in thread dumps and logs.
            setName(this.getClass().getSimpleName());
            while(true) {
                // The queue is drained while non-empty. The thread blocks only when the queue is
                // empty and wakes on the next notifyAll from enqueueDotForBroadcast.
                if (!mDotQueueForBroadcast.isEmpty()) {
                    Dot dot = mDotQueueForBroadcast.poll();
                    if (dot != null) {
                        broadcastDot(dot);
                    }
                } else {
                    try {
                        // The queue is checked again under its monitor, so a dot offered and
                        // notified after the check above still ends the wait.
                        synchronized (mDotQueueForBroadcast) {
                            while (mDotQueueForBroadcast.isEmpty()) {
                                mDotQueueForBroadcast.wait();
                            }
                        }
                    } catch(InterruptedException e) {
                        NLog.d("DotConsumerThread Interrupted!!" + e);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Drains the database queue on its own thread, applying per-page calibration to each dot
     * before storing it.
     */
    private final class DotConsumerForDBThread extends Thread {

        private DotInsert dotInsert;

        public DotConsumerForDBThread() {
            // The insert helper is built on the thread that creates this consumer, which is
            // onCreate's thread, and is then used only by this consumer's run loop.
            dotInsert = new DotInsert(PenService.this);
        }

        @Override
        public void run() {
            setName(this.getClass().getSimpleName());
            while(true) {
                if (!mDotQueueForDB.isEmpty()) {
                    Dot res=mDotQueueForDB.poll();

                    if(res != null) {
                        // Calibration is looked up when the dot is consumed, not when it is
                        // queued. A mapping made after enqueueing therefore still applies, and
                        // convertDot's result is the dot that gets inserted.
                        CaliData caliData = PDFHelper.INSTANCE.getCalibrationData(res.pageId);
                        if (caliData != null) {
                            NLog.d("DotConsumerForDBThread Dot pre x:" + res.x + " , " + res.y);
                            res = caliData.convertDot(res);
                            NLog.d("DotConsumerForDBThread Dot next x:"+res.x+" , "+res.y);
                        }
                        dotInsert.insert(res);
                    }
                } else {
                    try {
                        // The queue is checked again under its monitor, so a dot offered and
                        // notified after the check above still ends the wait.
                        synchronized (mDotQueueForDB) {
                            while (mDotQueueForDB.isEmpty()) {
                                mDotQueueForDB.wait();
                            }
                        }
                    } catch(InterruptedException e) {
                        NLog.d("DotConsumerThread Interrupted!!" + e);
                        return;
                    }
                }
            }
        }
    }

    /*
    사운드 재생
     */
    public void playSound(String param, String name) {

        // Any previous player is stopped and released first, even when param matches no case
        // below, so a call with an unknown param also silences the current sound.
        if(mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }

            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // param chooses the source: "sound" opens the asset sounds/name, and "image;sound" uses
        // the part after the semicolon. Several fixed words map to raw resources. A null param
        // throws NullPointerException at this equals call.
        if (param.equals("sound")) {
            mMediaPlayer = new MediaPlayer();
            try {
                AssetFileDescriptor afd = getAssets().openFd("sounds/" + name);
                mMediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(), afd.getLength());
                afd.close();
                mMediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else if(param.equals("image;sound")) {
            // For example, name "star.png;ding.wav" plays sounds/ding.wav. A name without exactly
            // one semicolon returns with no player.
            String[] temp = name.split(";");
            if(temp == null || temp.length != 2) return;
            mMediaPlayer = new MediaPlayer();
            try {
                AssetFileDescriptor afd = getAssets().openFd("sounds/" + temp[1]);
                mMediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),  afd.getLength());
                afd.close();
                mMediaPlayer.prepare();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }else if(param.equals("applause")) {
            // MediaPlayer.create returns an already prepared player, or null if the resource
            // cannot be loaded.
            mMediaPlayer =MediaPlayer.create(getBaseContext(),R.raw.sound_clap);
        }else if(param.equals("star")) {
            mMediaPlayer =MediaPlayer.create(getBaseContext(),R.raw.sound_maic);
        }else if(param.equals("correct")) {
            mMediaPlayer =MediaPlayer.create(getBaseContext(),R.raw.correct_answer);
        }else if(param.equals("wrong")) {
            mMediaPlayer =MediaPlayer.create(getBaseContext(),R.raw.wrong);
        }else if(param.equals("fail")) {
            mMediaPlayer =MediaPlayer.create(getBaseContext(),R.raw.fail);
        }else if(param.equals("drum")) {
            mMediaPlayer =MediaPlayer.create(getBaseContext(),R.raw.holyghostparty_drumroll);
        }

        // No player exists here when param matched no case or create returned null, so nothing
        // plays.
        if(mMediaPlayer == null) return;

        // Playback start is left to the prepared callback rather than called directly.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mMediaPlayer.start();
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

            }
        });

        // Returning false lets MediaPlayer treat the error as unhandled, so it also calls the
        // completion listener.
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                NLog.e("setOnErrorListener what=" + what + ",extra=" + extra);
                return false;
            }
        });
    }

    /**
     * Plays the connect or disconnect sound while respecting the ringer: silent mode does nothing,
     * and vibrate mode replaces the sound with a 100 ms vibration.
     */
    public void playSound(boolean isConnect) {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) return;
        if (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(100);
            return;
        }

        // The previous player is released only after the ringer checks pass, so in silent or
        // vibrate mode any sound already playing keeps going.
        if(mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if(isConnect) {
            mMediaPlayer =MediaPlayer.create(getBaseContext(), R.raw.connect);
        }
        // 연결 해제시 사운드 재생
        else {
            mMediaPlayer =MediaPlayer.create(getBaseContext(), R.raw.disconnect);
        }

        // As in the other overload, the start is tied to the prepared callback of the freshly
        // created player.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mMediaPlayer.start();
            }
        });
    }
}
