/*
 * Checks SettingsActivity by tapping its preferences through its list view, choosing list entries
 * by their shown text and typing into text preferences, then reading back summaries and the stored
 * shared preferences. The second test opens settings from the map's menu and changes units and
 * text size. It then hands a cancelled result back to the map and checks that the map's texts
 * follow the new settings.
 */
package com.GarnoTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The settings screen, and the settings back on the map. */
public class SettingsActivityTest extends AppTestBase {

	/** Taps the setting in the screen's list; it opens its dialog. */
	static Preference open(SettingsActivity settings, String key) {
		// The preference is found in the adapter by identity and clicked at its position, which
		// opens its dialog; a preference missing from the list gets no click.
		Preference preference = settings.findPreference(key);
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == preference)
				list.performItemClick(null, i, i);
		idle();
		return preference;
	}

	static void choose(SettingsActivity settings, String key, String entry) {
		open(settings, key);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The entry is located among the dialog's items by its text; a missing entry gives index
		// -1.
		shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(entry));
		idle();
	}

	static void enter(SettingsActivity settings, String key, String text) {
		((EditTextPreference) open(settings, key)).getEditText().setText(text);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void everySettingThemeSummaryAndSavePathChecks() throws Exception {
		// The theme is stored as NIGHT before the screen opens, so the summary must come from the
		// stored value.
		prefs().edit().putString("pref_color_theme_key", "NIGHT").commit();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		for (String key : new String[] { "pref_location_unit_format_key", "pref_speed_unit_key", "pref_distance_unit_key",
				"pref_auto_rotate_map_key", "pref_keep_screen_on_key", "pref_show_target_line_key",
				"pref_show_accuracy_circle_key", "pref_screen_refresh_rate_key", "pref_distance_reset_track_key",
				"pref_max_track_locations_key", "pref_max_browse_locations_key", "pref_min_required_accuracy",
				"pref_min_tracking_distance_key", "pref_speed_txt_size_key", "pref_location_txt_size_key",
				"pref_orientation_txt_size_key" })
			assertNotNull(key, settings.findPreference(key));
		ListPreference theme = (ListPreference) settings.findPreference("pref_color_theme_key");
		assertEquals(settings.getString(R.string.color_theme_night), theme.getSummary());
		choose(settings, "pref_color_theme_key", settings.getString(R.string.color_theme_daylight));
		assertEquals(settings.getString(R.string.color_theme_daylight), theme.getSummary());
		assertEquals("DAYLIGHT", prefs().getString("pref_color_theme_key", ""));

		Preference path = settings.findPreference("pref_default_save_path_key");
		assertEquals(savePath, path.getSummary());
		File plain = folder.newFile("plain");
		// A plain file, and a path below it, are each refused with a toast, and the stored path
		// stays as it was.
		for (String wrong : new String[] { plain.getPath(), plain.getPath() + "/sub" }) {
			enter(settings, "pref_default_save_path_key", wrong);
			assertEquals(settings.getString(R.string.path_not_valid), ShadowToast.getTextOfLatestToast());
			assertEquals(savePath, prefs().getString("pref_default_save_path_key", ""));
		}
		String made = folder.getRoot().getPath() + "/new/tracks";
		// A missing nested path is created as a directory and becomes both the stored path and the
		// summary.
		enter(settings, "pref_default_save_path_key", made);
		assertTrue(new File(made).isDirectory());
		assertEquals(made, path.getSummary());
		assertEquals(made, prefs().getString("pref_default_save_path_key", ""));
	}

	@Test
	public void changedSettingsApplyOnTheMap() throws Exception {
		MapsActivity activity = launch();
		// Before any change, a speed of 10 m/s shows as 36.0 km/h.
		fix(activity, 48.137, 11.575, 10);
		assertEquals("36.0 km/h", text(activity, R.id.gps_speed_id));
		menu(activity, R.string.setting);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		choose(settings, "pref_speed_unit_key", settings.getString(R.string.mps_unit));
		choose(settings, "pref_location_unit_format_key", settings.getString(R.string.degrees));
		enter(settings, "pref_location_txt_size_key", "30");
		settings.finish();
		// The map gets a cancelled result yet applies the new settings: speed in m/s, position in
		// decimal degrees with five places, and text size 30.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("10.0 m/s", text(activity, R.id.gps_speed_id));
		assertEquals(" 48.13700°N\t 11.57500°E", text(activity, R.id.gps_location_id));
		assertEquals(30, ((TextView) activity.findViewById(R.id.gps_location_id)).getTextSize(), 0.01);
	}
}
