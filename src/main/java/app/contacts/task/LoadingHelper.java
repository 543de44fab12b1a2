/*
 * Small helpers for the contact screens: a comma joiner, an MD5 hex digest, a progress dialog tied
 * to one Context, and a country phone list cached in static fields shared by all instances.
 * loadItems answers from that cache while it is fresh and otherwise starts a LoadItemsTask on a
 * new thread.
 */
package app.contacts.task;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;

import app.callback.ItemLoader;
import app.callback.Listener;
import app.locator.ServiceLocator;
import app.logging.ErrorLogger;

import model.CountryPhone;

public final class LoadingHelper implements ItemLoader {
    public static ArrayList<CountryPhone> cachedItems;
    /**
     * While 0, any cached list counts as expired.
     */
    public static long cacheTimeMillis;
    public Context context = null;
    public ProgressDialog dialog = null;

    public final String join(ArrayList<String> values) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            // The separator depends on the text so far, not the index, so leading empty strings
            // add no comma: ["", "a", "b"] gives "a,b".
            if (!stringBuilder.toString().equals("")) {
                stringBuilder.append(",");
            }
            stringBuilder.append(values.get(i));
        }
        return stringBuilder.toString();
    }

    public final String md5(String text) throws NoSuchAlgorithmException {
        try {
            if (text == null) {
                text = "";
            }
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.reset();
            instance.update(text.getBytes());
            // BigInteger drops leading zero digits, so the loop pads to 32 hex characters; a null
            // text is hashed as the empty string.
            String bigInteger = new BigInteger(1, instance.digest()).toString(16);
            while (bigInteger.length() < 32) {
                bigInteger = "0" + bigInteger;
            }
            return bigInteger;
        } catch (NoSuchAlgorithmException e) {
            ((ErrorLogger) ServiceLocator.getErrorLogger()).log(e);
            throw e;
        }
    }

    public final void loadItems(Listener<ArrayList<CountryPhone>> listener) {
        // the cached list expires after 12 hours
        if (((Calendar.getInstance().getTimeInMillis() - cacheTimeMillis) / 1000) / 60 / 60 > 12) {
            cachedItems = null;
        }
        if (cachedItems != null) {
            listener.onResult(cachedItems);
        } else {
            new Thread(new LoadItemsTask(listener)).start();
        }
    }

    public final void dismiss() {
        Dialog dialog = this.dialog;
        if (dialog != null) {
            dialog.cancel();
        }
    }

    public final void show(Context context) {
        // A new dialog is made only when the Context changes; otherwise the same one is shown
        // again.
        if (this.context != context) {
            this.context = context;
            this.dialog = ApplicationService.createProgressDialog(context);
        }
        this.dialog.show();
    }
}
