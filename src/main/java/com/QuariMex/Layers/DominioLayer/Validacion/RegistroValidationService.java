/*
 * Validates registration input by matching each field against a regular expression and throwing a
 * field-specific checked exception on the first mismatch. validaFormularioRegistro chains the
 * private checks, while comprobarNick, the mail and phone checks and validaPwd can also be called
 * on their own. Each check compiles its Pattern anew on every call, and find() with ^ and $
 * anchors tests the whole string.
 */
package com.QuariMex.Layers.DominioLayer.Validacion;

import com.QuariMex.Layers.DominioLayer.Contrato.IRegistroValidationService;
import com.QuariMex.Layers.DominioLayer.Exception.NumeroTelefonoIncorrectoException;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroMailIncorrectoException;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroNickIncorrectoException;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroNombreIncorrectoException;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroPwdDistintasException;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroPwdIncorrectaException;
import com.QuariMex.Layers.DominioLayer.Modelo.DatosRegistroModel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistroValidationService implements IRegistroValidationService {

	/**
	 * Checks run in the order nick, password match, password length, display name, and only the
	 * first failure is thrown.
	 */
	public void validaFormularioRegistro(DatosRegistroModel datosUsuario) 
		throws RegistroPwdDistintasException, RegistroNickIncorrectoException, RegistroPwdIncorrectaException, RegistroNombreIncorrectoException {
		comprobarNick(datosUsuario.nombreUsuario);
		// Runs before the length check, so two differing passwords report
		// RegistroPwdDistintasException even when both are too short; a null pwd or pwd2 throws
		// NullPointerException here.
		if (datosUsuario.pwd.compareTo(datosUsuario.pwd2)!=0) throw new RegistroPwdDistintasException();
		comprobarPwd(datosUsuario.pwd);
		comprobarNombre(datosUsuario.nombreVisible);		
	}
	

	private void comprobarNombre(String nombre)  throws RegistroNombreIncorrectoException{
		Pattern p = Pattern.compile("^.{3,50}$");
		Matcher matcher = p.matcher(nombre); 			
	    if (!matcher.find()) throw new RegistroNombreIncorrectoException();
	}

	private void comprobarPwd(String pwd)  throws RegistroPwdIncorrectaException{
		Pattern p = Pattern.compile("^.{3,20}$");
		Matcher matcher = p.matcher(pwd); 			
	    if (!matcher.find()) throw new RegistroPwdIncorrectaException();
	}

	public void comprobarNick(String nick)  throws RegistroNickIncorrectoException{
		// Accepts 2 to 20 ASCII letters, digits, underscores or hyphens, e.g. "ana_1".
		Pattern p = Pattern.compile("^[a-z0-9A-Z_-]{2,20}$");
		Matcher matcher = p.matcher(nick); 			
	    if (!matcher.find()) throw new RegistroNickIncorrectoException();
	}	
	
	public void validaDireccionMailRegistro(String mail) throws RegistroMailIncorrectoException{
		Pattern p = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
		Matcher matcher = p.matcher(mail); 			
	    if (!matcher.find()) throw new RegistroMailIncorrectoException();		
	}
	
	public void validaTelefono(String tel) throws NumeroTelefonoIncorrectoException{
		Pattern p;
		Matcher matcher; 		
	    // Fewer than nine characters fail without any regex, and exactly nine must all be digits,
	    // e.g. "600123456".
	    if (tel.length()<9) {
	    	throw new NumeroTelefonoIncorrectoException();
	    }else{
	    	if (tel.length()==9) {
	    		p = Pattern.compile("^[0-9]{9}$");
	    		matcher = p.matcher(tel); 			
	    	}else{
	    		// Longer numbers need a leading + or digit, then a digit, then at least eight
	    		// digits, spaces or hyphens, e.g. "+34 600 123 456" passes.
	    		p = Pattern.compile("^[+0-9][0-9][0-9 -]{8,}$");
	    		matcher = p.matcher(tel); 			
	    	}	    		    	
	    }	    
	    if (!matcher.find()) throw new NumeroTelefonoIncorrectoException();
	}
	
	/**
	 * Returns true only for four or more characters, so "abc" gives false.
	 */
	public boolean validaPwd(String password) {
		return password.length() > 3;
	}

}
