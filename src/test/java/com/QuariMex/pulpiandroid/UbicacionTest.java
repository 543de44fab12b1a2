package com.QuariMex.pulpiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.EmpresaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.UbicacionModel;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;
import com.QuariMex.tokappschool.AppDriver;
import com.QuariMex.tokappschool.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Job 8: a company opened as a chat row opens it shows its data, first offer and comments, takes a rating, and opens the offer. */
@RunWith(RobolectricTestRunner.class)
public class UbicacionTest
{
	private StubServer server;
	private int userId;

	@Before
	public void start() throws Exception
	{
		AppDriver.newProcess();
		server = AppDriver.server();
		userId = server.addUser("pepe", "secreto", "+34600111222", "pepe@example.com");
	}

	@After
	public void stop()
	{
		server.stop();
	}

	private static <T extends View> T find(View view, Class<T> type)
	{
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void companyShowsItsOfferTakesARatingAndOpensTheOffer() throws Exception
	{
		int empresaId = server.addCompany("Casa Pepe", server.addSector("Restaurantes"), 42.24, -8.72);
		server.addOffer(empresaId, "Menú del día", 12.5);
		WebServiceServices.Web().login("pepe", "secreto");

		// As the chat row of a company attachment opens it.
		EmpresaModel empresa = new EmpresaModel();
		empresa.empresaId = empresaId;
		final UbicacionModel[] datos = new UbicacionModel[1];
		empresa.getUbicacionAsync(d -> datos[0] = d);
		AppDriver.until(() -> datos[0] != null);
		Services.registro().getPerfil().id = userId;
		final Boolean[] comentado = new Boolean[1];
		Services.ubicaciones().enviarComentarioUbicacion(datos[0], "Muy rico", "pepe", ok -> comentado[0] = ok);
		AppDriver.until(() -> comentado[0] != null);
		UbicacionActivity.datosUbicacion = datos[0];
		Activity screen = Robolectric.buildActivity(UbicacionActivity.class, new Intent(RuntimeEnvironment.getApplication(), UbicacionActivity.class)).setup().get();

		AppDriver.until(() -> screen.findViewById(R.id.ubicacionResultado).isShown() && screen.findViewById(R.id.ubicacionComentario).isShown());
		String shown = AppDriver.describe(screen);
		assertTrue(shown, shown.contains("Casa Pepe") && shown.contains("Menú del día") && shown.contains("Muy rico"));
		assertTrue(((TextView) screen.findViewById(R.id.tvDistanciaResultados)).getText().length() > 0);

		screen.findViewById(R.id.ubicacionBotonValorar).performClick();
		View rate = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		find(rate, RatingBar.class).setRating(4);
		find(rate, Button.class).performClick();
		AppDriver.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(screen.getString(R.string.exitoEnviarValoracion), ShadowToast.getTextOfLatestToast());
		assertTrue(((RatingBar) screen.findViewById(R.id.ubicacionEstrellas)).getRating() > 0);

		screen.findViewById(R.id.ubicacionMasComentarios).performClick();
		Activity comments = AppDriver.follow(screen);
		assertTrue(AppDriver.describe(comments), comments instanceof ListaComentarios && AppDriver.describe(comments).contains("Muy rico"));

		screen.findViewById(R.id.ubicacionVerOfertas).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Activity offer = AppDriver.follow(screen);
		assertTrue(offer != screen);
		AppDriver.until(() -> offer.findViewById(R.id.ubicacionEmpresaInfo).isShown());
		assertEquals("Menú del día", ((TextView) offer.findViewById(R.id.ubicacionNombre)).getText().toString());
	}
}
