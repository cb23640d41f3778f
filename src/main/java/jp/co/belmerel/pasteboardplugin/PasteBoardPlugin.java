/*
 * Writes plain text to the system clipboard and reads it back for Unity, using static methods plus
 * static fields that the caller polls. On newer SDKs the work is posted with runOnUiThread, so Set
 * and Get may return before the clipboard is touched. Callers must wait for isSetFinished or
 * isGetFinished, and read strGetClip only after isGetFinished is true. Older SDKs use the legacy
 * text clipboard synchronously. All calls share these fields, so a new Get resets strGetClip while
 * an earlier one may still be running.
 */
package jp.co.belmerel.pasteboardplugin;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

/**
 * ペーストボードプラグイン。
 */
public class PasteBoardPlugin {

	/**
	 * ペーストボードからGetされた文字列
	 */
	public static String strGetClip = null;
	/**
	 * Get処理の完了フラグ
	 */
	public static volatile boolean isGetFinished = false;
	/**
	 * Set処理の完了フラグ
	 */
	public static boolean isSetFinished = false;

	/**
	 * ペーストボードに文字列をセットする
	 * 
	 * @param text セットする文字列
	 * @return 常にtrue
	 */
	public static boolean Set(final String text) {
		final Activity activity = UnityPlayer.currentActivity;
		// Cleared before posting so a poller does not see a true value left from an earlier call.
		isSetFinished = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData.Item clipDataItem = new ClipData.Item(text);
					String[] mimeType = {ClipDescription.MIMETYPE_TEXT_PLAIN};
					// The clip is labelled "data" and holds a single plain-text item.
					ClipData clipData = new ClipData("data", mimeType, clipDataItem);
					clipboard.setPrimaryClip(clipData);
					isSetFinished = true;
				}
			});
		}
		else {
			// The write below runs synchronously, so the flag is already final when Set returns.
			isSetFinished = true; // SDKバージョンが低、完了フラグはすぐ真になる。
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		}
		return true;
	}

	/**
	 * ペーストボードにある文字列をGetする
	 */
	public static void Get() {
		// An empty string stays the result when the clipboard is empty or holds no text.
		strGetClip = "";
		isGetFinished = false;
		final Activity activity = UnityPlayer.currentActivity;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
					if (clipboard.hasPrimaryClip()) {
						ClipData clipData = clipboard.getPrimaryClip();
					    if (clipData.getItemCount() > 0) { // ClipDataが複数ある可能性があるが、1つめのデータのみをGetする。
					        ClipData.Item itemAt = clipData.getItemAt(0);
					        if (itemAt != null && itemAt.getText() != null) {
					        	// getText is null for items that carry only a URI or an Intent,
					        	// and those leave the empty string.
					        	strGetClip = itemAt.getText().toString();
					        }
						}
					}
					// Written after strGetClip; because the flag is volatile, a thread that sees
					// true also sees the string.
					isGetFinished = true;
				}
			});
		}
		else {
			isGetFinished = true; // SDKバージョンが低、完了フラグはすぐ真になる。
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null && clipboard.hasText()) {
				strGetClip = clipboard.getText().toString();
			}
		}
	}
}
