package com.obrevo.Trine2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrevo.game.GameActivity;
import com.obrevo.stubs.UpdateServer;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTypeface;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	static final String DATA = "data file ".repeat(2000), PATCH = "patch file", APK = "apk file";
	static final String STARTED = "Starting up...";
	
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	Server server;
	Downloader d;
	List<String> statuses = new ArrayList<String>();
	File obb, pathData, pathPatch, pathApk;
	
	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.addExternalDir("sdcard");
		server = UpdateServer.start(0, folder.getRoot().toPath());
		serve("main.1.com.obrevo.Trine2.obb", DATA);
		serve("patch.1.com.obrevo.Trine2.obb", PATCH);
		serve("trine2.apk", APK);
		obb = RuntimeEnvironment.getApplication().getObbDir();
		pathData = new File(obb, "main.1.com.obrevo.Trine2.obb");
		pathPatch = new File(obb, "patch.1.com.obrevo.Trine2.obb");
		pathApk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "trine2.apk");
		// The phone's external storage outlives a test.
		pathData.delete();
		pathPatch.delete();
	}
	
	@After
	public void tearDown() throws Exception {
		server.stop();
	}
	
	void serve(String name, String text) throws Exception {
		Files.writeString(folder.getRoot().toPath().resolve(name), text);
	}
	
	static String md5(String text) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
	}
	
	/** Serves an update answer holding these elements. */
	void answer(String elements) throws Exception {
		serve("android_update_data_xiaomi.php", "<update>\n" + elements + "\n</update>");
	}
	
	/** The versions offered, the files' MD5s and this server as the one mirror. */
	String offer(int apk, int data, int patch) throws Exception {
		return "<apk-version>" + apk + "</apk-version><data-version>" + data + "</data-version><patch-version>" + patch
				+ "</patch-version><apk-md5>" + md5(APK) + "</apk-md5><data-md5>" + md5(DATA) + "</data-md5><patch-md5>"
				+ md5(PATCH) + "</patch-md5><mirror>" + server.getURI() + "</mirror>";
	}
	
	Downloader launch() throws Exception {
		var controller = Robolectric.buildActivity(Downloader.class).create();
		d = controller.get();
		// The update answer names the mirrors and the files' MD5s, so the app asks for it over TLS.
		assertTrue(d.updateFileLocation.startsWith("https://"));
		d.updateFileLocation = server.getURI() + "android_update_data_xiaomi.php";
		statuses.clear();
		// Shows the window before onStart starts the install thread, as visible() runs the tasks due.
		controller.visible().start().postCreate(null).resume();
		// Brings the first frame due; await runs it and the posts after it one at a time.
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		return d;
	}
	
	String status() {
		return ((TextView)d.findViewById(R.id.progressText)).getText().toString();
	}
	
	boolean visible(int id) {
		return d.findViewById(id).getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Runs the main looper a task at a time, noting each new status, until the condition holds. Counts
	 * rounds of the sleep, as the sandbox's clock stands still while the looper is not idled.
	 */
	void await(BooleanSupplier condition) throws Exception {
		for (int round = 0; !condition.getAsBoolean(); round++) {
			assertTrue("timed out after " + statuses, round < 3000);
			Thread.sleep(10);
			while (!shadowOf(getMainLooper()).isIdle()) {
				shadowOf(getMainLooper()).runOneTask();
				if (statuses.isEmpty() || !statuses.get(statuses.size() - 1).equals(status()))
					statuses.add(status());
			}
		}
	}
	
	void awaitRetry(String message) throws Exception {
		await(() -> visible(R.id.retryButton));
		assertEquals(message, status());
	}
	
	void awaitGame() throws Exception {
		await(() -> shadowOf(d).peekNextStartedActivity() != null && d.isFinishing() && status().equals(STARTED));
		assertEquals(GameActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
	}
	
	AlertDialog awaitDialog() throws Exception {
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}
	
	void config(String options) throws Exception {
		Files.writeString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "config.xml").toPath(), "<config>" + options + "</config>");
	}
	
	String read(File f) throws Exception {
		return Files.readString(f.toPath());
	}
	
	@Test
	public void launchScreenWaitsInTheBundledFontWithControlsHidden() {
		d = Robolectric.buildActivity(Downloader.class).create().get();
		TextView text = (TextView)d.findViewById(R.id.progressText);
		assertEquals("Waiting..", status());
		assertEquals("fonts/argos.ttf", ((ShadowTypeface)Shadow.extract(text.getTypeface())).getFontDescription().getFamilyName());
		assertEquals("Retry", ((Button)d.findViewById(R.id.retryButton)).getText().toString());
		assertEquals("Restart", ((Button)d.findViewById(R.id.restartButton)).getText().toString());
		for (int id : new int[] { R.id.progressBar, R.id.retryButton, R.id.restartButton })
			assertFalse(visible(id));
	}
	
	@Test
	public void textsFollowTheDeviceLanguage() {
		Locale.setDefault(Locale.GERMANY);
		d = Robolectric.buildActivity(Downloader.class).create().get();
		assertEquals("Warten..", status());
		assertEquals("Wiederholen", ((Button)d.findViewById(R.id.retryButton)).getText().toString());
	}
	
	@Test
	public void failedChecksWithoutDataShowTheirMessageAndRetry() throws Exception {
		launch();
		awaitRetry("Failed to connect to the server.");
		answer("<update-disabled>true</update-disabled>" + offer(1, 2, 2));
		launch();
		awaitRetry("Update server is temporarily disabled. Please try again later.");
		answer("<apk-version>1</apk-version><data-version>2</data-version>");
		launch();
		awaitRetry("No download mirrors found");
		serve("android_update_data_xiaomi.php", "<config><mirror>" + server.getURI() + "</mirror></config>");
		launch();
		awaitRetry("Root XML tag is not 'update' but 'config' instead");
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		launch();
		awaitRetry("Trying to start the game with incomplete data");
	}
	
	@Test
	public void failedChecksWithCompleteDataStartTheGame() throws Exception {
		obb.mkdirs();
		Files.writeString(pathData.toPath(), DATA);
		launch();
		awaitGame();
		answer("<update-disabled>true</update-disabled>" + offer(1, 2, 2));
		launch();
		awaitGame();
		serve("android_update_data_xiaomi.php", "<config />");
		launch();
		awaitGame();
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		launch();
		awaitGame();
	}
	
	@Test
	public void firstStartDownloadsDataAndPatchThenStartsTheGame() throws Exception {
		answer(offer(1, 2, 2));
		launch();
		awaitGame();
		assertTrue(statuses.containsAll(List.of("Downloading Data...", "Downloading Patch...")));
		assertEquals(DATA, read(pathData));
		assertEquals(PATCH, read(pathPatch));
		assertFalse(pathApk.exists());
		assertEquals(91, ((ProgressBar)d.findViewById(R.id.progressBar)).getProgress());
		String config = read(new File(RuntimeEnvironment.getApplication().getFilesDir(), "config.xml"));
		for (String option : new String[] { "data-version\" value=\"2", "patch-version\" value=\"2", "download-data\" value=\"false",
				"download-patch\" value=\"false", "firstStart\" value=\"false" })
			assertTrue(config, config.contains("name=\"" + option + "\""));
	}
	
	@Test
	public void newerApkIsDownloadedAndHandedToTheInstaller() throws Exception {
		answer(offer(2, 1, 1));
		launch();
		await(() -> visible(R.id.restartButton) && status().equals("Installation cancelled"));
		assertTrue(statuses.contains("Downloading APK..."));
		assertEquals(APK, read(pathApk));
		Intent install = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(pathApk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertFalse(d.isFinishing());
	}
	
	@Test
	public void newerVersionWithCompleteDataAsksLaterStartsYesDownloads() throws Exception {
		obb.mkdirs();
		Files.writeString(pathData.toPath(), "old data");
		answer(offer(1, 2, 1));
		launch();
		AlertDialog dialog = awaitDialog();
		assertEquals("Update", shadowOf(dialog).getTitle());
		assertEquals("A new version is available. Download and install the update now?", shadowOf(dialog).getMessage());
		assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		awaitGame();
		assertEquals("old data", read(pathData));
		launch();
		awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitGame();
		assertEquals(DATA, read(pathData));
	}
	
	@Test
	public void corruptDownloadIsFetchedOnceMoreThenReported() throws Exception {
		answer(offer(1, 2, 2) + "<data-md5>" + md5("other") + "</data-md5>");
		launch();
		awaitRetry("Constantly downloading corrupted files");
		assertEquals(List.of("Waiting..", "Downloading Data...", "Corrupted. Re-downloading Data...", "Constantly downloading corrupted files"), statuses);
		assertFalse(pathData.exists());
	}
	
	@Test
	public void partialFileIsResumedAndWholeFileIsKept() throws Exception {
		config("<option name=\"data-version\" value=\"2\" /><option name=\"patch-version\" value=\"2\" />"
				+ "<option name=\"download-data\" value=\"true\" /><option name=\"download-patch\" value=\"true\" />");
		obb.mkdirs();
		Files.writeString(pathData.toPath(), DATA.substring(0, 7000));
		Files.writeString(pathPatch.toPath(), PATCH);
		answer(offer(1, 2, 2));
		launch();
		awaitGame();
		assertEquals(DATA, read(pathData));
		assertEquals(PATCH, read(pathPatch));
	}
	
	@Test
	public void retryRerunsTheCheck() throws Exception {
		launch();
		awaitRetry("Failed to connect to the server.");
		answer(offer(1, 1, 1));
		d.findViewById(R.id.retryButton).performClick();
		awaitGame();
	}
	
	@SuppressWarnings("removal")
	@Test
	public void restartSchedulesTheLauncherBeforeExiting() {
		d = Robolectric.buildActivity(Downloader.class).create().get();
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(java.security.Permission p) {}
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			assertThrows(SecurityException.class, () -> d.findViewById(R.id.restartButton).performClick());
		} finally {
			System.setSecurityManager(null);
		}
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		assertEquals(Downloader.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
