/*
 * A full-screen dialog that collects a title, description, tags, a privacy level and a Google
 * account, then starts an UploadVideoTask on a recorded video file. The caller may inject a
 * credential and must set the file path before the upload button is pressed. onCreateView restores
 * the saved account or opens an account chooser. onClick and onActivityResult build the task from
 * the current field values, and the shared progressListener reports back to the UI.
 * onActivityResult also handles account-picker results, retries the upload after an authorization
 * or channel-creation screen returns OK, and reopens the chooser after the sync-settings screen.
 * The credential, account lists and chooser alert are shared by these paths.
 */
package kr.dravevel.papertube.dialog;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.util.ExponentialBackOff;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import kr.dravevel.papertube.MainViewActivity;
import kr.dravevel.papertube.R;
import kr.dravevel.papertube.task.UploadVideoTask;
import kr.dravevel.papertube.util.CommonUtils;
import kr.dravevel.papertube.util.PrefHelper;
import kr.dravevel.sdk.util.NLog;

/**
 * The back button, the account label and the upload label are all routed through this fragment's
 * onClick.
 */
public class UploadSettingDialogFragment extends DialogFragment implements View.OnClickListener {
    private FirebaseAnalytics mFirebaseAnalytics;
    private EditText desc_edit;
    private EditText tag_edit;
    private EditText title_edit;

    private TextView account_text;
    private TextView upload_text;
    private Button button_back;

    /**
     * Set through setFilePath. It is passed straight to new File(...) in both upload paths, so it
     * must be non-null before an upload starts.
     */
    private String mOutputFilePath;

    /**
     * Either injected with setCredential or created in onCreateView. The chooser, the picker
     * result and every UploadVideoTask all use this one object, so the selected account set here
     * is the one the upload uses.
     */
    private GoogleAccountCredential credential;

    private RadioGroup privacy_radio_group;

    private RadioButton public_radio;
    private RadioButton unlisted_radio;
    private RadioButton private_radio;
    private String fwVer = "";

    /**
     * Rebuilt each time the pre-O chooser opens, so its indices match the chooser items one to
     * one. The extra "create account" item sits at index size().
     */
    private ArrayList<Account> accountArrayList = new ArrayList<Account>();
    /**
     * A snapshot of accountArrayList taken just before the sync-settings screen opens. Comparing
     * sizes afterwards tells chooseAccount(true) whether the list grew.
     */
    private ArrayList<Account> tempAccountArrayList = new ArrayList<Account>();

    private RelativeLayout progress_bar;

    /**
     * The pre-O chooser currently built, kept so it can be cancelled when the chooser reopens or
     * when this dialog is dismissed.
     */
    private AlertDialog alert = null;

    /**
     * Read from the "key_paper_type" argument and added to the analytics event on a successful
     * upload.
     */
    private String paperType = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_NoTitleBar_Fullscreen);
        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments bundle.
        paperType = getArguments().getString("key_paper_type");
    }

    public void setCredential(GoogleAccountCredential credential) {
        this.credential = credential;
    }

    public void setFilePath(String path) {
        mOutputFilePath = path;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_uploadsetting, container, false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        findViewById(v);

        // Without an injected credential, one is built from the activity's OAuth2 scopes with
        // exponential back-off between retries.
        if (credential == null) {
            credential = GoogleAccountCredential.usingOAuth2(getContext(),
                    Arrays.asList(MainViewActivity.SCOPES)).setBackOff(new ExponentialBackOff());
        }

        // The saved name counts only if the credential still lists it. For example, a saved "a@x"
        // that is still on the device is shown and selected. If it has been removed, or no name is
        // saved, the chooser opens instead. Every path returns the same view, so the returns
        // differ only in whether the chooser was shown.
        if (PrefHelper.getInstance(getContext()).getAccountName() != null) {
            Account[] googleAccounts = credential.getAllAccounts();
            String accountName = null;
            for (Account account : googleAccounts) {
                if (account.name.equals(PrefHelper.getInstance(getContext()).getAccountName())) {
                    accountName = account.name;
                    break;
                }
            }

            if (accountName == null) {
                chooseAccount();
                return v;
            }

            account_text.setText(accountName);
            credential.setSelectedAccountName(accountName);
        }else{
            chooseAccount();
            return v;
        }

        return v;
    }

    /**
     * Binds the views and their listeners, builds the two-part radio labels, and pre-fills title
     * and description from the host. The host must be a MainViewActivity because of the casts
     * below.
     */
    private void findViewById(View v) {
        progress_bar = v.findViewById(R.id.progress_bar);
        account_text = v.findViewById(R.id.account_text);
        account_text.setOnClickListener(this);

        upload_text = v.findViewById(R.id.upload_text);
        upload_text.setOnClickListener(this);

        button_back = v.findViewById(R.id.button_back);
        button_back.setOnClickListener(this);

        privacy_radio_group = v.findViewById(R.id.privacy_radio_group);
        // Public is checked by default, so an upload is public unless the user picks another
        // option.
        privacy_radio_group.check(R.id.public_radio);
        privacy_radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                NLog.d("checkedId=" + checkedId);
            }
        });

        public_radio = v.findViewById(R.id.public_radio);
        unlisted_radio = v.findViewById(R.id.unlisted_radio);
        private_radio = v.findViewById(R.id.private_radio);

        // Each label is the name, two spaces, then the description, split into two spans. For a
        // 6-character name, the first span covers 0–6 and the second covers 6 to the end. Both
        // spans use the same colour resource here.
        String label = getString(R.string.dialog_upload_privacy_public1);
        String description = "  " + getString(R.string.dialog_upload_privacy_public2);
        SpannableString ss = new SpannableString(label + description);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.upload_text)), 0, label.length(), 0);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.upload_text)), label.length(), ss.length(), 0);
        public_radio.setText(ss);

        label = getString(R.string.dialog_upload_privacy_unlisted1);
        description = "  " + getString(R.string.dialog_upload_privacy_unlisted2);
        ss = new SpannableString(label + description);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.upload_text)), 0, label.length(), 0);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.upload_text)), label.length(), ss.length(), 0);
        unlisted_radio.setText(ss);

        label = getString(R.string.dialog_upload_privacy_private1);
        description = "  " + getString(R.string.dialog_upload_privacy_private2);
        ss = new SpannableString(label + description);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.upload_text)), 0, label.length(), 0);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.upload_text)), label.length(), ss.length(), 0);
        private_radio.setText(ss);

        title_edit = v.findViewById(R.id.title_edit);
        desc_edit = v.findViewById(R.id.desc_edit);
        tag_edit = v.findViewById(R.id.tag_edit);

        // Fields are only filled when the host holds a non-empty value, so an empty field keeps
        // its layout hint.
        if (((MainViewActivity) getActivity()).recordTitle.length() > 0)
            title_edit.setText(((MainViewActivity) getActivity()).recordTitle);

        if (((MainViewActivity) getActivity()).recordSubTitle.length() > 0)
            desc_edit.setText(((MainViewActivity) getActivity()).recordSubTitle);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_text:
                chooseAccount();
                break;
            case R.id.upload_text:
                // An upload needs a saved account name; without one the chooser opens and nothing
                // is uploaded.
                if (PrefHelper.getInstance(getContext()).getAccountName() == null) {
                    chooseAccount();
                } else {
                    // The progress bar stays visible until the listener reports completion or
                    // failure, or until a cancelled retry result hides it.
                    progress_bar.setVisibility(View.VISIBLE);
                    File uploadFile = new File(mOutputFilePath);
                    // "private" is the fallback for both the private radio and no checked button
                    // (id -1). Only public and unlisted are tested explicitly.
                    String privacy = "private";
                    if (privacy_radio_group.getCheckedRadioButtonId() == R.id.public_radio)
                        privacy = "public";
                    else if (privacy_radio_group.getCheckedRadioButtonId() == R.id.unlisted_radio)
                        privacy = "unlisted";

                    UploadVideoTask uploadTask = new UploadVideoTask(
                            this, credential,
                            uploadFile,
                            title_edit.getText().toString(),
                            desc_edit.getText().toString(),
                            tag_edit.getText().toString(),
                            privacy,
                            progressListener);

                    // From API 11 on, the task runs on the thread pool instead of the default
                    // serial executor, so other AsyncTasks cannot queue it up.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        uploadTask.execute();
                }

                break;
            case R.id.button_back:
                dismiss();
                break;
        }
    }

    /**
     * Adds error() to the uploader's progress callback. The implementation below treats it like a
     * failed start: it shows a toast and hides the progress bar.
     */
    public interface ExMediaHttpUploaderProgressListener extends MediaHttpUploaderProgressListener {
        void error();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Callbacks can arrive off the main thread, so all view changes are posted with runOnUiThread.
     * Once the dialog has been closed (no activity), the upload goes on and nothing is shown.
     */
    ExMediaHttpUploaderProgressListener progressListener = new ExMediaHttpUploaderProgressListener() {
        @Override
        public void progressChanged(MediaHttpUploader uploader) throws IOException {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Only three states change the UI. INITIATION_STARTED shows the bar, MEDIA_COMPLETE
            // reports success and closes the dialog, and NOT_STARTED reports failure.
            // INITIATION_COMPLETE and MEDIA_IN_PROGRESS are only logged, with getProgress() as the
            // fraction done.
            switch (uploader.getUploadState()) {
                case INITIATION_STARTED:
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress_bar.setVisibility(View.VISIBLE);
                        }
                    });
                    NLog.d("MediaHttpUploaderProgressListener Initiation Started");
                    break;
                case INITIATION_COMPLETE:
                    NLog.d("MediaHttpUploaderProgressListener Initiation Completed");
                    break;
                case MEDIA_IN_PROGRESS:
                    NLog.d("MediaHttpUploaderProgressListener Upload in progress");
                    NLog.d("MediaHttpUploaderProgressListener Upload percentage: " + uploader.getProgress());
                    break;
                case MEDIA_COMPLETE:

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Bundle params = new Bundle();
                            // Privacy is read again from the radio group at completion time rather
                            // than taken from the task. It uses the same fallback to "private" as
                            // onClick.
                            params.putString("youtube_upload_privacy", privacy_radio_group.getCheckedRadioButtonId() == R.id.public_radio ? "public" : privacy_radio_group.getCheckedRadioButtonId() == R.id.unlisted_radio ? "unlisted" : "private");
                            if (paperType != null)
                                params.putString("youtube_paper_type", paperType);
                            // A single "youtube" event carries the privacy and, when present, the
                            // paper type.
                            mFirebaseAnalytics.logEvent("youtube", params);

                            CommonUtils.showToast(activity, R.string.upload_success);
                            progress_bar.setVisibility(View.GONE);
                            // The upload may end after the activity has saved its state.
                            dismissAllowingStateLoss();
                        }
                    });

                    NLog.d("MediaHttpUploaderProgressListener Upload Completed!");
                    break;
                // A NOT_STARTED report is treated as a failed upload: the user sees the failure
                // toast and the bar is hidden, while the dialog stays open for another try.
                case NOT_STARTED:
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtils.showToast(activity, R.string.upload_fail);
                            progress_bar.setVisibility(View.GONE);
                        }
                    });
                    NLog.d("MediaHttpUploaderProgressListener Upload Not Started!");
                    break;
            }
        }

        @Override
        public void error() {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.showToast(activity, R.string.upload_fail);
                    progress_bar.setVisibility(View.GONE);
                }
            });
            NLog.d("MediaHttpUploaderProgressListener error");

        }
    };

    /**
     * Cancels any pre-O account chooser still open so it does not outlive this dialog.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(alert != null) {
            alert.cancel();
        }
        dialog.dismiss();
    }

    private void chooseAccount() {
        chooseAccount(false);
    }

    /**
     * There are three outcomes. Without GET_ACCOUNTS the permission is requested and no chooser
     * opens. On Android O and later the system picker opens and its result arrives in
     * onActivityResult as REQUEST_ACCOUNT_PICKER. Older versions show this fragment's own
     * single-choice list. settingCompleted is true only when returning from the sync-settings
     * screen.
     */
    private void chooseAccount(boolean settingCompleted) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String[] accountTypes = new String[]{"com.google"};
                // The system picker is limited to accounts of type "com.google".
                Intent intent = AccountManager.newChooseAccountIntent(null, null, accountTypes, null, null, null, null);
                // request code of the account picker
                startActivityForResult(intent, MainViewActivity.REQUEST_ACCOUNT_PICKER);
            } else {
                Account[] googleAccounts = credential.getGoogleAccountManager().getAccounts();
                accountArrayList.clear();
                for (Account account : googleAccounts) {
                    NLog.d("Account " + account.name + ",type" + account.type);
                    accountArrayList.add(account);
                }


                // Any chooser already showing is cancelled first, so at most one is on screen.
                if(alert != null) {
                    if(alert.isShowing()) {
                        alert.cancel();
                    }
                }

                // Preselection order: after account creation, if the list grew the last entry is
                // chosen, for example 2 accounts before and 3 after gives index 2. Otherwise the
                // saved name's index is used, and 0 if it is missing or unset.
                int selectedIdx = 0;
                if (settingCompleted && tempAccountArrayList.size() < accountArrayList.size()) {
                    selectedIdx = accountArrayList.size() - 1;
                } else if (PrefHelper.getInstance(getContext()).getAccountName() != null && PrefHelper.getInstance(getContext()).getAccountName().length() > 0) {
                    for (int i = 0; i < accountArrayList.size(); i++) {
                        if (PrefHelper.getInstance(getContext()).getAccountName().equals(accountArrayList.get(i).name)) {
                            selectedIdx = i;
                            break;
                        }
                    }
                }

                // One slot longer than the account list. With 2 accounts the array has 3 items and
                // index 2 is "create account".
                CharSequence strings[] = new CharSequence[accountArrayList.size() + 1];
                for (int i = 0; i < accountArrayList.size(); i++) {
                    strings[i] = accountArrayList.get(i).name;
                }
                strings[accountArrayList.size()] = getString(R.string.create_account);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                dialogBuilder.setSingleChoiceItems(strings, selectedIdx, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The last item, index size(), means "create account". Every other index
                        // is an account.
                        if (which == accountArrayList.size()) {
                            // The snapshot is taken just before leaving, so the size comparison on
                            // return reflects only accounts added in settings.
                            tempAccountArrayList.clear();
                            tempAccountArrayList = new ArrayList<>(accountArrayList);
                            Collections.copy(tempAccountArrayList, accountArrayList);
                            // request code of the sync settings screen
                            startActivityForResult(new Intent(Settings.ACTION_SYNC_SETTINGS), MainViewActivity.REQUEST_CREATE_ACCOUNT);

                        } else {
                            // Choosing an account updates the preference, the credential and the
                            // label together, so onClick and onCreateView see the same account.
                            PrefHelper.getInstance(getContext()).setAccountName(accountArrayList.get(which).name);
                            credential.setSelectedAccountName(accountArrayList.get(which).name);
                            account_text.setText(accountArrayList.get(which).name);
                        }

                        // The chooser closes after any choice, including the trip to settings. It
                        // is rebuilt when settings returns.
                        dialog.cancel();

                    }
                });

                alert = dialogBuilder.create();
                // Only a list choice, or a back press, can close the chooser.
                alert.setCanceledOnTouchOutside(false);
                alert.show();
            }
        } else {
            requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS},
                    MainViewActivity.REQUEST_PERMISSION_GET_ACCOUNTS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Handles results from four screens started by this fragment or by the upload task.
        // Results with any other request code are ignored.
        NLog.d("UploadSettingDialogFragment onActivityResult requestCode=" + requestCode + ",resultCode=" + resultCode);
        if (requestCode == MainViewActivity.REQUEST_ACCOUNT_PICKER) {
            // The picker result is used only when it is OK and carries extras. A cancelled picker
            // leaves the previous account in place.
            if (resultCode == Activity.RESULT_OK && data != null &&
                    data.getExtras() != null) {
                String accountName =
                        data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null) {
                    PrefHelper.getInstance(getContext()).setAccountName(accountName);
                    // The credential is created here too, in case this result arrives while it is
                    // still null.
                    if (credential == null) {
                        credential = GoogleAccountCredential.usingOAuth2(
                                getContext(), Arrays.asList(MainViewActivity.SCOPES))
                                .setBackOff(new ExponentialBackOff());
                    }
                    credential.setSelectedAccountName(accountName);
                    account_text.setText(accountName);
                }
            }
        } else if (requestCode == MainViewActivity.REQUEST_AUTHORIZATION ||
                requestCode == MainViewActivity.REQUEST_CREATE_CHANEL_YOUTUBE) {
            // on success these request codes retry the upload
            if (resultCode == Activity.RESULT_OK) {

                // The retry rebuilds the task from the current field values with the same privacy
                // mapping as onClick. Both copies must change together.
                File uploadFile = new File(mOutputFilePath);
                String privacy = "private";
                if (privacy_radio_group.getCheckedRadioButtonId() == R.id.public_radio)
                    privacy = "public";
                else if (privacy_radio_group.getCheckedRadioButtonId() == R.id.unlisted_radio)
                    privacy = "unlisted";

                UploadVideoTask uploadTask = new UploadVideoTask(
                        this, credential,
                        uploadFile,
                        title_edit.getText().toString(),
                        desc_edit.getText().toString(),
                        tag_edit.getText().toString(),
                        privacy,
                        progressListener);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    uploadTask.execute();
            } else {
                // A cancelled authorization or channel screen ends the attempt, so the bar that
                // onClick showed is hidden.
                progress_bar.setVisibility(View.GONE);
            }
        } else if (requestCode == MainViewActivity.REQUEST_CREATE_ACCOUNT) {
            // The chooser always reopens after the sync-settings screen, whatever the result code.
            // The true flag lets it preselect a newly added account.
            chooseAccount(true);
        }

    }
}
