/*
 * Prepares order images for sharing. splitLongImage either copies a file that is within the size
 * limits into the cache folder, or decodes it strip by strip into numbered JPEG pages. Each page
 * is scaled to at most 1200 pixels wide, gets a page-number footer and is kept under 1.5 MB.
 * shareImages then turns the resulting files into provider URIs and opens a chooser, with
 * buildClipData attaching the same URIs. On a failure, the pages already listed are deleted before
 * the error is thrown.
 */
package app;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import cn.ixralio.stats.OrderImageProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

/**
 * 订单长图的拆分与分享。
 */
public abstract class OrderImageSharer
{
	private static final int MAX_STRIP_HEIGHT = 30000;
	private static final int MAX_PAGE_BYTES = 1500 * 1024;
	private static final int MAX_PAGE_WIDTH = 1200;
	private static final int FOOTER_HEIGHT = 32;

	/**
	 * Scans 158 rows upward from the strip's second-to-last row for one where at most 1% of pixels
	 * have any channel below 225, and returns that row index. For a 1200-wide strip, up to 12
	 * darker pixels are tolerated.
	 */
	private static int findContentBottom(Bitmap bitmap)
	{
		int width = bitmap.getWidth();
		int[] pixels = new int[width];
		int minimumGap = width / 100;
		// 从底部向上寻找几乎全是浅色像素的一行作为切分点，找不到时返回-1。
		for (int y = bitmap.getHeight() - 2; y > Math.max(0, bitmap.getHeight() - 160); y--)
		{
			bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
			int notLightBackground = 0;
			for (int pixel : pixels)
			{
				if (Color.red(pixel) < 225 ||
					Color.green(pixel) < 225 ||
					Color.blue(pixel) < 225)
					notLightBackground++;
			}
			if (notLightBackground <= minimumGap)
				return y;
		}
		return -1;
	}

	/**
	 * Needs at least one file; files.get(0) throws on an empty list.
	 */
	public static ClipData buildClipData(Context context, java.util.ArrayList<File> files)
	{
		ClipData clip = ClipData.newUri(context.getContentResolver(), "订单图片",
			OrderImageProvider.buildUri(context, files.get(0)));
		for (int i = 1; i < files.size(); i++)
			clip.addItem(new ClipData.Item(OrderImageProvider.buildUri(context, files.get(i))));
		return clip;
	}

	public static java.util.ArrayList<File> splitImageFile(Context context, File source) throws IOException
	{
		return splitLongImage(context, source, 0);
	}

	public static java.util.ArrayList<File> splitLongImage(Context context, File source,
		int startPageNumber) throws IOException
	{
		File directory = new File(context.getCacheDir(), "order-images");
		if (!directory.isDirectory() && !directory.mkdirs())
			throw new IOException("图片目录不可用");
		java.util.ArrayList<File> files = new java.util.ArrayList<>();
		BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(source.getAbsolutePath(), false);
		try
		{
			int width = decoder.getWidth();
			int height = decoder.getHeight();
			String baseName = "share-" + UUID.randomUUID();
			// 超宽、超高或过大的图片按高度切成多页JPEG，否则直接复制原文件。
			if (width > MAX_PAGE_WIDTH || height > MAX_STRIP_HEIGHT || source.length() > MAX_PAGE_BYTES)
			{
				// 每页高度受剩余堆内存和页数共同限制，且不低于1000像素。
				long runtimeMaximum = Runtime.getRuntime().maxMemory();
				long runtimeUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
				long runtimeAvailable = runtimeMaximum - runtimeUsed;
				// Allows about 8 bytes per pixel of width for each row of free heap. For example,
				// 100,000,000 bytes free at width 1250 gives 10,000 rows.
				long memoryLimitedHeight = runtimeAvailable / Math.max(1L, width * 8L);
				// A byte-based page count, ceil(file size / 1.5 MB). A 4 MB file gives 3.
				int bySizeLimit = (int) ((source.length() + MAX_PAGE_BYTES - 1) / MAX_PAGE_BYTES);
				// At least two pages, and enough that neither the 30000-row limit nor the byte
				// count is exceeded. A 45000-row, 4 MB image gives max(2, 2, 3) = 3.
				int pieceCount = Math.max(2, Math.max((height + MAX_STRIP_HEIGHT - 1) / MAX_STRIP_HEIGHT,
					bySizeLimit));
				int byMemoryLimit = Math.max(4000, (int) Math.min(MAX_STRIP_HEIGHT, memoryLimitedHeight));
				int byCountLimit = (height + pieceCount - 1) / pieceCount;
				// Continuing that example, 45000 rows over 3 pieces gives 15000 rows per page. If
				// memory allows only 12000 rows, the page is 12000 rows, and it is never below
				// 1000.
				int stripHeight = Math.max(1000, Math.min(byMemoryLimit, byCountLimit));
				for (int top = 0; top < height; )
				{
					int bottom = Math.min(height, top + stripHeight);
					// 未到原图底部时，把切分点上移到最近的浅色行，避免切断文字。
					Bitmap strip = decoder.decodeRegion(new Rect(0, top, width, bottom), null);
					if (strip == null)
						throw new IOException("图片读取失败");
					try
					{
						if (bottom < height)
						{
							int contentBottom = findContentBottom(strip);
							// A contentBottom of 0 or -1 keeps the full strip, so the next top
							// always moves down by at least one row.
							if (contentBottom > 0)
								bottom = top + contentBottom;
						}
						int compressedWidth = Math.min(width, MAX_PAGE_WIDTH);
						int sourceStripHeight = bottom - top;
						// Scales the strip height by the same ratio as the width. A 2400-wide,
						// 5000-row strip becomes 1200 by 2500, and the result is clamped to at
						// least 1 row.
						int imageHeight = Math.max(1, Math.round(
							(float) sourceStripHeight * compressedWidth / width));
						// The extra FOOTER_HEIGHT rows below the image hold the page label drawn
						// at imageHeight + 23.
						Bitmap page = Bitmap.createBitmap(compressedWidth,
							imageHeight + FOOTER_HEIGHT, Bitmap.Config.RGB_565);
						try
						{
							Canvas canvas = new Canvas(page);
							canvas.drawColor(Color.WHITE);
							canvas.drawBitmap(strip, new Rect(0, 0, width, sourceStripHeight),
								new Rect(0, 0, compressedWidth, imageHeight),
								new Paint(Paint.FILTER_BITMAP_FLAG));
							Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
							textPaint.setColor(0xff666666);
							textPaint.setTextSize(18);
							// Numbering continues from startPageNumber; with startPageNumber 3,
							// the first page here reads 4.
							canvas.drawText("第 " + (startPageNumber + files.size() + 1) + " 张 · 按顺序查看",
								12, imageHeight + 23, textPaint);
							byte[] bytes = null;
							// Tries progressively lower JPEG quality and stops at the first result
							// within 1.5 MB. If quality 66 is still too large, the split fails.
							int[] qualities = new int[]{ 90, 82, 74, 66 };
							for (int quality : qualities)
							{
								ByteArrayOutputStream buffer = new ByteArrayOutputStream();
								if (!page.compress(Bitmap.CompressFormat.JPEG, quality, buffer))
									throw new IOException("图片压缩失败");
								bytes = buffer.toByteArray();
								if (bytes.length <= MAX_PAGE_BYTES)
									break;
							}
							if (bytes.length > MAX_PAGE_BYTES)
								throw new IOException("图片过于复杂，请减少本次订单数量");
							File output = new File(directory,
								baseName + String.format(Locale.US, "-%03d.jpg", files.size() + 1));
							try (FileOutputStream out = new FileOutputStream(output))
							{
								out.write(bytes);
							}
							files.add(output);
						}
						finally
						{
							page.recycle();
						}
					}
					finally
					{
						strip.recycle();
					}
					// Fails once more than 200 pages exist, and the catch below then deletes them.
					if (files.size() > 200)
						throw new IOException("图片过长，请按多帐本分别导出");
					top = bottom;
				}
				return files;
			}
			// 尺寸和大小都在限制内时直接复制原文件。
			File output = new File(directory, baseName + "-001.png");
			try (InputStream in = new FileInputStream(source);
				OutputStream out = new FileOutputStream(output))
			{
				byte[] buffer = new byte[32768];
				for (int read; (read = in.read(buffer)) != -1; )
					out.write(buffer, 0, read);
			}
			files.add(output);
		}
		catch (Throwable ex)
		{
			// Bitmap 操作也可能抛出 OutOfMemoryError 等错误，统一包装为 IOException。
			for (File partial : files)
			{
				// Delete results are ignored; each page already added to the list is removed
				// before rethrowing.
				partial.delete();
			}
			if (ex instanceof IOException)
				throw (IOException) ex;
			throw new IOException("图片处理失败，请减少订单数量", ex);
		}
		finally
		{
			// Runs after both the success path and the failure path.
			decoder.recycle();
		}
		return files;
	}

	public static void shareImages(Context context, java.util.ArrayList<File> files)
	{
		java.util.ArrayList<Uri> uris = new java.util.ArrayList<>();
		for (File file : files)
			uris.add(OrderImageProvider.buildUri(context, file));
		String type = files.size() > 1 ? "image/*" :
			(files.get(0).getName().endsWith(".png") ? "image/png" : "image/jpeg");
		Intent intent = new Intent(files.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
			.setType(type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (files.size() == 1)
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		else
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		// Putting the URIs in ClipData lets FLAG_GRANT_READ_URI_PERMISSION apply to each of them.
		intent.setClipData(buildClipData(context, files));
		context.startActivity(Intent.createChooser(intent, "分享图片（" + files.size() + "张）"));
	}
}
