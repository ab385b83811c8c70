/*
 * Reads and writes the system clipboard through two services: the legacy text-only
 * android.text.ClipboardManager for plain set and clear, and android.content.ClipboardManager with
 * ClipData for primary-clip access. The readers return 0 or null when there is no clip or too few
 * items.
 */
package com.oblevex.justinmobile.obscured;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardUtils
{
	public static void setClipboardText(Context context, String text)
	{
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(text);
	}
	
	@SuppressWarnings("deprecation")
	public static void clearClipboard(Context context)
	{
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText("");
	}

	public static void setPrimaryClipText(Context context, String text)
	{
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip gets a null label; only the text is set.
		ClipData clip = ClipData.newPlainText(null, text);
		clipboard.setPrimaryClip(clip);
	}

	public static int getClipItemCount(Context context)
	{
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();

		return clip != null ? clip.getItemCount() : 0;
	}

	public static String getClipText(Context context, int position)
	{
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();

		// coerceToText turns non-text items such as URIs or intents into text, so those items also
		// come back as strings.
		if (clip != null && clip.getItemCount() > position)
		{
			return String.valueOf(clip.getItemAt(position).coerceToText(context));
		}

		return null;
	}

	public static String getFirstClipText(Context context)
	{
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();

		if (clip != null && clip.getItemCount() > 0)
		{
			return String.valueOf(clip.getItemAt(0).coerceToText(context));
		}

		return null;
	}
}
