/*
 * Static helpers with no shared state except the character list read by the file-name filter. They
 * cover a filter for file-name input, Google Mobile Ads banner creation and native-ad binding, and
 * chooser intents for sharing audio, sharing the app and sending feedback mail. A check for
 * whether a service is running rounds them out. Each helper acts at once on the Activity or
 * Context it is given.
 */
package com.bs.musicplayer.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.musica.studio.music.player.mp3.R;

import java.util.ArrayList;

/** Ads, sharing, feedback and small shared helpers. */
public final class AppUtils {

    /**
     * pathFilter removes each of these: slash, backslash, colon, asterisk, question mark, double
     * quote, angle brackets and pipe.
     */
    private static final String ILLEGAL_FILE_NAME_CHARS = "/\\:*?\"<>|";

    /** Drops the characters a file name may not hold. */
    public static final InputFilter pathFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Only source between start and end is new text, and dest is ignored, so just the
            // inserted characters are judged. Typing or pasting "a/b:c" inserts "abc", while input
            // with none of these characters is left alone.
            StringBuilder kept = new StringBuilder();
            boolean changed = false;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (ILLEGAL_FILE_NAME_CHARS.indexOf(c) >= 0) {
                    changed = true;
                } else {
                    kept.append(c);
                }
            }
            // null keeps the input as typed
            return changed ? kept.toString() : null;
        }
    };

    /** Adds a banner to the container and requests an ad for it. */
    public static void loadBannerAd(FragmentActivity activity, FrameLayout container) {
        // Each call adds another AdView, so calling it twice for one container shows two banners.
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(activity.getString(R.string.banner_admob_id));
        container.addView(adView);
        // Size and unit id are set before loadAd, as AdView requires. The request carries no extra
        // targeting.
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Fills the ad row's views (ad_headline, ad_call_to_action, ad_icon, ad_stars, ad_advertiser
     * and, when showMedia is set, ad_media) from the ad and hands the ad to the view.
     */
    public static void populateNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView, boolean showMedia) {
        // The ad row's frame stays hidden until an ad fills it.
        adView.setVisibility(View.VISIBLE);
        // ad_media is looked up only when showMedia is true, so a layout without a media view must
        // pass false.
        if (showMedia) {
            MediaView mediaView = adView.findViewById(R.id.ad_media);
            adView.setMediaView(mediaView);
            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // The asset views are registered before setNativeAd so the SDK can attach click and
        // impression tracking to them.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // The icon is optional in a native ad. INVISIBLE rather than GONE keeps its space, so the
        // row does not reflow.
        NativeAd.Image icon = nativeAd.getIcon();
        if (icon == null) {
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // Stars and advertiser share a slot. A rating shows the stars and hides the advertiser.
        // With no rating the stars are hidden and the advertiser name shows if the ad has one.
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
            if (nativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
            adView.getAdvertiserView().setVisibility(View.GONE);
        }

        // Called last, after every asset view has been filled and its visibility set.
        adView.setNativeAd(nativeAd);
    }

    public static void shareAudioFile(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the receiving app open a content URI it could not access otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_via)));
    }

    public static void shareAudioFiles(Activity activity, ArrayList<Uri> uris) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("audio/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_via)));
    }

    /** Opens a mail app addressed to the given address, the subject naming the package. */
    public static void sendFeedbackEmail(Activity activity, String packageName, String email) {
        // ACTION_SENDTO with a mailto URI limits the chooser to mail apps. The address is also put
        // in EXTRA_EMAIL for apps that read only the extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        // The subject is the feedback_subject text followed by the package name in parentheses.
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_subject) + " (" + packageName + ")");
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.feedback_subject)));
    }

    /** Shares the app's store link as text. */
    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // The link is built from the installed package id, so it always points at whichever build
        // is running.
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_via)));
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // On newer Android releases this call reports only the caller's own services, which still
        // covers checking a service of this app.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches on the fully qualified class name, so a service with the same simple name in
            // another package does not count.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
