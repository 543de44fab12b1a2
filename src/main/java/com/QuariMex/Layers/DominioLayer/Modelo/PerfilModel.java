/*
 * Holds the local user's profile and app settings in public fields. These cover account identity
 * and credentials, push registration state, notification and privacy preferences, app lock, bank
 * response URLs, School and intranet data, and terms versions. The no-argument constructor relies
 * on field initialisers plus four flags set to true. The long constructor sets only account, push,
 * notification, gallery, PIN and bank fields, leaving the rest at their initialised values.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

public class PerfilModel {
	public String claveMail;
	public int intentosClaveMail;
	
	public long ultimaActualizacionContactos;
	public static final int FOTO_WIDTH=140;
	public static final int FOTO_HEIGHT=140;
	
	public String versionActual;
	public String versionMinima;
	public long ultimoPush;
	/**
	 * These three constants are instance fields, not static, so reading them needs a PerfilModel
	 * object; push_state starts at 0, the value of PUSH_STATE_ESTABLE.
	 */
	public final int PUSH_STATE_ESTABLE = 0;
	public final int PUSH_STATE_REGISTRAR = 1;
	public final int PUSH_STATE_QUITAR = 2;
	//Datos de usuario en la red QuariMex

    public int id;
    public String nick;
    public String nombre;
	public long ultimaVez=0;
    public String pwdHash;
    public String foto;
    public String estado;
    public String telefono;
    public String mail;
    public int push_state = 0;
    public String push;
    public int push_caduca;
    public String hash_emoticonos;
    public String hash_sectores;
    public String codigoArea;
    public String pais; 
    public boolean idPublico;
    public boolean descubrir;
    public boolean notificaciones;
    public boolean vistaPreviaMensaje=true;
    public String globalHash;
    public boolean vibracionEnNotificacion = true;
    public boolean sonidoEnNotificacion = true;
    public boolean guardarEnGaleria = true;
    public int bloquearApp = 0;
    public String pwdBloqueo = null;
    public String sonido = null;
    /**
     * These notification and gallery flags default to true in both constructors unless the long
     * constructor's arguments say otherwise.
     */
    public boolean sonido_bici = true;
    // Avisos por e-mail de empresas y personales (se guardan en el servidor)
    public boolean avisosEmailEmpresa = true;
    public boolean avisosEmailPersonal = true;
    public String pin;
    public String urlRespuestaBancoOk;
    public String urlRespuestaBancoFallo;
    
    //Datos School Manager
    public int validado = 0;
    public int sectoresSchoolDescargados = 0;
    public String userSchool = null;
    public String pwdSchool = null;
    public String nombreCentro = null;
    
    //Datos TokApp Manager
    public String centroIntranet;
    public String tokenIntranet;
    
    //Datos EULA
    public int ultimasCondiciones = 1;
    /**
     * ultimasCondiciones starts at 1 and ultimasCondicionesAceptadas at 0, so a fresh profile has
     * the two unequal.
     */
    public int ultimasCondicionesAceptadas = 0;
    public int versionCondiciones = 0;
    public String condicionesLegales = null;
    public int condicionesAceptadas;
    public int versionCondicionesAceptada;
    
    public PerfilModel() {
    	// guardarEnGaleria is already true from its initialiser; idPublico, descubrir and
    	// notificaciones would otherwise start false.
    	this.idPublico = true;
    	this.descubrir = true;
    	this.notificaciones = true;
    	this.guardarEnGaleria = true;
    }
    
    public PerfilModel( int id, String nick, String nombre, String pwdHash, String estado, String telefono, String correo, String push,
    					int push_state, String hash_emoticonos, String hash_sectores, boolean idPublico, boolean descubrir,
    					boolean sonidoEnNotificacion, boolean vibracionEnNotificacion, boolean vistaPreviaMensaje, boolean notificaciones,
    					String globalHash, boolean guardarEnGaleria, String pin, String urlRespuestaBancoFallo, String urlRespuestaBancoOk  ) {
         	this.id = id;
         	this.nick = nick;
         	this.nombre = nombre;
         	this.pwdHash = pwdHash;
         	this.estado = estado;
         	this.telefono = telefono;
         	// The correo argument is stored in mail.
         	this.mail = correo;
         	this.push = push;
         	this.push_state = push_state;
         	this.hash_emoticonos = hash_emoticonos;
         	this.hash_sectores = hash_sectores;
         	this.idPublico = idPublico;
         	this.descubrir = descubrir;
         	this.sonidoEnNotificacion = sonidoEnNotificacion;
         	this.vibracionEnNotificacion = vibracionEnNotificacion;
         	this.vistaPreviaMensaje = vistaPreviaMensaje;
         	this.notificaciones = notificaciones;
         	this.globalHash = globalHash;
         	this.guardarEnGaleria = guardarEnGaleria;
         	this.urlRespuestaBancoFallo = urlRespuestaBancoFallo;
         	this.urlRespuestaBancoOk = urlRespuestaBancoOk;
         	// ultimaVez, codigoArea, pais, the app lock fields, the School, intranet and terms
         	// fields, and the e-mail notice flags are not set here and keep their initial values.
         	this.pin = pin;

    }
}
