package com.QuariMex.Layers.FisicoLayer.WebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import com.QuariMex.Layers.DominioLayer.Contrato.IActionEx;
import com.QuariMex.Layers.DominioLayer.Exception.LoginUsuarioOPwdNoValidosException;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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
		AppDriver.newProcess();
		server = new StubServer();
		Services.preferences().setUrlBaseServicios(server.start());
	}

	@After
	public void stopServer() { server.stop(); }

	// The id the login reports, or the exception it fails with.
	private Object login(String usuario, String pwd) throws Exception
	{
		final Object[] result = new Object[1];
		final CountDownLatch done = new CountDownLatch(1);
		Services.login().Login(usuario, pwd, new IActionEx<Integer>()
		{
			public void Do(Integer id)
			{
				result[0] = id;
				done.countDown();
			}

			public void Error(Exception ex)
			{
				result[0] = ex;
				done.countDown();
			}
		});
		assertTrue("no answer from login", done.await(30, TimeUnit.SECONDS));
		return result[0];
	}

	@Test
	public void seededUserLogsInWithRightPassword() throws Exception
	{
		int id = server.addUser("ana", "secreto", "+34611111111", "ana@example.com");
		assertEquals(id, login("ana", "secreto"));
		PerfilModel perfil = Services.registro().getPerfil();
		assertEquals(id, perfil.id);
		assertEquals("ana", perfil.nick);
		assertEquals(Services.Utilidades().md5("secreto"), perfil.pwdHash);
		assertNotNull(WebServiceServices.Web().getSessionId());
	}

	@Test
	public void wrongPasswordGetsTheLoginScreensError() throws Exception
	{
		server.addUser("ana", "secreto", "+34611111111", "ana@example.com");
		Object result = login("ana", "otra");
		assertTrue("got " + result, result instanceof LoginUsuarioOPwdNoValidosException);
	}
}
