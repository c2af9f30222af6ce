/*
 * Splash screen fragment that inflates the splash layout and shows the app's versionName from the
 * package manager as "Ver " followed by the version.
 */
package kr.dravevel.papertube.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kr.dravevel.papertube.R;

public class SplashFragment extends Fragment {
    TextView version_textView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_splash_main, container, false);

        // version textView 초기화
        version_textView = view.findViewById(R.id.version_textView);

        // 앱 버전 정보 가져오기
        try{
            // Flag 0 requests no extra package details; only versionName is read.
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;

            version_textView.setText("Ver " + version);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("setting","get appVer fail");
            // Fallback text shown when the package lookup fails, so the label is never left empty.
            version_textView.setText("Ver 0.00");
        }


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }



}
