/*
 * Shows a full-screen page holding license text for a font, read at creation time from the app
 * asset whose file name is stored in a string resource. The back button pops this page off the
 * back stack.
 */
package kr.dravevel.papertube.fragment;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import kr.dravevel.papertube.R;

public class SettingFontFragment extends DialogFragment {

    public static String TAG = "setting_font";
    private TextView licenseTextView;
    private Button button_back;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same translucent full-screen, title-less style as the other settings pages, so the
        // dialog covers the screen.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting_font, container, false);

        button_back = rootView.findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        licenseTextView = rootView.findViewById(R.id.licenseTextView);
        AssetManager assetManager = getContext().getAssets();
        InputStream inputStream = null;

        // Any exception, such as a missing asset, is caught and leaves the license view with its
        // inflated text.
        try {
            inputStream = assetManager.open(getString(R.string.font_license_txt));
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // Copies the asset one byte at a time until read() returns -1 at end of stream.
            int next = inputStream.read();
            while (next != -1) {
                outputStream.write(next);
                next = inputStream.read();
            }

            byte[] byteArray= outputStream.toByteArray();
            // new String(byte[]) decodes with the platform default charset, so the asset text must
            // be in that encoding to show correctly.
            String data = new String(byteArray);
            inputStream.close();
            licenseTextView.setText(data);
        } catch (Exception e) {
        }

        return rootView;
    }
}
