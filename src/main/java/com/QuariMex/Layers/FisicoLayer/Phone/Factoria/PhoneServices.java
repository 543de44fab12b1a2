/*
 * Static service locator for the phone layer. Each accessor creates its implementation on the
 * first call and stores it in a private static field. Every later call returns that same instance,
 * so all callers share one object per service. No accessor takes a Context. Two further helpers
 * query the system directly: the free space in the app's data directory, and whether the device is
 * interactive.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Factoria;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.PowerManager;
import android.os.StatFs;

import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.IContactosService;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.IDispositivoService;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.IEmoticonos;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.IExternalStorageService;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.IFCMService;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.IGeoService;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.IIdiomas;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.IImagesService;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.IMailService;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.ISectores;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.ITelefonoService;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.ContactosService;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.DispositivoService;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.Emoticonos;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.ExternalStorageService;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.FCMService;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.Idiomas;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.ImageService;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.MailService;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.SMSService;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.Sectores;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.TelefonoService;

import app.payment.LocationHelper;

public class PhoneServices {
	/**
	 * Typed as the concrete SMSService class, unlike the other fields, which hold interfaces;
	 * sms() therefore exposes the full class.
	 */
	private static SMSService _smsService; 
	private static IFCMService _FCMService;
	private static IImagesService _image;
	private static IContactosService _contactos;
	/**
	 * Filled with a LocationHelper from the app.payment package, not with a class from this
	 * layer's Implementacion package.
	 */
	private static IGeoService _geo;
	private static ITelefonoService _telefono;
	private static IMailService _mail;
	private static IEmoticonos _emoticonos;
	private static ISectores _sectores;
	private static IIdiomas _idiomas;
	private static IExternalStorageService _externalStorage;
	private static IDispositivoService _dispositivo;
	
	public static SMSService sms(){
		// The null check makes the constructor run only on the first call; later calls return the
		// cached object.
		if(_smsService == null){
			_smsService = new SMSService();
		}
		return _smsService;
	}
	
	@TargetApi(18)
	@SuppressWarnings("deprecation")
	public static long EspacioLibre(Context context){
		// Measures the file system that holds the app's private data directory, not external
		// storage.
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		StatFs statFs = new StatFs(applicationInfo.dataDir);
		// Example: 250000 available blocks of 4096 bytes give 1,024,000,000 bytes, and integer
		// division by 1048576 yields 976, dropping the fraction.
		long blockSize;
		long availableBlocks;
		// The long getters exist only from API 18; older devices fall back to the int getters,
		// which is why the method carries TargetApi and suppresses deprecation warnings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
			blockSize = statFs.getBlockSizeLong();
			availableBlocks = statFs.getAvailableBlocksLong();
		} else {
			blockSize = statFs.getBlockSize();
			availableBlocks = statFs.getAvailableBlocks();
		}
		// Both operands are long, so the product of blocks and block size does not overflow an
		// int. The result is in megabytes (1024 * 1024 bytes).
		return (availableBlocks * blockSize)/1048576;
	}
	
	public static IFCMService GCM(){
		if(_FCMService == null){
			_FCMService = new FCMService();
		}
		return _FCMService;
	}
	public static IImagesService image(){
		if(_image == null){
			_image = new ImageService();
		}
		return _image;
	}
	
	public static IContactosService contactos(){
		if(_contactos == null){
			_contactos = new ContactosService();
		}
		return _contactos;
	}
	
	public static IGeoService geo(){
		if(_geo == null){
			_geo = new LocationHelper();
		}
		return _geo;
	}
	
	public static ITelefonoService telefono(){
		if(_telefono == null){
			_telefono = new TelefonoService();
		}
		return _telefono;
	}

	public static IMailService mail(){
		if(_mail == null){
			_mail = new MailService();
		}
		return _mail;
	}
	
	public static IEmoticonos emoticonos(){
		if(_emoticonos == null){
			_emoticonos = new Emoticonos();
		}
		return _emoticonos;
	}
	
	public static ISectores sectores(){
		if(_sectores == null){
			_sectores = new Sectores();
		}
		return _sectores;
	}
	
	public static IIdiomas idiomas(){
		if(_idiomas == null){
			_idiomas = new Idiomas();
		}
		return _idiomas;
	}
	
	public static IExternalStorageService ExternalStorage(){
		if(_externalStorage == null){
			_externalStorage = new ExternalStorageService();
		}
		return _externalStorage;
	}
	
	public static IDispositivoService dispositivo(){
		if(_dispositivo == null){
			_dispositivo = new DispositivoService();
		}
		return _dispositivo;
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	public static boolean IsInteractive(Service service) {
		// The PowerManager is looked up through the Service that is passed in, so the caller must
		// supply a live Service.
		PowerManager powMan = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
		// SDK_INT greater than KITKAT (19) means API 20 or newer, where isInteractive is used; on
		// 19 and below the older isScreenOn is called instead.
		if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) //API 20
		   return powMan.isInteractive();
		else
			return powMan.isScreenOn();
	}
}
