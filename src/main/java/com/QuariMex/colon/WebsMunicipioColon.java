/*
 * Builds a screen of municipal link buttons. onCreate reads the static section field, hides one of
 * two ScrollView button lists and sets a matching action bar title. It then gives each button a
 * left icon and a LinkClickListener that holds a fixed address. A click passes this activity and
 * that address to Ayuda.Show. section must be set before the activity starts, because onCreate
 * calls a method on it.
 */
package com.QuariMex.colon;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.content.res.AppCompatResources;

import com.QuariMex.pulpiandroid.Ayuda;
import com.QuariMex.tokappschool.R;

import ui.BaseActivity;

public class WebsMunicipioColon extends BaseActivity {

    /**
     * Static, so every instance reads the last value assigned from outside. Only "agenda" (any
     * case) selects the agenda list, and any other non-null value selects the services list.
     */
    public static String section;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webs_colon);

        // Can be null when the theme has no action bar. Every later use is guarded, so the title
        // is then skipped without error.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Calls equalsIgnoreCase on section, so a null section throws NullPointerException here.
        // Example: "AGENDA" hides the services list, while "servicios" or "" hides the agenda
        // list.
        if (section.equalsIgnoreCase("agenda")) {
            // Both lists live in the same layout, and only the one not chosen is hidden. The other
            // keeps whatever visibility the layout gives it.
            ScrollView scrollServicios = (ScrollView) findViewById(R.id.btnsServiciosMunicipales);
            scrollServicios.setVisibility(View.GONE);
            if (actionBar != null) {
                actionBar.setTitle("Agenda Ciudadana");
            }
        } else {
            ScrollView scrollAgenda = (ScrollView) findViewById(R.id.btnsAgendaCiudadana);
            scrollAgenda.setVisibility(View.GONE);
            if (actionBar != null) {
                actionBar.setTitle("Servicios Municipales");
            }
        }

        //Bolsa de empleo
        Button btnBolsaEmpleo = findViewById(R.id.btnBolsaEmpleo);
        // The icon goes in the start (left) slot at its intrinsic size. The same four-step pattern
        // repeats for every button below.
        Drawable bolsaEmpleo = AppCompatResources.getDrawable(this, R.drawable.ic_bolsa_empleo);
        btnBolsaEmpleo.setCompoundDrawablesWithIntrinsicBounds(bolsaEmpleo, null, null, null);
        // Buttons are wired whether or not their list is visible, so every id used here must exist
        // in activity_webs_colon or the call on the null result throws.
        btnBolsaEmpleo.setOnClickListener(new LinkClickListener(this, "https://colon.gob.mx/empleos/"));

        //Sistema Municipal
        Button btnSistemaMunicipal = findViewById(R.id.btnSistemaMunicipal);
        Drawable sistemaMunicipal = AppCompatResources.getDrawable(this, R.drawable.ic_sistema_municipal);
        btnSistemaMunicipal.setCompoundDrawablesWithIntrinsicBounds(sistemaMunicipal, null, null, null);
        btnSistemaMunicipal.setOnClickListener(new LinkClickListener(this, "https://colon.gob.mx/SMDIF/"));

        //Poder joven
        Button btnPoderJoven = findViewById(R.id.btnPoderJoven);
        Drawable poderJoven = AppCompatResources.getDrawable(this, R.drawable.ic_poder_joven);
        btnPoderJoven.setCompoundDrawablesWithIntrinsicBounds(poderJoven, null, null, null);
        btnPoderJoven.setOnClickListener(new LinkClickListener(this, ""));

        //Instituto Municipal
        Button btnInstitutoMunicipal = findViewById(R.id.btnInstitutoMunicipal);
        Drawable institutoMunicipal = AppCompatResources.getDrawable(this, R.drawable.ic_instituto_municipal);
        btnInstitutoMunicipal.setCompoundDrawablesWithIntrinsicBounds(institutoMunicipal, null, null, null);
        btnInstitutoMunicipal.setOnClickListener(new LinkClickListener(this, "https://colon.gob.mx/IMM/"));

        //Protección Civil
        Button btnProteccionCivil = findViewById(R.id.btnProteccionCivil);
        Drawable proteccionCivil = AppCompatResources.getDrawable(this, R.drawable.ic_proteccion_civil);
        btnProteccionCivil.setCompoundDrawablesWithIntrinsicBounds(proteccionCivil, null, null, null);
        btnProteccionCivil.setOnClickListener(new LinkClickListener(this, "https://colon.gob.mx/inicio/?page_id=369"));

        //Atención ciudadana
        Button btnAtencionCiudadana = findViewById(R.id.btnAtencionCiudadana);
        Drawable atencionCiudadana = AppCompatResources.getDrawable(this, R.drawable.ic_atencion_ciud);
        btnAtencionCiudadana.setCompoundDrawablesWithIntrinsicBounds(atencionCiudadana, null, null, null);
        btnAtencionCiudadana.setOnClickListener(new LinkClickListener(this, ""));

        //Noticias
        Button btnNoticias = findViewById(R.id.btnNoticias);
        Drawable noticias = AppCompatResources.getDrawable(this, R.drawable.ic_noticias_colon);
        btnNoticias.setCompoundDrawablesWithIntrinsicBounds(noticias, null, null, null);
        btnNoticias.setOnClickListener(new LinkClickListener(this, "https://colon.gob.mx/inicio/?page_id=25"));

        //Programas sociales
        Button btnProgramasSociales = findViewById(R.id.btnProgramasSociales);
        Drawable programasSociales = AppCompatResources.getDrawable(this, R.drawable.ic_programas_sociales);
        btnProgramasSociales.setCompoundDrawablesWithIntrinsicBounds(programasSociales, null, null, null);
        btnProgramasSociales.setOnClickListener(new LinkClickListener(this, "https://www.colon.gob.mx/Tprogramas.php"));

        //Plan Municipal
        Button btnPlanMunicipal = findViewById(R.id.btnPlanMunicipal);
        Drawable planMunicipal = AppCompatResources.getDrawable(this, R.drawable.ic_plan_municipal);
        btnPlanMunicipal.setCompoundDrawablesWithIntrinsicBounds(planMunicipal, null, null, null);
        btnPlanMunicipal.setOnClickListener(new LinkClickListener(this, "https://colon.gob.mx/PMD/"));
    }

    /**
     * An inner class rather than a static one, so onClick can use the enclosing activity as
     * WebsMunicipioColon.this. The address is fixed when the listener is built.
     */
    public class LinkClickListener implements View.OnClickListener {

        public String url;

        public LinkClickListener(Activity activity, String url) {
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            // Always uses the enclosing activity, not the view that was clicked, as the first
            // argument.
            Ayuda.Show(WebsMunicipioColon.this, url);
        }
    }
}
