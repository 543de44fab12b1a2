/*
 * Shows the pontevedra.gal website in a WebView under a blue action bar whose up button closes the
 * activity. onCreate sets the layout, hides the social-network row and then prepares the WebView.
 * The progress callback keeps a bar updated and, at full progress, swaps the preload layout for
 * the WebView. Links open inside the same view, and Back walks its page history before leaving the
 * activity.
 */
package com.QuariMex.pontevedra;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.QuariMex.flavors.applicationFlavor;
import com.QuariMex.pulpiandroid.ElegirWebActivity;
import com.QuariMex.tokapp.R;

public class Pontevedrate extends Activity {

    private WebView _wvPontevedra;
    private LinearLayout _layPreCarga;
    private ProgressBar _pgCargaWeb;

    private LinearLayout _layRedes;
    private ImageButton _botonRS1;
    private ImageButton _botonRS2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window progress feature must be requested before setContentView, or Android throws;
        // it backs the setProgress call in the progress callback.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_pontevedrate);

        // The action bar API exists only from Honeycomb, and getActionBar can return null, for
        // example with a theme that has no action bar; in those cases the title and colour are not
        // set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            ActionBar ab = getActionBar();
            if (ab != null) {
                ab.show();
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setTitle("Pontevedra.gal");
                ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Azul)));
            }
        }

        // The layout contains a social-network row that this screen keeps hidden.
        _layRedes = (LinearLayout) findViewById(R.id.layRedesSociales);
        _layRedes.setVisibility(View.GONE);

        prepararWebView();
    }

    private void redesSociales() {
        _botonRS1 = (ImageButton) findViewById(R.id.botonRS1);
        _botonRS2 = (ImageButton) findViewById(R.id.botonRS2);

        if (applicationFlavor.UrlRedesSociales1.length == 0)
            _botonRS1.setVisibility(View.GONE);

        if (applicationFlavor.UrlRedesSociales2.length == 0)
            _botonRS2.setVisibility(View.GONE);

        _botonRS1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ElegirWebActivity.Abrir(Pontevedrate.this, ElegirWebActivity.Destinos.Rs1);
            }
        });

        _botonRS2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ElegirWebActivity.Abrir(Pontevedrate.this, ElegirWebActivity.Destinos.Rs2);
            }
        });
    }

    /**
     * Must run after setContentView, since it looks up the WebView, bar and preload layout in the
     * inflated layout.
     */
    private void prepararWebView() {
        _wvPontevedra = (WebView) findViewById(R.id.wvPontevedra);

        _pgCargaWeb = (ProgressBar) findViewById(R.id.pbCargaWeb);

        _layPreCarga = (LinearLayout) findViewById(R.id.layPreCarga);

        _wvPontevedra.getSettings().setJavaScriptEnabled(true);

        _wvPontevedra.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Resetting to 0 and then incrementing by progress leaves the bar at the absolute
                // value each time. For example, a callback of 40 ends at 40 whatever the bar
                // showed before.
                _pgCargaWeb.setProgress(0);
                _pgCargaWeb.setVisibility(View.VISIBLE);

                // Window progress runs from 0 to 10000, so the 0–100 page value is scaled by 100;
                // for example, 55 becomes 5500.
                Pontevedrate.this.setProgress(progress * 100);

                _pgCargaWeb.incrementProgressBy(progress);

                // Only when the page reports 100 are the bar and preload layout hidden and the
                // WebView made visible.
                if (progress == 100) {
                    _pgCargaWeb.setVisibility(View.GONE);

                    _layPreCarga.setVisibility(View.GONE);
                    _wvPontevedra.setVisibility(View.VISIBLE);
                }
            }
        });
        
        _wvPontevedra.loadUrl("http://www.pontevedra.gal");

        _wvPontevedra.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Loading the requested URL in this same view and returning true keeps link
                // navigation inside the WebView instead of passing it to another app.
                view.loadUrl(request.getUrl().toString());
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored. The method always returns true, and only the home (up)
        // item closes the activity.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView's history; only on its first page does it fall back
        // to the default behaviour.
        if (_wvPontevedra.canGoBack())
            _wvPontevedra.goBack();
        else
            super.onBackPressed();
    }
}
