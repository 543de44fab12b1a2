/*
 * Turns emoticon keys in message text into HTML img tags that point at each key's image path,
 * checks whether a message contains any key, and serves emoticon drawables. The key-to-path map
 * and image loading both come from the local storage emoticon service; while it returns no map,
 * both text methods leave messages unchanged. Drawables fetched by path are cached in memory after
 * first use.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Implementacion;

import android.graphics.drawable.Drawable;

import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.IEmoticonos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Emoticonos implements IEmoticonos {

    // Synchronized, as the threads of getEmoticonoByPath write it while others read it.
    private Map<String,Drawable> _drawables=Collections.synchronizedMap(new HashMap<>());

    /**
     * Keys are collected with sliding windows of 4, then 3, 2 and 1 characters, so longer keys are
     * listed, and therefore replaced, before shorter ones. Each loop bound such as length()-3
     * keeps the window inside the string, so a message shorter than a window skips that loop. A
     * key found at several positions is listed once per position, but the first replace call
     * already changes every occurrence.
     */
    public String parseEmoticonos(String mensaje)
    {
        if (LocalStorageServices.emoticonos().getHashMap()==null)
            return(mensaje);
        List<String>clavesEncontradas=new ArrayList<String>();
        //4 caracteres
        for(int i=0;i<mensaje.length()-3;i++)
        {
            String sub=mensaje.substring(i,i+4);
            if(LocalStorageServices.emoticonos().getHashMap().containsKey(sub))
                clavesEncontradas.add(sub);
        }
        //3 caracteres
        for(int i=0;i<mensaje.length()-2;i++)
        {
            String sub=mensaje.substring(i,i+3);
            if(LocalStorageServices.emoticonos().getHashMap().containsKey(sub))
                clavesEncontradas.add(sub);
        }
        //2 caracteres
        for(int i=0;i<mensaje.length()-1;i++)
        {
            String sub=mensaje.substring(i,i+2);
            if(LocalStorageServices.emoticonos().getHashMap().containsKey(sub))
                clavesEncontradas.add(sub);
        }
        //1 caracter
        for(int i=0;i<mensaje.length()-0;i++)
        {
            String sub=mensaje.substring(i,i+1);
            if(LocalStorageServices.emoticonos().getHashMap().containsKey(sub))
                clavesEncontradas.add(sub);
        }
        //llegado a este punto, en clavesEncontradas están las diferentes claves del lenguaje emoticono que he encontrado
        for(String c:clavesEncontradas)
        {
            // cambio el texto por la ruta de la imagen
            mensaje=mensaje.replace(c,"<img src=\""+LocalStorageServices.emoticonos().getHashMap().get(c)+"\" />");
        }
        return(mensaje);
    }
    /**
     * Uses the same longest-first window scan as parseEmoticonos but returns true at the first key
     * found; an empty message or a missing map gives false.
     */
    public boolean hayEmoticonos(String mensaje)
    {
        if (LocalStorageServices.emoticonos().getHashMap()==null)
            return(false);
        //4 caracteres
        for(int i=0;i<mensaje.length()-3;i++)
        {
            String sub=mensaje.substring(i,i+4);
            if(LocalStorageServices.emoticonos().getHashMap().containsKey(sub))
                return(true);
        }
        //3 caracteres
        for(int i=0;i<mensaje.length()-2;i++)
        {
            String sub=mensaje.substring(i,i+3);
            if(LocalStorageServices.emoticonos().getHashMap().containsKey(sub))
                return(true);
        }
        //2 caracteres
        for(int i=0;i<mensaje.length()-1;i++)
        {
            String sub=mensaje.substring(i,i+2);
            if(LocalStorageServices.emoticonos().getHashMap().containsKey(sub))
                return(true);
        }
        //1 caracter
        for(int i=0;i<mensaje.length()-0;i++)
        {
            String sub=mensaje.substring(i,i+1);
            if(LocalStorageServices.emoticonos().getHashMap().containsKey(sub))
                return(true);
        }
        return(false);
    }

    /**
     * Not cached, unlike getEmoticonoByPath: every call goes straight to the storage service by
     * icon name.
     */
    public Drawable getEmoticono(String icono){
        return(LocalStorageServices.emoticonos().getDrawable(icono));
    }

    /**
     * On a cache miss the drawable is loaded on the caller's thread and returned at once, while a
     * new thread stores it in the cache; a call for the same path before that store runs loads it
     * again.
     */
    public Drawable getEmoticonoByPath(String icono){
        Drawable d=_drawables.get(icono);
        if (d==null){
            Drawable drawable=LocalStorageServices.emoticonos().getDrawableByPath(icono, 0);
            class Task implements Runnable{
                @Override
                public void run() {
                    _drawables.put(icono,drawable);
                }
            }
            new Thread(new Task()).start();
            return(drawable);
        }
        else
            return(d);
    }

    public void cargaInicial(){
        LocalStorageServices.emoticonos().cargaInicialAsync();
    }
}
