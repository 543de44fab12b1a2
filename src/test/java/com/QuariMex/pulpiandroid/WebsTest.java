package com.QuariMex.pulpiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.QuariMex.colon.WebsMunicipioColon;
import com.QuariMex.flavors.applicationFlavor;
import com.QuariMex.gobatlantico.WebsGobAtlantico;
import com.QuariMex.pontevedra.ServiciosPontevedra;
import com.QuariMex.santarosa.WebsSantaRosa;
import com.QuariMex.tokappschool.AppDriver;
import com.QuariMex.tokappschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 9: the home menu's services entry (ElegirWebActivity.open(this, 0, 1)) opens the services
 * screen of the user's site; the other versions' sites have their web screens there.
 */
@RunWith(RobolectricTestRunner.class)
public class WebsTest
{
	private Activity inicio;

	@Before
	public void start() throws Exception
	{
		AppDriver.newProcess();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	/** Taps Servicios as the user of a version whose only site is sitio. */
	private Intent servicios(String sitio)
	{
		String propio = applicationFlavor.sitios[0];
		applicationFlavor.sitios[0] = sitio;
		try
		{
			inicio.findViewById(R.id.botonServicios).performClick();
		}
		finally
		{
			applicationFlavor.sitios[0] = propio;
		}
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void thisVersionsSiteHasNoServicesScreen()
	{
		assertNull(servicios(applicationFlavor.sitios[0]));
		assertEquals(inicio.getString(R.string.webNoDisponible), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void otherVersionsSitesOpenTheirServicesScreen() throws Exception
	{
		assertEquals(ServiciosPontevedra.class.getName(), servicios("pontevedra").getComponent().getClassName());
		assertEquals(WebsGobAtlantico.class.getName(), servicios("gobatlantico").getComponent().getClassName());
		assertEquals(WebsSantaRosa.class.getName(), servicios("santarosa").getComponent().getClassName());

		Intent intent = servicios("colon");
		AppCompatActivity colon = Robolectric.buildActivity(WebsMunicipioColon.class, intent).setup().get();
		assertEquals("Servicios Municipales", colon.getSupportActionBar().getTitle());
		assertEquals(View.GONE, colon.findViewById(R.id.btnsAgendaCiudadana).getVisibility());
		colon.findViewById(R.id.btnBolsaEmpleo).performClick();
		Intent web = shadowOf(colon).getNextStartedActivity();
		assertEquals(Ayuda.class.getName(), web.getComponent().getClassName());
		assertEquals("https://colon.gob.mx/empleos/", web.getStringExtra("url"));
	}

	@Test
	public void eachServicesScreenShowsItsLinks() throws Exception
	{
		WebsSantaRosa.section = "servicios";
		AppCompatActivity santaRosa = Robolectric.buildActivity(WebsSantaRosa.class).setup().get();
		assertEquals(santaRosa.getString(R.string.serviciosPagos), santaRosa.getSupportActionBar().getTitle());
		assertEquals(View.GONE, santaRosa.findViewById(R.id.btnsHorarios).getVisibility());
		AppCompatActivity gob = Robolectric.buildActivity(WebsGobAtlantico.class).setup().get();
		gob.findViewById(R.id.btnHorarios).performClick();
		Intent web = shadowOf(gob).getNextStartedActivity();
		assertEquals(Ayuda.class.getName(), web.getComponent().getClassName());
		assertEquals("https://www.atlantico.gov.co/index.php/gobernacion/horariogobernacion-34154", web.getStringExtra("url"));
		Robolectric.buildActivity(ServiciosPontevedra.class).setup();
	}
}
