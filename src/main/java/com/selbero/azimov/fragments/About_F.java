/*
 * Shows the app's about page: a logo, an info text with an optional device number, a two-column
 * grid of action buttons and a powered-by link. All grid buttons share one listener that picks the
 * action by comparing the button text with string resources. Actions that need the network show a
 * single shared toast when offline. onActivityCreated must create the toast, listener and layout
 * params before initButtons runs, because initButtons reads the last two.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ShareUtil;
import com.selbero.azimov.util.Util;

import java.util.UUID;

public class About_F extends Azimov_F {
	@Override
	protected void analyticsTrack() {
		super.analyticsTrack();

		AnalyticsUtils.getInstance(getActivity()).trackPageView("About This App");
	}

	private OnClickListener mButtonOnClickListener;
	private LinearLayout.LayoutParams mButtonLayoutParams;
	protected Toast mToast;

    /**
     * Counts taps on the info image for the life of this fragment instance; it is not saved across
     * recreation.
     */
    private int pictureClick = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_about, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// set up the toast (we use in a few spots)
		mToast = Toast.makeText(getActivity(), getActivity().getString(R.string.internet_connection_required), Toast.LENGTH_SHORT);
		
		ImageView info_image = (ImageView)getView().findViewById(R.id.info_image);
		Bitmap image = Settings.getBitmap("info_res_info_logo");		
		info_image.setImageBitmap(image);

        info_image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                pictureClick++;
                // Only the third tap resets lastCheckUpdate to 0; later taps push the count past
                // 3, so the reset happens once per instance.
                if(pictureClick == 3){
                    //Smash Db to force a check Update
                    SharedPreferences prefs = getActivity().getSharedPreferences("dbPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putLong("lastCheckUpdate", 0);
                    edit.commit();
                }
            }
        });

		mButtonOnClickListener = new OnClickListener() {
			public void onClick(View view) {
				Button btn = (Button) view;
				Resources res = getResources();
				String label = btn.getText().toString();

				// A button does something only if its label exactly matches one of these four
				// strings; any other label is silently ignored.
				if (label.equals(res.getString(R.string.rate_this_app))) {
					About_F.this.rate();

				} else if (label.equals(res.getString(R.string.visit_website))) {
					About_F.this.visit_website();

				} else if (label.equals(res.getString(R.string.tell_a_friend))) {
					About_F.this.tell_a_friend();

				} else if (label.equals(res.getString(R.string.send_feedback))) {
					Util.email(getActivity(),
							new String[] { Settings.getString("info_info_feedback_email") },
							Settings.getString("info_info_feedback_subject"),
							Settings.getString("info_info_feedback_body"), null, "");
				}

			}
		};

		mButtonLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		// Width fill plus weight 1 makes two buttons in a row split it equally, and a lone last
		// button takes the whole row.
		mButtonLayoutParams.weight = 1;
		initButtons();

		// setup name/descrip

		TextView info_text = (TextView) getView().findViewById(R.id.info_text);
		// Any NullPointerException while building the text finishes the activity and returns at
		// once, so the powered-by click handler is never attached.
		try {
			String uuidStr = "";
			if (getResources().getBoolean(R.bool.info_show_uuid)) {
				UUID uuid = UUID.fromString(Util.deviceUniqueId(getActivity()));
				// Only the high 64 bits are shown, made non-negative: for example, high bits of -5
				// appear as 5.
				long uuidPart = Math.abs(uuid.getMostSignificantBits());
				uuidStr += "\n\n";
				uuidStr += getString(R.string.x_uuid, String.valueOf(uuidPart));
			}

			String infoTextStr = Settings.getString("info_info_text");
			// With no configured text, only the device-number part shows, which is empty when
			// info_show_uuid is false.
			if (infoTextStr == null) {
				infoTextStr = uuidStr;
			} else {
				// For example, text "Hello" with the flag on becomes "Hello", a blank line, then
				// the formatted x_uuid string.
				infoTextStr += uuidStr;
			}

			info_text.setText(infoTextStr);
		} catch (NullPointerException e) {
			getActivity().finish();
			return;
		}

		ImageView xomo = (ImageView) getView().findViewById(R.id.powered_by_image);
		xomo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// get link
				String url = Settings.getString("INFO_aboutus_poweredby_link",
						getString(R.string.xomo_website));

				// Offline taps only show the toast; no analytics event is sent.
				if (!NetworkUtil.isInternetConnected()) {
					mToast.show();
				} else {
					AnalyticsUtils.getInstance(getActivity()).trackEvent("About This App",
							"Visit Corvella", "", 0);
					Util.browser_intent(getActivity(), url, getString(R.string.visit_website)
							+ "...");
				}
			}

		});
	}


	/**
	 * Lays out the infopage_buttons labels two per row, with icons from infopage_button_icons at
	 * the same index, so that array must be at least as long.
	 */
	private void initButtons() {
		LinearLayout container = (LinearLayout) getView().findViewById(R.id.top_info_buttons);

		// setup buttons
		String[] button_labels = getResources().getStringArray(R.array.infopage_buttons);
		String[] button_icons = getResources().getStringArray(R.array.infopage_button_icons);

		// setup them layout. We have two columnns
		int numButtons = button_labels.length;
		LinearLayout row = null;
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < numButtons; i++) {

			// new row
			if (i % 2 == 0) {
				row = new LinearLayout(getActivity());
				row.setLayoutParams(param);
				container.addView(row);
			}

			// add button
			if (row != null) {
				Button btn = new Button(getActivity());

				btn.setBackgroundResource(R.drawable.btn_default);
				btn.setText(button_labels[i]);
				btn.setOnClickListener(mButtonOnClickListener);
				btn.setLayoutParams(mButtonLayoutParams);
				btn.setTextColor(Color.BLACK);

				// getIdentifier returns 0 for an unknown name, and passing 0 leaves the button
				// with no left drawable.
				int iconRes = getResources().getIdentifier(button_icons[i], "drawable",
						getActivity().getPackageName());
				btn.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
				row.addView(btn);
			}
		}
	}


	private void visit_website() {

		if (!NetworkUtil.isInternetConnected()) {
			mToast.show();
		} else {

			String websiteUrl = Settings.getString("info_website_url");
			Util.browser_intent(getActivity(), websiteUrl, getString(R.string.visit_website) + "...");
		}
	}

	private void rate() {

		if (!NetworkUtil.isInternetConnected()) {
			mToast.show();
		} else {
			AnalyticsUtils.getInstance(getActivity()).trackEvent("DetailApp", "Rate this App", "", 0);
			Util.market(getActivity(), getString(R.string.rate_this_app) + "...");
		}
	}

	/**
	 * When there are no share targets, nothing is shown and no event is logged.
	 */
	private void tell_a_friend() {
		final String[] share_items = ShareUtil.getShareItems(getActivity());
		if (share_items.length > 0) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.Share);

			DialogInterface.OnClickListener share_listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// The tapped index maps back into share_items, and the chosen target is found
					// by comparing its display text with string resources.
					String item_selected = share_items[item];

					if (item_selected.equals(getString(R.string.Facebook))) {
						ShareUtil.shareAppViaFacebook(getActivity());

					} else if (item_selected.equals(getString(R.string.Twitter))) {
						String message = Settings.getString("info_info_tellafriend_subject", "");
						ShareUtil.shareViaTwitter(getActivity(), message, null);

					} else if (item_selected.equals(getString(R.string.email))) {
						Util.email(
								getActivity(),
								null,
								Settings.getString("info_info_tellafriend_subject", ""),
								Settings.getString("info_info_tellafriend_body", ""),
								null,
								getString(R.string.tell_a_friend) + "...");

					} else if (item_selected.equals(getString(R.string.Sms))) {
						String message = Settings.getString("info_info_tellafriend_subject", "");
						Util.sendSms(getActivity(), null, message);

					}

					// Logged for every selection, including one that matched no branch above.
					AnalyticsUtils.getInstance(getActivity()).trackEvent("About This App", "Tell a Friend",
							item_selected, 0);
				}
			};

			builder.setItems(share_items, share_listener);

			AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
