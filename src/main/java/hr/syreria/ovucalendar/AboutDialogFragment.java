/*
 * Builds the About dialog: inflates its layout, applies the activity's typeface helper to it,
 * fills the version line from the package's manifest versionName and wraps the view in an
 * AlertDialog whose single button only dismisses it.
 */
package hr.syreria.ovucalendar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's name, its version from the manifest, copyright and details, closed by OK.
 */
public class AboutDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated with no parent because AlertDialog.Builder.setView attaches the view to the
		// dialog later.
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_about, null);
		MainActivity.setTypefaceForActivity(getActivity(), (ViewGroup)view);

		// Kept as it is when the package lookup throws, so the dialog is still built and only the
		// version text lacks a number.
		String version = "";
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch(PackageManager.NameNotFoundException ex) {
			Log.d("AboutDialogFragment", "onCreateDialog", ex);
		}
		((TextView)view.findViewById(R.id.textVersion)).setText(getString(R.string.label_version, version));

		// OK closes the dialog by itself
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.title_about)
				.setView(view)
				.setPositiveButton(R.string.btn_ok, null)
				.create();
	}

}
