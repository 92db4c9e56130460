/*
 * Clears the error on a text input layout as soon as its text changes, so a validation error goes
 * away on the next edit. The other two callbacks do nothing.
 */
package valnonix.apps.textinput;

import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;

public class ErrorClearingWatcher implements TextWatcher
{
    private TextInputLayout layout;

    public ErrorClearingWatcher(TextInputLayout layout)
    {
        this.layout = layout;
    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        TextInputHelper.clearError(layout);
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override public void afterTextChanged(Editable s) { }
}
