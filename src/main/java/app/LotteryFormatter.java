/*
 * Static helpers that turn bet-type keys into display labels, check a typed draw of six regular
 * numbers against a special number, and render a bet item's chosen numbers as text. typeKeys and
 * typeLabels are parallel arrays matched by index, so both must keep the same length and order.
 */
package app;

import java.util.Locale;

import org.json.JSONArray;

/**
 * 投注类型名称、开奖号码校验与选号显示。
 */
public abstract class LotteryFormatter
{
	public static final String[] typeKeys =
	{
		"pingxiao", "lianxiao2", "lianxiao3", "lianxiao4",
		"lianxiao5", "erzhonger", "sanzhongsan", "pingwei"
	};

	public static final String[] typeLabels =
	{
		"平肖", "二连肖", "三连肖", "四连肖",
		"五连肖", "二中二", "三中三", "平尾"
	};

	/**
	 * A type prefixed with "wisdom:" shows its own suffix. Otherwise the key is looked up by
	 * index, so "lianxiao3" at index 2 yields the third label. Any unknown key other than "tema"
	 * falls back to the history label, and a null type throws NullPointerException.
	 */
	public static String typeLabel(String type)
	{
		if (type.startsWith("wisdom:"))
			return type.substring("wisdom:".length());
		for (int i = 0; i < typeKeys.length; i++)
			if (typeKeys[i].equals(type))
				return typeLabels[i];
		return "tema".equals(type) ? "特码" : "历史记录";
	}

	/** 校验特码与6个正码，返回正码数组。 */
	public static JSONArray parseWinningNumbers(String raw, int specialCode)
	{
		if (specialCode < 1 || specialCode > 49)
			throw new IllegalArgumentException("请输入 01–49 的整数特码");
		// Splits on runs of spaces, ASCII or full-width commas and enumeration marks, so "1, 2，3"
		// gives three parts. Empty input gives one empty part and fails the count check.
		String[] parts = raw.trim().split("[\\s,，、]+");
		if (parts.length != 6)
			throw new IllegalArgumentException("请填写恰好6个正码，用空格或逗号分开");
		// Sized 50 so values 1–49 index the array directly, leaving slot 0 unused.
		boolean[] used = new boolean[50];
		// 特码也参与查重。
		used[specialCode] = true;
		JSONArray numbers = new JSONArray();
		for (String part : parts)
		{
			// The pattern check runs first so parseInt never sees signs or other characters. "00"
			// passes here but is rejected below as out of range.
			if (!part.matches("[0-9]{1,2}"))
				throw new IllegalArgumentException("正码须为01–49整数");
			int value = Integer.parseInt(part);
			if (value < 1 || value > 49 || used[value])
				throw new IllegalArgumentException("7个开奖号码须为01–49且互不重复");
			used[value] = true;
			numbers.put(value);
		}
		return numbers;
	}

	public static String describeSelection(org.json.JSONObject item)
	{
		// A null item yields an empty string.
		org.json.JSONObject qss = item == null ? null : item.optJSONObject("qssBet");
		if (qss != null)
		{
			// 标签中含下划线时只显示下划线之后的部分。
			String label = qss.optString("label");
			int underscore = label.indexOf('_');
			if (underscore >= 0)
				return label.substring(underscore + 1);
			if (qss.optBoolean("normal"))
				return label;
		}
		org.json.JSONArray selection = item == null ? null : item.optJSONArray("selection");
		StringBuilder builder = new StringBuilder();
		if (selection != null) for (int i = 0; i < selection.length(); i++)
		{
			if (i > 0) builder.append(" · ");
			Object value = selection.opt(i);
			// For kind "pingwei" each value gets the tail suffix. Otherwise numbers are
			// zero-padded to two digits (7 becomes "07"), and other values are printed as they
			// are.
			builder.append("pingwei".equals(item.optString("kind")) ? value + "尾" :
				(value instanceof Number ? String.format(Locale.US, "%02d", ((Number) value).intValue()) : String.valueOf(value)));
		}
		return builder.toString();
	}

	public static String zodiacOddsTitle(String zodiac)
	{
		return "当年生肖（" + zodiac + "）赔率";
	}
}
