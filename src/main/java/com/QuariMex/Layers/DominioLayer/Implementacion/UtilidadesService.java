/*
 * Groups shared helpers: MD5 hex hashing, string joining, a progress dialog reused per context, an
 * emoticon picker dialog, a short toast, and two asynchronous lookups. The country list is cached
 * in static fields shared by all instances and guarded by the class lock. getPaises answers from
 * that cache until its age in whole hours exceeds 12; otherwise it fetches the list on a new
 * thread, so its callback may run on the caller's thread or on a background one. getUrlCentro also
 * answers on a background thread.
 */
package com.QuariMex.Layers.DominioLayer.Implementacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Contrato.IUtilidadesService;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PaisModel;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;
import com.QuariMex.pulpiandroid.SearchableArrayAdapter;
import com.QuariMex.tokapp.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;

public class UtilidadesService implements IUtilidadesService
{
	/**
	 * Country list shared by all instances; it is read and replaced only under the
	 * UtilidadesService class lock, since paises() is static synchronized and the fetch thread
	 * synchronizes on the class.
	 */
	private static ArrayList<PaisModel> _paises;
	/**
	 * Time in milliseconds when _paises was last stored; it stays 0 until the first fetch, which
	 * makes paises() treat the cache as expired.
	 */
	private static long _paisesObtenidos;
	/**
	 * Cache lifetime in whole hours, compared against the truncated hour count in paises().
	 */
	private static long _caducidadPaisesHoras = 12;
	
	/**
	 * Context the current _progreso was built for; passing a different context to showProgress
	 * replaces the dialog.
	 */
	private Context _contexto = null;
	private ProgressDialog _progreso = null;

	
	// Devuelve el md5 de una cadena
	@Override
	public String md5(String s) throws NoSuchAlgorithmException 
	{
		try 
		{
			if (s == null) s = "";
			
		    MessageDigest digest = MessageDigest.getInstance("MD5");
		    digest.reset();
		    digest.update(s.getBytes());
		    byte[] resumen = digest.digest();
		    // Signum 1 reads the digest as non-negative, and toString(16) drops leading zeros, so
		    // a digest whose first byte is 0x0f gives 31 digits and the loop below prepends one
		    // "0" to reach 32.
		    String salida = new BigInteger(1, resumen).toString(16);
		    while (salida.length() < 32) salida = "0" + salida;
		    
		    return salida;
		}
		catch (NoSuchAlgorithmException exc)
		{
			Services.logger().registrarExcepcion(exc);
			
			throw exc;
		}
	}
	
    // Equivalente a string::Join de .NET
	@Override
	public String stringJoin(ArrayList<String> cadenas, String separador)
    {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < cadenas.size(); i++)
        {
            // The separator is added only once something has been appended, so leading empty
            // strings leave no separator: ["", "a", "b"] with "," gives "a,b", while ["a", "",
            // "b"] gives "a,,b".
            if (!sb.toString().equals("")) sb.append(separador);
            sb.append(cadenas.get(i));
        }

        return sb.toString();
    }
	
	@Override
	public void showProgress(Context context) 
	{
		// This is a reference comparison: the same context reuses the existing dialog, while a new
		// one builds a fresh dialog and drops the old one without cancelling it.
		if (_contexto != context)
		{
			_contexto = context;
			_progreso = ApplicationService.createProgressDialog(_contexto);
		}
		
		_progreso.show();
	}

	@Override
	public void cancelProgress() 
	{
		// Does nothing if showProgress was never called on this instance.
		if (_progreso != null) _progreso.cancel();
	}
	
	// Dialogo de emoticonos
	@Override
	public void dialogoEmoticonos(Activity activity, final IAction<String> delegado)
	{		
		View layout = activity.getLayoutInflater().inflate(R.layout.dialogo_emoticonos, activity.findViewById(R.id.dialogoEmoticonos));		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		builder.setView(layout);
		
		// ArrayList de emoticonos para el adapter
		final ArrayList<String> nombresEmo = LocalStorageServices.emoticonos().getNombres();
		// Paths feed the grid and names are returned on click, so both lists must be in the same
		// order for a position to match.
		ArrayList<String> paths = LocalStorageServices.emoticonos().getPaths();
		
		GridView grVista = layout.findViewById(R.id.gvEmoticonos);
		grVista.setAdapter(new EmoticonosAdapter(activity.getApplicationContext(), 0, paths));
		
		final AlertDialog alert = builder.create();
			
		grVista.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Sends the name at the clicked position, then closes the dialog.
				delegado.Do(nombresEmo.get(position));
				
				alert.dismiss();
			}			
		});
		
		alert.show();
	}
	
	// Devuelve los paises para el telefono. Si es necesario los recupera del servicio web
	@Override
	public void getPaises(final IAction<ArrayList<PaisModel>> completado)
	{
		// Without a callback nothing could receive the list, so no fetch is started.
		if (completado == null) return;
		
		ArrayList<PaisModel> paises = paises();
		
		// Si los paises estan obtenidos. Recuperarlos y continuar
		if (paises != null)
		{
			// Cached path: the callback runs synchronously on the calling thread.
			completado.Do(paises);
			
			return;
		}
		
		Runnable proceso = new Runnable()
		{			
			@Override
			public void run() 
			{
				try
				{
					ArrayList<PaisModel> paises = WebServiceServices.Web().getPaises(PhoneServices.dispositivo().getLanguage());

					// Stores the result and timestamp even when the result is null; paises() then
					// returns null and the next call fetches again.
					synchronized (UtilidadesService.class)
					{
						_paises = paises;
						_paisesObtenidos = Calendar.getInstance().getTimeInMillis();
					}
					
					if (paises == null) throw new Exception("No es posible recuperar la lista de países.");			
					completado.Do(paises);
				}
				catch (Exception exc)
				{
					// Any failure in the block, including an exception thrown by completado
					// itself, is logged and reported as null; the callback runs on this background
					// thread, not the UI thread.
					Services.logger().registrarExcepcion(exc);
					
					completado.Do(null);
				}
			}
		};
			
		new Thread(proceso).start();
	}
	
	@Override
	public void toast(Context context, int idRecurso)
	{
		Toast.makeText(context, idRecurso, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void getUrlCentro(final IAction<String> completado)
	{
		// The profile read and the web request run on a new thread, and completado is called from
		// that thread.
		Runnable proceso = new Runnable()
		{			
			@Override
			public void run() 
			{
				PerfilModel perfil = Services.registro().getPerfil();
				
				// With no profile, completado is never called.
				if (perfil != null)
				{
					String url = WebServiceServices.Web().obtenerUrlWebCentroIntranet(perfil);
					
					completado.Do(url);
				}
			}
		};
			
		new Thread(proceso).start();
	}
	
	// Si se ha excedido el tiempo de caducidad, se retornan null los paises. La siguiente vez
	// se obtendran nuevamente del servicio web.
	private static synchronized ArrayList<PaisModel> paises()
	{
		long diferencia = 0;
		long ahora  = Calendar.getInstance().getTimeInMillis();
		
		// Integer division truncates to whole hours: an age of 12 h 59 min gives 12 and keeps the
		// cache, while 13 h gives 13 > 12 and clears it.
		diferencia = (ahora - _paisesObtenidos) / 1000 / 60 / 60;
		
		if (diferencia > _caducidadPaisesHoras) _paises = null;
		
		return _paises;
	}
	
	// Adapter de emoticonos
	private class EmoticonosAdapter extends SearchableArrayAdapter<String>
	{
		private class Holder
		{
			public ImageView emotic;
		}
		
		public EmoticonosAdapter(Context context, int textViewResourceId, ArrayList<String> array)
		{
			super(context, textViewResourceId, array);
		}
		
		@Override
		protected Object createHolder(View v) 
		{
			Holder holder = null;
			
			// A Holder is built only for a view with no tag yet and stored as that tag; an already
			// tagged view returns null.
			if (v.getTag() == null) 
			{
				holder = new Holder();
				
				holder.emotic = v.findViewById(R.id.imagenEmoticono);

				v.setTag(holder);
			}
			
			return holder;
		}

		@Override
		protected void setViewFields(Object h, String elemento) 
		{
			Holder holder = (Holder) h;
			
			// Each element is an emoticon path, and its drawable is loaded each time the cell is
			// bound.
			holder.emotic.setImageDrawable(LocalStorageServices.emoticonos().getDrawableByPath(elemento, 35));
		}
		
		@Override
		protected boolean checkFilter(String elem, String filter) 
		{
			// Every element passes any filter text.
			return true;
		}

		@Override
		protected int getLayout() 
		{
			return R.layout.elemento_grid_emoticonos;
		}	
	}
}
