/*
 * Opens the add-download dialog for text shared into the app or a link opened with it, and
 * finishes at once for any other intent. IntentParser decides whether an intent is supported and
 * extracts the text, and the dialog's dismiss callback finishes the activity so it does not
 * outlive the dialog.
 */
package valnonix.apps.vd.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import valnonix.apps.dialogs.DialogHelper;
import valnonix.apps.vd.R;
import valnonix.apps.vd.dialog.AddDownloadDialog;

public class ExternalDownloadActivity extends Activity
{
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only supported intents reach showDialog, so getSharedText never reaches its throwing
		// branch from here.
		if (canHandleIntent())
			showDialog();
		else
			finish();
	}

	private void showDialog()
	{
		Dialog dialog =
				AddDownloadDialog.createAddDownloadDialog(
					this, R.drawable.ic_launcher_vd, new IntentParser(getIntent()).getSharedText(), new DismissCallback());
		dialog.show();
    }
	
    private boolean canHandleIntent()
    {
    	return new IntentParser(getIntent()).isSupportedIntent();
    }
    
	private class DismissCallback extends DialogHelper.NoOpActionCallbacks
	{
		/**
		 * The dismiss action finishes the activity so it does not linger behind the dialog.
		 */
		@Override
		public void onDismissAction()
		{
			ExternalDownloadActivity.this.finish();
		}
	}
	
	private static class IntentParser
	{
		private Intent intent;
		
		public IntentParser(Intent intent)
		{
			this.intent = intent;
		}

		public boolean isSupportedIntent()
		{
			// Supported means a plain-text send that carries extras, or a view action that carries
			// a data URI.
			return isSendTextIntent() || isViewIntent();
		}
		
		public String getSharedText()
		{
			// A send is checked before a view, so a send intent yields its extra text (null if the
			// extras lack it) and a view intent yields its data URI as a string.
			if (isSendTextIntent())
			{
				return getExtraText();
			}
			else if (isViewIntent())
			{
				return getDataUri();
			}
			else
				throw new IntentParseException();
		}

		private boolean isSendTextIntent()
		{
			String action = intent.getAction();
			String type = intent.getType();
			return action != null 
					&& intent.getAction().equals(Intent.ACTION_SEND)
					&& type != null
					&& type.equals("text/plain")
					&& intent.getExtras() != null;
		}

		private String getExtraText()
		{
			return intent.getStringExtra(Intent.EXTRA_TEXT);
		}
		
		private boolean isViewIntent()
		{
			return intent.getAction() != null
					&& intent.getAction().equals(Intent.ACTION_VIEW)
					&& intent.getData() != null;
		}
		
		private String getDataUri()
		{
			return intent.getData().toString();
		}
		
		public static class IntentParseException extends RuntimeException {}
	}
}
