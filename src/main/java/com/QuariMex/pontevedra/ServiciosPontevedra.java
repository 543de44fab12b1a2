/*
 * Shows the services section of pontevedra.gal in a WebView inside a PulpiActivity, under a blue
 * action bar titled "Servizos". onCreate sets the layout, hides the social-network row and then
 * prepares the WebView. The preload layout is replaced by the WebView once loading reaches 100.
 * Links stay inside the view, and Back goes through page history before closing.
 */
package com.QuariMex.pontevedra;

import android.app.ActionBar;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.QuariMex.pulpiandroid.PulpiActivity;
import com.QuariMex.tokapp.R;

public class ServiciosPontevedra extends PulpiActivity {

    private WebView _wvPontevedra;
    private LinearLayout _layPreCarga;
    private ProgressBar _pgCargaWeb;

    private LinearLayout _layRedes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.servicios_pontevedra);

        // Honeycomb is the first level with this action bar API; a null action bar leaves the
        // title and colour unset.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            ActionBar ab = getActionBar();
            if (ab != null) {
                ab.show();
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setTitle("Servizos");
                ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Azul)));
            }
        }

        _layRedes = (LinearLayout) findViewById(R.id.layRedesSociales);
        _layRedes.setVisibility(View.GONE);

        prepararWebView();
    }

    private void prepararWebView() {
        _wvPontevedra = (WebView) findViewById(R.id.wvPontevedra);

        _pgCargaWeb = (ProgressBar) findViewById(R.id.pbCargaWeb);

        _layPreCarga = (LinearLayout) findViewById(R.id.layPreCarga);

        _wvPontevedra.getSettings().setJavaScriptEnabled(true);

        _wvPontevedra.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Setting 0 and then adding progress leaves the bar at the current value; for
                // example, 70 ends at 70.
                _pgCargaWeb.setProgress(0);
                _pgCargaWeb.setVisibility(View.VISIBLE);

                ServiciosPontevedra.this.setProgress(progress * 1000);

                _pgCargaWeb.incrementProgressBy(progress);

                // The bar and preload layout stay until the page reports full progress; then the
                // WebView is shown.
                if (progress == 100) {
                    _pgCargaWeb.setVisibility(View.GONE);

                    _layPreCarga.setVisibility(View.GONE);
                    _wvPontevedra.setVisibility(View.VISIBLE);
                }
            }
        });

        _wvPontevedra.loadUrl("http://www.pontevedra.gal/servizos/");

        _wvPontevedra.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true after loading the request here keeps every link click inside this
                // WebView.
                view.loadUrl(request.getUrl().toString());
                return true;
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The return value is always true; only the up button triggers finish().
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back navigates the WebView history first and leaves the screen only from the first page.
        if (_wvPontevedra.canGoBack())
            _wvPontevedra.goBack();
        else
            super.onBackPressed();
    }
}
