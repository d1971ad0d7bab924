/*
 * Holds the dialog, its two text fields, a JSON payload, shared preferences and several fixed
 * values captured when the dialog is built. When the dialog is shown, it passes all of them
 * unchanged to MainActivity.handleDialogShown, together with the DialogInterface that was shown.
 * All fields are final and set once in the constructor.
 */
package app;

import cn.ixralio.stats.MainActivity;

/**
 * 对话框显示时把所需的控件和数据转交 MainActivity 处理。
 */
public final class DialogShowListener implements android.content.DialogInterface.OnShowListener
{
	public final MainActivity activity;
	public final android.app.AlertDialog dialog;
	public final String label;
	public final String account;
	public final long timestamp;
	public final android.widget.EditText inputField;
	public final org.json.JSONObject payload;
	public final long deadline;
	public final boolean silent;
	public final android.widget.EditText confirmField;
	public final android.content.SharedPreferences prefs;

	public DialogShowListener(MainActivity activity, android.app.AlertDialog dialog, String label, String account,
		long timestamp, android.widget.EditText inputField, org.json.JSONObject payload, long deadline,
		boolean silent, android.widget.EditText confirmField, android.content.SharedPreferences prefs)
	{
		this.activity = activity;
		this.dialog = dialog;
		this.label = label;
		this.account = account;
		this.timestamp = timestamp;
		this.inputField = inputField;
		this.payload = payload;
		this.deadline = deadline;
		this.silent = silent;
		this.confirmField = confirmField;
		this.prefs = prefs;
	}

	@Override
	public final void onShow(android.content.DialogInterface dialogInterface)
	{
		// Argument order must follow handleDialogShown's parameter list. label and account are
		// both Strings, and timestamp and deadline are both longs, so swapping either pair would
		// still compile.
		MainActivity.handleDialogShown(activity, dialog, label, account, timestamp, inputField, payload, deadline, silent, confirmField, prefs, dialogInterface);
	}
}
