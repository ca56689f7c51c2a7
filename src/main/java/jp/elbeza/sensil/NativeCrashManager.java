package jp.elbeza.sensil;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import net.hockeyapp.android.Constants;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.UUID;

/**
 * Sends the minidumps that the native crash handler (breakpad) leaves under Constants.FILES_PATH
 * to the crash server, each with a short description, and removes each one once it is received.
 */
public class NativeCrashManager {
	/**
	 * Base URL of the crash server; a run may point it at another server.
	 */
	public static String sUploadBaseUrl = "https://rink.hockeyapp.net/";

	/**
	 * The app identifier from the manifest's net.hockeyapp.android.appIdentifier meta-data, or
	 * null when it cannot be read.
	 */
	public static String getHockeyAppId(Activity activity) {
		try {
			ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData.getString("net.hockeyapp.android.appIdentifier");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Uploads on a background thread; a dump that fails to upload stays for the next start.
	 */
	public static void handleDumpFiles(Activity activity, final String identifier) {
		final File[] dumps = new File(Constants.FILES_PATH).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".dmp");
			}
		});
		if (dumps == null || dumps.length == 0) {
			return;
		}
		final String description = "Package: " + Constants.APP_PACKAGE + "\n"
				+ "Version: " + Constants.APP_VERSION + "\n"
				+ "Android: " + Constants.ANDROID_VERSION + "\n"
				+ "Manufacturer: " + Constants.PHONE_MANUFACTURER + "\n"
				+ "Model: " + Constants.PHONE_MODEL + "\n"
				+ "Date: " + new Date() + "\n";
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (File dump : dumps) {
					try {
						if (upload(identifier, dump, description)) {
							dump.delete();
						}
					} catch (IOException e) {
						DebugManager.printWarning("NativeCrashManager upload failed : " + dump + " : " + e);
					}
				}
			}
		}).start();
	}

	private static boolean upload(String identifier, File dump, String description) throws IOException {
		String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection con = (HttpURLConnection) new URL(sUploadBaseUrl + "api/2/apps/" + identifier + "/crashes/upload").openConnection();
		try {
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = con.getOutputStream();
			writePart(out, boundary, "attachment0", dump.getName(), Files.readAllBytes(dump.toPath()));
			writePart(out, boundary, "log", "log.txt", description.getBytes(StandardCharsets.UTF_8));
			out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			out.close();
			int status = con.getResponseCode();
			DebugManager.printLog("NativeCrashManager", "upload " + dump.getName() + " : " + status);
			return status >= 200 && status < 300;
		} finally {
			con.disconnect();
		}
	}

	private static void writePart(OutputStream out, String boundary, String name, String fileName, byte[] data) throws IOException {
		out.write(("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(data);
		out.write("\r\n".getBytes(StandardCharsets.UTF_8));
	}
}
