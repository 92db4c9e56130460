package valnonix.apps.a.uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HostUtils {
  private static final List<String> PREFIXES =
      new ArrayList<>(Arrays.asList("www.", "w3.", "m."));

  /**
   * Returns "" when the url cannot be parsed, since getHost does so.
   */
  public static String getBareHost(String url) {
    return stripSubdomainPrefix(UrlUtils.getHost(url));
  }

  // Skips all leading labels that match one of the known prefixes
  public static String stripSubdomainPrefix(String host) {
    int index = 0;
    while (hasPrefixAt(host, index))
      index = host.indexOf('.', index) + 1;
    return host.substring(index);
  }

  private static boolean hasPrefixAt(String host, int index) {
    for (String prefix : PREFIXES)
      if (host.startsWith(prefix, index))
        return true;
    return false;
  }
}
