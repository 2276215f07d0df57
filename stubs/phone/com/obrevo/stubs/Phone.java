// Plays the phone for the README's start command: Robolectric hosts the app. It gives the phone its
// external storage, starts the update server stand-in on 127.0.0.1:8080 over the folder that the
// property update.folder names (default stubs/update), launches the Downloader against it and prints
// each change of what the screen shows. When the Downloader starts the game screen, it launches that
// too, lets the engine stand-in print what it receives, then destroys it.
package com.obrevo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrevo.Trine2.Downloader;
import com.obrevo.Trine2.R;
import com.obrevo.game.GameActivity;

import java.nio.file.Path;
import java.time.Duration;

import org.eclipse.jetty.server.Server;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

public class Phone {
	public static void main(String[] args) {
		org.junit.runner.Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
	
	static boolean visible(Downloader d, int id) {
		return d.findViewById(id).getVisibility() == View.VISIBLE;
	}
	
	static String screen(Downloader d) {
		StringBuilder s = new StringBuilder("status: ").append(((TextView)d.findViewById(R.id.progressText)).getText());
		ProgressBar pb = (ProgressBar)d.findViewById(R.id.progressBar);
		if (pb.getVisibility() == View.VISIBLE)
			s.append(" | progress ").append(pb.getProgress()).append('/').append(pb.getMax());
		if (visible(d, R.id.retryButton))
			s.append(" | [Retry]");
		if (visible(d, R.id.restartButton))
			s.append(" | [Restart]");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			s.append(" | dialog ").append(shadowOf(dialog).getTitle()).append(": ").append(shadowOf(dialog).getMessage());
		return s.toString();
	}
	
	static String shown;
	
	/**
	 * Runs the posted changes one at a time, printing each new state of the screen.
	 */
	static void show(Downloader d) {
		while (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			String now = screen(d);
			if (!now.equals(shown))
				System.out.println(shown = now);
		}
	}
	
	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void run() throws Exception {
			ShadowEnvironment.addExternalDir("sdcard");
			Server server = UpdateServer.start(8080, Path.of(System.getProperty("update.folder", "stubs/update")));
			ActivityController<Downloader> launcher = Robolectric.buildActivity(Downloader.class).create();
			Downloader d = launcher.get();
			d.updateFileLocation = "http://127.0.0.1:8080/android_update_data_xiaomi.php";
			shown = screen(d);
			System.out.println(shown);
			// Shows the window before onStart starts the install thread, as visible() runs the tasks due.
			launcher.visible().start().postCreate(null).resume();
			// Brings the first frame due without running it: show() then attaches the views if visible() has
			// not, and runs the install thread's posts one at a time.
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			show(d);
			
			Intent started = null;
			// Counts rounds of the sleep: the sandbox's clock stands still while the looper is not idled.
			for (int round = 0; started == null && round < 3000
					&& !visible(d, R.id.retryButton) && !visible(d, R.id.restartButton); round++) {
				Thread.sleep(20);
				started = shadowOf(d).getNextStartedActivity();
				show(d);
			}
			server.stop();
			if (started == null)
				return;
			System.out.println("started: " + started);
			if (started.getComponent() != null && started.getComponent().getClassName().equals(GameActivity.class.getName())) {
				ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, started).setup().windowFocusChanged(true);
				Thread.sleep(500);
				game.pause().stop().destroy();
				game.get().mainThread.join(5000);
				System.out.println("game screen destroyed, engine loop " + (game.get().mainThread.isAlive() ? "still running" : "ended"));
			}
		}
	}
}
