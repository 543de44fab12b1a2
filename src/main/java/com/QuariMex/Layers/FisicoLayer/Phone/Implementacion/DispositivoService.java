/*
 * Holds the country and area code used by the app, and works out the country when none has been
 * set, trying the SIM, then the locale, then the language.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Implementacion;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.IDispositivoService;

public class DispositivoService implements IDispositivoService {
    /**
     * Set through setISOCountry; when it is non-blank it overrides every detected value in
     * getISOCountry.
     */
    private String _isoCountry;
    private String _codigoArea;

    /**
     * Detection order when no country is set: the SIM country ISO, then the locale's country, then
     * a guess from the language, each tried only while the result is still empty. Example: no SIM
     * country, a locale with no country, and language "ca" gives "ES"; language "fr" returns "".
     * The detected value is not stored, so every call repeats the lookups.
     */
    public String getISOCountry(){
        if ((_isoCountry!=null)&&(!_isoCountry.trim().equals(""))){
            return(_isoCountry.toUpperCase());
        }
        else{
            String isoCountry="";
            if (ApplicationService.getAppContext()!=null){
                TelephonyManager tm = (TelephonyManager) ApplicationService.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
                if (tm!=null)
                    isoCountry=tm.getSimCountryIso();
            }
            if (isoCountry.equals("") && ApplicationService.getAppContext()!=null)
                isoCountry = ApplicationService.getAppContext().getResources().getConfiguration().locale.getCountry();
            if (isoCountry.equals("") && ApplicationService.getAppContext()!=null)
            {
                String language=ApplicationService.getAppContext().getResources().getConfiguration().locale.getLanguage();
                if (language.equals("es")||language.equals("gl")||language.equals("eu")||language.equals("ca"))
                    // si es uno de estos idiomas => España
                    isoCountry="ES";
                else if (language.equals("pt"))
                    // si está en portugués => Portugal
                    isoCountry="PT";
            }
            return(isoCountry.toUpperCase());
        }
    }

    public String getLanguage(){
        if (ApplicationService.getAppContext()!=null)
            return(ApplicationService.getAppContext().getResources().getConfiguration().locale.getLanguage());
        else
            return(null);
    }

    /**
     * Returns only what setCodigoArea stored; nothing here detects it, so it stays null until set.
     */
    public String getCodigoArea() {
        return(_codigoArea);
    }

    public void setISOCountry(String isoCountry)
    {
        _isoCountry=isoCountry;
    }

    public void setCodigoArea(String codigoArea) {
        _codigoArea=codigoArea;
    }

    /**
     * True only for a non-blank value set through setISOCountry; a country detected by
     * getISOCountry does not count.
     */
    public boolean paisEspecificado(){
        return((_isoCountry!=null)&&(!_isoCountry.trim().equals("")));
    }
}
