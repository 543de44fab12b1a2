package adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.QuariMex.Layers.DominioLayer.Modelo.PaisModel;

import java.util.ArrayList;

/**
 * Country list of the login screen: one row per country, showing its name.
 */
public class CountryListAdapter extends ArrayAdapter<PaisModel> {

	public CountryListAdapter(Context context, ArrayList<PaisModel> paises) {
		super(context, android.R.layout.simple_list_item_single_choice, paises);
	}
}
