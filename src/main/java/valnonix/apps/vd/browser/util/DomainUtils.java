/*
 * Matches host names on whole labels: a host falls under a domain when it equals the domain or
 * ends in a dot plus it. A host counts as third party unless at most one label comes before that
 * domain.
 */
package valnonix.apps.vd.browser.util;

public class DomainUtils
{
	public static boolean isSubdomainOf(String baseDomain, String domain)
	{
		if (baseDomain.endsWith(domain))
		{
			if (baseDomain.length() == domain.length())
			{
				return true;
			}

			char previousChar = baseDomain.charAt(baseDomain.length() - domain.length() - 1);
			return previousChar == '.';
		}

		return false;
	}

	public static boolean isThirdPartyDomain(String baseDomain, String domain)
	{
		if (isSubdomainOf(baseDomain, domain))
		{
			// Example: for "a.b.x.com" against "x.com", the prefix "a.b." has 2 dots, so the
			// result is third party. With "ads." in front there would be 1 dot, so it would not
			// be.
			int numberOfDots = countDots(baseDomain, baseDomain.length() - domain.length(), 2);
			return numberOfDots >= 2;
		}
		return true;
	}

	private static int countDots(String str, int endIndex, int maxNumberOfDots)
	{
		int count = 0;
		for (int i = 0; i < endIndex; ++i)
		{
			if (str.charAt(i) == '.')
			{
				++count;
				if (count >= maxNumberOfDots)
				{
					break;
				}
			}
		}
		return count;
	}
}
