/*
 * A single activity shows one of three button lists: campus, payment services or schedules. The
 * choice comes from an Intent extra "section" when present, and otherwise from the static section
 * field. onCreate hides the other two ScrollViews and sets the title. It then wires every button:
 * most open their address in a Custom Tab tinted with colorPrincipal, three show an
 * under-construction dialog, and the schedules button starts a new copy of this activity that
 * carries the extra "horarios".
 */
package com.QuariMex.santarosa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.browser.customtabs.CustomTabsIntent;

import com.QuariMex.tokappschool.R;

import ui.BaseActivity;

public class WebsSantaRosa extends BaseActivity {

    /**
     * Read in onCreate, so it must be non-null before launch. The schedules copy takes its section
     * from its Intent instead.
     */
    public static String section;

    /**
     * An inner class, so onClick can reach the enclosing activity's resources and launch from
     * WebsSantaRosa.this. Each click builds a fresh CustomTabsIntent from the address fixed at
     * construction.
     */
    public class CustomTabClickListener implements View.OnClickListener {

        public String url;

        public CustomTabClickListener(Activity activity, String url) {
            this.url = url;
        }

        @Override
        public void onClick(View view) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            // Resolves the color through the enclosing activity's resources on every click, so the
            // current theme's value is used.
            builder.setToolbarColor(getResources().getColor(R.color.colorPrincipal));
            builder.build().launchUrl(WebsSantaRosa.this, Uri.parse(url));
        }
    }

    /**
     * The OK button has a null listener, so tapping it only dismisses the dialog. The dialog is a
     * plain notice and changes no state.
     */
    public final void showUnderConstructionDialog() {
        //crear elobjeto dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //pegarle un titulo
        builder.setTitle("En construcción");
        //establecerlemesaje, explicativo
        builder.setMessage("Consulta esta sección en proceso de tu portal");
        //configurar botones
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webs_santa_rosa);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The extra takes priority over the static field. If the extra exists but is not a String,
        // getStringExtra returns null and the next line throws. Example: a launch from the
        // schedules button gives "horarios".
        String shown = getIntent().hasExtra("section") ? getIntent().getStringExtra("section") : section;
        // Matching ignores case, so "Campus" works. "horarios" and any unrecognised value fall
        // through to the final branch and show schedules.
        if (shown.equalsIgnoreCase("campus")) {
            // Each branch hides exactly the two lists not chosen, so the three ScrollView ids must
            // all exist in activity_webs_santa_rosa.
            ScrollView scrollPagos = (ScrollView) findViewById(R.id.btnsServiciosPagos);
            ScrollView scrollHorarios = (ScrollView) findViewById(R.id.btnsHorarios);
            scrollPagos.setVisibility(View.GONE);
            scrollHorarios.setVisibility(View.GONE);
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.campusVirtual));
            }
        } else if (shown.equalsIgnoreCase("servicios")) {
            ScrollView scrollCampus = (ScrollView) findViewById(R.id.btnsCampusVirtual);
            ScrollView scrollHorarios = (ScrollView) findViewById(R.id.btnsHorarios);
            scrollCampus.setVisibility(View.GONE);
            scrollHorarios.setVisibility(View.GONE);
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.serviciosPagos));
            }
        } else {
            ScrollView scrollPagos = (ScrollView) findViewById(R.id.btnsServiciosPagos);
            ScrollView scrollCampus = (ScrollView) findViewById(R.id.btnsCampusVirtual);
            scrollPagos.setVisibility(View.GONE);
            scrollCampus.setVisibility(View.GONE);
            if (actionBar != null) {
                actionBar.setTitle("Horarios");
            }
        }

        // Every button of all three lists is looked up and wired whatever list is visible, so a
        // missing id makes the following call throw.
        Button btnProfesores = (Button) findViewById(R.id.btnProfesores);
        Drawable profesores = AppCompatResources.getDrawable(this, R.drawable.ic_profesores);
        btnProfesores.setCompoundDrawablesWithIntrinsicBounds(profesores, null, null, null);
        btnProfesores.setOnClickListener(new CustomTabClickListener(this, "https://upsrj.edu.mx/sistemaintegral/web/docentes.php"));

        Button btnAlumnos = (Button) findViewById(R.id.btnAlumnos);
        Drawable alumnos = AppCompatResources.getDrawable(this, R.drawable.ic_alumnos);
        btnAlumnos.setCompoundDrawablesWithIntrinsicBounds(alumnos, null, null, null);
        btnAlumnos.setOnClickListener(new CustomTabClickListener(this, "https://upsrj.edu.mx/sistemaintegral/web/alumnos.php"));

        Button btnAsistencia = (Button) findViewById(R.id.btnAsistencia);
        Drawable asistencia = AppCompatResources.getDrawable(this, R.drawable.ic_asistencia);
        btnAsistencia.setCompoundDrawablesWithIntrinsicBounds(asistencia, null, null, null);
        btnAsistencia.setOnClickListener(new CustomTabClickListener(this, "http://201.174.172.227/SCA/"));

        Button btnCalendarioEscolar = (Button) findViewById(R.id.btnCalendarioEscolar);
        Drawable calendarioEscolar = AppCompatResources.getDrawable(this, R.drawable.ic_calendario);
        btnCalendarioEscolar.setCompoundDrawablesWithIntrinsicBounds(calendarioEscolar, null, null, null);
        btnCalendarioEscolar.setOnClickListener(new CustomTabClickListener(this, "https://upsrj.edu.mx/calendario/"));

        Button btnHorarios = (Button) findViewById(R.id.btnHorarios);
        Drawable horarios = AppCompatResources.getDrawable(this, R.drawable.ic_schedule);
        btnHorarios.setCompoundDrawablesWithIntrinsicBounds(horarios, null, null, null);
        btnHorarios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a fresh copy of this same activity rather than switching lists in place.
                // Back returns to the current screen. The copy reads "horarios" from its Intent and
                // takes the schedules branch; section stays as set, so this screen, recreated,
                // shows its own list again.
                Intent intent = new Intent(WebsSantaRosa.this, WebsSantaRosa.class);
                // The key must match the one read in onCreate. "horarios" matches neither "campus"
                // nor "servicios", so the copy shows the schedules list.
                intent.putExtra("section", "horarios");
                startActivity(intent);
            }
        });

        Button btnEgresados = (Button) findViewById(R.id.btnEgresados);
        Drawable egresados = AppCompatResources.getDrawable(this, R.drawable.ic_egresados);
        btnEgresados.setCompoundDrawablesWithIntrinsicBounds(egresados, null, null, null);
        btnEgresados.setOnClickListener(new CustomTabClickListener(this, "https://upsrj.edu.mx/sistemaintegral/web/egresados.php"));

        Button btnDirectorio = (Button) findViewById(R.id.btnDirectorio);
        Drawable directorio = AppCompatResources.getDrawable(this, R.drawable.ic_directorio);
        btnDirectorio.setCompoundDrawablesWithIntrinsicBounds(directorio, null, null, null);
        btnDirectorio.setOnClickListener(new CustomTabClickListener(this, "https://upsrj.edu.mx/directorio/"));

        Button btnMatricula = (Button) findViewById(R.id.btnMatricula);
        Drawable matricula = AppCompatResources.getDrawable(this, R.drawable.ic_matricula);
        btnMatricula.setCompoundDrawablesWithIntrinsicBounds(matricula, null, null, null);
        // The enrolment, record and certificate buttons all open the same dialog instead of an
        // address.
        btnMatricula.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnderConstructionDialog();
            }
        });

        Button btnKardex = (Button) findViewById(R.id.btnKardex);
        Drawable kardex = AppCompatResources.getDrawable(this, R.drawable.ic_matricula);
        btnKardex.setCompoundDrawablesWithIntrinsicBounds(kardex, null, null, null);
        btnKardex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnderConstructionDialog();
            }
        });

        Button btnConstancias = (Button) findViewById(R.id.btnConstancias);
        Drawable constancias = AppCompatResources.getDrawable(this, R.drawable.ic_constancias);
        btnConstancias.setCompoundDrawablesWithIntrinsicBounds(constancias, null, null, null);
        btnConstancias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnderConstructionDialog();
            }
        });

        Button btnConstancias2 = (Button) findViewById(R.id.btnConstancias);
        Drawable constancias2 = AppCompatResources.getDrawable(this, R.drawable.ic_constancias);
        btnConstancias2.setCompoundDrawablesWithIntrinsicBounds(constancias2, null, null, null);
        btnConstancias2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnderConstructionDialog();
            }
        });

        Button btnEventosNoticias = (Button) findViewById(R.id.btnEventosNoticias);
        Drawable eventosNoticias = AppCompatResources.getDrawable(this, R.drawable.ic_eventos_noticias);
        btnEventosNoticias.setCompoundDrawablesWithIntrinsicBounds(eventosNoticias, null, null, null);
        btnEventosNoticias.setOnClickListener(new CustomTabClickListener(this, "https://upsrj.edu.mx/img/HorariosUpsrj/EVENTOS/eventos.pdf"));

        //URLS PARA HORARIOS

        Button btnIngSoftware = (Button) findViewById(R.id.btnIngSoftware);
        btnIngSoftware.setOnClickListener(new CustomTabClickListener(this, "https://upsrj.edu.mx/img/HorariosUpsrj/ISW/"));

        Button btnIngSistAuto = (Button) findViewById(R.id.btnIngSistAuto);
        btnIngSistAuto.setOnClickListener(new CustomTabClickListener(this, "https://upsrj.edu.mx/img/HorariosUpsrj/ISA/"));

        Button btnIngAnimacion = (Button) findViewById(R.id.btnIngAnimacion);
        btnIngAnimacion.setOnClickListener(new CustomTabClickListener(this, "https://upsrj.edu.mx/img/HorariosUpsrj/IAEV/"));

        Button btnIngMetrologia = (Button) findViewById(R.id.btnIngMetrologia);
        btnIngMetrologia.setOnClickListener(new CustomTabClickListener(this, "https://upsrj.edu.mx/img/HorariosUpsrj/IMI/"));

        Button btnLicTerapia = (Button) findViewById(R.id.btnLicTerapia);
        btnLicTerapia.setOnClickListener(new CustomTabClickListener(this, "https://upsrj.edu.mx/img/HorariosUpsrj/IMI/"));
    }
}
