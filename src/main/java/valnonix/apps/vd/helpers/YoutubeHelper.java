package valnonix.apps.vd.helpers;

import android.content.Context;

import valnonix.apps.a.uri.UrlUtils;
import valnonix.apps.dialogs.DialogHelper;
import valnonix.apps.vd.R;

/**
 * Checks hosts against a fixed list of domain suffixes so the app can refuse unsupported video
 * sites.
 */
public class YoutubeHelper {

    private static final String[] YOUTUBE_DOMAINS = {
            "youtube.com",
            "youtu.be"
    };

    public static boolean isYoutubeUrl(String url) {
        String host = UrlUtils.getHost(url);

        for (String youtubeDomainSuffix : YOUTUBE_DOMAINS) {
            // The domain itself or a subdomain like "m.youtube.com"; a host merely ending in these
            // letters does not match.
            if (host.equals(youtubeDomainSuffix) || host.endsWith("." + youtubeDomainSuffix)) {
                return true;
            }
        }

        return false;
    }

    public static void showYoutubeNotSupported(Context context) {
        DialogHelper.createMessageDialog(context, R.string.youtubeNotSupportedDialogSummary).show();
    }
}
