/*
 * Shows a full-screen dialog about the app, fills its version text from the build's version name,
 * and closes it through the fragment manager's back stack when the back button is tapped.
 */
package kr.dravevel.papertube.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import kr.dravevel.papertube.BuildConfig;
import kr.dravevel.papertube.R;

/**
 * Full-screen dialog about the app: its name, what it does and its version.
 */
public class SettingAboutFragment extends DialogFragment {

    public static String TAG = "setting_about";
    private TextView versionTextView;
    private Button button_back;

    public SettingAboutFragment() {

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style has to be set here, before the dialog is built; the translucent full-screen
        // theme without a title bar lets the dialog cover the whole screen.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting_about, container, false);

        button_back = rootView.findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the most recent back-stack entry rather than dismissing the dialog
                // directly.
                getFragmentManager().popBackStack();
            }
        });

        versionTextView = rootView.findViewById(R.id.about_version_textView);
        // The version name is passed as the format argument of the setting_bottom string.
        versionTextView.setText(getString(R.string.setting_bottom, BuildConfig.VERSION_NAME));

        return rootView;
    }
}
