/*
 * Helpers for required text fields: one flags an empty field, the other removes the flag.
 */
package valnonix.apps.textinput;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

public class TextInputHelper
{
    public static String requireText(Context context, EditText text, TextInputLayout layout, int errorMessageId)
    {
        String value = text.getText().toString();

        // Empty text sets the error from the given string resource and returns null, so callers
        // must check for null; text made only of whitespace counts as filled.
        if (value.isEmpty()) {
            layout.setError(context.getString(errorMessageId));
            return null;
        }
        
        return value;
    }

    public static void clearError(TextInputLayout layout)
    {
        layout.setError(null);
        layout.setErrorEnabled(false);
    }
}
