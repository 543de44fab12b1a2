/*
 * Flattens a MensajeChatModel into public fields for the chat rows and keeps the source model. It
 * looks up the group contact lazily and can render the message as plain text.
 */
package com.QuariMex.Layers.FisicoLayer.Model;

import android.text.Html;

import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatEnvioModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatModel;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;

import java.util.Date;

public class ChatMensajeModel {
  public int mensajeId;
  public Date horaUTC;
  public String mensaje;
  public AdjuntoModel adjunto;
  public boolean entregado;
  public int contactoId;
  public int idGrupo;
  public String nombreRemitente;
  private MensajeChatModel _mensaje;
  private ContactoModel _grupo;

  public ChatMensajeModel(MensajeChatModel mensajeModel) {
    mensajeId = mensajeModel.idMensaje;
    mensaje = mensajeModel.mensaje;
    horaUTC = mensajeModel.momento;

    // Only send models carry a delivered flag; for any other message, entregado stays false.
    if (mensajeModel instanceof MensajeChatEnvioModel) {
      entregado = ((MensajeChatEnvioModel)mensajeModel).entregado;
    }

    adjunto = mensajeModel.adjunto;
    idGrupo = mensajeModel.idGrupo;
    contactoId = mensajeModel.idContacto;
    nombreRemitente = mensajeModel.nombreRemitente;

    _mensaje = mensajeModel;
  }

  public MensajeChatModel getMensaje() {
    return _mensaje;
  }

  public ContactoModel getGrupo() {
    // An idGrupo of 0 means the message is not in a group, so no lookup is made.
    if (idGrupo == 0) {
      return null;
    }

    // The lookup result is cached; if it is null, the lookup runs again on the next call.
    if (_grupo == null) {
      _grupo = LocalStorageServices.contactos().getGrupo(idGrupo);
    }

    return _grupo;
  }

  public String mensajeTextoPlano() {
    // Newlines become <br/> and each <p> becomes two <br/>, so Html.fromHtml keeps the line breaks
    // while dropping the markup; for example, "a\nb" comes out as "a", a newline, then "b".
    String temp = mensaje.replace("\n", "<br/>").replace("<p>", "<br/><br/>");

    return Html.fromHtml(temp).toString();
  }
}
