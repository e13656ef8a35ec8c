/*
 * Shows the login form and hands the entered credentials to the host activity once both fields are
 * non-blank. When validation fails, it shows a toast and also sends an error Message to the
 * activity's message listener. onAttach must run first, because onCreateView uses the application
 * it stores for logging and icon fonts.
 */
package it.lannora.gt13_9;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class LoginFragment extends Fragment {

	public static final String DEBUG_TAG = "LoginFragment";

	public interface LoginListener {
		public void onLoginClick(String user, String password);
	}

	private ApplicationController application;
	private LoginListener activityCallback;
	private MessageListener messageCallback;
	private EditText userText;
	private EditText passwdText;
	private Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		application.printLog("D", DEBUG_TAG, "OnCreate");

		View view = inflater.inflate(R.layout.activity_login, container, false);

		Button button = (Button) view.findViewById(R.id.buttonLogin);
		userText = (EditText) view.findViewById(R.id.userText);
		passwdText = (EditText) view.findViewById(R.id.passwordText);

		((EditText) view.findViewById(R.id.userIcon))
				.setTypeface(application.fontIconSL);
		((EditText) view.findViewById(R.id.pwdIcon))
				.setTypeface(application.fontIconSL);

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (validate()) {
					InputMethodManager inputManager = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					// The raw text is sent, so any surrounding spaces stay in the user name and
					// password even though validation trims them.
					sendLogin();
				} else {
					application.showMessage(context, getResources().getString(R.string.login_error_validation),Toast.LENGTH_LONG);
					// The error Message has type "Error", which ranks above None, Info and Warning
					// in Message.hasPriority.
					Message msg = new Message("Error",
							getResources().getString(R.string.msg_title_error),
							getResources().getString(R.string.login_error_validation),Constants.MESSAGE_TIME_LONG);
					messageCallback.onMessageEvent("Show",msg);
				}
			}

		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		getActivity().invalidateOptionsMenu();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		application = (ApplicationController) activity.getApplication();
		// The activity is kept as the context for the validation toast.
		context = activity;

		try {
			activityCallback = (LoginListener) activity;
			// Both casts share one catch, so an activity that lacks only MessageListener still
			// gets the LoginListener message.
			messageCallback= (MessageListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement LoginListener");
		}
	}

	public void sendLogin() {
		String usr = userText.getText().toString();
		String pwd = passwdText.getText().toString();

		activityCallback.onLoginClick(usr, pwd);
	}

	private Boolean validate() {
		Boolean valid = false;
		
		// Because the text is trimmed, input made only of spaces counts as empty; for example, "
		// " fails.
		if (!(userText.getText().toString().trim().equals("")) && !(passwdText.getText().toString().trim().equals("")))
			valid = true;

		return valid;
	}


}
