package com.QuariMex.pulpiandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.colon.WebsMunicipioColon;
import com.QuariMex.flavors.applicationFlavor;
import com.QuariMex.gobatlantico.WebsGobAtlantico;
import com.QuariMex.pontevedra.ServiciosPontevedra;
import com.QuariMex.santarosa.WebsSantaRosa;
import com.QuariMex.tokappschool.R;

/**
 * Opens a web destination of the user's site (applicationFlavor.sitios). With several sites and
 * none chosen yet, the user picks one first and the choice is stored (web index). Servicios opens
 * the services screen of the site.
 */
public class ElegirWebActivity
{
	public enum Destinos { Servicios, Rs1, Rs2, Rs3, Rs4 }

	/** Home menu form: destino is the ordinal of Destinos; origen is the calling menu entry. */
	public static void open(Activity activity, int destino, int origen)
	{
		Abrir(activity, Destinos.values()[destino]);
	}

	public static void Abrir(final Activity activity, final Destinos destino)
	{
		final String[] urls = destino == Destinos.Rs1 ? applicationFlavor.UrlRedesSociales1
			: destino == Destinos.Rs2 ? applicationFlavor.UrlRedesSociales2 : new String[0];
		if (destino != Destinos.Servicios && urls.length == 0)
		{
			Toast.makeText(activity, R.string.webNoDisponible, Toast.LENGTH_SHORT).show();
			return;
		}
		int index = Services.preferences().getWebIndex();
		if (index >= 0)
		{
			abrir(activity, destino, urls, index);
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
					abrir(activity, destino, urls, which);
				}
			})
			.show();
	}

	private static void abrir(Activity activity, Destinos destino, String[] urls, int index)
	{
		if (destino == Destinos.Servicios)
			abrirServicios(activity, applicationFlavor.sitios[index]);
		else
			abrirUrl(activity, urls, index);
	}

	/** Services screen of each site; the sites of this version ("school") have none. */
	private static void abrirServicios(Activity activity, String sitio)
	{
		Class<? extends Activity> pantalla = null;
		if (sitio.equals("pontevedra"))
			pantalla = ServiciosPontevedra.class;
		else if (sitio.equals("colon"))
		{
			WebsMunicipioColon.section = "servicios";
			pantalla = WebsMunicipioColon.class;
		}
		else if (sitio.equals("santarosa"))
		{
			WebsSantaRosa.section = "servicios";
			pantalla = WebsSantaRosa.class;
		}
		else if (sitio.equals("gobatlantico"))
			pantalla = WebsGobAtlantico.class;
		if (pantalla == null)
			Toast.makeText(activity, R.string.webNoDisponible, Toast.LENGTH_SHORT).show();
		else
			activity.startActivity(new Intent(activity, pantalla));
	}

	private static void abrirUrl(Activity activity, String[] urls, int index)
	{
		if (index < urls.length)
			Ayuda.Show(activity, urls[index]);
		else
			Toast.makeText(activity, R.string.webNoDisponible, Toast.LENGTH_SHORT).show();
	}
}
