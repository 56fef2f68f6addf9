/*
 * Drives a whole app start under Robolectric and prints the outcome instead of asserting anything.
 * It launches MainActivity with a launcher intent and advances the looper past the splash delay.
 * It then drains every service the activity started, running each one until it stops itself or
 * about a minute passes. Finally it lists the files folder, the stored banner time, and every
 * visible non-empty TextView in order of its top edge.
 */
package hr.syreria.ovucalendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hr.syreria.ovucalendar.common.PreferencesManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example, not a test: does the host's part as Android would (README: the start
 * command). It starts MainActivity as the launcher does, lets the splash pass, runs the services
 * that the activity started and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
		Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// 3000 ms is the splash delay, so the screen printed later is the one behind the splash.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

		Intent started;
		while((started = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> serviceClass = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
			Service service = Robolectric.buildService(serviceClass, started).create().startCommand(0, 1).get();
			// 600 waits of 100 ms cap each service at about 60 seconds; polling is needed because
			// stopSelf can come after startCommand returns.
			for(int i=0; i<600 && !shadowOf(service).isStoppedBySelf(); i++) {
				Thread.sleep(100);
			}
			System.out.println("service " + serviceClass.getSimpleName() + " stopped: " + shadowOf(service).isStoppedBySelf());
		}
		String[] files = app.getFilesDir().list();
		Arrays.sort(files);
		System.out.println("files folder: " + String.join(", ", files));
		System.out.println("bannersDownloadedTime: " + PreferencesManager.getLongValue(app, PreferencesManager.BANNERS_DOWNLOADED_TIME, 0L));

		System.out.println("screen:");
		List<TextView> shown = new ArrayList<TextView>();
		collectShown(activity.getWindow().getDecorView(), shown);
		// Sorting by screen y gives top-to-bottom reading order, and views on the same line keep
		// tree order because List.sort is stable.
		shown.sort(Comparator.comparingInt(StartApp::top));
		for(TextView text : shown) {
			System.out.println("  " + text.getText());
		}
	}

	private static int top(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return location[1];
	}

	private static void collectShown(View view, List<TextView> shown) {
		// isShown also checks the ancestors, so a hidden view ends the recursion for its whole
		// subtree.
		if(!view.isShown()) {
			return;
		}
		// A TextView with text is taken as a leaf; an empty one falls to the ViewGroup branch,
		// which a TextView is not, so it is dropped.
		if(view instanceof TextView && ((TextView)view).getText().length() > 0) {
			shown.add((TextView)view);
		} else if(view instanceof ViewGroup) {
			for(int i=0; i<((ViewGroup)view).getChildCount(); i++) {
				collectShown(((ViewGroup)view).getChildAt(i), shown);
			}
		}
	}
}
