/*
 * Builds two RelativeLayout parameter objects once at class load: one matches the parent in both
 * directions and one wraps content. Every user shares the same two objects.
 */
package valnonix.apps.vd.common;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class LayoutConstants
{
	public static final RelativeLayout.LayoutParams FILL_PARENT_PARAMS;
	public static final RelativeLayout.LayoutParams WRAP_CONTENT_PARAMS;

	static
	{
		FILL_PARENT_PARAMS = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		);

		WRAP_CONTENT_PARAMS = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
	}
}
