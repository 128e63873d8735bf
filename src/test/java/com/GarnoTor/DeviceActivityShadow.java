package com.GarnoTor;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: managed dialogs as a device runs them. Robolectric's own showDialog calls
 * onPrepareDialog before the dialog is created, so an AlertDialog's view is not there yet; the
 * framework's code creates it first.
 */
@Implements(Activity.class)
public class DeviceActivityShadow extends ShadowActivity {
	@RealObject
	private Activity realActivity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Framework.class, realActivity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(Framework.class, realActivity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Framework.class, realActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Framework {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
