/*
 * Holds one payment card's display data and gateway token, plus a public slot for the list row
 * that shows it. Only the no-argument constructor marks a card as new; every other constructor
 * leaves _nueva false. The longer constructors chain to shorter ones, then add the provider and
 * the gateway id. Only constructors that take an id set _idTarjeta; the rest keep 0.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Implementacion;

public class TarjetaCredito {

    /**
     * Stays 0 unless an id constructor runs, and it has no setter, so 0 means the card came
     * without an id.
     */
    private int _idTarjeta = 0;
    private String _descripcion;
    private String _token;
    private String _nombreBanco;
    private String _digitosTarjeta;
    /**
     * Set to true only by the no-argument constructor, and it has no setter, so the flag is fixed
     * at construction.
     */
    private boolean _nueva = false;
    private boolean _default = false;
    private String _provider;
    private String _gatewayId;

    /**
     * Public, with no setter, and never assigned inside this class; whatever code displays the
     * card fills it.
     */
    public RVAdapter.CardViewHolder cardView;

    public TarjetaCredito() {
        _nueva = true;
    }

    public TarjetaCredito(int id, String descripcion, String nombreBanco, String token, String digitos, boolean esDefault ) {
        _descripcion = descripcion;
        _nombreBanco = nombreBanco;
        _token = token;
        _digitosTarjeta = digitos;
        _nueva = false;
        _idTarjeta = id;
        // Only the id constructors take the default flag from a parameter. Every other constructor
        // leaves _default false until markAsDefault is called.
        markAsDefault(esDefault);
    }

    public TarjetaCredito(String descripcion, String nombreBanco, String token, String digitos) {
        _descripcion = descripcion;
        _nombreBanco = nombreBanco;
        _token = token;
        _digitosTarjeta = digitos;
        _nueva = false;
        _default = false;
    }

    /**
     * Like the constructor above, for a card of the given payment gateway.
     */
    public TarjetaCredito(String descripcion, String nombreBanco, String token, String digitos, String provider) {
        this(descripcion, nombreBanco, token, digitos);
        _provider = provider;
    }

    /**
     * A card of a gateway that keeps its own user id for the card's owner.
     */
    public TarjetaCredito(String token, String provider, String gatewayId) {
        // Description, bank name and digits stay null and the id stays 0. Only the token, provider
        // and gateway id are set.
        _token = token;
        _provider = provider;
        _gatewayId = gatewayId;
    }

    public TarjetaCredito(int id, String descripcion, String nombreBanco, String token, String digitos, String provider, boolean esDefault) {
        // Chains through the six-argument id constructor, so the id, the fields and the default
        // flag are set before the provider.
        this(id, descripcion, nombreBanco, token, digitos, esDefault);
        _provider = provider;
    }

    public TarjetaCredito(int id, String descripcion, String nombreBanco, String token, String digitos, String provider, String gatewayId, boolean esDefault) {
        this(id, descripcion, nombreBanco, token, digitos, provider, esDefault);
        _gatewayId = gatewayId;
    }

    public String getProvider() {
        return _provider;
    }

    public String getGatewayId() {
        return _gatewayId;
    }

    public String getToken() {
        return _token;
    }

    public String getDescripcion() {
        return _descripcion;
    }

    public String getNombreBanco() {
        return _nombreBanco;
    }

    public String getDigitos() {
        return _digitosTarjeta;
    }

    public int getId() {
        return _idTarjeta;
    }

    public void setDescripcion(String descripcion) {
        _descripcion = descripcion;
    }

    public void setNombreBanco(String nombreBanco) {
        _nombreBanco = nombreBanco;
    }

    public void setDigitos(String digitos) {
        _digitosTarjeta = digitos;
    }

    public void setToken(String token) {
        _token = token;
    }

    public boolean esTarjetaNueva() {
        return _nueva;
    }

    public boolean isDefault() {
        return _default;
    }

    /**
     * Gives the default flag as a number: 1 when marked default, 0 otherwise.
     */
    public int isDefaultInt() {
        return _default ? 1 : 0;
    }

    public void markAsDefault(boolean marcado) {
        _default = marcado;
    }
}
