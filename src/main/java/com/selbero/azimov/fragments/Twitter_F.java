/*
 * A tweet composer. onActivityCreated finds the text field and the counter, and fills the text
 * from the arguments on first creation. A TextWatcher keeps the counter in step with every edit.
 * The image path is shown when one is given, and the button is wired to send. send percent-encodes
 * the text into the web-intent URL, opens it through Util.intent_actionView and finishes the
 * activity.
 */
package com.selbero.azimov.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.util.Util;

/**
 * Composes a tweet from the "message" argument, showing the characters left and the
 * "EXTRA_INTENT_IMAGE_PATH" argument if any. Sending hands the text to Twitter's web intent, so
 * the tweet is posted outside the app.
 */
public class Twitter_F extends Azimov_F {

	public static final String ARG_MESSAGE = "message";
	public static final String ARG_IMAGE_PATH = "EXTRA_INTENT_IMAGE_PATH";

	/**
	 * Only the counter uses this limit; send does not check the length.
	 */
	private static final int MAX_LENGTH = 140;
	private static final String TWEET_INTENT_URL = "https://twitter.com/intent/tweet?text=";

	private EditText mText;
	private TextView mCounter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.twitter, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The views are looked up here rather than in onCreateView, so mText and mCounter are only
		// valid from this point on.
		View view = getView();
		mText = (EditText) view.findViewById(R.id.twitter_text);
		mCounter = (TextView) view.findViewById(R.id.twitter_counter);

		mText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, including the setText below and any restored text, so the
				// counter never lags the text.
				updateCounter();
			}
		});

		// Must be non-null: both keys are read from it without a check.
		Bundle args = getArguments();
		// On recreation the EditText restores the user's edits itself.
		if (savedInstanceState == null) {
			mText.setText(args.getString(ARG_MESSAGE));
		}
		// Sets the counter for the current text; for example, a 100-character message shows 40.
		updateCounter();

		String imagePath = args.getString(ARG_IMAGE_PATH);
		// isEmpty covers both a missing argument (null) and an empty string; in either case the
		// subtitle keeps its state from the layout.
		if (!TextUtils.isEmpty(imagePath)) {
			TextView imagePathView = (TextView) view.findViewById(R.id.twitter_layout_subtitle);
			imagePathView.setText(imagePath);
			imagePathView.setVisibility(View.VISIBLE);
		}

		view.findViewById(R.id.twitter_tweet).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	/**
	 * Shows the characters left, negative when the text is too long.
	 */
	private void updateCounter() {
		// length() counts UTF-16 chars, so 150 chars shows "-10".
		mCounter.setText(String.valueOf(MAX_LENGTH - mText.length()));
	}

	/**
	 * Opens the tweet page with the text and closes the composer.
	 */
	private void send() {
		// Uri.encode percent-escapes the text so that spaces, & and # stay inside the text
		// parameter, e.g. "a b&c" becomes "a%20b%26c".
		String url = TWEET_INTENT_URL + Uri.encode(mText.getText().toString());
		Util.intent_actionView(getActivity(), url, getString(R.string.Twitter));
		// The composer closes right after the view intent is started, whatever the user then does
		// on the tweet page.
		getActivity().finish();
	}
}
