package valnonix.apps.vd.viewcontainer.internal.webbrowser.scripts;

/**
 * Page scripts that report media found on a page through the "AppJsInterface" object
 * (PageScriptBridge).
 */
public class BrowserScripts {

    /**
     * Runs once per page URL: reports the absolute URLs of the video and audio elements present
     * now, including their source children, and hooks "loadstart" so that media loading later is
     * reported too. One URL goes to videoReady/audioReady, several go as a JSON array to
     * videosReady/audiosReady.
     */
    private static final String MEDIA_INTERCEPT_SCRIPT =
            "(function() {" +
            "if (AppJsInterface.isMediaInterceptInjectAlreadyDone(location.href)) {" +
            "return;" +
            "}" +
            "function collectUrls(element) {" +
            "var urls = [];" +
            "var src = element.currentSrc || element.src;" +
            "if (src) {" +
            "urls.push(src);" +
            "}" +
            "var sources = element.getElementsByTagName('source');" +
            "for (var i = 0; i < sources.length; i++) {" +
            "if (sources[i].src && urls.indexOf(sources[i].src) < 0) {" +
            "urls.push(sources[i].src);" +
            "}" +
            "}" +
            "return urls;" +
            "}" +
            "function report(element) {" +
            "var urls = collectUrls(element);" +
            "var isVideo = element.tagName.toLowerCase() === 'video';" +
            "if (urls.length === 1) {" +
            "if (isVideo) {" +
            "AppJsInterface.videoReady(urls[0]);" +
            "} else {" +
            "AppJsInterface.audioReady(urls[0]);" +
            "}" +
            "} else if (urls.length > 1) {" +
            "if (isVideo) {" +
            "AppJsInterface.videosReady(JSON.stringify(urls));" +
            "} else {" +
            "AppJsInterface.audiosReady(JSON.stringify(urls));" +
            "}" +
            "}" +
            "}" +
            "function reportAll(tagName) {" +
            "var elements = document.getElementsByTagName(tagName);" +
            "for (var i = 0; i < elements.length; i++) {" +
            "report(elements[i]);" +
            "}" +
            "}" +
            "reportAll('video');" +
            "reportAll('audio');" +
            "document.addEventListener('loadstart', function(event) {" +
            "var target = event.target;" +
            "if (target && target.tagName && /^(video|audio)$/i.test(target.tagName)) {" +
            "report(target);" +
            "}" +
            "}, true);" +
            "AppJsInterface.onMediaInterceptInjectDone(location.href);" +
            "})();";

    /**
     * Holds only static script text and is never instantiated.
     */
    private BrowserScripts() {}

    /**
     * For WebView.evaluateJavascript.
     */
    public static String getDefaultScript() {
        // The "AppJsInterface" object must be added to the WebView before this runs; without it
        // the first call throws and nothing is reported. The loadstart listener uses the capture
        // phase because media events do not bubble up to document. The page is marked done only at
        // the end, so a run that throws part-way is repeated on the next injection. Example: a
        // video with src a.mp4 and source children a.mp4 and b.webm reports each absolute URL
        // once, as a JSON array, through videosReady. An element with neither a src nor sources
        // reports nothing.
        return MEDIA_INTERCEPT_SCRIPT;
    }

    /**
     * The same script as a "javascript:" URL for WebView.loadUrl, used before API 19.
     */
    public static String getScriptAsUrl() {
        // loadUrl runs what follows "javascript:" as script. The wrapping function returns
        // nothing, so the current page is not replaced by a result value.
        return "javascript:" + MEDIA_INTERCEPT_SCRIPT;
    }
}
