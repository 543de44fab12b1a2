/*
 * Checks login against the StubServer, with a fresh app process and server for each test and one
 * seeded user. A right password must leave the stored profile and the web service session filled;
 * a wrong one must come back as the login error object.
 */
package com.QuariMex.Layers.FisicoLayer.WebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import com.QuariMex.Layers.DominioLayer.Exception.LoginUsuarioOPwdNoValidosException;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.QuariMex.tokappschool.AppDriver;
import stubserver.StubServer;

// Logs in through Services.login() / WebServiceServices.Web() against the stand-in server.
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest
{
	private StubServer server;

	@Before
	public void startServer() throws Exception
	{
		// Called before AppDriver.server(), so each test gets its own process and the server that
		// process hands out.
		AppDriver.newProcess();
		server = AppDriver.server();
	}

	@After
	public void stopServer() { server.stop(); }

	@Test
	public void seededUserLogsInWithRightPassword() throws Exception
	{
		int id = server.addUser("ana", "secreto", "+34611111111", "ana@example.com");
		// On success AppDriver.login hands back the user's id, so it must equal the id the server
		// gave.
		assertEquals(id, AppDriver.login("ana", "secreto"));
		PerfilModel perfil = Services.registro().getPerfil();
		assertEquals(id, perfil.id);
		assertEquals("ana", perfil.nick);
		// The profile keeps the MD5 of the password, not the password itself.
		assertEquals(Services.Utilidades().md5("secreto"), perfil.pwdHash);
		assertNotNull(WebServiceServices.Web().getSessionId());
	}

	@Test
	public void wrongPasswordGetsTheLoginScreensError() throws Exception
	{
		server.addUser("ana", "secreto", "+34611111111", "ana@example.com");
		Object result = AppDriver.login("ana", "otra");
		assertTrue("got " + result, result instanceof LoginUsuarioOPwdNoValidosException);
	}
}
