/*
 * Runs a one-time topic survey in which five topic labels and an Others text field toggle the
 * selection, shown by a pressed or normal background and white or title_back text. Six boolean
 * fields hold the selection and are the only state shared between the click handlers, the
 * confirmation dialog and the saving step. The Next button opens a dialog listing the chosen
 * topics, and only its Send button stores the answers through PrefHelper and replaces this screen
 * with MainMenuFragment. Skip leads to the same screen, but it works only while nothing is
 * selected, and it records a skip flag instead of answers.
 */
package kr.dravevel.papertube.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import kr.dravevel.papertube.R;
import kr.dravevel.papertube.util.PrefHelper;

public class OnboardingFragment extends Fragment implements View.OnClickListener {
    private TextView hobbies_textView, education_textView, lifestyle_textView, science_textView, business_textView;
    private TextView skip_textView;
    private EditText others_editText;
    private Button button_next;

    /**
     * One flag per topic label; each is flipped only by a tap on its own label in onClick, and the
     * flags are read again when the dialog text is built and when next() saves them.
     */
    private boolean isHobbies = false, isEducation = false, isLifestyle = false, isScience = false, isBusiness = false;
    /**
     * Changes only when the Done action fires on the text field, so text typed without pressing
     * Done leaves Others unselected.
     */
    private boolean isOthers = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_onboarding, container, false);

        hobbies_textView = v.findViewById(R.id.hobbies_textView);
        hobbies_textView.setOnClickListener(this);
        education_textView = v.findViewById(R.id.education_textView);
        education_textView.setOnClickListener(this);
        lifestyle_textView = v.findViewById(R.id.lifestyle_textView);
        lifestyle_textView.setOnClickListener(this);
        science_textView = v.findViewById(R.id.science_textView);
        science_textView.setOnClickListener(this);
        business_textView = v.findViewById(R.id.business_textView);
        business_textView.setOnClickListener(this);

        skip_textView = v.findViewById(R.id.skip_textView);
        skip_textView.setOnClickListener(this);

        others_editText = v.findViewById(R.id.others_editText);
        // Makes the keyboard offer a Done key, which is the one action the listener below reacts
        // to.
        others_editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        others_editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    // An empty field, or one still holding the placeholder, counts as unselected
                    // and gets the placeholder back. For example, a user who clears the text and
                    // presses Done sees the placeholder again with normal colours, and isOthers is
                    // false.
                    if(others_editText.getText().toString().length() == 0 || others_editText.getText().toString().equals(getString(R.string.onboarding_others))) {
                        isOthers = false;
                        others_editText.setBackgroundResource(R.drawable.others_btn_nor);
                        others_editText.setText(getString(R.string.onboarding_others));
                        others_editText.setTextColor(getResources().getColor(R.color.title_back));
                    } else {
                        isOthers = true;
                        others_editText.setBackgroundResource(R.drawable.others_btn_press);
                        others_editText.setTextColor(getResources().getColor(R.color.white));
                    }
                }
                // Returning false leaves the action unconsumed, so the platform's default handling
                // of Done, such as closing the keyboard, still happens.
                return false;
            }
        });

        button_next = v.findViewById(R.id.button_next);
        button_next.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        // Each topic case follows the same pattern: flip its flag, then set the press or nor
        // drawable and the white or title_back text colour to match the new value.
        switch (v.getId()) {
            case R.id.hobbies_textView:
                if(!isHobbies) {
                    isHobbies = true;
                    hobbies_textView.setBackgroundResource(R.drawable.hobbies_btn_press);
                    hobbies_textView.setTextColor(getResources().getColor(R.color.white));
                } else {
                    isHobbies = false;
                    hobbies_textView.setBackgroundResource(R.drawable.hobbies_btn_nor);
                    hobbies_textView.setTextColor(getResources().getColor(R.color.title_back));
                }
                break;
            case R.id.education_textView:
                if(!isEducation) {
                    isEducation = true;
                    education_textView.setBackgroundResource(R.drawable.education_btn_press);
                    education_textView.setTextColor(getResources().getColor(R.color.white));
                } else {
                    isEducation = false;
                    education_textView.setBackgroundResource(R.drawable.education_btn_nor);
                    education_textView.setTextColor(getResources().getColor(R.color.title_back));
                }
                break;
            case R.id.lifestyle_textView:
                if(!isLifestyle) {
                    isLifestyle = true;
                    lifestyle_textView.setBackgroundResource(R.drawable.lifestyle_btn_press);
                    lifestyle_textView.setTextColor(getResources().getColor(R.color.white));
                } else {
                    isLifestyle = false;
                    lifestyle_textView.setBackgroundResource(R.drawable.lifestyle_btn_nor);
                    lifestyle_textView.setTextColor(getResources().getColor(R.color.title_back));
                }
                break;
            case R.id.science_textView:
                if(!isScience) {
                    isScience = true;
                    science_textView.setBackgroundResource(R.drawable.science_btn_press);
                    science_textView.setTextColor(getResources().getColor(R.color.white));
                } else {
                    isScience = false;
                    science_textView.setBackgroundResource(R.drawable.science_btn_nor);
                    science_textView.setTextColor(getResources().getColor(R.color.title_back));
                }
                break;
            case R.id.business_textView:
                if(!isBusiness) {
                    isBusiness = true;
                    business_textView.setBackgroundResource(R.drawable.business_btn_press);
                    business_textView.setTextColor(getResources().getColor(R.color.white));
                } else {
                    isBusiness = false;
                    business_textView.setBackgroundResource(R.drawable.business_btn_nor);
                    business_textView.setTextColor(getResources().getColor(R.color.title_back));
                }
                break;
            case R.id.skip_textView:
                // Skip does nothing while any topic or Others is selected; the user has to
                // deselect everything first or use Next.
                if(!isHobbies && !isEducation && !isLifestyle && !isScience && !isBusiness && !isOthers) {
                    skip();
                }
                break;
            case R.id.button_next:
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                // Any selection leads to a thanks dialog that can send; no selection leads to a
                // retry dialog that only closes.
                if(isHobbies || isEducation || isLifestyle || isScience || isBusiness || isOthers) {
                    builder.setTitle(R.string.dialog_onboarding_thanks_title);
                    // Each selected topic adds a line after the base message in a fixed order. For
                    // example, with Hobbies and Science selected the message becomes the thanks
                    // text, then "\n - " plus the hobbies label, then "\n - " plus the science
                    // label.
                    String contents = getString(R.string.dialog_onboarding_thanks_msg);
                    if(isHobbies) {
                        contents += "\n - " + getString(R.string.onboarding_hobbies);
                    }
                    if(isEducation) {
                        contents += "\n - " + getString(R.string.onboarding_education);
                    }
                    if(isLifestyle) {
                        contents += "\n - " + getString(R.string.onboarding_lifestyle);
                    }
                    if(isScience) {
                        contents += "\n - " + getString(R.string.onboarding_science);
                    }
                    if(isBusiness) {
                        contents += "\n - " + getString(R.string.onboarding_business);
                    }
                    if(isOthers) {
                        // The Others text is read as it is now, so it can differ from the text
                        // that was there when Done last set isOthers.
                        contents += "\n - " + others_editText.getText().toString();
                    }
                    builder.setMessage(contents);
                    builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only Send saves and navigates; Cancel just closes the dialog and
                            // keeps every selection as it was.
                            next();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                } else {
                    // With nothing selected, the dialog offers only OK, which closes it and stays
                    // on this screen.
                    builder.setMessage(R.string.dialog_onboarding_retry_msg);
                    builder.setTitle(R.string.dialog_onboarding_retry_title);
                    builder.setPositiveButton(R.string.ok, null);
                }
                // Back and taps outside the dialog do not close it; one of its buttons has to be
                // pressed.
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
                break;
        }
    }

    private void next() {
        // The completion flag is written first, then one value for each of the five topic flags,
        // whether it is true or false.
        PrefHelper.getInstance(getContext()).setOnBoardingChk(true);
        PrefHelper.getInstance(getContext()).setOnBoardingSurveyHobbies(isHobbies);
        PrefHelper.getInstance(getContext()).setOnBoardingSurveyEducation(isEducation);
        PrefHelper.getInstance(getContext()).setOnBoardingSurveyLifestyle(isLifestyle);
        PrefHelper.getInstance(getContext()).setOnBoardingSurveyScience(isScience);
        PrefHelper.getInstance(getContext()).setOnBoardingSurveyBusiness(isBusiness);
        // The Others text is written only when Others is selected; otherwise nothing is written
        // for it here.
        if(isOthers) {
            PrefHelper.getInstance(getContext()).setOnBoardingSurveyOthers(others_editText.getText().toString());
        }

        // Replaces the content of fragment_frame without adding to the back stack, so Back from
        // the main menu does not bring this survey back. commitAllowingStateLoss lets the commit
        // go through even after the activity has saved its state.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_frame, new MainMenuFragment());
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commitAllowingStateLoss();
    }

    private void skip() {
        // Marks onboarding as done and as skipped; none of the topic answers are written on this
        // path.
        PrefHelper.getInstance(getContext()).setOnBoardingChk(true);
        PrefHelper.getInstance(getContext()).setOnBoardingSkip(true);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_frame, new MainMenuFragment());
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commitAllowingStateLoss();
    }
}
