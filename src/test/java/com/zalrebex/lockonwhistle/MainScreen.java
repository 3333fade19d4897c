/*
 * Builds MainActivity through create, start and resume, then walks its view tree depth first from
 * the content root, printing one line per view with its class, id name, text, checked state and
 * enabled state.
 */
package com.zalrebex.lockonwhistle;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: Robolectric hosts MainActivity, and this prints what the main screen shows.
// Run it with: mvn test -Dtest=MainScreen
@RunWith(RobolectricTestRunner.class)
public class MainScreen {

	@Test
	public void show() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		print(activity.findViewById(android.R.id.content), "");
	}

	private static void print(View view, String indent) {
		// Views without an id print an empty name, since looking up a name for NO_ID would fail.
		String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		System.out.println(indent + view.getClass().getSimpleName() + " " + id
				+ (view instanceof TextView ? " text=\"" + ((TextView) view).getText() + "\"" : "")
				+ (view instanceof Checkable ? " checked=" + ((Checkable) view).isChecked() : "")
				+ " enabled=" + view.isEnabled());
		// Children print under their parent with two more spaces per level.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
