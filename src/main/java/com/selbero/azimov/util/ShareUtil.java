package com.selbero.azimov.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for handling sharing
 *
 *
 */
public class ShareUtil {

    /**
     * One row of the share menu: its display label and its drawable resource id.
     */
    public static class ShareItem {

        public String label;
        public int iconResId;

        public ShareItem(String label, int iconResId) {
            this.label = label;
            this.iconResId = iconResId;
        }
    }

    /**
     * Get the supported share items for posting info about the application
     * @param context Context needed by this function
     * @return array of ShareItems, parsed from the labels and icons arrays in
     *  the configuration files
     */
    public static ShareUtil.ShareItem[] getShareItemsAndIcons (Context context) {
        // The two arrays are paired by index, so share_item_icons needs at least as many entries
        // as share_items.
        String[] labels = context.getResources().getStringArray(R.array.share_items);
        String[] icons = context.getResources().getStringArray(R.array.share_item_icons);

        boolean removeTwitter = false;
        boolean removeFacebook = false;
        // First pass: decide whether Twitter or Facebook must be hidden. Each one is hidden when
        // its key or its secret setting is missing or empty.
        for (final String item : labels) {
            if (item.equals(context.getString(R.string.Twitter))) {
                if (TextUtils.isEmpty(Settings.getString("AUTH_twitter_key", null)) ||
                    TextUtils.isEmpty(Settings.getString("AUTH_twitter_secret", null)))
                {
                    removeTwitter = true;
                }
            }

            if (item.equals(context.getString(R.string.Facebook))) {
                if (TextUtils.isEmpty(Settings.getString("AUTH_facebook_key", null)) ||
                    TextUtils.isEmpty(Settings.getString("AUTH_facebook_secret", null)))
                {
                    removeFacebook = true;
                }
            }
        }

        final List<ShareItem> options = new ArrayList<ShareUtil.ShareItem>();
        // Second pass: build the list, skipping hidden services. Every matching label is skipped,
        // including duplicates.
        for (int index = 0; index < labels.length; index++) {
            final String item = labels[index];

            if (context.getString(R.string.Twitter).equals(item)) {
                if (removeTwitter) {
                    continue;
                }
            }

            if (context.getString(R.string.Facebook).equals(item)) {
                if (removeFacebook) {
                    continue;
                }
            }

            // The icon is looked up with the label's original index, so skipped rows don't shift
            // the pairing.
            int iconResId = Util.getResourceId("drawable", icons[index]);
            options.add(new ShareItem(labels[index], iconResId));
        }

        return options.toArray(new ShareItem[options.size()]);
    }

    /**
     * Get the supported share items for posting info about the application
     * @param context Context needed by this function
     * @return array of strings containing the supported labels, parsed from
     *  the items in the configuration files
     */
    public static String[] getShareItems (Context context) {
        ShareItem[] items = getShareItemsAndIcons(context);
        String[] labels = new String[items.length];

        for (int l = 0, n = items.length; l < n; l++) {
            labels[l] = items[l].label;
        }

        return labels;
    }

    /**
     * Open the twitter activity and post a tweet
     * @param activity Activity calling this function
     * @param message Message to tweet
     * @param imagePath Optional path to media attachment
     */
    public static void shareViaTwitter(Activity activity, String message,
            String imagePath) {

        // The activity class is named in settings, with "Twitter_Activity" as the default. It must
        // resolve to an Activity or startActivity fails.
        String clsName = Settings.getString("CONFIG_twitter_activity_class", "Twitter_Activity");
        Class<?> cls = Util.getClassFromString(clsName);

        Intent i = new Intent(activity, cls);
        String start = activity.getString(R.string.twitter_start_string);
        // The configured start string is prefixed to the message as given, with no separator
        // added.
        i.putExtra("message", start + message);
        i.putExtra("EXTRA_INTENT_IMAGE_PATH", imagePath);
        activity.startActivity(i);
    }

    /**
     * Open the email activity and constructs a new email
     * @param ctx Context that needs this function
     * @param subject Email subject
     * @param body Email message
     * @param image Email image attachment
     */
    public static void shareViaEmail(Context ctx,
            String subject, String body, File image) {

        // The recipient is left null for the user to fill in. The chooser title is the Share
        // string followed by "...".
        Util.email(ctx, null, subject, body, image, ctx.getString(R.string.Share) + "...");
    }

    /**
     * Open the SMS activity and constructs a new text message
     * @param activity Activity calling this function
     * @param message String containing the composed text message
     */
    public static void shareViaSms(Activity activity, String message) {
        Util.sendSms(activity, null, message);
    }

    /**
     * Opens Facebook share dialog for application tell-a-friend body
     * @param activity Activity calling this function
     */
    public static void shareAppViaFacebook(final Activity activity) {

        // Only the caption is set here, from the tell-a-friend body. All other fields are left out
        // of the attachment.
        shareViaFacebook(activity, Settings.getString("info_event_name"),
            null, Settings.getString("info_info_tellafriend_body", ""),
            null, null, null);
    }

    /**
     * Opens Facebook share dialog
     * @param activity Activity calling this function
     * @param title Name string
     * @param titleLink Link string
     * @param caption Caption string
     * @param description Message string
     * @param mediaSource Image URL string
     * @param mediaLink Image link string
     */
    public static void shareViaFacebook(final Activity activity, String title, String titleLink,
            String caption, String description, String mediaSource,
            String mediaLink) {

        // Keys are added only for non-null arguments, so an all-null call posts an empty object
        // "{}".
        JSONObject jsonFb = new JSONObject();

        try
        {
            if (title != null)
            {
                jsonFb.put("name", title);
            }

            if (titleLink != null) {
                // Only the first URL found in titleLink is used. Any surrounding text is dropped.
                jsonFb.put("href", StringUtil.getUrl(titleLink));
            }

            if (caption != null) {
                jsonFb.put("caption", caption);
            }

            if (description != null) {
                jsonFb.put("description", description);
            }

            // The media entry is added only when both source and link are given. Either one alone
            // is ignored.
            if (mediaSource != null && mediaLink != null)
            {
                JSONObject jsonFbMedia = new JSONObject();
                jsonFbMedia.put("type", "image");
                jsonFbMedia.put("src", StringUtil.getUrl(mediaSource));
                jsonFbMedia.put("href", StringUtil.getUrl(mediaLink));
                JSONArray jsonFbMediaArray = new JSONArray();
                jsonFbMediaArray.put(jsonFbMedia);

                jsonFb.put("media", jsonFbMediaArray);
            }
        }
        catch (JSONException jsone)
        {
            // If a put fails, the keys added before it are still sent.
            jsone.printStackTrace();
        }

        // The attachment travels as a JSON string in the dialog parameters.
        shareViaFacebook(activity, jsonFb.toString());
    }

    /**
     * Opens Facebook share dialog
     * @param activity Activity calling this function
     * @param json message JSON string
     */
    public static void shareViaFacebook(final Activity activity,
            final String json) {

        // The app id is the same AUTH_facebook_key setting that getShareItemsAndIcons checks.
        final String appId = Settings.getString("AUTH_facebook_key", null);
        if (TextUtils.isEmpty(appId))
        {
            Toast.makeText(activity, "You must specify your application ID when instantiating a Facebook object (AUTH_facebook_key)", Toast.LENGTH_SHORT).show();
        }
        else
        {
            final Facebook fb = new Facebook(appId);
            // Requests no extra permissions and forces the dialog login. Publishing starts only
            // after login completes.
            fb.authorize(activity, new String[] {}, Facebook.FORCE_DIALOG_AUTH, new Facebook.DialogListener() {

                @Override
                public void onCancel() {
                    // do nothing
                }

                @Override
                public void onComplete(Bundle values) {

                    Bundle parameters = new Bundle();
                    // The message is left empty so that only the attachment content is posted.
                    parameters.putString("message", "");
                    parameters.putString("attachment", json);
                    fb.dialog(activity, "stream.publish", parameters, new Facebook.DialogListener(){
                        @Override
                        public void onComplete(Bundle values) {
                            // Without a post_id, the user closed the dialog without posting. Both
                            // outcomes are only logged.
                            final String postId = values.getString("post_id");
                            if (postId != null) {
                                Log.d("Facebook-DialogListener", "Dialog Success! post_id=" + postId);
                            } else {
                                Log.d("Facebook-DialogListener", "No wall post made");
                            }
                        }

                        @Override
                        public void onFacebookError(FacebookError e) {
                            // do nothing
                        }

                        @Override
                        public void onError(DialogError e) {
                            // do nothing
                        }

                        @Override
                        public void onCancel() {
                            // do nothing
                        }
                    });
                }

                @Override
                public void onError(DialogError e) {
                    Toast.makeText(activity, activity.getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFacebookError(FacebookError e) {
                    Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
