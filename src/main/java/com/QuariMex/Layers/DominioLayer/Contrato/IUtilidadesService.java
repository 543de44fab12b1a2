/*
 * UI and general helpers. The dialog, progress and toast methods take an Android Context or
 * Activity. md5 hashes a string and declares NoSuchAlgorithmException. getPaises and getUrlCentro
 * answer through IAction, and stringJoin joins list entries with a delimiter.
 */
package com.QuariMex.Layers.DominioLayer.Contrato;

import android.app.Activity;
import android.content.Context;

import com.QuariMex.Layers.DominioLayer.Modelo.PaisModel;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public interface IUtilidadesService {
    void dialogoEmoticonos(Activity a, IAction<String> f);

    void showProgress(Context c);
    void cancelProgress();
    void toast(Context c, int i);
    void getUrlCentro(IAction<String> f);
    String md5(String s) throws NoSuchAlgorithmException;
    void getPaises(IAction<ArrayList<PaisModel>> f);
    public String stringJoin(ArrayList<String> list, String delim);


}
