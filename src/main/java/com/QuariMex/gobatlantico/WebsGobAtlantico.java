/*
 * Shows a screen of four link buttons under its own toolbar. onCreate installs the toolbar,
 * applies one font to every Button under the content view, and then attaches a LinkClickListener
 * with a fixed address to each button. A click passes this activity and the address to Ayuda.Show.
 * The up arrow finishes the activity.
 */
package com.QuariMex.gobatlantico;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.QuariMex.pulpiandroid.Ayuda;
import com.QuariMex.tokappschool.R;

import androidx.core.content.res.ResourcesCompat;

public class WebsGobAtlantico extends AppCompatActivity {

    /**
     * Depth-first walk: child ViewGroups are recursed into and never styled themselves, each
     * Button gets the brandon font, and other leaf views are left alone. The font is looked up
     * once per Button.
     */
    public final void setFontRecursively(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof ViewGroup) {
                setFontRecursively((ViewGroup) view);
            } else if (view instanceof Button) {
                Button button = (Button) view;
                button.setTypeface(ResourcesCompat.getFont(this, R.font.brandon));
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webs_gob_atlantico);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        // Must come before getSupportActionBar, or the calls below would see the theme's bar or
        // null.
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // An empty title leaves the toolbar showing only the up arrow.
            getSupportActionBar().setTitle("");
        }

        View contentView = findViewById(android.R.id.content);
        // Runs after setContentView, so the layout's buttons exist. Buttons added to the view tree
        // later keep their default font.
        setFontRecursively((ViewGroup) contentView);

        // Gobernación
        Button btnGobernacion = findViewById(R.id.btnGobernacion);
        btnGobernacion.setOnClickListener(new LinkClickListener("https://www.atlantico.gov.co/index.php/gobernacion"));

        // Departamento
        Button btnDepartamento = findViewById(R.id.btnDepartamento);
        btnDepartamento.setOnClickListener(new LinkClickListener("https://www.atlantico.gov.co/index.php/departamento"));

        // Anticorrupción
        Button btnAnticorrupcion = findViewById(R.id.btnAnticorrupcion);
        btnAnticorrupcion.setOnClickListener(new LinkClickListener("https://www.atlantico.gov.co/index.php/politicas-planes/plan-anticorrupcion"));

        // Horarios
        Button btnHorarios = findViewById(R.id.btnHorarios);
        btnHorarios.setOnClickListener(new LinkClickListener("https://www.atlantico.gov.co/index.php/gobernacion/horariogobernacion-34154"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result from super is discarded, and this method returns true for every item, handled
        // here or not.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives with this id.
            case android.R.id.home:
                finish();
                return true;
        }
        return true;
    }

    public class LinkClickListener implements View.OnClickListener {

        public String url;

        public LinkClickListener(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            Ayuda.Show(WebsGobAtlantico.this, url);
        }
    }
}
