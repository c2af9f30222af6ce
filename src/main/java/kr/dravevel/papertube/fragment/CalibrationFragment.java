/*
 * Runs a full-screen pen calibration dialog. Pen dots arrive as broadcasts, and each finished
 * touch is passed to calibrationDot. calibrationDot moves a CalibrationStatus state machine
 * forward, and setCalibrationStatue updates the CalibrationView, guide animation and text for each
 * state. Two touches on a page give that page's offset and size, which are written into
 * PDFHelper.INSTANCE's calibration list. In multi-page mode, the first page's geometry is copied
 * to each later page. The listener must be set before any result is reported: it receives false on
 * cancel and true one second after the done state.
 */
package kr.dravevel.papertube.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.IOException;

import kr.dravevel.papertube.MainViewActivity;
import kr.dravevel.papertube.R;
import kr.dravevel.papertube.data.CaliData;
import kr.dravevel.papertube.data.CalibrationStatus;
import kr.dravevel.papertube.util.CommonUtils;
import kr.dravevel.papertube.util.PDFHelper;
import kr.dravevel.papertube.view.CalibrationView;
import kr.dravevel.sdk.ink.structure.Dot;
import kr.dravevel.sdk.ink.structure.DotType;
import kr.dravevel.sdk.util.NLog;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class CalibrationFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "calibration_fragment";

    public interface OnCalibrationListener {
        void onCalibration(Boolean result);
    }

    private Button      cancelButton;
    private TextView    textView;
    private TextView    pageTextView;
    private GifImageView gifImageView;
    private GifImageView gifImageViewhand2;
    private ImageView    caliGuidView;

    private GifDrawable gif ;

    private CalibrationView calibration_view;
    private OnCalibrationListener calibrationListner;

    /**
     * Index into getCaliDataList used in single-page mode; it stays -1 unless setPageIndex is
     * called.
     */
    private int changePageIndex = -1;
    /**
     * Number of pages stored so far, which is also the slot the next updateCalibrationPage writes
     * to.
     */
    private int pageCount = 0;
    /**
     * Used for pages after the first: true while waiting for the first of that page's two touches.
     */
    private boolean pageFirstTouch = true;

    private boolean onePageCallibration = false;

    /**
     * Hold the two touches of the first (or chosen) page. On later pages, startDot is overwritten
     * by each page's first touch, while endDot stays set.
     */
    private Dot startDot;
    private Dot endDot;

    /**
     * Geometry computed from the first page, which every later page reuses.
     */
    private CaliData firstCali;
    /**
     * The most recent touch-down dot. Its position, not the lift's, is what calibrationDot
     * receives when the pen lifts.
     */
    private Dot tempDot;

    private Handler mHandler = new Handler();

    /**
     * Must be called before onCreateView, because findViewById reads the single-page flag while
     * binding views.
     */
    public void setPageIndex(int pageIndex){
        onePageCallibration = true;
        changePageIndex = pageIndex;
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String broadcastAction = intent.getAction();

            if (broadcastAction.equals("kr.dravevel.papertube.broadcast.action.send_dot")) {
                Dot dot = intent.getParcelableExtra("dot");
                if (dot == null) {
                    return;
                }

                // Dots whose section, owner and note ids are 3, 1013 and 2 are dropped before any
                // calibration handling.
                if((dot.sectionId ==3) && (dot.ownerId == 1013) && (dot.noteId == 2)){
                    return;
                }

                if(DotType.isPenActionDown(dot.dotType))
                {
                    NLog.d("CalibrationFragment broadcastDot onReceive: " + " dot=" + dot.dotType + " sectionId:" + dot.sectionId + " ownerId:"
                            + dot.ownerId + " noteId:" + dot.noteId + " pageId:" + dot.pageId + " dotType:" + dot.dotType + " getTimestamp"+dot.getTimestamp());
                    tempDot = dot;
                }else if (DotType.isPenActionUp(dot.dotType) && tempDot != null) {
                  // A lift with no touch-down seen (the pen was already on the paper when the
                  // dialog opened) is ignored.
                  calibrationDot(tempDot);
                }
            }
            else if (broadcastAction.equals("kr.dravevel.papertube.broadcast.action.write_page_changed")) {
                // A page change is only logged; it does not touch the calibration state.
                int pageid = intent.getIntExtra("page_id",-1);
                Log.d(TAG, "PageChange pagenumber: " + pageid);
             }

        }
    };  

    public CalibrationFragment() {

    } 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // 다이얼로그 프레그먼트 전체화면
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_calibration, container, false);

        findViewById(v);

        // The receiver is registered on every view creation and unregistered in onDestroy.
        registerBroadcastReceiver();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    private void findViewById(View view) {

        cancelButton    = view.findViewById(R.id.btn_cally_back);
        cancelButton.setOnClickListener(this);

        textView    = view.findViewById(R.id.txt_calli_guid);

        calibration_view = view.findViewById(R.id.calibration_view);

        pageTextView    = view.findViewById(R.id.txt_cali_page);
        // In single-page mode the page counter is hidden, and CalibrationView is told which page
        // is being redone.
        if(onePageCallibration){
            pageTextView.setVisibility(View.INVISIBLE);
            calibration_view.setPageIndex(changePageIndex);
        }
        gifImageView = view.findViewById(R.id.gif_imageview);
        gifImageViewhand2 = view.findViewById(R.id.gif_hand2);

        caliGuidView = view.findViewById(R.id.image_cali_guid);

        // Starting in firstDot creates the GifDrawable that later states stop and restart, so this
        // call must come before any dot is handled.
        setCalibrationStatue(CalibrationStatus.firstDot);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MainViewActivity.isCalibrationOn = false;
        // The delayed close after "done" must not run once the dialog is gone.
        mHandler.removeCallbacksAndMessages(null);

        unRegisterBroadcastReceiver();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(id == R.id.btn_cally_back) {
            NLog.d("Cancel onClick"+ " getCalibrationStatus=" + calibration_view.getCalibrationStatus());

            // Only multi-page mode resets PDFHelper through initWidthPage(10); cancelling a
            // single-page redo leaves the stored list as it was.
            if(!onePageCallibration)
                PDFHelper.INSTANCE.initWidthPage(10);

            // calibrationListner must already have been set via setOnCalibrationListener, or this
            // call throws.
            calibrationListner.onCalibration(false);
            getActivity().getSupportFragmentManager().popBackStack();

        }
    }

    private void registerBroadcastReceiver() {

        IntentFilter filter = new IntentFilter("kr.dravevel.papertube.broadcast.action.send_dot");
        filter.addAction("kr.dravevel.papertube.broadcast.action.write_page_changed");

        getContext().registerReceiver(mReceiver, filter);

    }

    private void unRegisterBroadcastReceiver() {
        getContext().unregisterReceiver(mReceiver);
    }

    /**
     * Handles one finished touch. Single-page mode takes two touches on the chosen page and
     * overwrites that page's entry. Multi-page mode takes two touches on the first page, then two
     * touches on each further page until pageCount reaches the PDF's page count.
     */
    void calibrationDot(Dot dot){
        if(onePageCallibration){
            // Only dots on the stored pageId of the chosen entry count. A touch on any other page
            // shows tryAgain and keeps any start touch already taken.
            int pageid = PDFHelper.INSTANCE.getCaliDataList().get(changePageIndex).nPageId;
            if(dot.pageId == pageid ) {
                if (startDot == null) {
                    this.startDot = dot;
                    setCalibrationStatue(CalibrationStatus.secondDot);
                } else if (endDot == null) {
                    this.endDot = dot;

                    CaliData  cal = getPageInfo(dot);
                    PDFHelper.INSTANCE.getCaliDataList().set(changePageIndex, cal);

                    setCalibrationStatue(CalibrationStatus.done);
                }

            }else{
                setCalibrationStatue(CalibrationStatus.tryAgain);
            }
        }
        else {

            Log.d(TAG, "pdf count: "+ PDFHelper.INSTANCE.getTotalPdfPage()+ " , "+ PDFHelper.INSTANCE.getCaliDataList().size());

            if (startDot == null) {
                this.startDot = dot;
                setCalibrationStatue(CalibrationStatus.secondDot);
            } else if (endDot == null) {

                // A second touch on a different page from the first is ignored without a message,
                // so the user can simply touch again on the right page.
                if (startDot.pageId == dot.pageId) {
                    this.endDot = dot;
                    firstCali = getPageInfo(dot);
                    // set updated calibration data
                    updateCalibrationPage(firstCali);

                    setCalibrationStatue(CalibrationStatus.firstPage);
                    // firstPage is set first; for a one-page PDF, pageCount is already 1 here, so
                    // done replaces it at once.
                    if (isLastPage()) {
                        setCalibrationStatue(CalibrationStatus.done);
                    }
                }

            } else {

                // A page that PDFHelper reports as not enabled records nothing and leaves
                // pageFirstTouch unchanged.
                if(PDFHelper.INSTANCE.isEnablePageId(dot.pageId)== false){

                    setCalibrationStatue(CalibrationStatus.duplicatedPage);
                    return;
                }

                if (pageFirstTouch) {
                    this.startDot = dot;
                    pageFirstTouch = false;
                    setCalibrationStatue(CalibrationStatus.secondPage);
                } else {

                    if (startDot.pageId == dot.pageId) {

                        // Copies the first page's offset and size and changes only the pageId, so
                        // every page is assumed to lie the same way as the first.
                        CaliData  caliData = new CaliData(firstCali.dx,firstCali.dy, firstCali.width, firstCali.height,dot.pageId);
                        updateCalibrationPage(caliData);
                        if (isLastPage()) {
                            setCalibrationStatue(CalibrationStatus.done);
                        } else {
                            setCalibrationStatue(CalibrationStatus.firstPage);
                            pageFirstTouch = true;

                        }

                    }
                    else{
                        // The two touches were on different pages. The error is shown, while
                        // pageFirstTouch stays false and startDot is kept, so the next touch on
                        // startDot's page finishes it.
                        Drawable drawable = getActivity().getApplicationContext().getDrawable(R.drawable.exclamation_round);
                        caliGuidView.setImageDrawable(drawable);
                        caliGuidView.setVisibility(View.VISIBLE);

                        textView.setText(R.string.calibration_page2_Error);

                    }
                }
            }
        }
    }

    private boolean isLastPage() {
        // For example, with 3 PDF pages this becomes true after the third page is stored, when
        // pageCount has gone 0→1→2→3.
        return PDFHelper.INSTANCE.getTotalPdfPage() == pageCount;
    }

    private void updateCalibrationPage(CaliData data) {
        // Writes at the current pageCount slot before incrementing it, so slots fill in order from
        // 0.
        PDFHelper.INSTANCE.updateCalibrationData(pageCount, data);
        pageCount++;
    }

    /**
     * Pushes the state to CalibrationView, then updates the guide gif, icon and texts for that
     * state.
     */
    private void setCalibrationStatue(CalibrationStatus status) {
        NLog.d("setCalibrationStatue=" + status.ordinal());
        calibration_view.setStatus(status);
        String msg = "";

        switch (status) {
            case firstDot:
                try {
                    gif = new GifDrawable(getResources(), R.mipmap.pen_hands_ro);
                    gifImageView.setImageDrawable(gif) ;
                    gif.start();

                    ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(gifImageView.getLayoutParams());
                     Display dis = getActivity().getWindowManager().getDefaultDisplay();
                     Point point = new Point();
                     dis.getSize(point);
                    // Page width in pixels, taken as the screen height times PDFHelper's width
                    // scale.
                    int mmPdfH = (int)(((float) point.y * PDFHelper.INSTANCE.getWidthScale()));
                    // Places the hand gif at 10% of the page width from the page's left edge,
                    // minus dpToPixel(20). For example, with x=1920 and mmPdfH=756, this is
                    // 960−378+75.6 before the dp offset.
                    int guidL = (int)((point.x /2 ) - (mmPdfH/2) /*pdf page margin*/+  (mmPdfH * 0.1)- CommonUtils.dpToPixel(getActivity(),20));

                    // The vertical position sits at 10% of the screen height, minus dpToPixel(71),
                    // which matches where the first touch is expected.
                    int guidT = (int) ((point.y * 0.1f) - CommonUtils.dpToPixel(getActivity(),71));
                    lp.setMargins(guidL, guidT,   0,0);
                    gifImageView.setLayoutParams(new RelativeLayout.LayoutParams(lp));

                     LinearLayout.LayoutParams txtLp = (LinearLayout.LayoutParams) textView.getLayoutParams();
                    txtLp.setMargins(guidL,0,guidL,0);
                    textView.setLayoutParams(txtLp);

                    textView.invalidate();


                } catch (IOException e) {
                    e.printStackTrace();
                }

                msg = getString(R.string.calibration_step1);

                pageTextView.setText(""+(pageCount+1)+" / " + PDFHelper.INSTANCE.getTotalPdfPage());
                textView.setText(msg);

                break;
            case secondDot:
                 Display dis = getActivity().getWindowManager().getDefaultDisplay();
                 Point point = new Point();
                dis.getSize(point);
                final int mmPdfH = (int)(((float) point.y * PDFHelper.INSTANCE.getWidthScale()));
                // Target for the second touch: 90% across the page and 90% down the screen, with
                // the same dp offsets as firstDot.
                final int guidL = (int)((point.x /2 ) +(mmPdfH/2) - (mmPdfH * 0.1) -  CommonUtils.dpToPixel(getActivity(),20));
                final int guidT = (int) ((point.y*0.9f) - CommonUtils.dpToPixel(getActivity(),71));

                gif.stop();

                // Slides the gif by 80% of the page width and 80% of the screen height, from the
                // 10% point to the 90% point, over one second.
                TranslateAnimation animation = new TranslateAnimation(  Animation.ABSOLUTE  ,0,  Animation.ABSOLUTE ,  (float)mmPdfH * 0.8f
                                                                    ,  Animation.ABSOLUTE  , 0  , Animation.ABSOLUTE , (float)point.y * 0.8f);
                animation.setDuration(1000);

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // A view animation does not move the view's layout, so the margins are set
                        // to the target here, otherwise the gif would snap back.
                        gif.start();
                        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(gifImageView.getLayoutParams());
                        lp.setMargins(guidL, guidT,   0,0);
                        gifImageView.setLayoutParams(new RelativeLayout.LayoutParams(lp));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                gifImageView.startAnimation(animation);

                msg = getString(R.string.calibration_step2);

                textView.setText(msg);
                break;

            case done:

                cancelButton.setVisibility(View.INVISIBLE);
                caliGuidView.setVisibility(View.VISIBLE);

                Drawable drawable = getActivity().getApplicationContext().getDrawable(R.drawable.confirm_round);
                caliGuidView.setImageDrawable(drawable);

                gif.stop();
                gifImageView.setVisibility(View.INVISIBLE);

                textView.setText(R.string.calibration_ok);

                // After one second, sendCalidataWithExit reports success and closes the dialog;
                // onDestroy removes this callback if the dialog goes away first.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCalidataWithExit();
                    }
                }, 1000);
                
                break;
            case firstPage:
                 gifImageView.setVisibility(View.INVISIBLE);
                 caliGuidView.setVisibility(View.GONE);
                 gifImageViewhand2.setVisibility(View.VISIBLE);
                 msg = getString(R.string.calibration_page1);

                 pageTextView.setText(""+(pageCount+1)+" / " + PDFHelper.INSTANCE.getTotalPdfPage());
                 textView.setText(msg);

                 break;

            case secondPage:

                 caliGuidView.setVisibility(View.GONE);
                 msg = getString(R.string.calibration_page2);

                 textView.setText(msg);

                 break;
            case duplicatedPage:

                 caliGuidView.setVisibility(View.VISIBLE);

                 Drawable mark = getActivity().getApplicationContext().getDrawable(R.drawable.exclamation_mark);
                 caliGuidView.setImageDrawable(mark);

                 msg = getString(R.string.calibration_error_duplication);

                 textView.setText(msg);

                 break;
            case tryAgain:

                msg = getString(R.string.calibration_try_again);
                textView.setText(msg);

                gif.stop();

                break;

        }

    }

    CaliData getPageInfo(Dot dot) {

        // The touches are taken as the 10% and 90% points of the page, so their distance is 8/10
        // of the size. For example, start x=10 and end x=90 give deltaX=10, so dx=0 and width=100.
        float deltaX = (endDot.x - startDot.x) * 0.125f;
        float deltaY = (endDot.y - startDot.y) * 0.125f;
        return new CaliData(startDot.x - deltaX, startDot.y - deltaY, deltaX * 10, deltaY * 10, dot.pageId);

    }

    void sendCalidataWithExit(){
        // isCalibrated is set before the listener is called, so the listener already sees the
        // calibrated state.
        PDFHelper.INSTANCE.isCalibrated = true;
        calibrationListner.onCalibration(true);
        getActivity().getSupportFragmentManager().popBackStack();
    }

    public void setOnCalibrationListener(OnCalibrationListener listener) {
        calibrationListner = listener;
    }



}
