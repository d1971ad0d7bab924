/*
 * Adapts MainActivity.loadRecord to LotteryReport's RecordSource. The code, type and time range
 * are fixed at construction, and each fetchRecord call supplies only the period. Results and
 * exceptions pass straight through.
 */
package app;

import cn.ixralio.stats.LotteryReport;
import cn.ixralio.stats.MainActivity;

/**
 * 把记录请求连同固定参数转交 MainActivity。
 */
public final class ResponseParser implements LotteryReport.RecordSource
{
	public final MainActivity activity;
	public final String code;
	public final String type;
	public final long startTime;
	public final long endTime;

	public ResponseParser(MainActivity activity, String code, String type, long startTime, long endTime)
	{
		this.activity = activity;
		this.code = code;
		this.type = type;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	@Override
	public final org.json.JSONObject fetchRecord(String period) throws java.io.IOException, java.security.NoSuchAlgorithmException, org.json.JSONException
	{
		return MainActivity.loadRecord(activity, code, type, startTime, endTime, period);
	}
}
