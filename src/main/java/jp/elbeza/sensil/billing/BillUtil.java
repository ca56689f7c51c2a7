/*
 * Keeps a plain-text billing log in the external directory, appending one timestamped line per
 * call. It can pack that log into a single-entry zip and delete both files. It also checks a
 * purchase's developer payload for presence and consumes purchases on a background thread, writing
 * any failure back into the same log. Both paths are static finals, fixed when the class is first
 * loaded, so a later change to the external directory does not move them.
 */
package jp.elbeza.sensil.billing;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.elbeza.sensil.DebugManager;
import jp.elbeza.sensil.billing.util.IabHelper;
import jp.elbeza.sensil.billing.util.Purchase;
import jp.elbeza.sensil.util.DateUtil;
import jp.elbeza.cap.internal.misc.CapFileUtil;

/**
 * 課金ログ関連のユーティリティーです。
 *
 */
public class BillUtil {

	private static final String logFile = CapFileUtil.getExternalDir() + "bimld.l";
	private static final String logZipFile = CapFileUtil.getExternalDir() + "plog.zip";

	public static void makeFile(String comment) {
		// Defaults to also echoing the comment to the debug log.
		makeFile(comment, true);
	}

	public static void makeFile(String comment, boolean isShow) {
		if (isShow) {
			DebugManager.printLog("BillUtil", comment);
		}
		BufferedWriter bufferedWriter = null;
		try {
			// 追記モードでファイルに書き込みを行います。
			bufferedWriter = new BufferedWriter(new FileWriter(logFile, true));
			// Each line reads "[yyyy-MM-dd HH:mm:ss] : comment", written in append mode so earlier
			// entries are kept.
			bufferedWriter.write("[" + DateUtil.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss") + "] : " + comment);
			bufferedWriter.newLine();
		} catch (Exception e) {

		} finally {
			try {
				// Closing flushes the buffered line; if opening failed, the writer is null and the
				// resulting exception is swallowed here.
				bufferedWriter.close();
			} catch (Exception e2) {
			}
		}
	}

	private static void zipFile() {

		ZipOutputStream zipOutputStream = null;
		BufferedInputStream bufferedInputStream = null;

		try {
			// FileOutputStream truncates any existing plog.zip, so the archive holds only the
			// current log.
			zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(logZipFile)));

			// バッファサイズを指定
			int bufferSize = 2048;
			byte[] buffer = new byte[bufferSize];

			// 圧縮する対象となるファイルのパスを指定する
			String uncompFile = logFile;

			// pathを除いたファイル名をエントリーとする
			String zipEntryName = uncompFile.substring(uncompFile.lastIndexOf("/") + 1);

			// The entry name is the log path after its last "/", i.e. "bimld.l".
			bufferedInputStream = new BufferedInputStream(new FileInputStream(uncompFile));

			// ZIPにエントリーを登録
			ZipEntry zipEntry = new ZipEntry(zipEntryName);
			zipOutputStream.putNextEntry(zipEntry);

			int len = 0;

			// ファイルをZIPに書き込み
			while ((len = bufferedInputStream.read(buffer, 0, bufferSize)) != -1) {
				// Only len bytes are written, since the final read may fill less than the
				// 2048-byte buffer.
				zipOutputStream.write(buffer, 0, len);
			}
			zipOutputStream.closeEntry();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// The streams are closed in separate tries, so a failure closing the input still
				// lets the zip close and write its directory.
				bufferedInputStream.close();
			} catch (Exception e) {
			}

			try {
				zipOutputStream.close();
			} catch (Exception e) {
			}
		}
	}

	private static void removeZipfile() {
		try {
			File file = new File(logZipFile);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void removeTxtfile() {
		try {
			File file = new File(logFile);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void removeAllFiles() {
		removeZipfile();
		removeTxtfile();
	}

	/**
	 * DeveloperPayloadをチェックします。
	 *
	 * @param p
	 *            購入結果
	 * @return verifiedDeveloperPayload
	 */
	public static boolean verifyDeveloperPayload(Purchase p) {
		boolean verifiedDeveloperPayload = false;
		String payload = p.getDeveloperPayload();
		// Any non-null, non-empty payload passes; its content is not compared with anything.
		if (payload != null && !"".equals(payload)) {
			verifiedDeveloperPayload = true;
		}
		return verifiedDeveloperPayload;
	}

	/**
	 * アイテムを消費させる(消費型アイテム購入時)
	 *
	 * @param src
	 *            購入結果
	 * @param iabHelper
	 *            IabHelper
	 */
	public static void cosnumeChargedDona(final Purchase src, final IabHelper iabHelper) {
		final IabHelper iabHelper_ = iabHelper;
		// Consumption runs on a new thread, so this returns at once, and callers get no result or
		// error back.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					iabHelper_.consume(src);
				} catch (Exception e) {
					// The stack text goes only to the log file (isShow false), not the debug
					// output.
					BillUtil.makeFile(DebugManager.printStackTrace("BillUtil", e.getStackTrace(), true), false);
					e.printStackTrace();
				}
			}
		}).start();
	}
}
