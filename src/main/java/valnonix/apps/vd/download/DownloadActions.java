/*
 * Names the messages of the download service: Action constants, their name() strings used as
 * intent actions, and Result outcomes. Start, restart, pause, resume and remove each have a REQ
 * constant and a matching RESP constant; the rest end in IND or start with ON_. The string
 * constants serve where a String action is needed, and parseAction maps such strings back.
 */
package valnonix.apps.vd.download;

public class DownloadActions
{
	// Class constants...
	private static final String TAG = "DownloadActions";

	public enum Action
	{
		START_DOWNLOAD_REQ,
		START_DOWNLOAD_RESP,
		RESTART_DOWNLOAD_REQ,
		RESTART_DOWNLOAD_RESP,
		PAUSE_DOWNLOAD_REQ,
		PAUSE_DOWNLOAD_RESP,
		RESUME_DOWNLOAD_REQ,
		RESUME_DOWNLOAD_RESP,
		REMOVE_DOWNLOAD_REQ,
		REMOVE_DOWNLOAD_RESP,
		DOWNLOAD_FINISHED_IND,
		INTERNAL_DOWNLOAD_FINISHED_IND,
		ON_APPLICATION_START,
		ON_APPLICATION_ENTER_FOREGROUND,
		RESTORE_CONNECTION_LOST_DOWNLOADS_IND,
		CONNECTIVITY_CHANGE_IND,
		CONNECTIVITY_NEW_SETTINGS_IND,
		BATTERY_CHARGER_STATE_CHANGE_IND,
		BATTERY_NEW_SETTINGS_IND,
		NOTIFICATIONS_NEW_SETTINGS_IND,
		SCHEDULED_JOB_START_IND,
		SCHEDULED_JOB_SHUTDOWN_IND,
		JOB_FINISHED_IND,
	}

	public enum Result
	{
		OK,
		NOK,
		PAUSE_NOT_SUPPORTED,
	}

	/**
	 * Each string is exactly its constant's name(), so parseAction(ACTION_X) returns Action.X.
	 * Renaming a constant changes its action string too.
	 */
	public static final String ACTION_START_DOWNLOAD_REQ = Action.START_DOWNLOAD_REQ.name();
	public static final String ACTION_START_DOWNLOAD_RESP = Action.START_DOWNLOAD_RESP.name();
	public static final String ACTION_RESTART_DOWNLOAD_REQ = Action.RESTART_DOWNLOAD_REQ.name();
	public static final String ACTION_RESTART_DOWNLOAD_RESP = Action.RESTART_DOWNLOAD_RESP.name();
	public static final String ACTION_PAUSE_DOWNLOAD_REQ = Action.PAUSE_DOWNLOAD_REQ.name();
	public static final String ACTION_PAUSE_DOWNLOAD_RESP = Action.PAUSE_DOWNLOAD_RESP.name();
	public static final String ACTION_RESUME_DOWNLOAD_REQ = Action.RESUME_DOWNLOAD_REQ.name();
	public static final String ACTION_RESUME_DOWNLOAD_RESP = Action.RESUME_DOWNLOAD_RESP.name();
	public static final String ACTION_REMOVE_DOWNLOAD_REQ = Action.REMOVE_DOWNLOAD_REQ.name();
	public static final String ACTION_REMOVE_DOWNLOAD_RESP = Action.REMOVE_DOWNLOAD_RESP.name();
	public static final String ACTION_DOWNLOAD_FINISHED_IND = Action.DOWNLOAD_FINISHED_IND.name();
	public static final String ACTION_INTERNAL_DOWNLOAD_FINISHED_IND = Action.INTERNAL_DOWNLOAD_FINISHED_IND.name();

	public static final String ACTION_ON_APPLICATION_START = Action.ON_APPLICATION_START.name();
	public static final String ACTION_ON_APPLICATION_ENTER_FOREGROUND = Action.ON_APPLICATION_ENTER_FOREGROUND.name();
	public static final String ACTION_RESTORE_CONNECTION_LOST_DOWNLOADS_IND = Action.RESTORE_CONNECTION_LOST_DOWNLOADS_IND.name();
	public static final String ACTION_CONNECTIVITY_CHANGE_IND = Action.CONNECTIVITY_CHANGE_IND.name();
	public static final String ACTION_CONNECTIVITY_NEW_SETTINGS_IND = Action.CONNECTIVITY_NEW_SETTINGS_IND.name();
	public static final String ACTION_BATTERY_CHARGER_STATE_CHANGE_IND = Action.BATTERY_CHARGER_STATE_CHANGE_IND.name();
	public static final String ACTION_BATTERY_NEW_SETTINGS_IND = Action.BATTERY_NEW_SETTINGS_IND.name();
	public static final String ACTION_NOTIFICATIONS_NEW_SETTINGS_IND = Action.NOTIFICATIONS_NEW_SETTINGS_IND.name();
	public static final String ACTION_SCHEDULED_JOB_START_IND = Action.SCHEDULED_JOB_START_IND.name();
	public static final String ACTION_SCHEDULED_JOB_SHUTDOWN_IND = Action.SCHEDULED_JOB_SHUTDOWN_IND.name();
	public static final String ACTION_JOB_FINISHED_IND = Action.JOB_FINISHED_IND.name();


	public static Action parseAction(String actionName)
	{
		// valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
		// null, and neither is caught here.
		return Action.valueOf(actionName);
	}

	public static Result parseResult(String resultName) throws Exception
	{
		// The throws clause makes callers catch or declare Exception, though the failures come
		// from valueOf, as in parseAction.
		return Result.valueOf(resultName);
	}
}
