/*
 * Shows a screen with a single OK button, and on each tap calls the listener given through
 * setListener; the fragment itself neither requests nor checks any permission.
 */
package kr.dravevel.papertube.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import kr.dravevel.papertube.R;

public class PermissionFragment extends Fragment implements View.OnClickListener {
    private TextView ok_button;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ChkPermissionListener listener;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public PermissionFragment(){}

    /**
     * Callback fired on each OK tap.
     */
    public interface ChkPermissionListener{
        public void OnChkPermission();
    }

    public final static String TAG = "agreement_fragment";

    @Override
    public void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        mFirebaseAnalytics = FirebaseAnalytics.getInstance( getContext() );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
        View view = inflater.inflate( R.layout.fragment_permission, container, false );
        findViewById( view );
        return view;
    }

    /**
     * The listener lives only in this field, so a fragment recreated by the system has none until
     * setListener is called again.
     */
    public void setListener(ChkPermissionListener listener){
        this.listener = listener;
    }

    /**
     * 뷰 정의
     */
    private void findViewById( View view ){
        ok_button = view.findViewById( R.id.ok_button );
        ok_button.setOnClickListener( this );
    }

    @Override
    public void onClick( View v ){
        switch (v.getId()){
            case R.id.ok_button:
                // Without a listener the tap does nothing.
                if(listener != null){
                    listener.OnChkPermission();
                }
                break;
        }
    }
}
