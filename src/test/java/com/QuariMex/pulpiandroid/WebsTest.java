/*
 * Checks the home menu's services button for several sites by swapping the first entry of the
 * shared flavor site list, tapping, and restoring it. The tap first asks for fine location
 * permission; tests that grant it beforehand get the services screen's Intent directly, which
 * AppDriver then opens. Each site's screen is checked for its class, title, hidden buttons and the
 * link a button opens, and one test checks that this survives recreation.
 */
package com.QuariMex.pulpiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 9: the home menu's services entry (ElegirWebActivity.open(this, 0, 1)) opens the services
 * screen of the user's site; the other versions' sites have their web screens there. This
 * version hides the entry, its own site having none.
 */
@RunWith(RobolectricTestRunner.class)
public class WebsTest
{
	/**
	 * Home screen, built fresh for each test after the process reset.
	 */
	private Activity inicio;

	@Before
	public void start() throws Exception
	{
		AppDriver.newProcess();
		inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();
		// Clears Intents started while building the home screen, so servicios only reads the one
		// its tap starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	/** Taps Servicios as the user of a version whose only site is sitio. */
	private Intent servicios(String sitio)
	{
		// sitios[0] is a shared static; the finally restores it even if the click throws, so later
		// code sees this version's own site.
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
		// The Intent the tap started, which is the permission request when location has not been
		// granted yet.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void thisVersionsEntryIsHiddenAndItsSiteHasNoServicesScreen()
	{
		// The entry is hidden here, yet performClick still runs its listener, so the flow can be
		// tested anyway.
		assertEquals(View.GONE, inicio.findViewById(R.id.botonServicios).getVisibility());
		// The entry asks for the location first (request 104); once granted it goes on.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, servicios(applicationFlavor.sitios[0]).getAction());
		assertEquals(104, shadowOf(inicio).getLastRequestedPermission().requestCode);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The grant is fed to the activity by hand, letting it continue the flow it deferred.
		inicio.onRequestPermissionsResult(104, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
			new int[] { PackageManager.PERMISSION_GRANTED });
		// This version's site has no services screen, so nothing opens and a toast says so
		// instead.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(inicio.getString(R.string.webNoDisponible), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void otherVersionsSitesOpenTheirServicesScreens() throws Exception
	{
		// Granted up front, so each tap goes straight to a services screen.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		AppCompatActivity colon = (AppCompatActivity) AppDriver.open(servicios("colon"));
		assertEquals(WebsMunicipioColon.class, colon.getClass());
		assertEquals("Servicios Municipales", colon.getSupportActionBar().getTitle());
		assertEquals(View.GONE, colon.findViewById(R.id.btnsAgendaCiudadana).getVisibility());
		colon.findViewById(R.id.btnBolsaEmpleo).performClick();
		Intent web = shadowOf(colon).getNextStartedActivity();
		assertEquals(Ayuda.class.getName(), web.getComponent().getClassName());
		assertEquals("https://colon.gob.mx/empleos/", web.getStringExtra("url"));

		AppCompatActivity santaRosa = (AppCompatActivity) AppDriver.open(servicios("santarosa"));
		assertEquals(WebsSantaRosa.class, santaRosa.getClass());
		assertEquals(santaRosa.getString(R.string.serviciosPagos), santaRosa.getSupportActionBar().getTitle());
		assertEquals(View.GONE, santaRosa.findViewById(R.id.btnsHorarios).getVisibility());
		santaRosa.findViewById(R.id.btnDirectorio).performClick();
		// This site's button starts an Intent with the address as its data, unlike the other
		// sites, which open the help screen with a url extra.
		assertEquals("https://upsrj.edu.mx/directorio/", shadowOf(santaRosa).getNextStartedActivity().getDataString());

		Activity gob = AppDriver.open(servicios("gobatlantico"));
		assertEquals(WebsGobAtlantico.class, gob.getClass());
		gob.findViewById(R.id.btnHorarios).performClick();
		web = shadowOf(gob).getNextStartedActivity();
		assertEquals(Ayuda.class.getName(), web.getComponent().getClassName());
		assertEquals("https://www.atlantico.gov.co/index.php/gobernacion/horariogobernacion-34154", web.getStringExtra("url"));

		// For this site only the screen's class is checked.
		assertEquals(ServiciosPontevedra.class, AppDriver.open(servicios("pontevedra")).getClass());
	}

	@Test
	public void santaRosasServicesScreenKeepsItsListWhenRecreated() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The controller is kept so the screen can be recreated, as on a configuration change.
		ActivityController<? extends Activity> screen = AppDriver.controller(servicios("santarosa"));
		screen.recreate();
		AppCompatActivity santaRosa = (AppCompatActivity) screen.get();
		// The title and the hidden button must be the same after recreation, so the screen must
		// rebuild its state.
		assertEquals(santaRosa.getString(R.string.serviciosPagos), santaRosa.getSupportActionBar().getTitle());
		assertEquals(View.GONE, santaRosa.findViewById(R.id.btnsHorarios).getVisibility());
	}
}
