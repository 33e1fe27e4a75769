/*
 * Shows the About screen: four tappable rows for rate, share, website and feedback, each inflated
 * from one item layout and followed by a divider, plus a description text from Settings with its
 * web links made clickable. Every row click logs an analytics event and then hands off to Util or
 * ShareUtil. Share opens a dialog listing the ShareType names, and the picked index is mapped back
 * to the enum by its position. Row setup runs in onCreate only when the base class does not report
 * requiresInit, and a posted FinishActivity event closes the screen.
 */
package com.selbero.bcliquor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.AppPreferences_Activity;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.ShareUtil;
import com.selbero.azimov.util.Util;

import java.io.File;

public class About_Activity extends BCLiquor_Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// When the base class reports requiresInit, the rows and description are not built here.
		if (!super.requiresInit) {
			initialize();
		}
	}

	/**
	 * Otto delivers posted FinishActivity events here; the call below is the no-argument Activity
	 * finish, not this overload.
	 */
	@Subscribe
	public void finish(Azimov_Activity.FinishActivity finishActivity) {
		finish();
	}

	/**
	 * Initialize.
	 */
	private void initialize() {
		initializeItems();
		initializeDescription();
	}

	/**
	 * Initialize the item view.
	 */
	private void initializeItems() {
		// The order of these calls fixes the order of the rows on screen.
		ViewGroup items = (ViewGroup) findViewById(R.id.items);
		initializeItem(items, R.drawable.about_rate_icon,
				getString(R.string.about_rate_label), getOnRateClickListener());
		initializeItem(items, R.drawable.about_share_icon,
				getShareButtonLabel(), getOnShareClickListener());
		initializeItem(items, R.drawable.about_website_icon,
				getString(R.string.about_website_label),
				getOnWebsiteClickListener());
		initializeItem(items, R.drawable.about_feedback_icon,
				getString(R.string.about_feedback_label),
				getOnFeedbackClickListener());
	}

	/**
	 * Initialize an item.
	 */
	private void initializeItem(ViewGroup parent, int iconResId, String label,
			View.OnClickListener listener) {
		LayoutInflater inflater = LayoutInflater.from(this);
		// attachToRoot is false so the row can be configured before addView; the divider is then
		// inflated straight into the parent, so each row, the last one included, is followed by a
		// divider.
		View view = inflater.inflate(R.layout.about_item, parent, false);

		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		icon.setImageResource(iconResId);

		TextView labelView = (TextView) view.findViewById(R.id.label);
		labelView.setText(label);

		view.setOnClickListener(listener);
		parent.addView(view);

		inflater.inflate(R.layout.divider, parent, true);
	}

	/**
	 * Initialize the description.
	 */
	private void initializeDescription() {
		TextView description = (TextView) findViewById(R.id.description);
		String descriptionText = Settings.getString("INFO_info_text");
		// The regex matches the two characters backslash and n, and the replacement yields a real
		// line break, so stored text such as a\nb shows on two lines.
		descriptionText = descriptionText.replaceAll("\\\\n", "\\\n");
		description.setText(descriptionText);
		// Linkify runs after setText because it scans the text already in the view.
		Linkify.addLinks(description, Linkify.WEB_URLS);
	}

	@Override
	protected String getHeaderTitle() {
		return Settings.getString("SEMANTICS_header_title_about");
	}

	/**
	 * @return the label of the share button.
	 */
	private String getShareButtonLabel() {
		return getString(R.string.about_share_label);
	}

	/**
	 * @return the listener for when the rate button is clicked.
	 */
	private View.OnClickListener getOnRateClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String label = getString(R.string.about_rate_label);

				AnalyticsUtils.getInstance(About_Activity.this).trackEvent(
						"Clicks", "Button", label, 0);
				Util.market(About_Activity.this, label + "...");
			}
		};
	}

	/**
	 * @return the listener for when the share button is clicked.
	 */
	private View.OnClickListener getOnShareClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (registerClickable(view)) {
					String label = getShareButtonLabel();

					AnalyticsUtils.getInstance(About_Activity.this)
							.trackEvent("Clicks", "Button", label, 0);

					ShareType[] types = ShareType.values();
					int count = types.length;

					String[] items = new String[count];

					// Labels follow the enum's declaration order, so list index i is the ordinal
					// of types[i], which the item listener relies on.
					for (int i = 0; i < count; i++) {
						items[i] = types[i].name();
					}

					AlertDialog dialog = new AlertDialog.Builder(
							About_Activity.this)
							.setTitle(label)
							.setItems(items, getShareItemOnClickListener())
							.create();

					dialog.setCancelable(true);
					// The dismiss listener comes from the hosting activity and runs whenever the
					// dialog closes, by a pick or by cancel.
					dialog.setOnDismissListener(((BCLiquor_Activity) view.getContext()).getOnDialogDismissListener());
					dialog.show();
				}
			}
		};
	}

	/**
	 * @return the listener for when the website button is clicked.
	 */
	private View.OnClickListener getOnWebsiteClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String label = getString(R.string.about_website_label);

				AnalyticsUtils.getInstance(About_Activity.this).trackEvent(
						"Clicks", "Button", label, 0);
				Util.browser_intent(About_Activity.this,
						Settings.getString("INFO_website_url"),
						 label + "...");
			}
		};
	}

	/**
	 * @return the listener for when the feedback button is clicked.
	 */
	private View.OnClickListener getOnFeedbackClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String label = getString(R.string.about_feedback_label);

				AnalyticsUtils.getInstance(About_Activity.this).trackEvent(
						"Clicks", "Button", label, 0);

				PackageInfo pInfo = null;

				try {
					pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				String versionName = "";
				int versionCode = 0;

				String os = Build.VERSION.RELEASE;
				String model = Build.MODEL;

				// If the package lookup failed, the report carries an empty version name and
				// version code 0.
				if (pInfo != null) {
					versionName = pInfo.versionName;
					versionCode = pInfo.versionCode;
				}

				// The format arguments model, os, versionName, versionCode and app name must match
				// the placeholder order of about_feedback_device_info.
				Util.email(
						About_Activity.this,
						new String[] { Settings
								.getString("INFO_info_feedback_email") },
						Settings.getString("INFO_info_feedback_subject"),
						String.format(
								getResources().getString(
										R.string.about_feedback_device_info),
								model, os, versionName, versionCode,
								getResources().getString(R.string.app_name)),
						null, label + "...");
			}
		};
	}

	/**
	 * @return the listener for when an item from the share list is clicked.
	 */
	private DialogInterface.OnClickListener getShareItemOnClickListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ShareType[] types = ShareType.values();
				int count = types.length;

				// Ignores indexes outside the enum, so a callback with a negative or too-large
				// which does nothing.
				if (which < 0 || which >= count) {
					return;
				}

				ShareType type = types[which];
				Activity context = About_Activity.this;

				String label = getShareButtonLabel();

				AnalyticsUtils.getInstance(context).trackEvent("List", label,
						type.name(), 0);

				// The null defaults mean either URL may be null below.
				String androidStoreUrl = Settings.getString("INFO_app_store_url",
						null);

				String clientWebUrl = Settings.getString("INFO_website_url",
						null);

				switch (type) {
				case Email: {
					String subject = Settings
							.getString("INFO_info_tellafriend_subject");

					String body = Settings
							.getString("INFO_info_tellafriend_body");

					// The store link is appended only when configured, separated from the body by
					// a blank line.
					if (androidStoreUrl != null) {
						body += "\n\n" + androidStoreUrl;
					}

					// The email is sent without an attachment.
					File attachment = null;

					ShareUtil.shareViaEmail(context, subject, body, attachment);

					break;
				}

				case Facebook: {
					String title = getString(R.string.bc_liquor_stores);
					// The shared link prefers the store URL and falls back to the website; the
					// last argument prefers the website and falls back to the picture URL.
					String url = TextUtils.isEmpty(androidStoreUrl) ? clientWebUrl
							: androidStoreUrl;

					String message = getString(R.string.share_app_facebook_message);
					String description = getString(R.string.bc_liquor_stores);
					
					String cid = getString(R.string.cid);
			        String pid = getString(R.string.pid);
			        // The picture URL is built by formatting app_picture_url with the cid and pid
			        // strings.
			        String client_picture_url = getString(R.string.app_picture_url, new Object[]{cid, pid});
			        
					ShareUtil.shareViaFacebook(context, title, url, message,
							description, client_picture_url, 
							TextUtils.isEmpty(clientWebUrl) ? client_picture_url : clientWebUrl);
					break;
				}

				case Twitter: {
					// A missing store URL is formatted as the text null.
					String message = getString(
							R.string.share_app_twitter_message, new Object[] { androidStoreUrl });
					ShareUtil.shareViaTwitter(context, message, null);
					break;
				}
				}
			}
		};
	}

	@Override
	protected boolean addActionBarSherlockMenu(Menu menu) {
		// When airmail_enabled is false no menu items are added and false is returned.
		if (!getResources().getBoolean(com.selbero.azimov.R.bool.airmail_enabled)) {
			return false;
		}

		menu.add(R.string.menu_settings).setIcon(R.drawable.icon_action_settings)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if (registerClickable(item)) {
							startActivity(new Intent(About_Activity.this,
									AppPreferences_Activity.class));
						}

						// The click is reported as handled even when registerClickable rejects it.
						return true;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	/**
	 * Declaration order sets the order in the share dialog and the index-to-type mapping.
	 */
	private static enum ShareType {
		Facebook, Twitter, Email
	}
}
