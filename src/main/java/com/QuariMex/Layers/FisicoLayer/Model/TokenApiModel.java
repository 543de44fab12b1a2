/*
 * Holds an API access token, its type and an expiry value.
 */
package com.QuariMex.Layers.FisicoLayer.Model;

public class TokenApiModel {
	public String access_token;

	public String token_type;

	public long expires;
}
