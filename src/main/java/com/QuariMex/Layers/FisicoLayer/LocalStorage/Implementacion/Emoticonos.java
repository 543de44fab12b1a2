/*
 * Maps emoticon strings to PNG assets under emoticonos/<folder>/<number>.png and serves them as
 * bitmaps or sized drawables. cargaInicial scans the numbered folders and links each file number
 * to the entry at that 1-based position in the resource arrays emoticonos and emoticonos2. The
 * result fills three maps: display string to path, raw entry to display string, and path to
 * display string. Every lookup that needs these maps runs the scan first if its map is still null,
 * and cargaInicialAsync can start the scan early on its own thread. getPaths(int) lists a single
 * folder separately and caches that listing per folder.
 */
package com.QuariMex.Layers.FisicoLayer.LocalStorage.Implementacion;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.TypedValue;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato.IEmoticonos;
import com.QuariMex.tokapp.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class Emoticonos implements IEmoticonos{
	/**
	 * Maps each unescaped emoticon string to its asset path "folder/number"; it stays null until a
	 * scan completes.
	 */
	private HashMap<String,String> _emoticonos;
	/**
	 * Maps an asset path back to its unescaped string, for getUnicodeFromPath.
	 */
	private HashMap<String,String> _pathUnicode;
    private static String _CARPETA = "emoticonos";
    /**
     * Maps each raw array entry, still in its U+ form, to the unescaped string; getNombres reads
     * through it.
     */
    private HashMap<String,String> _emoticonosUnicode;
    /**
     * Caches the sorted paths of each folder built by getPaths(int); a folder whose listing failed
     * is not cached.
     */
    private SparseArray<ArrayList<String>> _paths;
    /**
     * Default emoticon edge in dp, used when a caller passes size 0.
     */
    private final static int _EMOTI_SIZE=25;
    private int _EMOTI_SIZE_PIXELS=0;
    
	public Emoticonos(){
		// Converted to pixels once, with the screen density at construction; for example, 25 dp at
		// a density of 2.0 gives 50 px.
		_EMOTI_SIZE_PIXELS = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _EMOTI_SIZE, ApplicationService.getAppContext().getResources().getDisplayMetrics());
	}
	
	/* (non-Javadoc)
	 * @see com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato.IEmoticonos#getHashMap()
	 */
	@Override
	public HashMap<String,String> getHashMap() {
		return _emoticonos;
	}
	
	/* (non-Javadoc)
	 * @see com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato.IEmoticonos#cargaInicialAsync()
	 */
	@Override
	public void cargaInicialAsync() {
		// Only _emoticonos is checked here. Because the fields stay null until a scan ends, a
		// caller that arrives before the background scan finishes runs its own scan through the
		// lazy checks.
		if (_emoticonos != null) {
			return;
		}
		
		class Task implements Runnable {
			@Override
			public void run() {
				Emoticonos.this.cargaInicial();
			}
		}
		
		Thread thread = new Thread(new Task());
		thread.start();
	}
	
	/* (non-Javadoc)
	 * @see com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato.IEmoticonos#getEmoticono(java.lang.String)
	 */
	@Override
	public Bitmap getEmoticono(String key) {
		return getEmoticonoByPath(getPath(key));
	}
	
	/**
	 * Resolves a display string to its path, scanning first if needed; a key with no matching file
	 * gives null.
	 */
	private String getPath(String key) {
		if (_emoticonos == null){
			cargaInicial();
		}

		if(!_emoticonos.containsKey(key)){
			return null;
		}

		return _emoticonos.get(key);
	}
	
	/**
	 * A path such as "2/5" opens the asset emoticonos/2/5.png. A missing or unreadable asset is
	 * logged and gives null.
	 */
	private Bitmap getEmoticonoByPath(String path) {
		
		try {
	        AssetManager manager = ApplicationService.getAppContext().getAssets();
	        
		    InputStream stream = manager.open(_CARPETA+"/"+path+".png");
			Bitmap bitmap = BitmapFactory.decodeStream(stream);
			stream.close();

			return bitmap;
		} catch (IOException e) {
			Services.logger().registrarExcepcion(e);
		}
		
		return null;
	}
	
	@Override
	public Drawable getDrawableByPath(String path,int size) {
		int sizePixels;
		
		// Size 0 selects the default computed in the constructor; any other value is read as dp
		// and converted now.
		if(size==0){
			sizePixels=_EMOTI_SIZE_PIXELS;
		}else{
			sizePixels=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, ApplicationService.getAppContext().getResources().getDisplayMetrics());
		}
		
		Bitmap bitmap = getEmoticonoByPath(path);

		// No bitmap means no drawable, so callers must handle null.
		if (bitmap == null){
			return null;
		}

		Resources resources = ApplicationService.getAppContext().getResources();

		Drawable drawable = new BitmapDrawable(resources, bitmap);

		// Usar un tamanio estandar para el drawable
		drawable.setBounds(0, 0, sizePixels, sizePixels);

		return drawable;
	}
	
	@Override
	public Drawable getDrawable(String key) {
		// Passing 0 makes getDrawableByPath use the default size.
		return getDrawable(key,0);
	}
	
	@Override
	public Drawable getDrawable(String key,int size) {
		return getDrawableByPath(getPath(key),size);
	}
	
	@Override
	public ArrayList<String> getNombres(){
		ArrayList<String> unicodes = new ArrayList<String>();

		if (_emoticonosUnicode == null) {
			cargaInicial();
		}

		// Only the first array is walked, so entries that come from emoticonos2 are scanned but
		// never listed here; the list keeps the array's order.
		String[] originales = ApplicationService.getAppContext().getResources().getStringArray(R.array.emoticonos);

		for (String key : Arrays.asList(originales)) {
			if(key!=null){
				if(!key.equals("")){
					// An entry with no matching png in any folder has no map entry, so null is
					// added in its place.
					unicodes.add(_emoticonosUnicode.get(key));
				}
			}
		}

		return unicodes;
	}

	@Override
	public ArrayList<String> getPaths(int index) {
		if (_paths == null) {
			_paths = new SparseArray<ArrayList<String>>();
		}
		
		if(_paths.get(index)==null){
			ArrayList<String> paths = new ArrayList<String>();
			AssetManager manager = ApplicationService.getAppContext().getAssets();
			
			try {
				// Only this one folder, emoticonos/<index>, is listed; the result does not depend
				// on the maps built by cargaInicial.
				String[] archivos = manager.list(_CARPETA+"/"+index);
				ArrayList<Integer> numeros = new ArrayList<Integer>();

				for(String archivo : archivos){
					if (archivo.endsWith(".png")) {
						numeros.add(Integer.parseInt(archivo.replace(".png","")));
					}
				}
				
				// Sorted as integers so that 10.png follows 9.png, which a plain text sort of the
				// file names would not do.
				Collections.sort(numeros);
				
				for(int numero : numeros){
					paths.add(index+"/"+numero);
				}
				
				_paths.put(index, paths);
			} catch (IOException e) {
				Services.logger().registrarExcepcion(e);
				// The failure is not cached, so a later call lists the folder again.
				return null;
			}
		}
		
		return _paths.get(index);
	}
	
	@Override
	public ArrayList<String> getPaths(){
		ArrayList<String> unicodes = new ArrayList<String>();

		if (_emoticonos == null) {
			cargaInicial();
		}

		// Keeps the order of getNombres; a null name maps to a null path.
		for (String key : getNombres()) {
			unicodes.add(_emoticonos.get(key));
		}

		return unicodes;
	}

	/* (non-Javadoc)
	 * @see com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato.IEmoticonos#getUnicodeFromPath(java.lang.String)
	 */
	@Override
	public String getUnicodeFromPath(String path) {
		if (_pathUnicode == null) {
			cargaInicial();
		}

		if(!_pathUnicode.containsKey(path)){
			return null;
		}

		return _pathUnicode.get(path);
	}
	
	/**
	 * Reads the numbered folders in turn and builds the three maps from the files it finds.
	 */
	private void cargaInicial() {
		try {
			HashMap<String,String> emoticonos = new HashMap<String,String>();
			HashMap<String,String> emoticonosUnicode = new HashMap<String,String>();
			HashMap<String,String> pathUnicode = new HashMap<String,String>();
	        AssetManager manager = ApplicationService.getAppContext().getAssets();
	        String[] files;
	        
	        // emoticonos2 is appended after emoticonos, so its first entry has position
	        // emoticonos.length + 1.
	        String[] unicodes = ArrayUtils.addAll(ApplicationService.getAppContext().getResources().getStringArray(R.array.emoticonos),
				ApplicationService.getAppContext().getResources().getStringArray(R.array.emoticonos2));
	        
	        int indice=1;
	        
	        while(true){
	        	String carpeta = indice+"";
	        	files = manager.list(_CARPETA+"/"+carpeta);
	        	
	        	for (String archivo : files) {
	        		if (archivo.endsWith(".png")) {
	        			String numeroStr = archivo.replace(".png","");
	        			
	        			// PNG files whose names are not numbers have no array position and are
	        			// skipped.
	        			if(!NumberUtils.isNumber(numeroStr)){
	        				continue;
	        			}
	        			
	        			int numero = Integer.parseInt(numeroStr);
	        			
	        			// Example: file 5.png in folder 2 uses unicodes[4] and gets path "2/5".
	        			// Numbers outside 1..unicodes.length are skipped.
	        			if((numero<1)||(numero>unicodes.length)){
	        				continue;
	        			}
	        			
	        			String unicode = unicodes[numero-1];

						// An empty array entry leaves its number without an emoticon.
						if(unicode.equals("")){
	        				continue;
	        			}

						String unicodeUnescape = StringEscapeUtils.unescapeJava(unicode.replace( "U+","\\u" ));
						emoticonosUnicode.put(unicode, unicodeUnescape);
						pathUnicode.put(carpeta+"/"+numero, unicodeUnescape);

						emoticonos.put(unicodeUnescape, carpeta+"/"+numero);
	        		}
	        	}
	        	
	        	indice++;
	        	
	        	// The first folder whose listing is empty ends the scan, so the folders must be
	        	// numbered from 1 without gaps.
	        	if(files.length==0){
	        		break;
	        	}
	        }
			
			// The fields are assigned only after every folder has been read. On IOException they
			// keep their previous values and the error is logged.
			_emoticonos = emoticonos;
			_emoticonosUnicode = emoticonosUnicode;
			_pathUnicode = pathUnicode;
		} catch (IOException e) {
			Services.logger().registrarExcepcion(e);
		}
	}
}
