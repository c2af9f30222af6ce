/*
 * Shows one page of a note in a DrawableView and turns pen dots that arrive by broadcast into
 * strokes on that page. The fragment is made through newInstance with a page index. onCreate reads
 * that index, plus the mode and note path from the activity's intent, and registers the receiver.
 * onCreateView sets up the view and calls renderPage. renderPage picks the paper size and offset
 * from the mode and from the calibration data held in PDFHelper, restores any saved zoom, and
 * loads the page's strokes. The receiver converts each dot into page coordinates and feeds down,
 * move, up and hover events to the view; it also handles undo, redo, zoom, connection and
 * background commands. setUserVisibleHint saves the zoom state, and onDestroy unregisters the
 * receiver and releases the view.
 */
package kr.dravevel.papertube.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.LinkedList;

import kr.dravevel.papertube.MainViewActivity;
import kr.dravevel.papertube.R;
import kr.dravevel.papertube.data.CaliData;
import kr.dravevel.papertube.data.DoInfo;
import kr.dravevel.papertube.data.ViewScaleInfo;
import kr.dravevel.papertube.renderer.DrawablePage;
import kr.dravevel.papertube.renderer.DrawableView;
import kr.dravevel.papertube.renderer.GlobalValue;
import kr.dravevel.papertube.renderer.NNStroke;
import kr.dravevel.papertube.service.DotInsert;
import kr.dravevel.papertube.util.CommonUtils;
import kr.dravevel.papertube.util.Constants;
import kr.dravevel.papertube.util.PDFHelper;
import kr.dravevel.papertube.util.PrefHelper;
import kr.dravevel.sdk.ink.structure.Dot;
import kr.dravevel.sdk.ink.structure.DotType;
import kr.dravevel.sdk.metadata.MetadataCtrl;
import kr.dravevel.sdk.pen.PenCtrl;
import kr.dravevel.sdk.pen.bluetooth.lib.ProtocolNotSupportedException;
import kr.dravevel.sdk.util.NLog;

/**
 * Implements the page, gesture and calibration listener interfaces so that the view and the
 * calibration screen report back to this fragment, which is passed to mRenderView.init as both
 * page and gesture listener.
 */
public class ViewFragment extends Fragment
        implements DrawablePage.DrawablePageListener, DrawableView.DrawableViewGestureListener, CalibrationFragment.OnCalibrationListener {

    /**
     * Implemented by the host activity or by the target fragment to hear about single taps on the
     * page; onCatchSingleTab checks the activity first.
     */
    public interface OnDrawableViewTapListener {
        public void onDrawableViewTap();
    }

    /**
     * Created in onCreate and used only in modes other than blue print and blank note, where it
     * receives both the raw and the converted form of each dot together with the view's current
     * scale and offsets.
     */
    private DotInsert dotInsert;
    /**
     * Null until onCreateView runs and again after clearResources, so every method and receiver
     * branch that touches it checks for null first.
     */
    public DrawableView mRenderView;

    private String TAG = "main_view_fragment";   // logcat 에 출력할 tag
    /**
     * Read from the intent extra "key_mode_type" and defaulting to blank note; it selects the zoom
     * fit type, the background, the paper size in renderPage and the dot conversion path in the
     * receiver.
     */
    private int modeNoteType = MainViewActivity.MODE_BLANK_NOTE;
    private String mNotePath = null;
    /**
     * Page index taken from the fragment arguments; it is the key into viewScaleInfoMap and the
     * index into the calibration data list, and it stays -1 only until onCreate runs.
     */
    private int pdfPageNumber = -1;
    /**
     * Page id under which strokes are stored in PDFHelper, set from caliData.nPageId in renderPage
     * or from the pageId of the last handled dot; while it is -1, unDo, reDo and eraseAll return
     * without doing anything.
     */
    private int currentPageId = -1;
    private PenCtrl mPenCtrl;

    private boolean isOnAlert = false;
    /**
     * Refreshed by renderPage from the calibration list at pdfPageNumber; the receiver works with
     * a local lookup of the same name instead.
     */
    private CaliData caliData;

    /**
     * Set after the first dot has been compared against the page metadata, so that comparison runs
     * at most once per fragment instance.
     */
    private boolean firstCheckCaliData = false;
    /**
     * Time in milliseconds of the last pen-up; hover drawing is suppressed for 100 ms after it.
     */
    long penUpTime = 0;

    /**
     * Stores the page index under "page_number" in the arguments Bundle, which onCreate reads
     * back; fragment arguments are kept when the framework recreates the fragment.
     */
    public static ViewFragment newInstance(int pageNumber){
        NLog.d("MainViewFragment newInstance pageNumber="+pageNumber);
        Bundle args = new Bundle();
        args.putInt("page_number", pageNumber);
        ViewFragment fragment = new ViewFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Maps a pen dot from the page's metadata units to the view's page coordinates and writes the
     * result into the same Dot object, so the caller's original values are overwritten. Returns
     * null when the view or its page is not ready. Example: dot.x=10, metadata width 100 and
     * screen width 1000 give tmpX=100; with scale 2 (m_scale 2, m_paperscale 1), paper-code offset
     * 5 and m_offsetX 20, offset_x=-10+20=10, so the final x is (100-10)/2=45.
     */
    private Dot convertViewDot(Dot dot){
        if(mRenderView!=null&&mRenderView.m_page!=null) {
            float tmpX = dot.x * mRenderView.m_page.m_screen_width / MetadataCtrl.getInstance().getPageWidth(dot.noteId, dot.pageId);
            float tmpY = dot.y * mRenderView.m_page.m_screen_height / MetadataCtrl.getInstance().getPageHeight(dot.noteId, dot.pageId);

            float scale = mRenderView.m_page.m_scale * mRenderView.m_page.m_paperscale;
            float offset_x = (-mRenderView.m_page.m_papercode_offset_x * scale) + mRenderView.m_page.m_offsetX;
            float offset_y = (-mRenderView.m_page.m_papercode_offset_y * scale) + mRenderView.m_page.m_offsetY;
            // Reverses the page transform screen = page*scale + offset, giving page = (screen -
            // offset) / scale.
            tmpX = (tmpX - offset_x) / scale;
            tmpY = (tmpY - offset_y) / scale;

            dot.x = tmpX;
            dot.y = tmpY;
            // Replaces the pen's page id with this fragment's page index, so later stroke calls
            // and currentPageId refer to the displayed page.
            dot.pageId = pdfPageNumber;

            return dot;
        }
        return null;
    }

    /**
     * Must be reached through newInstance, because it reads "page_number" from the arguments. The
     * receiver is registered here and unregistered in onDestroy, so broadcasts keep arriving while
     * the view is destroyed; the null checks on mRenderView cover that window.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dotInsert = new DotInsert(getContext());

        pdfPageNumber = getArguments().getInt("page_number");
        if(getActivity().getIntent() != null)
        {
            modeNoteType = getActivity().getIntent().getIntExtra("key_mode_type", MainViewActivity.MODE_BLANK_NOTE);
            mNotePath = getActivity().getIntent().getStringExtra("key_note_file_path");
        }
        mPenCtrl = PenCtrl.getInstance();

        registerBroadcastReceiver();

        NLog.d("onCreate pdfPageNumber="+pdfPageNumber);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Blank notes fit the page to the width and take a background from the dark-mode preference;
     * every other mode fits to the height on the note background. renderPage runs at the end but
     * does nothing unless the fragment is marked visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.fragment_main_view, container, false);

        mRenderView = v.findViewById(R.id.render_view);
        if(modeNoteType == MainViewActivity.MODE_BLANK_NOTE) {

            mRenderView.init(this, this, DrawableView.ZoomFitType.FIT_WIDTH);

            if (PrefHelper.getInstance(getContext()).isBackgroundDark()) {
                mRenderView.setBackgroundColor(getContext().getResources().getColor(R.color.background_plain));
                mRenderView.setBackgroundResource(R.color.background_plain);
            } else {
                mRenderView.setBackgroundColor(getContext().getResources().getColor(R.color.background_note));
                mRenderView.setBackgroundResource(R.color.background_note);
            }
        }
        else{
            mRenderView.init(this, this, DrawableView.ZoomFitType.FIT_HEIGHT);
            mRenderView.setBackgroundColor(getContext().getResources().getColor(R.color.background_note));
            mRenderView.setBackgroundResource(R.color.background_note);
        }
        NLog.d("ViewFragment onCreateView");
        NLog.d("onCreateView pdfPageNumber="+pdfPageNumber);
        renderPage();
        return v;
    }

    @Override
    public void onAttach(Context context) {
        NLog.d("ViewFragment onAttach pdfPageNumber="+pdfPageNumber);
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        NLog.d("ViewFragment onDetach pdfPageNumber="+pdfPageNumber);
        super.onDetach();
    }

    /**
     * Unregisters first and then releases the view; clearResources sets mRenderView to null, which
     * makes any later callback a no-op.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        NLog.d("ViewFragment onDestroy pdfPageNumber="+pdfPageNumber);
        unRegisterBroadcastReceiver();
        clearResources();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        NLog.d("ViewFragment onViewCreated");
    }

    /**
     * The pager calls this as pages come into and out of view. When the page becomes visible it is
     * re-rendered. In both cases, if the view exists, its current scale, offsets and size are
     * stored in viewScaleInfoMap under this page index, reusing any existing entry, so renderPage
     * can restore the same zoom later.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        NLog.d("setUserVisibleHint pdfPageNumber="+pdfPageNumber+",isVisibleToUser="+isVisibleToUser);
        if(isVisibleToUser) {
            renderPage();
        }

        if(mRenderView!=null) {
            ViewScaleInfo info = PDFHelper.INSTANCE.viewScaleInfoMap.get(pdfPageNumber);
            if (info == null) {
                info = new ViewScaleInfo();
            }
            info.scale = mRenderView.getViewScale();
            info.offsetX = mRenderView.getViewOffsetX();
            info.offsetY = mRenderView.getViewOffsetY();
            info.width = mRenderView.getWidth();
            info.height = mRenderView.getHeight();
            PDFHelper.INSTANCE.viewScaleInfoMap.put(pdfPageNumber, info);
            NLog.d("setUserVisibleHint info.scale="+info.scale+",info.offsetX="+info.offsetX);
        }
    }


    /**
     * Takes the newest entry from this page's undo list. For an add entry, its strokes are removed
     * from PDFHelper and from the view; for any other type, they are added back to both. The
     * redraw goes through runOnUiThread, which runs at once when the caller is already on the UI
     * thread.
     */
    private void unDo(){
        if(mRenderView==null){
            return;
        }
        if (currentPageId == -1) {
            return;
        }
        // There is nothing to undo when the page has no list or the list is empty.
        if(PDFHelper.INSTANCE.undoList.get(currentPageId)==null||PDFHelper.INSTANCE.undoList.get(currentPageId).size()==0){
            return;
        }
        DoInfo doInfo = PDFHelper.INSTANCE.undoList.get(currentPageId).pollLast();
        if(doInfo.type==Constants.DO_TYPE_ADD){
            for(NNStroke stroke:doInfo.strokeList){
                PDFHelper.INSTANCE.removeStroke(stroke);
                mRenderView.removeStroke(stroke);
            }
        }
        else{
            PDFHelper.INSTANCE.addStrokes(currentPageId, doInfo.strokeList);
            mRenderView.getNewStrokes().addAll(doInfo.strokeList);
        }

        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mRenderView.m_page.RedrawFrameBuffer(true, true);
            }
        });
    }

    /**
     * Takes the newest entry from this page's redo list. An add entry has its strokes removed from
     * PDFHelper and from the view. Any other entry gives back only its last stroke, which is
     * polled out of the entry's own list before it is stored and shown again.
     */
    private void reDo(){
        if(mRenderView==null){
            return;
        }
        if (currentPageId == -1) {
            return;
        }
        if(PDFHelper.INSTANCE.redoList.get(currentPageId)==null||PDFHelper.INSTANCE.redoList.get(currentPageId).size()==0){
            return;
        }
        DoInfo doInfo = PDFHelper.INSTANCE.redoList.get(currentPageId).pollLast();
        if(doInfo.type==Constants.DO_TYPE_ADD){
            PDFHelper.INSTANCE.removeStrokes(currentPageId, doInfo.strokeList);
            for(NNStroke stroke:doInfo.strokeList){
                mRenderView.removeStroke(stroke);
            }
        }
        else{
            NNStroke stroke = doInfo.strokeList.pollLast();
            PDFHelper.INSTANCE.addStroke(stroke);
            mRenderView.getNewStrokes().add(stroke);
        }
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mRenderView.m_page.RedrawFrameBuffer(true, true);
            }
        });
    }

    /**
     * The view changes its own scale; the full frame-buffer redraw then shows the page at the new
     * zoom.
     */
    private void zoomIn(){
        if(mRenderView!=null) {
            mRenderView.zoomIn();
            this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mRenderView.m_page.RedrawFrameBuffer(true, true);
                }
            });
        }
    }

    /**
     * Same sequence as zoomIn, with the view reducing its scale.
     */
    private void zoomOut(){
        if(mRenderView!=null) {
            mRenderView.zoomOut();
            this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mRenderView.m_page.RedrawFrameBuffer(true, true);
                }
            });
        }
    }

    /**
     * Switches the view to its fit layout and redraws the frame buffer.
     */
    private void viewFit(){
        if(mRenderView!=null) {
            mRenderView.setViewFit();
            this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mRenderView.m_page.RedrawFrameBuffer(true, true);
                }
            });
        }
    }

    /**
     * Switches the view to its full layout and redraws the frame buffer.
     */
    private void viewFull(){
        if(mRenderView!=null) {
            mRenderView.setViewFull();
            this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mRenderView.m_page.RedrawFrameBuffer(true, true);
                }
            });
        }
    }

    /**
     * Clears the page only when at least one stroke exists in either the new or the archived list
     * of the view. It then empties both lists and removes every stroke stored in PDFHelper for
     * currentPageId. The redraw runs even when there was nothing to erase.
     */
    private void eraseAll(){
        if(mRenderView!=null) {
            if (currentPageId == -1) {
                return;
            }
            // peekFirst returns null for an empty list, so a null stroke after both checks means
            // the page has no strokes at all.
            NNStroke stroke = mRenderView.getNewStrokes().peekFirst();
            if (stroke == null) {
                stroke = mRenderView.getArchivedStrokes().peekFirst();
            }
            if (stroke != null) {
                mRenderView.getNewStrokes().clear();
                mRenderView.getArchivedStrokes().clear();
                PDFHelper.INSTANCE.removeStrokeAll(currentPageId);
            }

            this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mRenderView.m_page.RedrawFrameBuffer(true, true);
                }
            });
        }
    }

    /**
     * Listens for six app actions. RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from
     * within the app. Each fragment instance registers its own receiver, so every live page gets
     * every dot; the page checks in the receiver decide which one draws it.
     */
    private void registerBroadcastReceiver(){
        IntentFilter filter = new IntentFilter("kr.dravevel.papertube.broadcast.action.send_dot");
        filter.addAction("kr.dravevel.papertube.broadcast.action.connection");
        filter.addAction("kr.dravevel.papertube.broadcast.action.write_page_changed");
        filter.addAction("kr.dravevel.papertube.broadcast.action.symbol_action");
        filter.addAction("kr.dravevel.papertube.broadcast.action.background_change");
        filter.addAction("kr.dravevel.papertube.broadcast.action.background_image_change");
        ContextCompat.registerReceiver(getContext(), mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unRegisterBroadcastReceiver(){
        getContext().unregisterReceiver(mReceiver);
    }


    /**
     * Dispatches on the intent action. Dots are converted and drawn; symbol actions run the view
     * commands; connection changes set hover mode; background actions restyle the view.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("kr.dravevel.papertube.broadcast.action.send_dot")){
                Dot originDot = intent.getParcelableExtra("dot");
                if(originDot==null){
                    return;
                }
                // Dots are dropped while the calibration screen is active.
                if(MainViewActivity.isCalibrationOn){
                    return;
                }
                if(mRenderView==null) {
                    return;
                }

                // Hover dots whose section, owner and note are all zero carry no page address, so
                // they are ignored.
                if (DotType.isPenActionHover(originDot.dotType) && originDot.sectionId == 0 && originDot.ownerId == 0 && originDot.noteId == 0) {
                    return;
                }

                // The raw coordinates and page id are saved first, because convertViewDot
                // overwrites the fields of originDot; plate-note strokes store these raw values
                // alongside the converted ones.
                float orgX = originDot.x;
                float orgY = originDot.y;
                int orgPageId = originDot.pageId;

                Dot dot;

                // In blue-print and blank modes, calibration data is looked up by the pen's page
                // id. The dot is dropped when there is no calibration entry, or when that entry
                // belongs to a different page index than this fragment.
                if(modeNoteType == MainViewActivity.MODE_BLUE_PRINT || modeNoteType == MainViewActivity.MODE_BLANK_NOTE) {
                    CaliData caliData = PDFHelper.INSTANCE.getCalibrationData(originDot.pageId);
                    if(caliData==null){
                        return;
                    }
                    int pageIndex = PDFHelper.INSTANCE.getCalibrationDataPageIndex(originDot.pageId);
                    if(pageIndex!= pdfPageNumber){
                        return;
                    }
                    // Dots from section 3, owner 1013, note 2 are ignored in these modes; only the
                    // other modes accept them.
                    if(originDot.sectionId==3&&originDot.ownerId==1013&&originDot.noteId == 2){
                        return;
                    }
                    else {
                        //Check if the note metadata and the calibration data are different
                        if(!firstCheckCaliData&&!(originDot.sectionId == 3 && originDot.ownerId == 1013 && originDot.noteId == 2) && !MainViewActivity.isCalibrationOn && !caliData.bCheckSize){
                            // The metadata check runs only when the pen's note has metadata
                            // segments. It compares page size and margins with the stored
                            // calibration; if any value differs, the calibration is replaced with
                            // the metadata values for this page index and the page is re-rendered,
                            // so the dot is converted with the new data.
                            if (MetadataCtrl.getInstance().getSegments(originDot.sectionId, originDot.ownerId, originDot.noteId) != null) {
                                float metaWidth = MetadataCtrl.getInstance().getPageWidth(originDot.noteId, originDot.pageId);
                                float metaHeight = MetadataCtrl.getInstance().getPageHeight(originDot.noteId, originDot.pageId);
                                float metaDX = MetadataCtrl.getInstance().getPageMarginLeft(originDot.noteId, originDot.pageId);
                                float metaDY = MetadataCtrl.getInstance().getPageMarginTop(originDot.noteId, originDot.pageId);
                                if(caliData.getDX()!=metaDX||caliData.getDY()!=metaDY||caliData.getWidth()!=metaWidth||caliData.getHeight()!=metaHeight){
                                    CaliData newCaliData = new CaliData(metaDX, metaDY, metaWidth, metaHeight, originDot.pageId);
                                    PDFHelper.INSTANCE.updateCalibrationData(pdfPageNumber, newCaliData);
                                    caliData = newCaliData;
                                    renderPage(true);
                                }
                            }
                            // Set whether or not the values matched, so later dots skip the
                            // metadata comparison.
                            firstCheckCaliData = true;
                        }


                        NLog.d("ViewFragment Dot pre x:"+originDot.x+" , "+originDot.y);
                        dot = caliData.convertDot(originDot);
                        NLog.d("ViewFragment Dot next x:"+dot.x+" , "+dot.y);
                    }
                }
                else{
                    // In the remaining modes, only the fragment showing the activity's current
                    // page handles the dot.
                    if(((MainViewActivity) getActivity()).getCurPageNumber() != pdfPageNumber){
                        return;
                    }
                    // only dots of note 3/1013/2 are handled in this mode
                    if(originDot.sectionId!=3||originDot.ownerId!=1013||originDot.noteId != 2){
                        return;
                    }
                    NLog.d("Dot pre x:"+originDot.x+" , "+originDot.y);
                    // The copy keeps the pen's raw coordinates, while dot receives the view
                    // coordinates from convertViewDot; dotInsert gets both, along with the page's
                    // scale, offsets and screen size.
                    Dot coverImageDot = new Dot(originDot);
                    coverImageDot.x=orgX;
                    coverImageDot.y=orgY;
                    dot = convertViewDot(originDot);
                    dotInsert.insert(coverImageDot, dot, mRenderView.m_page.m_scale, mRenderView.m_page.m_offsetX, mRenderView.m_page.m_offsetY, mRenderView.m_page.m_papercode_offset_x, mRenderView.m_page.m_papercode_offset_y, mRenderView.m_page.m_screen_width, mRenderView.m_page.m_screen_height);
                    NLog.d("Dot next x:"+dot.x+" , "+dot.y);
                }

                NLog.d("mReceiver paperScale=" + mRenderView.m_page.m_paperscale);

                // The normal pen uses gColor and gPenThickness. Every other pen type uses
                // gHighlightColor, with width gHighlightThickness for the highlighter and
                // gEraserThickness otherwise; for example, the eraser type gives the highlight
                // color with the eraser thickness.
                GlobalValue globalValue = GlobalValue.getInstance();
                int strokeColor = (globalValue.gPenType == GlobalValue.STROKE_TYPE_NORMAL) ? globalValue.gColor : globalValue.gHighlightColor;
                float strokeWidth = (globalValue.gPenType == GlobalValue.STROKE_TYPE_NORMAL) ? globalValue.gPenThickness
                        : ((globalValue.gPenType == GlobalValue.STROKE_TYPE_HIGHLIGHT) ? globalValue.gHighlightThickness : globalValue.gEraserThickness);
                // In the modes that use convertViewDot, this equals pdfPageNumber, because that
                // method overwrote the dot's page id.
                currentPageId = dot.pageId;

                // A pen-down starts a new stroke and adds its first point. Outside plate mode, the
                // view first scrolls so the point is visible. In plate mode, the raw coordinates
                // and page id are passed with the point.
                if(DotType.isPenActionDown(dot.dotType)){
                    if(modeNoteType != MainViewActivity.MODE_PLATE_NOTE) {
                        mRenderView.moveToActiveArea(dot.x, dot.y);
                    }

                    if(modeNoteType == MainViewActivity.MODE_PLATE_NOTE)
                    {
                        mRenderView.CreateStroke(dot.sectionId, dot.ownerId, dot.noteId,  dot.pageId, strokeWidth, strokeColor, globalValue.gPenType);
                        mRenderView.AddPointToCurrStroke(dot.sectionId, dot.ownerId, dot.noteId, dot.pageId, dot.x, dot.y, dot.pressure, dot.timestamp, globalValue.gPenType, strokeWidth, strokeColor, orgX, orgY, orgPageId);
                    }
                    else
                    {
                        mRenderView.CreateStroke(dot.sectionId, dot.ownerId, dot.noteId, dot.pageId, strokeWidth, strokeColor, globalValue.gPenType);
                        mRenderView.AddPointToCurrStroke(dot.sectionId, dot.ownerId, dot.noteId, dot.pageId, dot.x, dot.y, dot.pressure, dot.timestamp, globalValue.gPenType, strokeWidth, strokeColor);
                    }

                }else if(DotType.isPenActionUp(dot.dotType)){
                    if(modeNoteType != MainViewActivity.MODE_PLATE_NOTE) {
                        mRenderView.moveToActiveArea(dot.x, dot.y);
                    }
                    // Closing the stroke finishes it; the plate-mode call also passes the raw page
                    // id.
                    if(modeNoteType == MainViewActivity.MODE_PLATE_NOTE) {
                        mRenderView.CloseCurrStroke(dot.sectionId, dot.ownerId, dot.noteId, dot.pageId, dot.x, dot.y, dot.pressure, dot.timestamp, globalValue.gPenType, orgPageId);
                    }
                    else {
                        mRenderView.CloseCurrStroke(dot.sectionId, dot.ownerId, dot.noteId, dot.pageId, dot.x, dot.y, dot.pressure, dot.timestamp, globalValue.gPenType);
                    }

                    // A new stroke makes the page's redo history invalid, so that history is
                    // cleared after each pen-up.
                    if(PDFHelper.INSTANCE.redoList.get(currentPageId)!=null){
                        PDFHelper.INSTANCE.redoList.get(currentPageId).clear();
                    }
                    NLog.d("redoList clear pdfPageNumber"+pdfPageNumber);
                    // Remember when the pen went up so the hover is held back right after a stroke
                    penUpTime = System.currentTimeMillis();
                }
                else if(DotType.isPenActionMove(dot.dotType)){

                    if(modeNoteType != MainViewActivity.MODE_PLATE_NOTE) {
                        mRenderView.moveToActiveArea(dot.x, dot.y);
                    }
                    // Each move appends one point to the open stroke, with the same plate-mode
                    // split as pen-down.
                    if(modeNoteType == MainViewActivity.MODE_PLATE_NOTE) {
                        mRenderView.AddPointToCurrStroke(dot.sectionId, dot.ownerId, dot.noteId, dot.pageId, dot.x, dot.y, dot.pressure, dot.timestamp, globalValue.gPenType, strokeWidth, strokeColor, orgX, orgY, orgPageId);
                    }
                    else {
                        mRenderView.AddPointToCurrStroke(dot.sectionId, dot.ownerId, dot.noteId, dot.pageId, dot.x, dot.y, dot.pressure, dot.timestamp, globalValue.gPenType, strokeWidth, strokeColor);
                    }

                }else if(DotType.isPenActionHover(dot.dotType)){
                    NLog.d("DRAW: isPenActionHover");
                    // Calculate the time after last stroke, and then draw the hover
                    if(System.currentTimeMillis() - penUpTime > 100) { // 100 ms
                        mRenderView.drawHover(dot.x, dot.y, globalValue.gPenType);
                    }
                }
            }
            else if(intent.getAction().equals("kr.dravevel.papertube.broadcast.action.symbol_action")){
                // Only the fragment currently visible to the user acts on symbol commands; strings
                // that match no branch are ignored.
                if(!getUserVisibleHint()){
                    return;
                }
                String action = intent.getStringExtra("symbol_para");
                if(action.equals("undo")){
                    unDo();
                }
                else if(action.equals("redo")){
                    reDo();
                }
                else if(action.equals("zoom_in")){
                    zoomIn();
                }
                else if(action.equals("zoom_out")){
                    zoomOut();
                }
                else if(action.equals("fit")){
                    viewFit();
                }
                else if(action.equals("full")){
                    viewFull();
                }
                else if(action.equals("erase_all")) {
                    eraseAll();
                }
            }
            else if(intent.getAction().equals("kr.dravevel.papertube.broadcast.action.connection"))
            {
                // A missing status extra reads as -1 and matches neither branch.
                int connectionState = intent.getIntExtra("kr.dravevel.papertube.broadcast.extra.status", -1);
                if(connectionState == 5)
                {
                    // The device-type flag comes from a CommonUtils check on the connected device
                    // for protocol version 1, and otherwise from comparing the adapter's connect
                    // sub-name with a fixed name. A ProtocolNotSupportedException leaves the flag
                    // false. The result is saved in preferences.
                    boolean moleskineDevice = false;
                    if(PenCtrl.getInstance().getProtocolVersion()== 1){
                        moleskineDevice = CommonUtils.isMoleskinePen1Device(PenCtrl.getInstance().getConnectedDevice());
                    }
                    else {
                        try {
                            moleskineDevice = PenCtrl.getInstance().getCurrentAdt().getConnectSubName().equals("Pen+ Ellipse");
                        }catch (ProtocolNotSupportedException pe){pe.printStackTrace();}
                    }

                    PrefHelper.getInstance(getContext()).setMoleskine( moleskineDevice );

                    // Hover mode follows the pen's reported support and stays off when the query
                    // throws.
                    boolean isSupportHover = false;
                    try {
                        isSupportHover = PenCtrl.getInstance().isSupportHoverCommand();
                    } catch (ProtocolNotSupportedException e) {
                        e.printStackTrace();
                    }

                    if(mRenderView!=null) {
                        if (isSupportHover) {
                            mRenderView.setHoverMode(true);
                        } else {
                            mRenderView.setHoverMode(false);
                        }
                    }
                }
                else if(connectionState==4){
                    // Turns hover off and redraws without a full rebuild; it runs on the UI thread
                    // and checks the view for null there, because the view may have been released
                    // in the meantime.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if(mRenderView!=null) {
                                mRenderView.setHoverMode(false);
                                mRenderView.m_page.RedrawFrameBuffer(false, false);
                                NLog.d("mRenderView.getWidth()=" + mRenderView.getWidth() + mRenderView.getHeight());
                            }
                        }
                    });

                }
            }
            else if(intent.getAction().equals("kr.dravevel.papertube.broadcast.action.background_change")){
                // Applies the same dark-mode background choice as onCreateView, then does a full
                // redraw.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if(mRenderView!=null) {
                            if (PrefHelper.getInstance(context).isBackgroundDark()) {
                                mRenderView.setBackgroundColor(getResources().getColor(R.color.background_plain));
                                mRenderView.setBackgroundResource(R.color.background_plain);
                            } else {
                                mRenderView.setBackgroundColor(getResources().getColor(R.color.background_note));
                                mRenderView.setBackgroundResource(R.color.background_note);
                            }
                            mRenderView.m_page.RedrawFrameBuffer(true, true);
                            NLog.d("mRenderView.getWidth()=" + mRenderView.getWidth() + mRenderView.getHeight());
                        }
                    }
                });
            }
            else if(intent.getAction().equals("kr.dravevel.papertube.broadcast.action.background_image_change")){
                // Replaces the background with the image path "camera.jpg", sets the paper size
                // and offset to the A5 constants, and switches to the full view before redrawing.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if(mRenderView!=null) {
                            mRenderView.setBackgroundImagePath("camera.jpg");
                            mRenderView.setPaperSizeAndOffset(Constants.A5_NOTE_WIDTH,Constants.A5_NOTE_HEIGHT,Constants.A5_NOTE_DX,Constants.A5_NOTE_DY);
                            mRenderView.setViewFull();
                            mRenderView.m_page.RedrawFrameBuffer(true, true);
                            NLog.d("mRenderView.getWidth()=" + mRenderView.getWidth() + mRenderView.getHeight());
                        }
                    }
                });
            }
        }
    };

    /**
     * The activity is preferred over the target fragment; if neither implements the listener, the
     * tap is ignored.
     */
    @Override
    public void onCatchSingleTab() {
        NLog.d("onCatchSingleTab!!");
        OnDrawableViewTapListener listener = null;
        if (getActivity() instanceof OnDrawableViewTapListener) {
            listener = (OnDrawableViewTapListener) getActivity();
        } else if (getTargetFragment() instanceof OnDrawableViewTapListener) {
            listener = (OnDrawableViewTapListener) getTargetFragment();
        }
        if (listener != null)
            listener.onDrawableViewTap();
    }

    public void renderPage(){
        renderPage(false);
    }

    /**
     * Does nothing unless the fragment is marked visible and the view exists. It stops the view's
     * background jobs, updates hover mode, works out the paper size and offset for the mode, sets
     * the background, and then either lays out the page fresh or restores the saved zoom before
     * loading the strokes asynchronously.
     */
    public void renderPage(boolean isArchive) {

        if(getUserVisibleHint()){
            if(mRenderView == null)
            {
                return;
            }

            mRenderView.stopBackgroundJobs();

            // Hover mode is reset from the pen's support only when the pen status equals 4; any
            // other status leaves the current hover mode unchanged.
            if(PenCtrl.getInstance().getPenStatus() == 4)
            {
                boolean isSupportHover = false;
                try {
                    isSupportHover = PenCtrl.getInstance().isSupportHoverCommand();
                } catch (ProtocolNotSupportedException e) {
                    e.printStackTrace();
                }

                if(isSupportHover)
                {
                    mRenderView.setHoverMode(true);
                }
                else
                {
                    mRenderView.setHoverMode(false);
                }
            }

            // Defaults that each mode branch below may overwrite: default dx, zero dy, and the
            // default note width and height.
            float dx = Constants.DEFAULT_NOTE_DX;
            float dy = 0f;
            float width = Constants.DEFAULT_NOTE_WIDTH;
            float height = Constants.DEFAULT_NOTE_HEIGHT;
            // caliData is updated only when the list holds an entry at this index; otherwise it
            // keeps its earlier value. For example, with a list of size 3 and page index 3, it is
            // not updated.
            if(PDFHelper.INSTANCE.getCaliDataList().size() > pdfPageNumber){
                caliData = PDFHelper.INSTANCE.getCaliDataList().get(pdfPageNumber);
            }

            // An uncalibrated blue print uses the selected PDF page's rectangle as the paper, with
            // zero offsets. Without a rectangle it falls back to the default size with the default
            // dy, and the same fallback applies when no PDF is selected.
            if(modeNoteType==MainViewActivity.MODE_BLUE_PRINT&&!PDFHelper.INSTANCE.isCalibrated){//Not calibrated
                if(PDFHelper.INSTANCE.getSelectPDF()!=null){
                    Rect pdfPageRect = CommonUtils.getPdfPageRect(PDFHelper.INSTANCE.getSelectPDF(), pdfPageNumber);
                    if(pdfPageRect!=null){
                        width = pdfPageRect.width();
                        height = pdfPageRect.height();
                        dx = 0f;
                        dy=0f;
                    }
                    else{
                        dy = Constants.DEFAULT_NOTE_DY;
                    }
                    if(caliData!=null){
                        currentPageId = caliData.nPageId;
                    }
                }
                else{
                    dy = Constants.DEFAULT_NOTE_DY;
                    width = Constants.DEFAULT_NOTE_WIDTH;
                    height = Constants.DEFAULT_NOTE_HEIGHT;
                }
            }
            else if(modeNoteType == MainViewActivity.MODE_PLATE_NOTE) {
                if(PDFHelper.INSTANCE.getSelectPDF()!=null){
                    Rect pdfPageRect = CommonUtils.getPdfPageRect(PDFHelper.INSTANCE.getSelectPDF(), pdfPageNumber);
                    if(pdfPageRect!=null){
                        dx = 0f;
                        dy=0f;
                        // The PDF page size is scaled by a fixed factor; for example, a 1000-wide
                        // page gives about 148.8.
                        width = pdfPageRect.width() * 0.14880952f;
                        height = pdfPageRect.height() * 0.14880952f;
                    }
                    else{
                        dy = Constants.DEFAULT_NOTE_DY;
                        width = Constants.DEFAULT_NOTE_WIDTH;
                        height = Constants.DEFAULT_NOTE_HEIGHT;
                    }
                    if(caliData!=null){
                        currentPageId = caliData.nPageId;
                    }
                }
                else{
                    dy = Constants.DEFAULT_NOTE_DY;
                    width = Constants.DEFAULT_NOTE_WIDTH;
                    height = Constants.DEFAULT_NOTE_HEIGHT;
                }
            }
            else {
                if(mPenCtrl.getPenStatus()==4&&modeNoteType==MainViewActivity.MODE_BLANK_NOTE){
                    try {
                        mPenCtrl.getConnectSubName();
                    }
                    catch (ProtocolNotSupportedException e){
                        e.printStackTrace();
                    }
                }
                // Blank notes and calibrated blue prints take offset, size and page id from the
                // calibration entry when there is one, and otherwise use the default size with the
                // default dy.
                if(caliData!=null){
                    NLog.d("set Calidata"+caliData.toString());
                    dx = caliData.getDX();
                    dy = caliData.getDY();
                    width = caliData.getWidth();
                    height = caliData.getHeight();
                    currentPageId = caliData.nPageId;
                }
                else{
                    width = Constants.DEFAULT_NOTE_WIDTH;
                    height = Constants.DEFAULT_NOTE_HEIGHT;
                    dy = Constants.DEFAULT_NOTE_DY;
                }

            }

            // Strokes are looked up in strokeMap by the page id of this index's calibration entry;
            // with no entry, the loader receives null.
            LinkedList<NNStroke> strokeList = null;
            if(PDFHelper.INSTANCE.getCaliDataList().size() > pdfPageNumber){
                strokeList = PDFHelper.INSTANCE.strokeMap.get(PDFHelper.INSTANCE.getCaliDataList().get(pdfPageNumber).nPageId);
            }

            // Holds the zoom state saved by setUserVisibleHint; it is null the first time this
            // page index is shown.
            ViewScaleInfo info = PDFHelper.INSTANCE.viewScaleInfoMap.get(pdfPageNumber);

            if(modeNoteType == MainViewActivity.MODE_BLANK_NOTE) {

                if (PrefHelper.getInstance(getContext()).isBackgroundDark()) {
                    mRenderView.setBackgroundColor(getResources().getColor(R.color.background_plain));
                    mRenderView.setBackgroundResource(R.color.background_plain);
                } else {
                    mRenderView.setBackgroundColor(getResources().getColor(R.color.background_note));
                    mRenderView.setBackgroundResource(R.color.background_note);
                }
            }
            else {
                mRenderView.setBackgroundColor(getResources().getColor(R.color.background_note));
                mRenderView.setBackgroundResource(R.color.background_note);
            }

            // Without saved state, the paper is laid out fresh, with blank notes fitted and other
            // modes full. With saved state, the stored scale and offsets are passed in so the page
            // returns to the same zoom.
            if(info==null){
                NLog.d("renderPage dx="+dx+",dy="+dy+",width="+width+",height="+height);
                mRenderView.setPaperSizeAndOffset(width, height, dx, dy);
                if(modeNoteType == MainViewActivity.MODE_BLANK_NOTE) {
                    mRenderView.setViewFit();
                } else {
                    mRenderView.setViewFull();
                }
                mRenderView.loadPageStrokesAsync(pdfPageNumber, mNotePath, false, strokeList);
            }
            else{
                NLog.d("renderPage dx="+dx+",dy="+dy+",width="+width+",height="+height+",info.scale="+info.scale+",info.offsetX="+info.offsetX+",info.offsetY="+info.offsetY);
                mRenderView.setPaperSizeAndOffset(width, height, dx, dy, info.scale, info.offsetX, info.offsetY);
                mRenderView.loadPageStrokesAsync(pdfPageNumber, mNotePath, false, strokeList, false);
            }
        }
    }

    /**
     * Stops background jobs, clears the view and drops the reference, so later broadcasts and
     * commands find null and return; System.gc only requests a collection.
     */
    public void clearResources(){
        NLog.d("ViewFragment clearResources pdfPageNumber="+pdfPageNumber);
        if(mRenderView!=null) {
            mRenderView.stopBackgroundJobs();
            mRenderView.clear();
            mRenderView = null;
            System.gc();
        }

    }
    @Override
    public void onFinish() {

    }

    /**
     * On success the page is re-rendered with the new calibration. On failure, the activity is
     * finished only when the calibration list is null, and the cancel is logged in both cases.
     */
    @Override
    public void onCalibration(Boolean isSuccess) {
        NLog.d("onCalibration="+isSuccess);
        if(isSuccess){
            renderPage(true);
        }
        else{
            if(PDFHelper.INSTANCE.getCaliDataList()==null){
                getActivity().finish();
            }
            Log.d(TAG, "Cancel calibration");
        }
    }
}
