/*
 * Runs a launcher screen that, on a background thread, reads a saved option file, asks an update
 * service for versions and mirrors, and fetches an APK plus main and patch OBB files where needed.
 * It checks each download's MD5 and then either hands the APK to the package installer or opens
 * GameActivity. onStart creates and starts the install thread once, and onInstall runs on it.
 * onInstall shares the configs map, the three path fields and the wake lock with the helpers. The
 * UI helpers post each widget change to the view's own thread, and the retry and restart buttons
 * let the user run the flow again.
 */
package com.obrevo.Trine2;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.obrevo.game.GameActivity;

public class Downloader extends Activity {
	protected Context context = null;
	protected Thread installThread = null;
	/**
	 * Set in onInstall from the installed package's versionCode before loadConfigs runs, because
	 * loadConfigs uses it as the default for all three version keys; it is 0 until then.
	 */
	protected int programVersion;
	public String updateFileLocation = "https://www.updateserver.example/android_update_data_xiaomi.php";
	
	/**
	 * Maps option name to value, is filled by loadConfigs and is written back whole by
	 * saveConfigs. The download-apk, download-data and download-patch flags stay "true" until a
	 * file is fetched and verified, so an interrupted download is picked up again on the next run.
	 */
	HashMap<String, String> configs = new HashMap<String, String>();

	/**
	 * Carries an already translated message, which onInstall shows as status text before offering
	 * the retry button.
	 */
	protected class InstallException extends Exception {
		private static final long serialVersionUID = -6142115254898842119L;
		public InstallException(String msg) {
			super(msg);
		}
	}
	
	protected PowerManager.WakeLock wl = null;
	/**
	 * Holds a partial wake lock so the CPU keeps running during long downloads with the screen
	 * off. It does nothing while a lock is already held, so one call pairs with one
	 * releaseWakeLock.
	 */
	protected void acquireWakeLock() {
		if (wl == null) {
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Trine 2 Downloader");
			wl.acquire();
		}
	}
	protected void releaseWakeLock() {
		if (wl != null) {
			// Clearing the field lets the next acquireWakeLock create a fresh lock.
			wl.release();
			wl = null;
		}
	}
	
	protected ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
	}
	
	/**
	 * Assigned at the start of onInstall and null before it, so hasCompleteData, startGame and the
	 * download steps must not run earlier.
	 */
	protected File pathAPK = null;
	protected File pathData = null;
	protected File pathPatch = null;
	
	/**
	 * Schedules this activity to launch 100 ms from now through AlarmManager and then ends the
	 * process. The fixed request code with FLAG_CANCEL_CURRENT replaces any restart still pending.
	 */
	protected void restart() {
		Intent mStartActivity = new Intent(context, Downloader.class);
	    int mPendingIntentId = 123456;
	    PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
	    AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
	    System.exit(0);
	}
	
	/**
	 * Safe to call from the install thread because post queues the change onto the view's thread;
	 * the same holds for the show* helpers below.
	 */
	protected void setStatus(final String txt) {
		final TextView tv = findViewById(R.id.progressText);
		tv.post(new Runnable() {
			public void run() {
				tv.setText(txt);
			}
		});
	}
	
	protected void setProgress(final double value) {
		final ProgressBar pb = findViewById(R.id.progressBar);
		pb.post(new Runnable() {
			public void run() {
				// Maps the 0..1 input into a narrower band of the bar: 0 gives 0.0862, 0.5 gives
				// 0.5 and 1 gives 0.9138 of getMax().
				double upscale = 0.8276923076923077;
				double bias = 0.08615384615384615;
				double v = value * upscale + bias;
				pb.setProgress((int)(pb.getMax() * v));
			}
		});
	}
	
	protected void showProgress(final boolean visible) {
		final ProgressBar pb = findViewById(R.id.progressBar);
		pb.post(new Runnable() {
			public void run() {
				pb.setVisibility(visible ? ProgressBar.VISIBLE : ProgressBar.INVISIBLE);
			}
		});
	}
	
	protected void showRetry(final boolean visible) {
		final Button b = findViewById(R.id.retryButton);
		b.post(new Runnable() {
			public void run() {
				b.setVisibility(visible ? Button.VISIBLE : Button.INVISIBLE);
			}
		});
	}
	
	protected void showRestart(final boolean visible) {
		final Button b = findViewById(R.id.restartButton);
		b.post(new Runnable() {
			public void run() {
				b.setVisibility(visible ? Button.VISIBLE : Button.INVISIBLE);
			}
		});
	}
	
	/**
	 * Sends a HEAD request and returns true only for a response code below 400. Malformed URLs and
	 * I/O errors both yield false. setFollowRedirects is static, so it applies to every
	 * HttpURLConnection in the process.
	 */
	protected boolean validateFile(String url) {
		HttpURLConnection connection = null;
		try {
			URL inUrl = new URL(url);
			connection = (HttpURLConnection)inUrl.openConnection();
			HttpURLConnection.setFollowRedirects(true);
			connection.setRequestMethod("HEAD");
			connection.connect();
			long responseCode = connection.getResponseCode();
			if(responseCode >= 400)
				return false;
			return true;
		} catch(MalformedURLException e) {
			e.printStackTrace();
		} catch(IOException e) {
			
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return false;
	}
	
	/**
	 * Appends the body at url to dest, resuming after any bytes already stored, and returns the
	 * lowercase hex MD5 of the whole file. Connection setup errors throw InstallException at once.
	 * I/O errors after connecting are retried up to 20 times, with 500 ms between tries, before
	 * connection_timeout is thrown.
	 */
	protected String downloadFile(String name, File dest, String url) throws InstallException {
		HttpURLConnection connection = null;
		FileOutputStream out = null;
		InputStream in = null;
		
		showProgress(true);
		setProgress(0.0);

		long connectionFailureCount = 20;

		byte[] buffer = new byte[8192];
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch(Exception e) {
			throw new InstallException(LocaleManager.translate("failed_to_create_md5_hasher"));
		}
		
		// Check MD5 for partial file.
		if (dest.length() > 0) {
			FileInputStream fin = null;
			try {
				// The stored bytes are hashed first so the final digest covers the full file even
				// when only the tail is fetched. If a read fails, the digest holds only the bytes
				// read so far.
				fin = new FileInputStream(dest);
				int len;
				while((len = fin.read(buffer)) != -1) {
					md.update(buffer, 0, len);
				}
			} catch(FileNotFoundException e) {
			} catch(IOException e) {
			} finally {
				try { if (fin != null) fin.close(); } catch(Exception e) {}
			}
		}

		while(connectionFailureCount > 0) {
			try {
				connection = (HttpURLConnection)(new URL(url)).openConnection();
				HttpURLConnection.setFollowRedirects(true);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("User-Agent", "Example Android Downloader");
				connection.setConnectTimeout(10000);
				// A timeout during connect ends in the inner catch below, while a timeout while
				// reading lands in the outer IOException handler and counts as one retry.
				connection.setReadTimeout(15000);
				
				if (dest.length() > 0) {
					// Resume 
					connection.setRequestProperty("range", "bytes=" + dest.length() + "-");
				}
				
				// When dest already has data, the range header above asks only for the rest: with
				// 5000 bytes stored it sends "bytes=5000-".
				connection.setDoInput(true);
				try {
					// A failed connect aborts the whole download with no retry, unlike a failure
					// while reading the body.
					connection.connect();
				} catch(FileNotFoundException e) {
					showProgress(false);
					throw new InstallException(LocaleManager.translate("failed_to_connect_download_server"));
				} catch(IOException e) {
					throw new InstallException(LocaleManager.translate("failed_to_connect_download_server"));
				}

				long curBytes = 0;
				long lenBytes = 0;
				long cur;
				
				curBytes = (dest.length() > 0) ? dest.length() : 0;
				// getContentLength is the size of the remaining part, so with 5000 bytes stored
				// and 3000 left, lenBytes is 8000. It returns -1 when the server gives no length.
				lenBytes = curBytes + connection.getContentLength();
				long responseCode = connection.getResponseCode();
				Log.i("[Downloader]", "ResponseCode: " + responseCode);
				// An unknown length is accepted only with 416, the reply to a range starting at or
				// past the end, which means the file is already complete.
				if(connection.getContentLength() < 0 && responseCode != 416) {
					showProgress(false);
					throw new InstallException(LocaleManager.translate("server_error") + String.valueOf(responseCode));
				}
				if(responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
					showProgress(false);
					throw new InstallException(LocaleManager.translate("server_error") + String.valueOf(responseCode));
				}
				
				// if requesting range beyond end of file or curBytes >= lenBytes, then just make sure we really are finished
				// Assume server handles range for us
				
				if (responseCode == 416 || curBytes >= lenBytes) {
					// Here md already covers the complete stored file, so the digest is returned
					// without reading a body; for example, 8000 bytes stored and 0 reported
					// remaining makes curBytes equal lenBytes.
					byte[] m = md.digest();

					StringBuilder sb = new StringBuilder(m.length * 2);
					// Each byte becomes two lowercase hex digits, so the 16-byte MD5 gives a
					// 32-character string for comparison with the server's value.
					for(byte b: m)
						sb.append(String.format("%02x", b));
					String result = sb.toString();
					
					// Grants read permission to everyone so other processes, such as the installer
					// started on pathAPK, can open the file.
					dest.setReadable(true, false);
					showProgress(false);
					return result;
				}
				
				// Append mode keeps the resumed bytes after the ones already on disk, matching the
				// offset in the range request.
				out = new FileOutputStream(dest, true);
				in = connection.getInputStream();
				
				while((cur = in.read(buffer)) != -1) {
					curBytes += cur;
					out.write(buffer, 0, (int)cur);
					md.update(buffer, 0, (int)cur);
					// The bar is updated only when the total is known; the ratio is capped at 1.0
					// in case more bytes arrive than announced.
					if (lenBytes > 0) {
						showProgress(true);
						setProgress(Math.min((double)curBytes / lenBytes, 1.0));
					}
				}
				
				byte[] m = md.digest();

				StringBuilder sb = new StringBuilder(m.length * 2);
				for(byte b: m)
					sb.append(String.format("%02x", b));
				String result = sb.toString();
				
				dest.setReadable(true, false);
				showProgress(false);
				return result;
			} catch(FileNotFoundException e) {
				showProgress(false);
				throw new InstallException(LocaleManager.translate("failed_to_create_file_1") + dest
						+ LocaleManager.translate("failed_to_create_file_2"));
			} catch(MalformedURLException e) {
				e.printStackTrace();
			} catch(IOException e) {
				// md is not reset, so it still covers everything already written, and the next
				// pass asks for the range starting at the new file length.
				connectionFailureCount--;
				try {
					Thread.sleep(500);
				} catch(InterruptedException e1) {
					e1.printStackTrace();
				}
			} finally {
				// Closes and clears the handles after every pass, so a retry starts with fresh
				// objects and nothing is closed twice.
				try {
					if(out != null) {
						out.close();
						out = null;
					}
					if(in != null) {
						in.close();
						in = null;
					}
					if(connection != null) {
						connection.disconnect();
						connection = null;
					}
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Reached only after 20 failed passes through the loop.
		showProgress(false);
		throw new InstallException(LocaleManager.translate("connection_timeout"));
	}
	
	File getConfigPath() {
		return new File(getFilesDir() + "/config.xml");
	}

	/**
	 * Merges every option element's name and value into configs and leaves the map as it was if
	 * the file is missing or cannot be parsed. Afterwards it adds any default key that is still
	 * absent. Existing entries are never cleared, so keys from an earlier load survive a retry.
	 */
	protected void loadConfigs() {
		// Parse config file
		File configPath = getConfigPath();

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(configPath);
			NodeList options = doc.getElementsByTagName("option");
			for(int i = 0; i < options.getLength(); i++) {
				if (options.item(i).getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element)options.item(i);
					configs.put(e.getAttribute("name"), e.getAttribute("value"));
				}
			}
		} catch(ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch(SAXException e1) {
			e1.printStackTrace();
		} catch(IOException e) {
			
		}
		
		String[][] defaultConfigs = {
				{"apk-version", String.valueOf(programVersion) },
				{"data-version", String.valueOf(programVersion) },
				{"patch-version", String.valueOf(programVersion) },
				{"download-apk", "false" },
				{"download-data", "false" },
				{"download-patch", "false" },
				{"firstStart", "true" },
		};
		// Saved values win over defaults: a file holding only apk-version=5 keeps 5, and the other
		// six keys take their defaults.
		for(int i = 0; i < defaultConfigs.length; i++) {
			if(!configs.containsKey(defaultConfigs[i][0]))
				configs.put(defaultConfigs[i][0], defaultConfigs[i][1]);
		}
	}
	
	/**
	 * Rewrites the file from the whole map as one option element per entry, writing each key and
	 * value as given. Write errors are only printed.
	 */
	protected void saveConfigs() {
		File configPath = getConfigPath();
		FileWriter out = null;
		try {
			out = new FileWriter(configPath);
			out.write("<config>\n");
			for(Map.Entry<String, String> entry : configs.entrySet()) {
				out.write("\t<option name=\"" + entry.getKey() + "\" value=\"" + entry.getValue() + "\" />\n");
			}
			out.write("</config>\n");
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(out != null)
					out.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * True only when no download flag is pending and both the data OBB and its folder exist; the
	 * APK and patch files are not checked on disk. Both configs and pathData must be ready first.
	 */
	protected boolean hasCompleteData() {
		// Check to see if some file is inaccessible/missing
		return !((configs.get("download-apk").equals("true")) ||
				(configs.get("download-data").equals("true")) ||
				(configs.get("download-patch").equals("true"))) &&
				pathData.getParentFile().exists() &&
				pathData.exists();
	}
	
	/**
	 * If the recorded apk-version is newer than the installed versionCode, for example 11 against
	 * 10, it opens the package installer on pathAPK. Otherwise it opens GameActivity and closes
	 * this screen.
	 */
	protected void startGame() throws InstallException {
		if(!hasCompleteData())
			throw new InstallException(LocaleManager.translate("starting_game_without_data"));
		
		if(programVersion < Integer.parseInt(configs.get("apk-version"))) {
			setStatus(LocaleManager.translate("installing"));
			
			// Install APK
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.fromFile(pathAPK);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			// The installer runs as a separate activity, so this call returns at once. The restart
			// button relaunches this screen, where the version check runs again.
			startActivity(intent);
			
			this.showRestart(true);
			// The status changes after a fixed 500 ms pause whatever the installer does.
			try { Thread.sleep(500); } catch(Exception e) {};
			
			setStatus(LocaleManager.translate("installation_canceled"));
		} else {
			setStatus(LocaleManager.translate("starting_up"));
			
			// Start game
			Intent intent = new Intent(Downloader.this, GameActivity.class);
			startActivity(intent);
			// Finishing removes this screen from the back stack, so leaving the game does not
			// return here.
			Downloader.this.finish();
		}
	}
	
	/**
	 * This method is run on the install thread
	 */
	protected void onInstall() {
		// The order matters: paths and programVersion must be set before loadConfigs, and
		// loadConfigs must run before any configs lookup.
		try {
			pathAPK = new File(getFilesDir() + "/trine2.apk");
			// Both OBB names follow the pattern main.1.<package>.obb and patch.1.<package>.obb;
			// the same names are appended to the mirror URL to build the download URLs.
			pathData = new File(getObbDir() + "/main.1." + getPackageName() + ".obb");
			pathPatch = new File(getObbDir() + "/patch.1." + getPackageName() + ".obb");
			
			final Downloader downloader = this;

			String packageName = getPackageName();
			// The text after the last dot of the package name, so "a.b.game" yields "game".
			String gameName = packageName.substring(packageName.lastIndexOf(".") + 1);
		
			Thread.sleep(1000);
			
			try {
				this.programVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
			} catch(PackageManager.NameNotFoundException e) {
				throw new InstallException(LocaleManager.translate("failed_to_get_version"));
			}
			
			this.loadConfigs();

			ConnectivityManager cm = getConnectivityManager();
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			
			// With no active network, startGame runs directly and throws
			// starting_game_without_data if the files are incomplete.
			if(netInfo != null && netInfo.isConnected()) {
				boolean firstStart = configs.get("firstStart").equals("true");
				// Perform server request
				// Check update file
				UpdateSystem updateSystem = new UpdateSystem(updateFileLocation, gameName, programVersion, firstStart);
				
				// firstStart is cleared and saved before the query, so only the first run with a
				// network passes true, even if that query fails.
				configs.put("firstStart", "false");
				saveConfigs();
				
				UpdateSystem.Result updateFile = null;
				// When the data is complete, an UpdateException is absorbed and updateFile stays
				// null, so the next branch starts the game.
				try {
					updateFile = updateSystem.queryUpdateInfo(gameName, "android", "arm");
				} catch(UpdateSystem.UpdateException e) {
					// Invalid data or server not working. Start game if possible.
					if(hasCompleteData()) {
						
					} else {
						throw new InstallException(e.getMessage());
					}
				}
				
				if(updateFile == null) {
					if(hasCompleteData()) {
						this.startGame();
					} else {
						throw new InstallException(LocaleManager.translate("failed_to_connect_server"));
					}
				} else if(updateFile.info.containsKey("update-disabled") && updateFile.info.get("update-disabled").equals("true")) {
					if(hasCompleteData()) {
						this.startGame();
					} else {
						throw new InstallException(LocaleManager.translate("server_disabled"));
					}
				} else if(updateFile.mirrors.isEmpty()) {
					throw new InstallException(LocaleManager.translate("server_missing_mirrors"));
				} else {
					// Only the first mirror is used; it must end so that appending a file name
					// forms a valid URL.
					String downloadLocation = updateFile.mirrors.get(0);

					showRetry(false);
					
					// A HEAD request checks each file on the mirror; a file the mirror lacks is
					// never downloaded, whatever its version.
					boolean hasAPK = validateFile(downloadLocation + pathAPK.getName());
					boolean hasData = validateFile(downloadLocation + pathData.getName());
					boolean hasPatch = validateFile(downloadLocation + pathPatch.getName());

					int localPatchVersion = Integer.parseInt(configs.get("patch-version"));
					int localDataVersion = Integer.parseInt(configs.get("data-version"));
					int localApkVersion = Integer.parseInt(configs.get("apk-version"));

					int remotePatchVersion = 0;
					if (updateFile.info.containsKey("patch-version"))
						remotePatchVersion = Integer.parseInt(updateFile.info.get("patch-version"));
					
					// patch-version is optional and defaults to 0, so without it no patch update
					// is triggered by version.
					int remoteDataVersion = Integer.parseInt(updateFile.info.get("data-version"));
					int remoteApkVersion = Integer.parseInt(updateFile.info.get("apk-version"));

					// For example, local apk 10, remote 11 and the APK present on the mirror make
					// downloadApk true.
					boolean downloadApk = (hasAPK && localApkVersion < remoteApkVersion);
					boolean downloadData = (hasData && localDataVersion < remoteDataVersion);
					boolean downloadPatch = (hasPatch && localPatchVersion < remotePatchVersion);
					
					// The user is asked only when the game is already playable; with incomplete
					// data the update goes ahead without a prompt.
					if(hasCompleteData() && (downloadApk || downloadData || downloadPatch)) {
						// Prompt user for update
						final int [] answer = new int[1];
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(downloader);
								builder.setTitle(LocaleManager.translate("update"));
								builder.setMessage(LocaleManager.translate("new_version_available"));
								builder.setPositiveButton(LocaleManager.translate("yes"), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										synchronized (downloader) {
											answer[0] = 0;
											downloader.notify();
										}
									}
								});
								builder.setNegativeButton(LocaleManager.translate("later"), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										synchronized (downloader) {
											answer[0] = 1;
											downloader.notify();
										}
									}
								});
								builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										synchronized (downloader) {
											answer[0] = 1;
											downloader.notify();
										}
									}
								});
								
								AlertDialog dialog = builder.create();
								dialog.show();
							}
						});  

						// Blocks the install thread until a dialog listener calls notify.
						synchronized(this) {
							this.wait();
						}

						// Later or cancel starts the game with the files already installed.
						if(answer[0] == 1) { // No selected
							// start game
							this.startGame();
							return;
						}
					}

					// Perform the updating
					if(hasAPK && hasData) {
						// Check that the files match the correct versions
						// otherwise always download
						if ((localPatchVersion < remotePatchVersion) || 
								!pathPatch.getParentFile().exists() ||
								!pathPatch.exists()) {
							// The patch is refreshed when newer or missing, but only if the mirror
							// has it. The old file is deleted so downloadFile starts from zero
							// instead of appending. The flag and new version are saved at once so
							// an interrupted run resumes.
							if (hasPatch) {
								pathPatch.delete();
								
								configs.put("download-patch", "true");
								configs.put("patch-version", String.valueOf(remotePatchVersion));
								saveConfigs();
							}
						}
						
						
						if((localDataVersion < remoteDataVersion) || 
								!pathData.getParentFile().exists() ||
								!pathData.exists()) {
							// hasData is already true here, so the data file is cleared and marked
							// whenever it is older or missing.
							pathData.delete();
							
							configs.put("download-data", "true");
							configs.put("data-version", String.valueOf(remoteDataVersion));
							saveConfigs();
						}
						
						// The APK is marked only by version; a missing APK file with an up-to-date
						// version is not fetched.
						if(localApkVersion < remoteApkVersion) {
							pathAPK.delete();

							configs.put("download-apk", "true");
							configs.put("apk-version", String.valueOf(remoteApkVersion));
							saveConfigs();
						}

						// checkMD5Errors also tells the next pass it is a retry. With retryCount 2
						// there are at most two passes; a mismatch on the second pass leaves the
						// flag set and ends in download_timeout.
						boolean checkMD5Errors = false;
						try {
							// Acquire wake lock (since download can be lengthy)
							acquireWakeLock();
							int retryCount = 2;

							do {
								boolean initialDownload = !checkMD5Errors;
								checkMD5Errors = false;
								
								// A flag is cleared only after its file passes the MD5 check, so a
								// second pass fetches just the files still marked.
								if(configs.get("download-apk").equals("true")) {
									pathAPK.getParentFile().mkdirs();
		
									// Download APK
									if(!initialDownload) {
										setStatus(LocaleManager.translate("redownload_apk"));
									} else {
										setStatus(LocaleManager.translate("download_apk"));
									}
									
									String md5 = downloadFile("apk", pathAPK, downloadLocation + pathAPK.getName());
		
									// The hash is compared case-insensitively, and a missing
									// apk-md5 accepts any file. On a mismatch the file is deleted
									// so the next pass starts clean; continue jumps to the loop
									// condition and skips the rest of this pass.
									if(updateFile.info.containsKey("apk-md5") && !updateFile.info.get("apk-md5").equalsIgnoreCase(md5)) {
										pathAPK.delete();
										checkMD5Errors = true;
										continue;
									}
		
									configs.put("download-apk", "false");
									this.saveConfigs();
								}
								if(configs.get("download-data").equals("true")) {
									pathData.getParentFile().mkdirs();
		
									// Download Data
									if(!initialDownload) {
										setStatus(LocaleManager.translate("redownload_data"));
	
	
									} else {
										setStatus(LocaleManager.translate("download_data"));
		
									}
									
									String md5 = this.downloadFile("data", pathData,
											downloadLocation + pathData.getName());
									
									if(updateFile.info.containsKey("data-md5") && !updateFile.info.get("data-md5").equalsIgnoreCase(md5)) {
										pathData.delete();
										checkMD5Errors = true;
										continue;
									}
									
									configs.put("download-data", "false");
									this.saveConfigs();
								}
								if(configs.get("download-patch").equals("true")) {
									pathPatch.getParentFile().mkdirs();

									// Download Patch
									if (!initialDownload) {
										setStatus(LocaleManager.translate("redownload_patch"));
									} else {
										setStatus(LocaleManager.translate("download_patch"));
									}
									
									String md5 = this.downloadFile("patch", pathPatch,
										downloadLocation + pathPatch.getName());
									
									if(updateFile.info.containsKey("patch-md5") && !updateFile.info.get("patch-md5").equalsIgnoreCase(md5)) {
										pathPatch.delete();
										checkMD5Errors = true;
										continue;
									}
									
									configs.put("download-patch", "false");
									this.saveConfigs();
								}
							} while(checkMD5Errors && --retryCount > 0);
						} finally {
							// Runs even when downloadFile throws, so the lock never outlives the
							// download.
							releaseWakeLock();
						}
						
						if (checkMD5Errors) {
							throw new InstallException(LocaleManager.translate("download_timeout"));
						}
						
						this.startGame();
					} else {
						// Without both the APK and data on the mirror nothing is updated, and the
						// game starts only if it is already playable.
						if(hasCompleteData()) {
							this.startGame();
						} else {
							throw new InstallException(LocaleManager.translate("server_is_down"));
						}
					}
				}
			} else {
				this.startGame();
			}
		} catch(InstallException e) {
			// Any InstallException ends the run with its message shown and the retry button
			// visible; an InterruptedException is only printed and shows no retry.
			Log.e("[InstallException]", e.getMessage());
			setStatus(e.getMessage());
			showRetry(true);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * A new Thread object is built each time because a finished thread cannot be started again.
	 */
	protected void createInstallThread() {
		installThread = new Thread() {
			@Override
			public void run() {
				Downloader.this.onInstall();
			}
		};
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downloader);
		
		LocaleManager.setLanguage(Locale.getDefault().getLanguage());
		
		// Disables connection reuse for HttpURLConnection, so every request opens its own
		// connection.
		System.setProperty("http.keepAlive", "false");
		
		context = getApplicationContext();
		
		final Typeface argos = Typeface.createFromAsset(getAssets(), "fonts/argos.ttf");
		
		final TextView tv = findViewById(R.id.progressText);
		tv.setTypeface(argos);
		tv.setText(LocaleManager.translate("waiting"));
		
		Button retryBtn = findViewById(R.id.retryButton);
		retryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starting a run only when the previous thread has ended keeps two install runs
				// from sharing configs and files.
				if (!installThread.isAlive()) {
					showRetry(false);
					createInstallThread();
					installThread.start();
				}
			}
		});
		retryBtn.setTypeface(argos);
		retryBtn.setText(LocaleManager.translate("retry"));
		
		Button restartBtn = findViewById(R.id.restartButton);
		restartBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRestart(false);
				restart();
			}
		});
		restartBtn.setTypeface(argos);
		restartBtn.setText(LocaleManager.translate("restart"));
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// onStart runs every time the screen becomes visible; the null check limits this to the
		// first time per activity instance, and later runs come only from retry.
		if(installThread == null) {
			createInstallThread();
			installThread.start();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items inflated leaves the options menu empty.
		return true;
	}

}
