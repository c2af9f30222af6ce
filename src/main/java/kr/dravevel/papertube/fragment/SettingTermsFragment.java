/*
 * Shows the terms of use in a full-screen dialog whose back button pops the fragment back stack.
 * The text is read byte by byte from an asset file named by the terms_txt string resource, decoded
 * and placed in a TextView.
 */
package kr.dravevel.papertube.fragment;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import kr.dravevel.papertube.R;

public class SettingTermsFragment extends DialogFragment{

    public static String TAG = "setting_terms";

    private Button button_back;

    private TextView termsTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_setting_terms, container, false);

        // 뒤로가기
        button_back = view.findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

        // terms TextView 초기화
        termsTextView = view.findViewById(R.id.termsTextView);

        // 이용 약관 가져오기
        final AssetManager ass = getContext().getAssets();
        // If opening or reading fails, the empty catch below swallows the exception and the
        // TextView keeps whatever its layout sets.
        String data = "";
        try {
            InputStream is = ass.open(getString(R.string.terms_txt));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // read() returns one byte as 0–255, or -1 at end of stream, so the loop copies the
            // whole asset into the buffer.
            int bit = is.read();
            while(bit != -1)
            {
                baos.write( bit);
                bit = is.read();
            }
            // Decodes with the platform default charset, which is UTF-8 on Android.
            data = new String(baos.toByteArray());

            is.close();

            termsTextView.setText(data);
        } catch(Exception e) {
        }

        return view;
    }

}
