/*
 * Drives a three-step main menu for a chosen PDF. In the first step a picker supplies a supported
 * PDF, which is loaded into the shared PDFHelper.INSTANCE singleton. The second step shows page
 * thumbnails and offers blank, plate or blue-print modes. The third step converts every page to a
 * blue bitmap in a background task, then shows those bitmaps and offers print, share and next. The
 * field mode records the step for the back button, selectedpdf holds the chosen file, and
 * PDFHelper.INSTANCE holds the page count and bitmaps that the adapter, the conversion task,
 * printing and sharing all read.
 */
package kr.dravevel.papertube.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kr.dravevel.papertube.MainViewActivity;
import kr.dravevel.papertube.R;
import kr.dravevel.papertube.dialog.CommonDialog;
import kr.dravevel.papertube.dialog.ShareDialogFragment;
import kr.dravevel.papertube.task.MakeFileWithStrokeTask;
import kr.dravevel.papertube.util.CommonUtils;
import kr.dravevel.papertube.util.NPrintDocumentAdapter;
import kr.dravevel.papertube.util.PDFHelper;
import kr.dravevel.papertube.util.PrefHelper;
import kr.dravevel.sdk.pen.PenCtrl;
import kr.dravevel.sdk.util.NLog;

/**
 * One click listener serves every button and switches on the view id; the share dialog reports the
 * chosen app back through onSharedAppSelected.
 */
public class MainMenuFragment extends Fragment implements View.OnClickListener, ShareDialogFragment.OnShareAppSelectedListener {
    public static final String TAG = "main_menu_fragment";

    /**
     * These values name the three menu steps; mode holds the current one, and the back button uses
     * it to go back exactly one step.
     */
    public static final int MENU_FIRST = 0;
    public static final int MENU_SECOND = 1;
    public static final int MENU_THIRD = 2;

    private int mode = MENU_FIRST;

    private Button button_material, button_blank, button_plate, button_blue;
    private Button button_next, button_print, button_share;
    private TextView button_back, textView;
    private ImageButton button_setting;

    private LinearLayout first_layout, second_layout, third_layout;
    private ConstraintLayout first_image_layout;

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * Set only by the picker callback after PDFHelper accepts the file, and cleared by setFirst;
     * the plate, next, print and conversion paths all read it.
     */
    private File selectedpdf;


    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment and used to log a "print" event from both the print button and
        // the share callback.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main_menu, container, false);
        // Views are looked up and wired before the view is returned, so the click handler and the
        // setFirst/setSecond/setThird methods can rely on the fields.
        findViewById(v);
        return v;
    }

    /**
     * This is the fragment's own helper, not View.findViewById: it stores every control in a field
     * and registers this fragment as the click listener on each button.
     */
    private void findViewById(View v) {

        button_setting = v.findViewById(R.id.button_setting);
        button_setting.setOnClickListener(this);
        first_layout = v.findViewById(R.id.first_layout);
        first_image_layout = v.findViewById(R.id.first_image_layout);
        second_layout = v.findViewById(R.id.second_layout);
        third_layout = v.findViewById(R.id.third_layout);

        button_material = v.findViewById(R.id.button_material);
        button_material.setOnClickListener(this);
        button_blank = v.findViewById(R.id.button_blank);
        button_blank.setOnClickListener(this);
        button_plate = v.findViewById(R.id.button_plate);
        button_plate.setOnClickListener(this);
        button_blue = v.findViewById(R.id.button_blue);
        button_blue.setOnClickListener(this);
        button_next = v.findViewById(R.id.button_next);
        button_next.setOnClickListener(this);
        button_print = v.findViewById(R.id.button_print);
        button_print.setOnClickListener(this);

        button_back = v.findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        button_share = v.findViewById(R.id.button_share);
        button_share.setOnClickListener(this);
        // Share starts hidden; only setThird makes it visible.
        button_share.setVisibility(View.GONE);
        textView = v.findViewById(R.id.textView2);

        recyclerView = v.findViewById(R.id.pdf_list_view);
        layoutManager = new LinearLayoutManager(getContext());
        // The list scrolls sideways, so the adapter sizes each thumbnail from the RecyclerView's
        // height rather than its width.
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_setting:
                // Replaces this fragment with settings and adds the change to the back stack, so
                // Back returns here; commitAllowingStateLoss commits even if the activity state
                // was already saved.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_frame, new SettingFragment());
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
                break;

            case R.id.button_material:
                showDialogPdfPicker();
                break;

            case R.id.button_blank:
                // The helper is prepared before the activity starts, and the activity learns which
                // mode to open through the key_mode_type extra.
                PDFHelper.INSTANCE.initBlankPage(30);
                Intent intent = new Intent(getActivity(), MainViewActivity.class);
                intent.putExtra("key_mode_type", MainViewActivity.MODE_BLANK_NOTE);
                startActivity(intent);

                break;

            case R.id.button_plate:
                PDFHelper.INSTANCE.initPlatePage(0);
                intent = new Intent(getActivity(), MainViewActivity.class);
                intent.putExtra("key_mode_type", MainViewActivity.MODE_PLATE_NOTE);
                // Plate mode also passes the chosen PDF's absolute path to the activity.
                intent.putExtra("key_note_file_path", selectedpdf.getAbsolutePath());
                startActivity(intent);

                break;
            case R.id.button_back:
                // Going back from step two returns to step one and clears the selection. Going
                // back from step three rebuilds the adapter in normal mode, so the thumbnails show
                // the original pages again instead of the blue bitmaps.
                if (mode == MENU_SECOND)
                    setFirst();
                else if (mode == MENU_THIRD) {
                    setSecond();
                    setAdapter(false);
                }
                break;
            case R.id.button_next:
                // A confirmation comes first; only the yes handler prepares the helper and
                // launches blue-print mode with the selected file's path.
                CommonDialog.showDlg(getFragmentManager(),
                        getString(R.string.text_check_print),
                        getString(R.string.yes), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PDFHelper.INSTANCE.initWidthPage(10);
                                Intent intent = new Intent(getActivity(), MainViewActivity.class);
                                intent.putExtra("key_mode_type", MainViewActivity.MODE_BLUE_PRINT);
                                intent.putExtra("key_note_file_path", selectedpdf.getAbsolutePath());
                                startActivity(intent);
                            }
                        },
                        getString(R.string.no), null, null, null);

                break;
            case R.id.button_blue:
                // Entering step three starts the blue conversion task.
                setThird();
                break;

            case R.id.button_share:
                // Opens the app chooser with request code 1 for a PDF; the chosen app comes back
                // through onSharedAppSelected.
                ShareDialogFragment.showShareAppsDlg(getFragmentManager(),
                        this, 1, MakeFileWithStrokeTask.ShareFileType.FILE_TYPE_PDF);

                break;

            case R.id.button_print: {

                // Logs the connected device address from preferences, whether the pen status
                // equals 4, and kind 1 for printing; sharing logs the same event name with kind 0.
                Bundle params = new Bundle();
                params.putString("mac", PrefHelper.getInstance(getContext()).getConnectedDevice());
                params.putBoolean("is_connecting",PenCtrl.getInstance().getPenStatus() == 4);
                params.putInt("kind", 1);
                mFirebaseAnalytics.logEvent("print",params);

                printDocument(selectedpdf);
                break;
            }


        }
    }

    /**
     * Adds the picker as a fragment with no container, tagged "pdfpicker" and placed on the back
     * stack. A supported file is stored, loaded into PDFHelper and shown as normal thumbnails in
     * step two. An unsupported file only raises an alert and leaves the current state unchanged.
     */
    void showDialogPdfPicker() {

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        PdfFilePickerFragment newFragment = new PdfFilePickerFragment();
        newFragment.setOnSelectPdfFile(new PdfFilePickerFragment.OnSelectPdfFile() {
            @Override
            public void onItemClick(File pdfFile) {
                if (PDFHelper.INSTANCE.isSupport(pdfFile)) {
                    selectedpdf = pdfFile;
                    // This must run before setAdapter, because the adapter reads the page count
                    // and bitmaps from PDFHelper.
                    PDFHelper.INSTANCE.selectPDF(getContext(), selectedpdf);
                    setAdapter(false);
                    setSecond();
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(R.string.title_notsupportpdf);
                    alertDialogBuilder.setMessage(R.string.detail_notsupportpdf);
                    alertDialogBuilder.setPositiveButton(R.string.ok, null);
                    alertDialogBuilder.show();
                }
            }
        });
        transaction.add(newFragment, "pdfpicker");
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();

    }

    /**
     * Returns to the starting screen, drops the selected file and hides the thumbnail list.
     */
    void setFirst() {
        mode = MENU_FIRST;
        selectedpdf = null;
        first_layout.setVisibility(View.VISIBLE);
        first_image_layout.setVisibility(View.VISIBLE);
        second_layout.setVisibility(View.GONE);
        textView.setText(R.string.main_title);
        button_back.setVisibility(View.INVISIBLE);
        button_share.setVisibility(View.INVISIBLE);

        button_setting.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the use-case choices alongside the original-page thumbnails and hides the settings
     * button.
     */
    void setSecond() {
        mode = MENU_SECOND;
        first_layout.setVisibility(View.GONE);
        first_image_layout.setVisibility(View.GONE);
        second_layout.setVisibility(View.VISIBLE);
        third_layout.setVisibility(View.GONE);
        textView.setText(R.string.main_title_select_usecase);
        button_back.setVisibility(View.VISIBLE);
        button_share.setVisibility(View.INVISIBLE);

        button_setting.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.VISIBLE);

    }

    /**
     * Shows the print controls and share button, then starts the conversion; the list keeps its
     * current adapter until the task finishes.
     */
    void setThird() {
        mode = MENU_THIRD;
        first_layout.setVisibility(View.GONE);
        first_image_layout.setVisibility(View.GONE);
        second_layout.setVisibility(View.GONE);
        third_layout.setVisibility(View.VISIBLE);
        textView.setText(R.string.main_title_print);
        button_back.setVisibility(View.VISIBLE);
        button_share.setVisibility(View.VISIBLE);

        button_setting.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.VISIBLE);

        new PDFConvertTask().execute();
    }

    /**
     * The progress dialog is built when the task object is created, which happens on the UI thread
     * in setThird. Work then flows from onPreExecute through doInBackground (page conversion) and
     * onProgressUpdate (progress bar) to onPostExecute (blue adapter).
     */
    private class PDFConvertTask extends AsyncTask<Void, Integer, Integer> {
        ProgressDialog dialog = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            //it is called on UI thread
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage("Converting Blue print..");
            dialog.show();
            // The dialog cannot be dismissed by Back or by an outside touch, so the user stays
            // blocked until onPostExecute closes it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();

        }

        @Override
        protected Integer doInBackground(Void... params) {
            //it is called on Background thread
            if (PDFHelper.INSTANCE.selectPDF(getContext(), selectedpdf)) {
                Log.d(TAG, "load PDF: " + PDFHelper.INSTANCE.getTotalPdfPage());
                // The maximum equals the page count, and each finished page publishes i + 1. For 3
                // pages the bar reports 1, 2 and 3, ending exactly at the maximum.
                dialog.setMax(PDFHelper.INSTANCE.getTotalPdfPage());

                int totalPdfPage = PDFHelper.INSTANCE.getTotalPdfPage();
                for (int i = 0; i < totalPdfPage; i++) {
                    PDFHelper.INSTANCE.convertBlueBitmap(i);
                    publishProgress(i + 1);
                }
                // Runs once after every page has been converted.
                PDFHelper.INSTANCE.endConvertBitmap();
            }

            // The result is ignored by onPostExecute.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            //it is called on UI thread
            super.onProgressUpdate(values);
            dialog.setProgress(values[0]);
            Log.d(TAG, "progress: " + values[0]);

        }

        @Override
        protected void onPostExecute(Integer result) {
            //it is called on UI thread
            super.onPostExecute(result);
            dialog.dismiss();
            // Blue thumbnails appear only after every page has been converted.
            setAdapter(true);
        }
    }

    /**
     * A new adapter replaces the old one each time, so the RecyclerView rebinds every item in the
     * chosen mode.
     */
    private void setAdapter(boolean isBlue) {
        if (adapter != null)
            adapter = null;
        // The mode is set before the adapter is attached, so the first bind already uses the right
        // bitmap source.
        adapter = new PdfAdapter();

        ((PdfAdapter) adapter).setBlueMode(isBlue);
        recyclerView.setAdapter(adapter);
    }

    /**
     * One item per PDF page, where the position is the page index; each bitmap is fetched from
     * PDFHelper at bind time, not cached in the adapter.
     */
    public class PdfAdapter extends RecyclerView.Adapter {

        private boolean isBlueMode = false;

        public final class ListItemViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;

            public ListItemViewHolder(View itemView, int viewType) {
                super(itemView);
                thumbnail = itemView.findViewById(R.id.pdf_thumbnail);
            }
        }

        @Override
        public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View listItem = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_pdf_thumnail, parent, false);
            return new ListItemViewHolder(listItem, viewType);
        }

        /**
         * The width comes from the list's current height: 0.7 of it for portrait pages and 1.4 for
         * landscape. For a height of 400 that gives 280 or 560, truncated by the int cast.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            Bitmap bitmap;
            if (isBlueMode)
                bitmap = PDFHelper.INSTANCE.getBlueBitmap(position);
            else
                bitmap = PDFHelper.INSTANCE.getSelectPdfBitmap(position);

            int height = recyclerView.getHeight();

            ViewGroup.LayoutParams mParams;
            mParams = ((ListItemViewHolder) holder).thumbnail.getLayoutParams();
            if (PDFHelper.INSTANCE.isPortrait())
                mParams.width = (int) (height * 0.7f);
            else
                mParams.width = (int) (height * 1.4f);
            NLog.d("PDFHelper.INSTANCE.isPortrait()=" + PDFHelper.INSTANCE.isPortrait());
            ((ListItemViewHolder) holder).thumbnail.setLayoutParams(mParams);
            ((ListItemViewHolder) holder).thumbnail.setImageBitmap(bitmap);
        }

        @Override
        public int getItemCount() {
            // The count is read live from PDFHelper, so it follows whatever PDF was loaded most
            // recently.
            return PDFHelper.INSTANCE.getTotalPdfPage();
        }

        public void setBlueMode(boolean bluemode) {
            isBlueMode = bluemode;

        }



    }

    /**
     * The job name is the app name plus " Document". The file only affects the print attributes;
     * the pages themselves come from NPrintDocumentAdapter, which receives only the activity.
     */
    void printDocument(File pdfFile) {
        PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);

        String jobName = getString(R.string.app_name) + " Document";
        PrintAttributes pAttributes = PDFHelper.INSTANCE.getPrintAttribute(pdfFile);

        printManager.print(jobName, new NPrintDocumentAdapter(getActivity()), pAttributes);
    }

    @Override
    public void onSharedAppSelected(int reqCode, ResolveInfo resolveInfo, MakeFileWithStrokeTask.ShareFileType fileType) {
        Intent intentShare = new Intent();
        intentShare.setAction(Intent.ACTION_SEND);
        Uri pdfUri = makePdf();
        intentShare.putExtra(Intent.EXTRA_STREAM, pdfUri);
        intentShare.setType("application/pdf");
        intentShare.setPackage(resolveInfo.activityInfo.packageName);
        getActivity().startActivity(intentShare);

        Bundle params = new Bundle();
        params.putString("mac", PrefHelper.getInstance(getContext()).getConnectedDevice());
        params.putBoolean("is_connecting",PenCtrl.getInstance().getPenStatus() == 4);
        params.putInt("kind", 0);
        params.putString("share_to",resolveInfo.activityInfo.packageName);
        mFirebaseAnalytics.logEvent("print",params);
    }

    /**
     * The whole bitmap is scaled into a w by h rectangle at the origin, so it stretches when the
     * aspect ratios differ.
     */
    private void drawPage(Canvas canvas, Bitmap image, int w, int h) {
        canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()), new Rect(0, 0, w, h), null);
    }

    /**
     * Writes one PDF page per source page, each drawn from the blue bitmap, so the blue conversion
     * must already have run. It returns a FileProvider content URI whose authority is the package
     * name plus ".provider", or null on failure.
     */
    private Uri makePdf() {

        PdfDocument document = null;
        int totalPdfPage = PDFHelper.INSTANCE.getTotalPdfPage();

        for (int page = 0; page < totalPdfPage; page++) {
            if (document == null) {
                // The document is created on the first loop pass, so none is created when there
                // are no pages.
                document = new PdfDocument();
            }
            NLog.d("page Count : " + page + "  note Count : 0");

            // These sizes are used when no selected PDF or page rectangle is available; otherwise
            // each page takes its source page's width and height.
            int width = 595, height = 841;
            if (PDFHelper.INSTANCE.getSelectPDF() != null) {
                Rect pageRect = CommonUtils.getPdfPageRect(PDFHelper.INSTANCE.getSelectPDF(), page);
                if (pageRect != null) {
                    width = pageRect.width();
                    height = pageRect.height();
                }
            }

            PdfDocument.Page strokePage = document.startPage(new PdfDocument.PageInfo.Builder(width, height, page).create());
            Bitmap strokeBitmap = PDFHelper.INSTANCE.getBlueBitmap(page);
            drawPage(strokePage.getCanvas(), strokeBitmap, width, height);
            document.finishPage(strokePage);

            // Writing happens inside the loop on the last page, once every page has been finished.
            if (page == (totalPdfPage - 1)) {

                File cacheFile;
                String localpath = getContext().getExternalCacheDir().getAbsolutePath();
                // The timestamp gives each share its own file name in the external cache
                // directory.
                localpath += File.separator + "test+" + System.currentTimeMillis() + ".pdf";
                cacheFile = new File(localpath);
                try {
                    NLog.d("writing pdf file " + cacheFile.getAbsolutePath());
                    FileOutputStream out = new FileOutputStream(cacheFile);
                    try {
                        document.writeTo(out);
                    } finally {
                        // The stream is closed even if writeTo throws; the catch below then logs
                        // the error and returns null.
                        out.close();
                    }
                    return FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", new File(localpath));
                } catch (IOException e1) {
                    NLog.e("failed writing pdf file", e1);
                    return null;
                } finally {
                    // The document is closed on both the success and the failure path after
                    // writing.
                    if (document != null) {
                        document.close();
                        document = null;
                    }
                }
            }
        }
        // Reached only when the page count is zero or negative, since otherwise the last iteration
        // returns.
        return null;
    }

}
