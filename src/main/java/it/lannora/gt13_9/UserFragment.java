/*
 * Renders the user's profile rows and credit line from data held by ApplicationController.
 * onAttach keeps the application. onCreateView keeps the inflater and the two target views, then
 * fills them once. updateUserInfo can run again later to rebuild the screen, but it needs both
 * onAttach and onCreateView to have run first, since it uses the fields they set.
 */
package it.lannora.gt13_9;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;

/**
 * Shows the signed-in user's info, one row per entry of getIconUserInfo with its icon and the
 * value of getUserInfo under the same label, then the user's credits.
 */
public class UserFragment extends Fragment {

    public static final String DEBUG_TAG = "UserFragment";

    private ApplicationController application;
    private LayoutInflater inflater;
    private LinearLayout layoutUserInfo;
    private TextView textCredits;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        application = (ApplicationController) activity.getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept because updateUserInfo inflates rows with it when called again after onCreateView
        // has returned.
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.activity_user, container, false);
        layoutUserInfo = (LinearLayout) view.findViewById(R.id.layoutUserInfo);
        textCredits = (TextView) view.findViewById(R.id.userCredits);
        updateUserInfo();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets this fragment take part in the options menu, and the invalidate makes the activity
        // rebuild that menu for this screen right away.
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();
    }

    public void updateUserInfo() {
        LinkedHashMap<String, String> icons = application.getIconUserInfo();
        LinkedHashMap<String, String> info = application.getUserInfo();
        // Removing the old rows first makes a repeat call replace them instead of appending a
        // second copy.
        layoutUserInfo.removeAllViews();
        // Rows follow the icon map's insertion order, and a label with no entry in the info map
        // gets a null text, which a TextView shows as empty.
        for (String label : icons.keySet()) {
            View row = inflater.inflate(R.layout.item_user_info, layoutUserInfo, false);
            TextView icon = (TextView) row.findViewById(R.id.userInfoIcon);
            // The icon string only draws as intended in the application's icon typeface, so it is
            // set on every row.
            icon.setTypeface(application.fontIconSL);
            icon.setText(icons.get(label));
            ((TextView) row.findViewById(R.id.userInfoText)).setText(info.get(label));
            layoutUserInfo.addView(row);
        }
        textCredits.setText(application.getUserCreditsString());
    }
}
