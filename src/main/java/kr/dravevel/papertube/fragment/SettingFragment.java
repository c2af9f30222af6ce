/*
 * Main settings screen: it shows the current recording bit rate, PDF quality, save folder, app
 * version and, depending on pen status, a firmware entry, and lets the user change them. The
 * private findViewById builds the whole view from PrefHelper values and wires every listener.
 * onClick opens single-choice dialogs that write PrefHelper and refresh the matching label, opens
 * the font, firmware and about pages as stacked dialog fragments, launches the policy and terms
 * pages in a browser, or goes back to MainMenuFragment. A receiver registered from attach to
 * detach shows or hides the firmware row from connection broadcasts. Touching the version text
 * enough times turns on developer mode.
 */
package kr.dravevel.papertube.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import kr.dravevel.papertube.PapertubeApplication;
import kr.dravevel.papertube.R;
import kr.dravevel.papertube.util.Constants;
import kr.dravevel.papertube.util.PrefHelper;
import kr.dravevel.sdk.pen.PenCtrl;

public class SettingFragment extends Fragment implements View.OnClickListener{

    public static final String TAG = "main_menu_fragment";
    private TextView button_back;
    private LinearLayout setting_folder, setting_terms, setting_polices, setting_font, setting_pdf_option, setting_record_option, setting_firmware, setting_about_papertube;
    private LinearLayout setting_test_pause;
    private TextView setting_bottom_text;
    /**
     * Reflects and writes the pause preference; its row is visible only when that preference is on
     * and the device runs Android N or later, or after developer mode is reached.
     */
    private Switch switch_test_pause;
    private TextView setting_pdf_option_text;
    private TextView setting_record_option_text;
    private TextView setting_folder_text;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        // All view lookup, listener wiring and initial label text happen in the private
        // findViewById below.
        findViewById(rootView);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered here and unregistered in onDetach; the two calls must stay paired, since
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        IntentFilter intentFilter = new IntentFilter("kr.dravevel.papertube.broadcast.action.connection");
        getActivity().registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * Reads each preference through PrefHelper once while building the view, so labels show stored
     * values at creation and are changed afterwards only by the dialog handlers.
     */
    private void findViewById(View rootView) {
        button_back = rootView.findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        setting_record_option = rootView.findViewById(R.id.setting_record_option);
        setting_folder = rootView.findViewById(R.id.setting_folder);
        setting_terms = rootView.findViewById(R.id.setting_terms);
        setting_polices = rootView.findViewById(R.id.setting_polices);
        setting_font = rootView.findViewById(R.id.setting_font);
        setting_about_papertube = rootView.findViewById(R.id.setting_about_papertube);
        setting_test_pause = rootView.findViewById(R.id.setting_test_pause);
        // Build.VERSION_CODES.N is API 24; below that the row stays hidden even when the
        // preference is on.
        if (PrefHelper.getInstance(getContext()).isPauseOn() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setting_test_pause.setVisibility(View.VISIBLE);
        } else {
            setting_test_pause.setVisibility(View.GONE);
        }
        setting_record_option.setOnClickListener(this);
        setting_folder.setOnClickListener(this);
        setting_terms.setOnClickListener(this);
        setting_polices.setOnClickListener(this);
        setting_font.setOnClickListener(this);
        setting_about_papertube.setOnClickListener(this);

        setting_pdf_option = rootView.findViewById(R.id.setting_pdf_option);
        setting_pdf_option.setOnClickListener(this);

        switch_test_pause = rootView.findViewById(R.id.switch_test_pause);
        switch_test_pause.setChecked(PrefHelper.getInstance(getContext()).isPauseOn());
        switch_test_pause.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once; there is no separate save step.
                PrefHelper.getInstance(getContext()).setPauseOn(isChecked);
            }
        });
        setting_bottom_text = rootView.findViewById(R.id.setting_bottom_text);
        setting_bottom_text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The check runs before the increment, so counting from 0 the twelfth touch event
                // (counter 11) is the first to show the toast and set DEVELOPER_MODE. A single tap
                // usually delivers several events (down, up), so fewer taps are needed. Later
                // events repeat the toast.
                if (developerCounter > 10) {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Developer Mode L", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 0);
                    toast.show();

                    PapertubeApplication.DEVELOPER_MODE = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        setting_test_pause.setVisibility(View.VISIBLE);
                    }
                }
                developerCounter++;
                // Returning false leaves the touch event unconsumed so normal handling of the text
                // view continues.
                return false;
            }
        });

        String pdfText = "";
        // A stored value that matches none of the three constants leaves the label empty.
        if (PrefHelper.getInstance(getContext()).getPDFOption() == Constants.PDF_OPTION_STANDARD) {
            pdfText = getString(R.string.setting_pdf_standard);
        } else if (PrefHelper.getInstance(getContext()).getPDFOption() == Constants.PDF_OPTION_HIGH) {
            pdfText = getString(R.string.setting_pdf_high);
        } else if (PrefHelper.getInstance(getContext()).getPDFOption() == Constants.PDF_OPTION_MAX) {
            pdfText = getString(R.string.setting_pdf_max);
        }

        setting_pdf_option_text = rootView.findViewById(R.id.setting_pdf_option_text);
        setting_pdf_option_text.setText(pdfText);

        setting_record_option_text = rootView.findViewById(R.id.setting_record_option_text);

        String recOptionText = "";
        // Only 4096000 and 2048000 map to high and medium; any other stored bit rate, including
        // 1024000, is shown as low.
        if (PrefHelper.getInstance(getContext()).getBitRate() == 4096000) {
            recOptionText = getString(R.string.setting_record_high);
            setting_record_option_text.setText(recOptionText);
        } else if (PrefHelper.getInstance(getContext()).getBitRate() == 2048000) {
            recOptionText = getString(R.string.setting_record_medium);
            setting_record_option_text.setText(recOptionText);
        } else {
            recOptionText = getString(R.string.setting_record_low);
            setting_record_option_text.setText(recOptionText);
        }

        setting_folder_text = rootView.findViewById(R.id.setting_folder_text);
        String pathText = PrefHelper.getInstance(getContext()).getSavePath();
        setting_folder_text.setText(pathText);

        String versionName = "";
        try {
            // If the package lookup fails the version stays "" and the bottom text is formatted
            // with an empty version.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        setting_bottom_text.setText(getString(R.string.setting_bottom, versionName));

        setting_firmware = rootView.findViewById(R.id.setting_firmware);
        setting_firmware.setOnClickListener(this);
        // The firmware row is shown only when getPenStatus() returns 4; later broadcasts in
        // mReceiver change this.
        if (PenCtrl.getInstance().getPenStatus() != 4) {
            setting_firmware.setVisibility(View.GONE);
        } else {
            setting_firmware.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.setting_record_option:
                // Same mapping as the label: 4096000 checks position 0, 2048000 position 1,
                // anything else position 2.
                int checkedItem = 0;
                if (PrefHelper.getInstance(getContext()).getBitRate() == 4096000) {
                    checkedItem = 0;
                } else if (PrefHelper.getInstance(getContext()).getBitRate() == 2048000) {
                    checkedItem = 1;
                } else {
                    checkedItem = 2;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.setting_record_option);
                builder.setSingleChoiceItems(
                        new CharSequence[]{getString(R.string.setting_record_high), getString(R.string.setting_record_medium), getString(R.string.setting_record_low)},
                        checkedItem,
                        new DialogInterface.OnClickListener() {
                            // Positions map back to bit rates 4096000, 2048000 and 1024000; the
                            // list order must match these branches.
                            public void onClick(DialogInterface dialog, int num) {
                                if (num == 0) {
                                    PrefHelper.getInstance(getContext()).setBitRate(4096000);
                                    setting_record_option_text.setText(getString(R.string.setting_record_high));
                                } else if (num == 1) {
                                    PrefHelper.getInstance(getContext()).setBitRate(2048000);
                                    setting_record_option_text.setText(getString(R.string.setting_record_medium));
                                } else if (num == 2) {
                                    PrefHelper.getInstance(getContext()).setBitRate(1024000);
                                    setting_record_option_text.setText(getString(R.string.setting_record_low));
                                }

                                dialog.dismiss();
                            }
                        });

                AlertDialog dialog = builder.create();
                // Touching outside does not close the dialog, so it closes through a selection,
                // which always saves a value, or through back.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                break;

            case R.id.setting_folder:
                int checkedType = 0;
                // Only an exact match with Constants.DEFAULT_PATH checks the first entry; any
                // other stored path checks the second.
                if (PrefHelper.getInstance(getContext()).getSavePath().equals(Constants.DEFAULT_PATH)) {
                    checkedType = 0;
                } else {
                    checkedType = 1;
                }
                AlertDialog.Builder pathBuilder = new AlertDialog.Builder(getContext());
                pathBuilder.setTitle(R.string.dialog_setting_folder_title);
                pathBuilder.setSingleChoiceItems(
                        new CharSequence[]{"DOWNLOADS", "DOCUMENTS"},
                        checkedType,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int num) {
                                if (num == 0) {
                                    PrefHelper.getInstance(getContext()).setSavePath(Constants.SAVE_PATH_DOWNLOADS);
                                } else if (num == 1) {
                                    PrefHelper.getInstance(getContext()).setSavePath(Constants.SAVE_PATH_DOCUMENTS);
                                }

                                dialog.dismiss();
                                // The label is read back from PrefHelper after saving, so it shows
                                // the stored path rather than the list label.
                                setting_folder_text.setText(PrefHelper.getInstance(getContext()).getSavePath());
                            }
                        });

                AlertDialog pathDialog = pathBuilder.create();
                pathDialog.setCanceledOnTouchOutside(false);
                pathDialog.show();
                break;

            case R.id.setting_pdf_option:
                // The stored PDF option is used directly as the checked position, so the three
                // options below must stay in the same order as the values of the PDF option
                // constants.
                int pdfCheckedItem = PrefHelper.getInstance(getContext()).getPDFOption();
                CharSequence[] options = {
                        Html.fromHtml(getString(R.string.setting_pdf_standard) + "<br>", null, null),
                        Html.fromHtml(getString(R.string.setting_pdf_high) + "<br><small>" + getString(R.string.setting_pdf_memory_desc) + "</small>", null, null),
                        Html.fromHtml(getString(R.string.setting_pdf_max) + "<br><small>" + getString(R.string.setting_pdf_memory_desc) + "</small>", null, null)
                };
                AlertDialog.Builder pdfOptionsBuilder = new AlertDialog.Builder(getContext());
                pdfOptionsBuilder.setSingleChoiceItems(
                        options,
                        pdfCheckedItem,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int num) {
                                String textStr = "";
                                if (num == 0) {
                                    PrefHelper.getInstance(getContext()).setPDFOption(Constants.PDF_OPTION_STANDARD);
                                    textStr = getString(R.string.setting_pdf_standard);
                                } else if (num == 1) {
                                    PrefHelper.getInstance(getContext()).setPDFOption(Constants.PDF_OPTION_HIGH);
                                    textStr = getString(R.string.setting_pdf_high);
                                } else if (num == 2) {
                                    PrefHelper.getInstance(getContext()).setPDFOption(Constants.PDF_OPTION_MAX);
                                    textStr = getString(R.string.setting_pdf_max);
                                }

                                dialog.dismiss();
                                // textStr stays "" only for a position outside 0 to 2, which this
                                // three-item list does not produce.
                                setting_pdf_option_text.setText(textStr);
                            }
                        });

                AlertDialog pdfOptionsDialog = pdfOptionsBuilder.create();
                pdfOptionsDialog.setCanceledOnTouchOutside(false);
                pdfOptionsDialog.show();
                break;

            case R.id.setting_font:
                // The font, firmware and about pages are added over this screen, not in place of
                // it, so their back buttons return here by popping the back stack.
                showFragment(new SettingFontFragment(), SettingFontFragment.TAG);
                break;

            case R.id.setting_firmware:
                showFragment(new SettingFirmwareFragment(), SettingFirmwareFragment.TAG);
                break;

            case R.id.setting_about_papertube:
                showFragment(new SettingAboutFragment(), SettingAboutFragment.TAG);
                break;

            case R.id.setting_polices:
                Intent polices = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.policy_url)));
                // FLAG_ACTIVITY_NEW_TASK starts the viewer for the policy URL from the string
                // resources in its own task.
                polices.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(polices);
                break;

            case R.id.setting_terms:
                Intent terms = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_url)));
                terms.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(terms);
                break;

            case R.id.button_back:
                // Replaces this screen with the main menu without adding a back stack entry, so
                // back does not return here.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_frame, new MainMenuFragment());
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commitAllowingStateLoss();
                break;

        }
    }

    /**
     * Adds the fragment under the given tag with no container, which shows a DialogFragment as its
     * own dialog. The animation pairs are enter slide_in_bottom, exit none, pop enter none and pop
     * exit slide_out_bottom, so the page slides up when shown and down when popped.
     */
    private void showFragment(Fragment fragment, String FRAGMENT_TAG) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.none, R.anim.none, R.anim.slide_out_bottom);
        transaction.add(fragment, FRAGMENT_TAG);
        // The back stack entry is what lets the added pages close themselves with popBackStack.
        transaction.addToBackStack(null);
        // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws after the
        // activity has saved its state.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Counts touch events on the bottom text for the developer mode check; it lives as long as
     * this fragment instance.
     */
    int developerCounter = 0;

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // 연결요청
            if (action.equals("kr.dravevel.papertube.broadcast.action.connection")) {
                int status = intent.getIntExtra("kr.dravevel.papertube.broadcast.extra.status", -1);

                // Status 5 shows the firmware row and status 4 hides it; other status values,
                // including the -1 default for a missing extra, leave it as it is.
                switch(status) {

                    case 5:
                        setting_firmware.setVisibility(View.VISIBLE);
                        break;

                    case 4:
                        setting_firmware.setVisibility(View.GONE);
                        break;
                }
            }
        }
    };

    class PdfOptionAdapter extends ArrayAdapter<String> {

        private int mSelectedPosition = -1;
        private View mLastSelectedItemView = null;

        public PdfOptionAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return convertView;
        }
    }
}
