package com.QuariMex.pulpiandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.flavors.applicationFlavor;
import com.QuariMex.tokappschool.R;

/**
 * Opens a web destination of the user's site (applicationFlavor.sitios). With several sites and
 * none chosen yet, the user picks one first and the choice is stored (web index).
 */
public class ElegirWebActivity
{
	public enum Destinos { Servicios, Rs1, Rs2, Rs3, Rs4 }

	/** Home menu form: destino is the ordinal of Destinos; origen is the calling menu entry. */
	public static void open(Activity activity, int destino, int origen)
	{
		Abrir(activity, Destinos.values()[destino]);
	}

	public static void Abrir(final Activity activity, Destinos destino)
	{
		final String[] urls = destino == Destinos.Rs1 ? applicationFlavor.UrlRedesSociales1
			: destino == Destinos.Rs2 ? applicationFlavor.UrlRedesSociales2 : new String[0];
		if (urls.length == 0)
		{
			Toast.makeText(activity, R.string.webNoDisponible, Toast.LENGTH_SHORT).show();
			return;
		}
		int index = Services.preferences().getWebIndex();
		if (index >= 0)
		{
			abrirUrl(activity, urls, index);
			return;
		}
		new AlertDialog.Builder(activity)
			.setTitle(R.string.tituloElegirWeb)
			.setItems(applicationFlavor.sitios, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Services.preferences().setWebIndex(which);
					abrirUrl(activity, urls, which);
				}
			})
			.show();
	}

	private static void abrirUrl(Activity activity, String[] urls, int index)
	{
		if (index < urls.length)
			Ayuda.Show(activity, urls[index]);
		else
			Toast.makeText(activity, R.string.webNoDisponible, Toast.LENGTH_SHORT).show();
	}
}
