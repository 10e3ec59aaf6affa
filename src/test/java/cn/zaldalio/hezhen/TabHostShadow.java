/*
 * Two Robolectric shadows that work as a pair. TabContent asks the TabActivity's
 * LocalActivityManager for the current tab's window, and EmbeddedActivities answers by building
 * that tab's activity once per tag and caching it. Later switches to a tag reuse the same
 * activity, so state a test sets on it survives. AppTestBase enables both through @Config.
 */
package cn.zaldalio.hezhen;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.Shadows;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The host's part for MainActivity's tabs. On a phone the system starts each tab's activity inside
 * the TabActivity and shows its window as the tab's content. Robolectric's TabHost keeps no content
 * for such tabs and its activity thread can't start embedded activities, so these shadows start
 * each tab's activity as Robolectric starts activities and hand its window to the TabHost.
 */
public class TabHostShadow {

	/** A tab's content is the window of its activity, started through the TabActivity's manager. */
	@Implements(TabHost.class)
	public static class TabContent extends ShadowTabHost {
		@RealObject
		private TabHost host;

		/** As on a phone, the first tab added is shown, and so its activity starts. */
		@Implementation
		@Override
		protected void addTab(TabHost.TabSpec spec) {
			super.addTab(spec);
			// Only the tab that just became current is started; the other tabs start when they are
			// first selected.
			if (getCurrentTabSpec() == spec) {
				getCurrentView();
			}
		}

		@Implementation
		@Override
		protected View getCurrentView() {
			TabHost.TabSpec spec = getCurrentTabSpec();
			LocalActivityManager manager = ((ActivityGroup) host.getContext()).getLocalActivityManager();
			// Requires that every tab was given an intent and that the host's context is an
			// ActivityGroup.
			return manager.startActivity(spec.getTag(), Shadows.shadowOf(spec).getContentAsIntent()).getDecorView();
		}
	}

	@Implements(LocalActivityManager.class)
	public static class EmbeddedActivities {
		/**
		 * One activity per tab tag, kept for as long as the manager lives.
		 */
		private final Map<String, Activity> started = new HashMap<String, Activity>();
		private Activity current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			current = started.get(id);
			if (current == null) {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				// Runs create, start, postCreate and resume, so the activity reaches resumed just
				// as a shown tab would.
				current = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume().get();
				started.put(id, current);
			}
			return current.getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			// The activity of the tab started last, which is the one getCurrentView just showed.
			return current;
		}

		@Implementation
		protected Activity getActivity(String id) {
			return started.get(id);
		}
	}
}
