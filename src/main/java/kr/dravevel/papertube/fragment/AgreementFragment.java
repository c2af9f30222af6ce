/*
 * Shows the agreement screen and moves on to the permission screen once the user has agreed. The
 * OK button stays disabled until the agreement checkbox is ticked. Links inside the description
 * text can be tapped. Pressing OK saves the agreement flag through PrefHelper. It then swaps the
 * fragment_frame container to a PermissionFragment whose listener is the hosting MainActivity, and
 * puts that change on the back stack so Back returns here.
 */
package kr.dravevel.papertube.fragment;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import kr.dravevel.papertube.MainActivity;
import kr.dravevel.papertube.R;
import kr.dravevel.papertube.util.PrefHelper;

public class AgreementFragment extends Fragment implements View.OnClickListener{

    public static final String TAG = "agreement_fragment";

    private TextView    ok_button;
    private CheckBox    agreement_chk;
    private TextView    agreement_desc_text;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_agreement, container, false);

        findViewById(v);

        return v;
    }

    /**
     * Binds the views and wires their listeners. The OK button starts disabled, so the user cannot
     * go on before the checkbox has reported a checked state.
     */
    private void findViewById(View view) {
        ok_button = view.findViewById(R.id.ok_button);
        ok_button.setOnClickListener(this);
        ok_button.setEnabled(false);

        agreement_desc_text = view.findViewById(R.id.agreement_desc_text);
        // Without LinkMovementMethod, link spans in the text would be drawn but would not react to
        // taps.
        agreement_desc_text.setMovementMethod(LinkMovementMethod.getInstance());
        agreement_desc_text.setClickable(true);

        agreement_chk = view.findViewById(R.id.agreement_chk);
        agreement_chk.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The button's enabled state follows the checkbox exactly, so unticking the box
                // takes consent back before OK is pressed.
                if(isChecked) {
                   ok_button.setEnabled(true);
                } else {
                    ok_button.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(id == R.id.ok_button) {

            // The flag is saved before the screen changes, so it persists even if the transaction
            // below is lost.
            PrefHelper.getInstance(getContext()).setAgreement(true);

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            PermissionFragment permissionFragment = new PermissionFragment();
            // The cast requires the host activity to be a MainActivity, otherwise a
            // ClassCastException is thrown here.
            permissionFragment.setListener((MainActivity)getActivity());

            transaction.replace(R.id.fragment_frame, permissionFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.addToBackStack(null);
            // commitAllowingStateLoss lets the commit go through after the activity state has been
            // saved, at the cost that the change may not survive a state restore.
            transaction.commitAllowingStateLoss();
        }
    }
}
