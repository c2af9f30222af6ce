/*
 * Shows a full-screen dialog that lists the PDF files in the save folder taken from PrefHelper, or
 * an empty-state layout when that folder has none. The list is built once while the view is
 * created, so files that appear later are not shown until the dialog is created again. Tapping a
 * name passes the matching File to the OnSelectPdfFile listener, if one is set, and closes the
 * dialog 300 ms later. The settings label opens SettingFragment on the back stack, and the cancel
 * button just closes the dialog.
 */
package kr.dravevel.papertube.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileFilter;

import kr.dravevel.papertube.R;
import kr.dravevel.papertube.util.PrefHelper;

public class PdfFilePickerFragment extends DialogFragment implements View.OnClickListener {

    public final static String TAG = "pdf_picker_fragment";
    TextView setting_textView;
    ListView listview_pdf;
    /**
     * Set through setOnSelectPdfFile; while it is null, tapping an item only closes the dialog.
     */
    OnSelectPdfFile selector;

    LinearLayout no_pdf_layout;

    public interface OnSelectPdfFile {
        public void onItemClick(File pdf_file);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A translucent full-screen theme with no title bar, so the layout supplies the whole
        // visible dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pdfpicker, container, false);
        findViewById(v);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Binds the views and fills the list straight away, so it must run after inflation and before
     * the view is returned.
     */
    private void findViewById(View v) {
        listview_pdf = v.findViewById(R.id.listview_pdf);
        no_pdf_layout = v.findViewById(R.id.no_pdf_layout);

        setting_textView = v.findViewById(R.id.setting_textView);
        setting_textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_frame, new SettingFragment());
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // Added to the back stack, so Back returns from the settings screen to the
                // previous screen. The picker is dismissed after the commit and does not come back
                // with it.
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
                dismiss();
            }
        });

        setPdfFileData();

        Button button_cancel = v.findViewById(R.id.button_pdfselector_cancel);
        button_cancel.setOnClickListener(this);
    }

    void setPdfFileData() {
        String dir = PrefHelper.getInstance(this.getContext()).getSavePath();
        File root = new File(dir);
        // A missing folder is created and the empty state is shown without listing it, because a
        // new folder cannot hold any files yet.
        if (!root.exists()) {
            root.mkdirs();
            listview_pdf.setVisibility(View.GONE);
            no_pdf_layout.setVisibility(View.VISIBLE);
        } else {
            FileFilter fileFilter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Files whose name ends in ".pdf", ignoring case.
                    if (pathname.isFile() && pathname.getName().toLowerCase().endsWith(".pdf")) {
                        return true;
                    }
                    return false;
                }
            };

            // listFiles returns null when the path is not a readable directory, and that case gets
            // the same empty state as an empty folder.
            final File[] pdfList = root.listFiles(fileFilter);
            if (pdfList == null || pdfList.length == 0) {
                listview_pdf.setVisibility(View.GONE);
                no_pdf_layout.setVisibility(View.VISIBLE);

                Log.d(TAG, "Pdf file is null");
            } else {
                listview_pdf.setVisibility(View.VISIBLE);
                no_pdf_layout.setVisibility(View.GONE);

                // Names are added in the same order as pdfList, so a list position is also the
                // index of the matching File in the item click handler.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
                for (File f : pdfList) {
                    Log.d(TAG, f.getName());
                    adapter.add(f.getName());
                }
                listview_pdf.setAdapter(adapter);

                listview_pdf.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        final File pdf_file = pdfList[position];

                        if (selector != null) {

                            selector.onItemClick(pdf_file);
                        }

                        // The callback runs first, and the dismiss follows 300 ms later on the
                        // main looper, when the activity may already have saved its state.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissAllowingStateLoss();
                            }
                        }, 300);
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Must be called before the user taps an item, because the listener is read at the moment of
     * the click.
     */
    public void setOnSelectPdfFile(OnSelectPdfFile selector) {
        this.selector = selector;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.button_pdfselector_cancel:
                // Uses dismiss, unlike the delayed close after a selection, which uses
                // dismissAllowingStateLoss.
                dismiss();
                break;
        }
    }
}
