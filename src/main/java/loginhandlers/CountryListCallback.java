/*
 * The country list arrives through Do and is handled on the UI thread, where it is stored in
 * LoginActivity's fields along with the single-country flag, the adapter and a click on the
 * country name that opens showList. Both select and showList read and write the activity's
 * selection and area-code state. For that reason, select needs activity.items to be set first, and
 * showList needs the adapter to exist.
 */
package loginhandlers;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import adapters.CountryListAdapter;
import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Modelo.PaisModel;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.pulpiandroid.LoginActivity;
import com.QuariMex.tokappschool.R;

import java.util.ArrayList;

/**
 * Fills the country of the login screen once the country list arrives: the device's country is
 * preselected, a tap on the country opens the list, and the area code field shows only for a
 * country that asks for one.
 */
public class CountryListCallback implements IAction<ArrayList<PaisModel>> {
	public final LoginActivity activity;

	public CountryListCallback(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void Do(final ArrayList<PaisModel> paises) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null or empty list, or a closing screen, leaves the login untouched; select
				// needs at least one item because it falls back to index 0.
				if (paises == null || paises.isEmpty() || activity.isFinishing()) {
					return;
				}
				activity.items = paises;
				// With exactly one country, showList returns at once, so tapping the name opens
				// nothing.
				activity.isSingleCountry = paises.size() == 1;
				// A null device country, a country code missing from the list, or a lookup that
				// throws all end at -1, which selects the first country. For example, the code
				// "ES" is looked up as "es".
				int posicion = -1;
				try {
					String iso = PhoneServices.dispositivo().getISOCountry();
					posicion = iso == null ? -1 : PaisModel.indexOfSufijo(paises, iso.toLowerCase());
				} catch (Exception e) {
					posicion = -1;
				}
				select(posicion < 0 ? 0 : posicion);
				activity.countryAdapter = new CountryListAdapter(activity, paises);
				activity.nombrePais.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showList();
					}
				});
			}
		});
	}

	public void select(int posicion) {
		activity.selectedPosition = posicion;
		activity.selectedCountry = activity.items.get(posicion);
		activity.nombrePais.setText(activity.selectedCountry.nombre);
		// The area-code flag is stored on the activity as well as used to show or hide the area
		// field, so the rest of the login can check it.
		activity.areaCodeRequired = activity.selectedCountry.pedirCodigoArea;
		activity.areaLayout.setVisibility(activity.areaCodeRequired ? View.VISIBLE : View.GONE);
	}

	public void showList() {
		if (activity.isSingleCountry) {
			return;
		}
		activity.listView = new ListView(activity);
		activity.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		activity.listView.setAdapter(activity.countryAdapter);
		// The list is checked and scrolled at selectedPosition, so it opens on the country
		// currently shown.
		activity.listView.setItemChecked(activity.selectedPosition, true);
		activity.listView.setSelection(activity.selectedPosition);
		final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AppThemeDialogs)
				.setTitle(R.string.elegirPais)
				.setView(activity.listView)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
		// The listener is attached after show() because it needs the dialog in order to dismiss
		// it; a tap selects that row's country and then closes the list.
		activity.listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				select(position);
				dialog.dismiss();
			}
		});
	}
}
