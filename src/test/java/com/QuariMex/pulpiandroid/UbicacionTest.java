/*
 * Drives a company's location screen end to end against a stub backend. Other devices' requests,
 * sent through the app's own HTTP client, set up a sector, a company with an offer, a comment with
 * a photo, and a chat message whose attachment carries the company id. The test then logs in
 * through the UI, opens that chat's attachment, and checks the offer, distance, comments, rating
 * and the offer's company page. A simulated network location decides the distance shown. Stopping
 * the server inside the test makes the last rating fail.
 */
package com.QuariMex.pulpiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.SectorModel;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.WebService.Core.Client;
import com.QuariMex.tokappschool.AppDriver;
import com.QuariMex.tokappschool.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Job 8: ana logs in (the sectors' catalogue and icons come with it); bob, a company's owner,
 * comments on it with a photo and sends it in a chat. Its row opens the company: its first offer
 * with the distance from the device (0 m standing at it), the comments with their images, a rating. Its offers open
 * with the company's page (logo, web). A rating the server can't take is told as failed.
 */
@RunWith(RobolectricTestRunner.class)
public class UbicacionTest
{
	/**
	 * Backend started by the test through AppDriver; the after hook stops it, and the test also
	 * stops it part way through to make a rating fail.
	 */
	private StubServer server;

	@After
	public void stop()
	{
		server.stop();
	}

	/**
	 * Depth-first search that checks the root first, then children in order, and returns the first
	 * view of the given type, or null when none matches; used on dialog trees whose views have no
	 * ids the test refers to.
	 */
	private static <T extends View> T find(View view, Class<T> type)
	{
		if (type.isInstance(view))
			return type.cast(view);
		// The instanceof check in the loop condition ends the loop at once for leaf views, so the
		// cast inside is only reached for groups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** What another device sends the server (a file, when foto is not null). */
	private static JSONObject send(String action, File foto, String... form) throws Exception
	{
		HashMap<String, String> values = new HashMap<>();
		// form holds alternating key and value pairs, e.g. ("usuario","ana","pwd",hash) gives two
		// entries; an odd count would index past the end.
		for (int i = 0; i < form.length; i += 2)
			values.put(form[i], form[i + 1]);
		// An action "Usuarios/login" becomes "/?c=Usuarios&a=login" after the base URL that
		// AppDriver.server() pointed at the stub; a photo, if given, goes as the "uploadedfile"
		// part.
		Client client = new Client(Services.preferences().getUrlBaseServicios() + "/?c=" + action.replace("/", "&a="), values, null,
				foto == null ? null : foto.getPath(), "uploadedfile");
		client.Enviar();
		// The client's parsed answer is cast to JSONObject; callers read nested fields such as
		// login.sesion from it.
		return (JSONObject) client.DatosRespuesta;
	}

	/**
	 * Taps the rate button, sets the stars in the newest dialog, submits with its first Button,
	 * and waits for a toast that must equal the given string resource.
	 */
	private static void rate(UbicacionActivity screen, float stars, int told) throws Exception
	{
		screen.findViewById(R.id.ubicacionBotonValorar).performClick();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		find(dialog, RatingBar.class).setRating(stars);
		// Clearing toasts first means the wait below only ends on the toast this submission shows,
		// not one left from an earlier rating.
		ShadowToast.reset();
		find(dialog, Button.class).performClick();
		AppDriver.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(screen.getString(told), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void companyFromAChatShowsItsOfferCommentsAndRatingAndItsOffersPage() throws Exception
	{
		// Statics are reset before the server starts, so its URLs are written into fresh
		// preferences and not wiped afterwards.
		AppDriver.newProcess();
		server = AppDriver.server();
		int ana = server.addUser("ana", "secreto", "+34611111111", "ana@example.com");
		int bob = server.addUser("bob", "clave", "+34622222222", "bob@example.com");
		int empresa = server.addCompany("Casa Pepe", server.addSector("Restaurantes"), 42.29, -8.72);
		server.setPage(empresa, "https://casapepe.example");
		server.setPage(server.addOffer(empresa, "Menú del día", 12.5), "");
		// The password is sent as its MD5 hash; the session from the answer is used for the next
		// request.
		String sesion = send("Usuarios/login", null, "usuario", "ana", "pwd", Services.Utilidades().md5("secreto")).getJSONObject("login").getString("sesion");
		send("Contactos/BuscarContacto", null, "sesion", sesion, "username", "bob");
		// The session is replaced with the second user's, who comments and sends the message.
		sesion = send("Usuarios/login", null, "usuario", "bob", "pwd", Services.Utilidades().md5("clave")).getJSONObject("login").getString("sesion");
		File foto = File.createTempFile("foto", ".png");
		// A blank 40x30 PNG is enough for the comment image views to get a non-null drawable
		// below.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", foto);
		send("Tokapp/comentarEmpresa", foto, "idUsuario", "" + bob, "idEmpresa", "" + empresa, "textoComentario", "Muy rico");
		// The message's ubicacion field carries the company id; tapping the chat's attachment icon
		// later opens the location screen for it.
		send("Mensajes/enviarMensaje", null, "sesion", sesion, "destinos", "" + ana, "grupo", "0", "mensaje", "Casa Pepe", "tipo_adjunto", "11",
				"ubicacion", "" + empresa);
		// The device stands 1.11 km north of the company.
		LocationManager device = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// 0.01 degrees of latitude north of the company at the same longitude is about 1.11 km,
		// which the screen must show as "1.11Km".
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(42.30);
		here.setLongitude(-8.72);
		// The network provider is enabled before the fix is simulated so the app can use it.
		shadowOf(device).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(device).simulateLocation(here);

		ContactosActivity main = ContactosTest.login("ana", "secreto");
		// Login also downloads the sector catalogue; wait until it holds exactly the one sector
		// and its icon file has content before syncing contacts.
		AppDriver.until(() -> {
			List<SectorModel> sectores = LocalStorageServices.sectores().getSectores();
			return sectores.size() == 1 && sectores.get(0).Sector.equals("Restaurantes") && new File(sectores.get(0).ImagenSector).length() > 0;
		});
		ContactosTest.sync(main);
		((ListView) main.contentView).performItemClick(null, 0, 0);
		Chat chat = AppDriver.opened(Chat.class).get();
		// The attachment icon only shows once the chat's messages are loaded, so the test waits
		// for it before tapping.
		AppDriver.until(() -> chat.findViewById(R.id.chatIconoAdjunto) != null && chat.findViewById(R.id.chatIconoAdjunto).isShown());
		chat.findViewById(R.id.chatIconoAdjunto).performClick();
		UbicacionActivity screen = AppDriver.opened(UbicacionActivity.class).get();

		// The result block, comment block and comment image load asynchronously; all three must be
		// ready before the screen text is read.
		AppDriver.until(() -> screen.findViewById(R.id.ubicacionResultado).isShown() && screen.findViewById(R.id.ubicacionComentario).isShown()
				&& ((ImageView) screen.findViewById(R.id.ivImagenResultados)).getDrawable() != null);
		String shown = AppDriver.describe(screen);
		// Passing the screen text as the message shows everything that was visible when an item is
		// missing.
		assertTrue(shown, shown.contains("Casa Pepe") && shown.contains("Menú del día") && shown.contains("1.11Km") && shown.contains("bob: Muy rico"));
		screen.findViewById(R.id.ubicacionMasComentarios).performClick();
		ListaComentarios comments = AppDriver.opened(ListaComentarios.class).get();
		AppDriver.until(() -> ((ImageView) comments.findViewById(R.id.comentarioImagen)).getDrawable() != null);
		assertTrue(AppDriver.describe(comments).contains("Muy rico"));
		// The server accepts this rating, so the success toast appears and the screen's stars
		// become 4.
		rate(screen, 4, R.string.exitoEnviarValoracion);
		assertEquals(4, ((RatingBar) screen.findViewById(R.id.ubicacionEstrellas)).getRating(), 0);

		screen.findViewById(R.id.ubicacionVerOfertas).performClick();
		// Choosing the first entry of the offers dialog opens a second location screen for that
		// offer.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		UbicacionActivity offer = AppDriver.opened(UbicacionActivity.class).get();
		AppDriver.until(() -> offer.findViewById(R.id.ubicacionEmpresaWeb).isShown()
				&& ((ImageView) offer.findViewById(R.id.ubicacionEmpresaLogo)).getDrawable() != null);
		assertTrue(AppDriver.describe(offer).contains("Menú del día"));
		offer.findViewById(R.id.ubicacionEmpresaWeb).performClick();
		// The web link opens the help screen with the company's page in its url extra.
		assertEquals("https://casapepe.example", AppDriver.opened(Ayuda.class).getIntent().getStringExtra("url"));

		// standing at the company, the device is 0 m away
		here.setLatitude(42.29);
		// Same coordinates as the company, so the distance is zero and must read "0m".
		shadowOf(device).simulateLocation(here);
		// Reopening from the chat builds a new screen that reads the new fix.
		chat.findViewById(R.id.chatIconoAdjunto).performClick();
		UbicacionActivity there = AppDriver.opened(UbicacionActivity.class).get();
		AppDriver.until(() -> there.findViewById(R.id.ubicacionResultado).isShown());
		assertEquals("0m", ((TextView) there.findViewById(R.id.tvDistanciaResultados)).getText().toString());

		server.stop();
		// With the server stopped the rating request cannot succeed, so the offer screen must show
		// the failure toast.
		rate(offer, 3, R.string.falloEnviarValoracion);
	}
}
