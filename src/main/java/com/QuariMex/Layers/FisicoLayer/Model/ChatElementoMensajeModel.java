/*
 * Binds one chat message to a reusable list row and wires the row's taps. setView either reuses
 * the Holder cached in the row's tag or builds one, then sets the text, the time and the delivery
 * mark. The attachment's runtime type then picks an icon, a thumbnail, a reply button or payment
 * controls. Processed text and thumbnails are cached per element, so later rebinds of a recycled
 * row skip that work. Click listeners open the fullscreen image, video, map, reply, history or
 * payment screens, mostly by setting static fields on those activities first, and download pending
 * attachments before opening them. A payment tap fetches the operation on a worker thread and
 * branches on its state; the static fields declared here are shared by every element.
 */
package com.QuariMex.Layers.FisicoLayer.Model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.SpannedString;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoEmpresaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoImagenModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoImagenRespuestaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoOfertaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoPagoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoRespuestaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoUbicacionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoVideoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.EmpresaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.OfertaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.OperacionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.UbicacionModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.Helpers.DetectHtml;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.Layers.FisicoLayer.Phone.Helper.HtmlUtils;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.TarjetaCredito;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;
import com.QuariMex.pulpiandroid.Chat;
import com.QuariMex.ImagenFullscreen;
import com.QuariMex.pulpiandroid.HistoricoPagos;
import com.QuariMex.pulpiandroid.PagoRechazado;
import com.QuariMex.pulpiandroid.RealizarPago;
import com.QuariMex.pulpiandroid.ReproductorVideo;
import com.QuariMex.pulpiandroid.UbicacionActivity;
import com.QuariMex.tokapp.R;
import com.QuariMex.tokappschool.ResponderMensaje;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import core.AppSession;
import model.ProviderInfo;

/**
 * Row model shared by both sides of a conversation; setView and the listeners test this for
 * ChatElementoMiMensajeModel and ChatElementoSuMensajeModel with instanceof to decide which
 * widgets exist and where thumbnails come from.
 */
public abstract class ChatElementoMensajeModel implements IChatElementoModel {
    /**
     * Static, so one value is shared by all elements: ObtenerDatosPagos.doInBackground overwrites
     * it with each operation it fetches.
     */
    public static OperacionModel mOperacion;
    /**
     * Only read in OnPagarClickListener, which dismisses it when it is non-null and showing.
     */
    public ProgressDialog progressDialog;
    /**
     * Static and shared: setView overwrites it on every bind and OnPagarClickListener overwrites
     * it on every payment tap, so it holds whichever holder was touched last.
     */
    public static Holder mensajeHolder;
    /**
     * Set from the tapped message in OnPagarClickListener.onClick and read in its onPostExecute to
     * update the stored attachment type; a later tap on another row replaces it.
     */
    public static int idMensaje;
    public static int estado;
    /**
     * Payment URL of the operation fetched last by ObtenerDatosPagos.
     */
    public static String urlCompuesta;
    /**
     * Thumbnail built once per element; null means setView still has to load it, and a load that
     * throws leaves it null so the next bind tries again.
     */
    private BitmapDrawable _imagen;
    /**
     * Cached result of procesarMensaje; null forces the HTML to be rebuilt from _mensaje.mensaje.
     */
    private String _procesarMensaje;
    private Context _contexto;
    /**
     * Spanned text from the first bind, reused on later binds so emoticons are not parsed again;
     * cleared together with _procesarMensaje by the reply listener.
     */
    private SpannedString _editable = null;
    /**
     * Protected so subclasses can read the message; setView and every listener read attachment and
     * ids from it.
     */
    protected ChatMensajeModel _mensaje;

    /**
     * The context is later cast to Activity by the download listeners and to Chat by the payment
     * listeners, so taps that use those casts need an element built with such an activity.
     */
    public ChatElementoMensajeModel(ChatMensajeModel mensaje, Context contexto) {
        _mensaje = mensaje;
        _contexto = contexto;
    }

    public ChatMensajeModel getMensaje() {
        return _mensaje;
    }

    /**
     * Called for each row the list shows. The first half runs only for a freshly inflated row and
     * caches widget lookups in the tag; the second half runs on every call, because a recycled row
     * still shows the previous message. Every visibility is therefore reset before the attachment
     * branches re-show only what applies. Any exception is logged and swallowed, which can leave
     * the row partly bound.
     */
    @Override
    public void setView(View viewPrincipal, int pos) {
        try {
            Holder holder;
            // A recycled row already carries its Holder in the tag; a newly inflated row returns
            // null here.
            holder = (Holder) viewPrincipal.getTag();
            // For a new row this stores null, since the holder is only created below.
            mensajeHolder = holder;
            // si el tag es null
            if (holder == null) {
                // iniciamos las variables del holder
                holder = new Holder();

                // buscamos los views que vamos a setear
                holder.mensaje = new EmotiTextView((TextView) viewPrincipal.findViewById(R.id.chatMensaje));
                // Makes URLs inside the message clickable; procesarMensaje wraps plain URLs in
                // anchors for this.
                holder.mensaje.habilitarLinks();
                holder.hora = (TextView) viewPrincipal.findViewById(R.id.chatHora);
                // Only own rows look up the delivery mark, so holder.entregado stays null on other
                // rows.
                if (this instanceof ChatElementoMiMensajeModel)
                    holder.entregado = (ImageView) viewPrincipal.findViewById(R.id.chatEntregado);
                // Download, payment and progress widgets exist only on rows of the other party; on
                // own rows these Holder fields stay null, which the null checks further down rely
                // on.
                if (this instanceof ChatElementoSuMensajeModel) {
                    holder.pBar = (ProgressBar) viewPrincipal.findViewById(R.id.progressBar1);
                    holder.descargar = (Button) viewPrincipal.findViewById(R.id.botonDescargar);
                    holder.pagar = (Button) viewPrincipal.findViewById(R.id.botonPagar);
                    holder.pagoPendiente = (TextView) viewPrincipal.findViewById(R.id.textoPagoPendiente);
                    holder.pagoCompletado = (TextView) viewPrincipal.findViewById(R.id.textoPagoCompletado);
                    holder.pagoRechazado = (TextView) viewPrincipal.findViewById(R.id.textoPagoRechazado);
                    holder.cargaPago = (ProgressBar) viewPrincipal.findViewById(R.id.cargaOperacion);
                    // Tints the payment spinner white with SRC_IN so it shows on the coloured
                    // button background.
                    holder.cargaPago.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
                    //Repositorio de iconos y pintado de los iconos
                    Drawable pago = getIcon(R.drawable.ic_payment_white);
                    Drawable ok = getIcon(R.drawable.ic_tick_green);
                    Drawable cancelado = getIcon(R.drawable.ic_times_red);
                    Drawable recibo = getIcon(R.drawable.ic_receipt);
                    holder.pagoCompletado.setCompoundDrawablesWithIntrinsicBounds(ok, null, null, null);
                    holder.pagoRechazado.setCompoundDrawablesWithIntrinsicBounds(cancelado, null, null, null);
                    holder.pagoPendiente.setCompoundDrawablesWithIntrinsicBounds(cancelado, null, null, null);
                    holder.pagar.setCompoundDrawablesWithIntrinsicBounds(recibo, null, null, null);
                    // On API 17 and later the relative call replaces the left icons set just
                    // above, so there pagoPendiente shows recibo and pagar shows pago.
                    if (Build.VERSION.SDK_INT >= 17) {
                        holder.pagoCompletado.setCompoundDrawablesRelativeWithIntrinsicBounds(ok, null, null, null);
                        holder.pagoRechazado.setCompoundDrawablesRelativeWithIntrinsicBounds(cancelado, null, null, null);
                        holder.pagoPendiente.setCompoundDrawablesRelativeWithIntrinsicBounds(recibo, null, null, null);
                        holder.pagar.setCompoundDrawablesRelativeWithIntrinsicBounds(pago, null, null, null);
                    }

                }

                holder.adjunto = (ImageView) viewPrincipal.findViewById(R.id.chatIconoAdjunto);

                // Caches the holder so later binds of this recycled row skip every findViewById
                // above.
                viewPrincipal.setTag(holder);
            }

            // Asignamos los valores a los datos del holder
            holder.position = pos;
            // asignamos el mensaje con smiles
            if (_editable == null) {

                // First bind of this element: processes the text into HTML and keeps the resulting
                // spans; later binds take the else branch and reuse _editable directly.
                holder.mensaje.setTextConEmoticonos(this.procesarMensaje());
                _editable = holder.mensaje.getText();
            } else {
                holder.mensaje.setEditable(_editable);
            }
            // mostramos la hora del mensaje
            String hora = "...";
            // Until the message has both a time and a nonzero mensajeId, the row shows "..."
            // instead of a relative time.
            if (_mensaje.horaUTC != null && _mensaje.mensajeId != 0) {
                hora = (String) textoHora(_mensaje.horaUTC);
            }
            // In a group chat (idGrupo not 0), rows of the other party append the sender, giving
            // for example "<time> - <nombreRemitente>".
            if (this instanceof ChatElementoSuMensajeModel) {
                if (_mensaje.idGrupo != 0) {
                    hora += " - " + _mensaje.nombreRemitente;
                }
            }
            // Holds the time text built above, with the sender name added on group rows.
            holder.hora.setText(hora);
            // si es nuestro mensaje muestro una tilde cuando le
            // llega a quien se lo mandamos
            if (this instanceof ChatElementoMiMensajeModel) {

                // The tick shows only once the element's entregado flag is true; it is hidden
                // otherwise, because the recycled row may still show the previous tick.
                if (((ChatElementoMiMensajeModel) this).entregado) {
                    holder.entregado.setVisibility(View.VISIBLE);
                } else {
                    holder.entregado.setVisibility(View.GONE);
                }
            }
            // si tiene una imagen adjunta
            holder.adjunto.setVisibility(View.GONE);
            //Quitar botones de descarga para los mensajes
            if (this instanceof ChatElementoSuMensajeModel) {
                // All five widgets are hidden on every bind; the attachment branches below make
                // visible only the ones that apply, so an unknown payment type shows none of them.
                holder.descargar.setVisibility(View.GONE);
                holder.pagar.setVisibility(View.GONE);
                holder.pagoPendiente.setVisibility(View.GONE);
                holder.pagoCompletado.setVisibility(View.GONE);
                holder.pagoRechazado.setVisibility(View.GONE);
            }
            // The attachment tests are separate ifs, not an else-if chain: if one of these
            // attachment classes extends another one tested here, both blocks run in order.
            if (_mensaje.adjunto instanceof AdjuntoUbicacionModel) {
                holder.adjunto.setImageResource(R.drawable.icono_localizador);
                holder.adjunto.setVisibility(View.VISIBLE);
                // pagar is null on own rows, hence the guard.
                if (holder.pagar != null) holder.pagar.setVisibility(View.GONE);

                holder.adjunto.setOnClickListener(new OnUbicacionClickListener());
            }
            if (_mensaje.adjunto instanceof AdjuntoOfertaModel) {
                holder.adjunto.setImageResource(R.drawable.marcador_oferta);
                holder.adjunto.setVisibility(View.VISIBLE);
                if (holder.pagar != null) holder.pagar.setVisibility(View.GONE);

                holder.adjunto.setOnClickListener(new OnOfertaClickListener());
            }
            if (_mensaje.adjunto instanceof AdjuntoEmpresaModel) {


                holder.adjunto.setImageResource(R.drawable.marcador);
                holder.adjunto.setVisibility(View.VISIBLE);
                if (holder.pagar != null) holder.pagar.setVisibility(View.GONE);

                holder.adjunto.setOnClickListener(new OnEmpresaClickListener());
            }

            // Own rows have no reply or payment buttons: holder.descargar and holder.pagar are null.
            if (_mensaje.adjunto instanceof AdjuntoRespuestaModel && holder.descargar != null) {
                //mostrar texto del adjunto
                holder.descargar.setText(R.string.responder);
                // descargar doubles as the reply button here; it is null on own rows, which the
                // condition above excludes.
                holder.descargar.setVisibility(View.VISIBLE);
                holder.pagar.setVisibility(View.GONE);

                holder.descargar.setOnClickListener(new OnResponderClickListener(holder));
            }
            /*gestion de pagos*/
            if (_mensaje.adjunto instanceof AdjuntoPagoModel) {
                //Ocultar botón descarga que aparece en pantalla en el emisor
                if (holder.descargar != null) holder.descargar.setVisibility(View.GONE);
                // The payment attachment's getTipo drives the layout below: 23 shows the pending
                // text and the pay button, 24 the accepted text and the history button, 25 the
                // rejected text.
                AdjuntoPagoModel pago = (AdjuntoPagoModel) _mensaje.adjunto;
                //Quitamos del mensaje la url del pago web
                if (pago.urlPagoWeb != null) {
                    // Works on the raw message, not the processed HTML, and overwrites the text
                    // set earlier in this bind. For example "Pay now\n\n<urlPagoWeb>" becomes "Pay
                    // now".
                    String mensaje = _mensaje.mensaje.replace("\n\n" + pago.urlPagoWeb, "");
                    holder.mensaje.setTextConEmoticonos(mensaje);
                }
                String operacion = null;

                //Gestionamos el tipo que mostaremos en el mensaje
                if (holder.pagar != null) switch (pago.getTipo()) {
                    // The pay button opens OnPagarClickListener, which fetches the operation again
                    // before deciding what to show.
                    case 23:
                        operacion = _contexto.getString(R.string.managePayment);
                        holder.pagar.setText(operacion);
                        holder.pagar.setVisibility(View.VISIBLE);
                        holder.pagar.setOnClickListener(new OnPagarClickListener(holder));
                        holder.pagoPendiente.setText(_contexto.getString(R.string.paymentPending, pago.importe));
                        holder.pagoPendiente.setVisibility(View.VISIBLE);
                        holder.pagoCompletado.setVisibility(View.GONE);
                        holder.pagoRechazado.setVisibility(View.GONE);
                        break;
                    // Once a payment is accepted the button switches to showing the payment
                    // history.
                    case 24:
                        operacion = _contexto.getString(R.string.verPagos);
                        holder.pagar.setText(operacion);
                        holder.pagar.setOnClickListener(new OnVerPagosClickListener(holder));
                        String importe = pago.importe;
                        String concepto = pago.concepto;
                        // With no amount the accepted text stays hidden, and pagar keeps the GONE
                        // set at the start of the bind.
                        if (importe != null && !importe.isEmpty()) {
                            holder.pagoCompletado.setText(_contexto.getString(R.string.paymentAcceptedMessage, pago.importe, pago.concepto));
                            holder.pagoCompletado.setVisibility(View.VISIBLE);
                            holder.pagar.setVisibility(View.VISIBLE);
                        } else
                            holder.pagoCompletado.setVisibility(View.GONE);
                        holder.pagoPendiente.setVisibility(View.GONE);
                        holder.pagoRechazado.setVisibility(View.GONE);
                        break;
                    // Rejected payments show only the rejected text and no button.
                    case 25:
                        holder.pagar.setVisibility(View.GONE);
                        holder.pagoCompletado.setVisibility(View.GONE);
                        holder.pagoPendiente.setVisibility(View.GONE);
                        holder.pagoRechazado.setVisibility(View.VISIBLE);
                        break;
                }
            }
            // Image attachment: the thumbnail is built on the first bind only; later binds reuse
            // _imagen.
            if (_mensaje.adjunto instanceof AdjuntoImagenModel) {
                if (_imagen == null) {
                    //Miramos si la imagen tiene miniatura

                    if (this instanceof ChatElementoSuMensajeModel) {
                        // Rows of the other party build the thumbnail from the message's miniatura
                        // path; own rows use the attachment's local uri instead.
                        try {
                            File f = new File(getMensaje().getMensaje().miniatura);
                            final int ancho = 600;
                            // Scales the file to a 600-wide bitmap before wrapping it in a
                            // drawable, so the full image never reaches the row.
                            Bitmap bmp = PhoneServices.image().shrinkBitmap(f, ancho, 0);
                            _imagen = new BitmapDrawable(ApplicationService.getAppContext().getResources(), bmp);
                            setThumbImagen(holder);
                        } catch (Exception ex) {
                            Services.logger().registrarExcepcion(ex);
                        }
                    } else {
                        //Miramos si la imagen tiene miniatura
                        try {
                            // Own images read the local file the attachment points to.
                            File f = new File(((AdjuntoImagenModel) _mensaje.adjunto).uri);
                            try {
                                final int ancho = 600;
                                Bitmap bmp = PhoneServices.image().shrinkBitmap(f, ancho, 0);
                                _imagen = new BitmapDrawable(ApplicationService.getAppContext().getResources(), bmp);
                                setThumbImagen(holder);
                            } catch (final FileNotFoundException ex) {
                                Services.logger().registrarExcepcion(ex);
                            }
                        } catch (Exception ex) {
                            Services.logger().registrarExcepcion(ex);
                        }
                    }
                } else {

                    //guardarsla en la Variable
                    setThumbImagen(holder);
                }
            }
            // Video attachment: same caching as images, but the thumbnail goes through
            // setThumbVideo, which adds the download button.
            if (_mensaje.adjunto instanceof AdjuntoVideoModel) {
                if (_imagen == null) {
                    if (this instanceof ChatElementoSuMensajeModel) {
                        try {
                            File f = new File(getMensaje().getMensaje().miniatura);
                            final int ancho = 600;
                            Bitmap bmp = PhoneServices.image().shrinkBitmap(f, ancho, 0);
                            _imagen = new BitmapDrawable(ApplicationService.getAppContext().getResources(), bmp);
                            setThumbVideo(holder);
                        } catch (Exception ex) {
                            Services.logger().registrarExcepcion(ex);
                        }
                    } else {
                        // generamos la miniatura a partir del video
                        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(((AdjuntoVideoModel) _mensaje.adjunto).uri, MediaStore.Video.Thumbnails.MICRO_KIND);
                        _imagen = new BitmapDrawable(ApplicationService.getAppContext().getResources(), thumb);
                        setThumbVideo(holder);
                    }
                } else {
                    setThumbVideo(holder);
                }
            }
            // An image that is also a reply gets both the reply button (other party's rows only)
            // and a thumbnail.
            if (_mensaje.adjunto instanceof AdjuntoImagenRespuestaModel) {
                //mostrar texto del adjunto
                if (holder.descargar != null) {
                    holder.descargar.setText(R.string.responder);
                    holder.descargar.setVisibility(View.VISIBLE);
                    holder.pagar.setVisibility(View.GONE);

                    holder.descargar.setOnClickListener(new OnResponderClickListener(holder));
                }

                // Same thumbnail loading as plain images, except own rows read the attachment's
                // ubicacion field instead of uri.
                if (_imagen == null) {
                    //Miramos si la imagen tiene miniatura


                    if (this instanceof ChatElementoSuMensajeModel) {
                        try {
                            File f = new File(getMensaje().getMensaje().miniatura);
                            final int ancho = 600;
                            Bitmap bmp = PhoneServices.image().shrinkBitmap(f, ancho, 0);
                            _imagen = new BitmapDrawable(ApplicationService.getAppContext().getResources(), bmp);
                            setThumbImagen(holder);
                        } catch (Exception ex) {
                            Services.logger().registrarExcepcion(ex);
                        }
                    } else {
                        //Miramos si la imagen tiene miniatura
                        try {
                            // For this attachment type the local path is stored in ubicacion.
                            File f = new File(((AdjuntoImagenRespuestaModel) _mensaje.adjunto).ubicacion);
                            try {
                                final int ancho = 600;
                                Bitmap bmp = PhoneServices.image().shrinkBitmap(f, ancho, 0);
                                _imagen = new BitmapDrawable(ApplicationService.getAppContext().getResources(), bmp);
                                setThumbImagen(holder);
                            } catch (final FileNotFoundException ex) {
                                Services.logger().registrarExcepcion(ex);
                            }
                        } catch (Exception ex) {
                            Services.logger().registrarExcepcion(ex);
                        }
                    }
                } else {

                    //guardarsla en la Variable
                    setThumbImagen(holder);
                }
            }
        } catch (Exception ex) {
            // Any failure while binding ends here, so one bad attachment does not break the whole
            // list.
            Services.logger().registrarExcepcion(ex);
        }
    }

    /**
     * Shows _imagen at up to 200 by 120 pixels and opens it fullscreen on tap via
     * OnImagenClickListener.
     */
    private void setImagen(Holder holder) {

        holder.adjunto.setAdjustViewBounds(true);
        holder.adjunto.setMaxHeight(120);
        holder.adjunto.setMaxWidth(200);
        holder.adjunto.setImageDrawable(_imagen);
        holder.adjunto.setVisibility(View.VISIBLE);
        holder.adjunto.setOnClickListener(new OnImagenClickListener());
    }

    /**
     * Caps the video thumbnail at 400 wide. On rows of the other party the download button appears
     * only while adjunto_descargado holds a reference, and there it must not be null, or length()
     * throws into setView's catch.
     */
    private void setThumbVideo(Holder holder) {
        holder.adjunto.setAdjustViewBounds(true);
        holder.adjunto.setMaxWidth(400);
        holder.adjunto.setImageDrawable(_imagen);
        holder.adjunto.setVisibility(View.VISIBLE);
        if (this instanceof ChatElementoSuMensajeModel) {
            // A non-empty adjunto_descargado means the video is still on the server; the download
            // listener is attached either way.
            if (_mensaje.getMensaje().adjunto_descargado.length() != 0)
                holder.descargar.setVisibility(View.VISIBLE);
            holder.descargar.setOnClickListener(new OnDescargarClickListener(holder));
        }
        holder.adjunto.setOnClickListener(new OnVideoClickListener(holder));
    }

    /**
     * Image thumbnails are capped at 800 by 900 pixels while keeping their aspect ratio; a tap
     * opens or downloads the image.
     */
    private void setThumbImagen(Holder holder) {
        holder.adjunto.setAdjustViewBounds(true);
        holder.adjunto.setMaxWidth(800);
        holder.adjunto.setMaxHeight(900);
        holder.adjunto.setImageDrawable(_imagen);
        holder.adjunto.setVisibility(View.VISIBLE);
        holder.adjunto.setOnClickListener(new OnImagenAdjuntaClickListener(holder));
    }

    /**
     * Turns the raw message into display HTML once and caches it in _procesarMensaje: HTML keeps
     * its tags, plain text is escaped, then bare URLs become anchors, a link artefact is cleaned
     * up, and smileys are swapped for emoticons.
     */
    private String procesarMensaje() {
        // SI no esta procesado, lo procesamos
        if (_procesarMensaje == null) {
            // obtenemos el texto
            String texto = this._mensaje.mensaje;
            // detectamos si el texto es html
            if (DetectHtml.isHtml(texto)) {
                // Text that is already HTML keeps its tags; newlines turn into spaces, since HTML
                // ignores them anyway.
                texto = texto.replaceAll("\n", " ");
            } else {
                // no es html: escapo el texto y reemplazo \n con <br/>
                texto = escaparHtml(texto).replace("\n", " <br />");
            }
            // detectamos si el texto contiene un link
            if (!texto.contains("<a")) {
                // Ponemos la expresion comun para
                // esta solo para mailto:
                String expresionComun = "(\\A|\\s|\\W)((http|https|ftp|mailto):\\S+)(\\s|\\z)";
                // Wraps each bare URL with an http, https, ftp or mailto scheme in an anchor,
                // keeping the characters around it. The space that escaparHtml puts before each
                // "<br />" lets a URL at the end of a line stop at whitespace instead of
                // swallowing "<br". For example " x:..." with scheme x becomes " <a
                // href="x:...">x:...</a>".
                texto = texto.replaceAll(expresionComun, "$1<a href=\"$2\">$2</a>$4");
            }

            // soluciono problemas de los libs para links
            if (texto.contains("http")) {
                // In HTML text, a URL right before a closing paragraph tag is matched up to the
                // tag, giving href="<url></p>"; this replace turns it back into href="<url>".
                texto = texto.replace("</p>\"", "\"");
            }

            // remplazo smileys con emoticonos
            texto = PhoneServices.emoticonos().parseEmoticonos(texto);

            // Cached until OnResponderClickListener clears it.
            _procesarMensaje = texto;
        }

        return _procesarMensaje;
    }

    private String escaparHtml(String texto) {
        // Escapes the plain text so its characters are not read as markup.
        String nuevo = HtmlUtils.escapeHtml(texto);

        // restauro los enters
        nuevo = nuevo.replace("&#10;", " <br />");

        // Whether escapeHtml kept newlines or encoded them as &#10;, they end up as " <br />",
        // matching the replace in procesarMensaje.
        return nuevo;
    }


    /**
     * AppCompatResources also loads vector drawables on older API levels.
     */
    private Drawable getIcon(int res) {
        return AppCompatResources.getDrawable(_contexto, res);
    }

    // devuelve el texto a mostrar de la hora
    private CharSequence textoHora(Date horaUTC) {
        // Age in whole seconds from ApplicationService.getNow to the message time. Under 60 s it
        // returns a fixed text; under 60 minutes the "#" in the minutes template becomes the
        // count; older messages show their clock time. For example, 150 s gives minutos 2, so "#"
        // becomes "2". A message time ahead of now gives a negative age and takes the first
        // branch.
        Date actualUTC = ApplicationService.getNow();
        // calculo los segundos de antiguedad del mensaje
        final int segundos = (int) ((actualUTC.getTime() - horaUTC.getTime()) / 1000);
        // Integer division drops the remainder, so 119 s still counts as 1 minute.
        final int minutos = segundos / 60;

        if (segundos < 60) {
            // menos de un minuto
            return ApplicationService.getAppContext()
                    .getText(R.string.plantillaTiempoSegundos);
        } else if (minutos < 60) {
            // segundos entre un minuto y 1 hora
            String plantilla = (String) ApplicationService.getAppContext()
                    .getText(R.string.plantillaTiempoMinutos);
            // Relies on the plantillaTiempoMinutos resource containing "#" where the number goes.
            return plantilla.replace("#", minutos + "");
        } else {
            // minutos mayores a una hora
            return DateFormat.getTimeFormat(ApplicationService.getAppContext()).format(_mensaje.horaUTC);
        }
    }

    // cache de los controles del listado
    public class Holder {
        /**
         * Filled in setView: entregado exists only on own rows, and pBar, descargar and the
         * payment widgets only on rows of the other party; whatever does not apply stays null.
         */
        EmotiTextView mensaje;
        TextView hora;
        ImageView entregado;
        ImageView adjunto;
        ProgressBar pBar;
        /**
         * Used both as the download button (videos) and the reply button (reply attachments).
         */
        public Button descargar;
        public Button pagar;
        public TextView pagoPendiente, pagoCompletado, pagoRechazado;
        public ProgressBar cargaPago;
        /**
         * Updated on every bind, since a recycled row moves between positions.
         */
        public int position;
    }

    // OnClickListener para ir al activity que muestra una imagen
    private class OnImagenClickListener implements View.OnClickListener {

        /**
         * Attached only by setImagen; the cast assumes the attachment is an AdjuntoImagenModel.
         */
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // ImagenFullscreen reads its image from this static field, so it must be set before
            // startActivity.
            ImagenFullscreen.uri = ((AdjuntoImagenModel) _mensaje.adjunto).uri;
            // Uses the element's context, so the viewer starts from the activity that built this
            // element.
            intent.setClass(_contexto, ImagenFullscreen.class);
            _contexto.startActivity(intent);
        }

    }

    // OnClickListener para ir al activity que muestra una imagen
    private class OnImagenAdjuntaClickListener implements View.OnClickListener {

        /**
         * Holder of the row the listener was attached to; its progress bar and button are toggled
         * during the download.
         */
        private Holder _holder;

        /**
         * setThumbImagen creates a new listener on each bind, so the holder always matches the row
         * currently showing this element.
         */
        public OnImagenAdjuntaClickListener(Holder holder) {
            _holder = holder;
        }

        /**
         * Opens the image at once when it is local, otherwise downloads it first and then opens
         * it.
         */
        @Override
        public void onClick(View v) {
            // A null or empty adjunto_descargado means the file is already local; any other value
            // is the server reference passed to the download.
            if (_mensaje.getMensaje().adjunto_descargado == null || _mensaje.getMensaje().adjunto_descargado.length() == 0) {
                //la imagen ya fue descargada
                Intent intent = new Intent();
                // Reply images keep their path in ubicacion, plain images in uri.
                ImagenFullscreen.uri = _mensaje.adjunto instanceof AdjuntoImagenRespuestaModel ? ((AdjuntoImagenRespuestaModel) _mensaje.adjunto).ubicacion : ((AdjuntoImagenModel) _mensaje.adjunto).uri;
                intent.setClass(_contexto, ImagenFullscreen.class);
                _contexto.startActivity(intent);
            } else {
                //descargar la imagen
                _holder.pBar.setVisibility(View.VISIBLE);
                // While downloading, the spinner replaces the download button; failure swaps them
                // back so the user can retry.
                _holder.descargar.setVisibility(View.GONE);
                String identificador;
                // Builds the identifier passed with the download: in a one-to-one chat "0" is
                // followed by the contact id, for example idContacto 57 gives "057"; in a group
                // "2" is followed by the group id, for example idGrupo 12 gives "212".
                if (_mensaje.idGrupo == 0)
                    identificador = _mensaje.idGrupo + "" + _mensaje.getMensaje().idContacto;
                else
                    identificador = "2" + _mensaje.idGrupo;
                // The callback receives the local path of the file; an empty string means the
                // download failed.
                WebServiceServices.Web().descargarImagenAdjuntaAsync(_mensaje.getMensaje().adjunto_descargado, _mensaje.getMensaje().idMensaje, identificador, new IAction<String>() {
                    @Override
                    public void Do(String uri) {
                        // On success adjunto_descargado is emptied, so the next tap takes the
                        // direct branch above, and the new path is stored in the matching
                        // attachment field.
                        if (uri.length() != 0) {
                            //limpiar el texto de descarga para indicar que ya fue descargada
                            _mensaje.getMensaje().adjunto_descargado = "";
                            // The type check must match the one in the direct branch, so the path
                            // lands in the field that branch reads later.
                            if (_mensaje.adjunto instanceof AdjuntoImagenRespuestaModel)
                                ((AdjuntoImagenRespuestaModel) _mensaje.adjunto).ubicacion = uri;
                            else
                                ((AdjuntoImagenModel) _mensaje.adjunto).uri = uri;
                            // Opens the viewer on the freshly downloaded path.
                            Intent intent = new Intent();
                            ImagenFullscreen.uri = uri;
                            intent.setClass(_contexto, ImagenFullscreen.class);
                            _contexto.startActivity(intent);
                            ((Activity) _contexto).runOnUiThread(new Runnable() {
                                // Row widgets are changed only through runOnUiThread, which needs
                                // _contexto to be an Activity.
                                @Override
                                public void run() {
                                    _holder.pBar.setVisibility(View.GONE);
                                }
                            });

                        } else {
                            ((Activity) _contexto).runOnUiThread(new Runnable() {
                                // Failure path: stops the spinner and shows the download button
                                // again so the user can retry.
                                @Override
                                public void run() {
                                    _holder.pBar.setVisibility(View.GONE);
                                    _holder.descargar.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                });
            }

        }

    }

    // OnClickListener para ir al activity que muestra un video
    private class OnVideoClickListener implements View.OnClickListener {

        /**
         * Holder of the row this listener belongs to; setThumbVideo rebinds it on every bind.
         */
        private Holder _holder;

        public OnVideoClickListener(Holder holder) {
            _holder = holder;
        }

        /**
         * Same flow as the image listener, but for videos and without an identifier argument.
         */
        @Override
        public void onClick(View v) {
            // A null or empty adjunto_descargado means the video is already local.
            if (_mensaje.getMensaje().adjunto_descargado == null || _mensaje.getMensaje().adjunto_descargado.length() == 0) {
                //el video ya fue descargado
                Intent intent = new Intent();
                // ReproductorVideo reads the video from this static field, so it is set before the
                // activity starts.
                ReproductorVideo.uri = ((AdjuntoVideoModel) _mensaje.adjunto).uri;
                intent.setClass(_contexto, ReproductorVideo.class);
                _contexto.startActivity(intent);
            } else {
                //Descargar el video
                _holder.pBar.setVisibility(View.VISIBLE);
                // Spinner and download button swap places during the download, as for images.
                _holder.descargar.setVisibility(View.GONE);
                // The callback gets the local path, or an empty string on failure.
                WebServiceServices.Web().descargarVideoAdjuntoAsync(_mensaje.getMensaje().adjunto_descargado, _mensaje.getMensaje().idMensaje, new IAction<String>() {
                    @Override
                    public void Do(String uri) {
                        // On success the pending reference is cleared and the attachment now
                        // points at the local file, so later taps play it directly.
                        if (uri.length() != 0) {
                            //limpiar el texto de descarga para indicar que ya fue descargada
                            _mensaje.getMensaje().adjunto_descargado = "";
                            Intent intent = new Intent();
                            ((AdjuntoVideoModel) _mensaje.adjunto).uri = uri;
                            ReproductorVideo.uri = ((AdjuntoVideoModel) _mensaje.adjunto).uri;
                            intent.setClass(_contexto, ReproductorVideo.class);
                            _contexto.startActivity(intent);
                            ((Activity) _contexto).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _holder.pBar.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            ((Activity) _contexto).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _holder.pBar.setVisibility(View.GONE);
                                    _holder.descargar.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                });
            }
        }

    }

    // OnClickListener para ir al activity que muestra una imagen
    private class OnDescargarImagenClickListener implements View.OnClickListener {

        /**
         * Holder whose spinner and download button this listener toggles.
         */
        private Holder _holder;

        public OnDescargarImagenClickListener(Holder holder) {
            _holder = holder;
        }

        /**
         * Starts the download without first checking whether the image is local; on success both
         * the spinner and the button stay hidden.
         */
        @Override
        public void onClick(View v) {
            //Descargar imagen
            _holder.pBar.setVisibility(View.VISIBLE);
            _holder.descargar.setVisibility(View.GONE);
            // Identifier built as in OnImagenAdjuntaClickListener: "0" plus the contact id for a
            // direct chat, "2" plus the group id for a group.
            String identificador;
            if (_mensaje.idGrupo == 0)
                identificador = _mensaje.idGrupo + "" + _mensaje.getMensaje().idContacto;
            else
                identificador = "2" + _mensaje.idGrupo;
            // The callback gets the downloaded path; only an exact empty string is treated as
            // failure here.
            WebServiceServices.Web().descargarImagenAdjuntaAsync(_mensaje.getMensaje().adjunto_descargado, _mensaje.getMensaje().idMensaje, identificador, new IAction<String>() {
                @Override
                public void Do(String uri) {
                    // Success stores the path, clears the pending reference and opens the
                    // fullscreen viewer.
                    if (!"".equals(uri)) {
                        //limpiar el texto de descarga para indicar que ya fue descargada
                        _mensaje.getMensaje().adjunto_descargado = "";
                        ((AdjuntoImagenModel) _mensaje.adjunto).uri = uri;
                        Intent intent = new Intent();
                        ImagenFullscreen.uri = ((AdjuntoImagenModel) _mensaje.adjunto).uri;
                        intent.setClass(_contexto, ImagenFullscreen.class);
                        _contexto.startActivity(intent);
                        ((Activity) _contexto).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _holder.pBar.setVisibility(View.GONE);
                                _holder.descargar.setVisibility(View.GONE);
                            }
                        });

                    } else {
                        ((Activity) _contexto).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _holder.pBar.setVisibility(View.GONE);
                                _holder.descargar.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            });
        }

    }

    // OnClickListener para ir al activity que muestra un video
    private class OnDescargarClickListener implements View.OnClickListener {

        /**
         * Holder whose spinner and download button this listener toggles.
         */
        private Holder _holder;

        public OnDescargarClickListener(Holder holder) {
            _holder = holder;
        }

        /**
         * Attached to the download button by setThumbVideo; downloads the video, then plays it.
         */
        @Override
        public void onClick(View v) {
            //Descargar videos
            _holder.pBar.setVisibility(View.VISIBLE);
            // The spinner replaces the button while the download runs.
            _holder.descargar.setVisibility(View.GONE);
            // Same download call as in OnVideoClickListener, started here from the button instead
            // of the thumbnail.
            WebServiceServices.Web().descargarVideoAdjuntoAsync(_mensaje.getMensaje().adjunto_descargado, _mensaje.getMensaje().idMensaje, new IAction<String>() {
                @Override
                public void Do(String uri) {
                    // Success stores the path, clears the pending reference and opens the player;
                    // an empty path restores the button for a retry.
                    if (!"".equals(uri)) {
                        Intent intent = new Intent();
                        //limpiar el texto de descarga para indicar que ya fue descargada
                        _mensaje.getMensaje().adjunto_descargado = "";
                        ((AdjuntoVideoModel) _mensaje.adjunto).uri = uri;
                        ReproductorVideo.uri = uri;
                        intent.setClass(_contexto, ReproductorVideo.class);
                        _contexto.startActivity(intent);
                        ((Activity) _contexto).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _holder.pBar.setVisibility(View.GONE);
                                _holder.descargar.setVisibility(View.GONE);
                            }
                        });

                    } else {
                        ((Activity) _contexto).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _holder.pBar.setVisibility(View.GONE);
                                _holder.descargar.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            });
        }

    }

    // OnClickListener para abrir la pantalla de responder
    private class OnResponderClickListener implements View.OnClickListener {

        /**
         * Holder handed to ResponderMensaje so it can reach this row.
         */
        private Holder _holder;

        /**
         * Private; only setView creates it, for reply attachments.
         */
        private OnResponderClickListener(Holder holder) {
            _holder = holder;
        }

        /**
         * Hands the message, context and holder to ResponderMensaje through its static fields,
         * then opens it.
         */
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // These static fields must be set before startActivity, because they are how the reply
            // screen gets its data.
            ResponderMensaje.mensaje = _mensaje;
            ResponderMensaje.contexto = _contexto;
            ResponderMensaje.holder = _holder;
            intent.setClass(_contexto, ResponderMensaje.class);
            _contexto.startActivity(intent);
            //ocultar el botón de responder y forzar el reprocesado del mensaje
            _holder.descargar.setVisibility(View.GONE);
            // Clearing both caches makes the next setView rebuild the text from _mensaje.mensaje,
            // so changes made to the message through the reply screen show up on the next bind.
            _editable = null;
            _procesarMensaje = null;
        }

    }

    // OnClickListener para ir al visor de ubicacion
    private class OnUbicacionClickListener implements View.OnClickListener {

        /**
         * Opens the map at the position stored in the location attachment.
         */
        @Override
        public void onClick(View v) {
            AdjuntoUbicacionModel ubicacionAdjunta = ((AdjuntoUbicacionModel) _mensaje.adjunto);
            // The context is passed so the map can be started from the current activity.
            PhoneServices.geo().abrirMapa(ubicacionAdjunta.posicion, _contexto);
        }

    }

    /**
     * Opens the payment history marked as coming from the chat.
     */
    private class OnVerPagosClickListener extends Activity implements View.OnClickListener {
        private Holder _holder;

        /**
         * The holder is stored but onClick does not read it.
         */
        private OnVerPagosClickListener(Holder holder) {
            _holder = holder;
        }

        public void onClick(View v) {
            // Static flag read by HistoricoPagos; it is set before the activity starts.
            HistoricoPagos.vieneChat = true;
            Intent intent = new Intent(_contexto, HistoricoPagos.class);
            _contexto.startActivity(intent);

        }
    }

    // OnClickListener para ir al visor de oferta
    private class OnOfertaClickListener implements View.OnClickListener {

        /**
         * Looks up the location of the attached offer, then opens UbicacionActivity on it.
         */
        @Override
        public void onClick(View v) {

            AdjuntoOfertaModel idOferta = ((AdjuntoOfertaModel) _mensaje.adjunto);
            OfertaModel oferta = new OfertaModel();
            // Only the id is filled in; getUbicacionAsync uses it to look up the location.
            oferta.id = idOferta.id;

            // mostramos una pantalla de progress
            Services.Utilidades().showProgress(_contexto);

            // A progress indicator stays up until this callback runs; the callback stores the
            // location in UbicacionActivity's static field before starting it.
            oferta.getUbicacionAsync(new IAction<UbicacionModel>() {
                @Override
                public void Do(UbicacionModel datosUbicacion) {
                    // UbicacionActivity reads datosUbicacion when it starts, so it is set before
                    // startActivity.
                    UbicacionActivity.datosUbicacion = datosUbicacion;
                    Services.Utilidades().cancelProgress();
                    Intent intent = new Intent(_contexto, UbicacionActivity.class);
                    _contexto.startActivity(intent);
                }
            });

        }

    }

    // OnClickListener para ir al visor de la empresa
    private class OnEmpresaClickListener implements View.OnClickListener {

        /**
         * Same flow as the offer listener, keyed by the company id from the attachment.
         */
        @Override
        public void onClick(View v) {

            // The cast relies on setView attaching this listener only to company attachments.
            AdjuntoEmpresaModel adjuntoEmpresa = ((AdjuntoEmpresaModel) _mensaje.adjunto);
            EmpresaModel empresa = new EmpresaModel();
            empresa.empresaId = adjuntoEmpresa.id;

            // mostramos una pantalla de progress
            Services.Utilidades().showProgress(_contexto);

            // The progress shown above is cancelled in this callback, just before
            // UbicacionActivity starts.
            empresa.getUbicacionAsync(new IAction<UbicacionModel>() {
                @Override
                public void Do(UbicacionModel datosUbicacion) {
                    UbicacionActivity.datosUbicacion = datosUbicacion;
                    Services.Utilidades().cancelProgress();
                    Intent intent = new Intent(_contexto, UbicacionActivity.class);
                    _contexto.startActivity(intent);
                }
            });

        }

    }

    /**
     * SHA-256 of the text's bytes in the platform default charset, returned as 64 lowercase hex
     * characters.
     */
    public static String hash256(String texto) throws NoSuchAlgorithmException {

        MessageDigest digest = null;
        digest = MessageDigest.getInstance("SHA-256");
        // String.getBytes() with no argument uses the default charset, so the same text can hash
        // differently on devices with different defaults.
        digest.update(texto.getBytes());

        // A SHA-256 digest is 32 bytes, so the hex string is always 64 characters.
        return bytesToHex(digest.digest());
    }

    /**
     * Each byte becomes exactly two lowercase hex digits, so n bytes give 2n characters.
     */
    public static String bytesToHex(byte[] bytes) {
        // StringBuffer is synchronized; the buffer is local here, so only its content matters.
        StringBuffer result = new StringBuffer();
        for (byte byt : bytes)
            result.append(Integer.toString((byt & 0xff) + 0x100, 16).substring(1));
        // Adding 0x100 forces three hex digits and substring(1) drops the leading "1", keeping
        // leading zeros: 0x0a gives 266, "10a", then "0a"; byte -1 masks to 255, giving 511,
        // "1ff", then "ff".
        return result.toString();
    }

    /**
     * Handles the pay button: re-reads the operation from the server, then shows the new state or
     * opens the payment screen.
     */
    private class OnPagarClickListener extends Activity implements View.OnClickListener {

        private Holder _holder;

        private OnPagarClickListener(Holder holder) {
            _holder = holder;
        }

        /**
         * The button shows a loading text and is disabled until the fetch returns; only the
         * failed-fetch branch and the accepted state enable it again.
         */
        @Override
        public void onClick(View v) {

            // Disabling the button stops repeated taps from starting several fetches at once.
            _holder.pagar.setText(R.string.cargando); //Pongo mensaje de cargando importe
            _holder.pagar.setEnabled(false); //Deshabilito el botón mientras

            //Recogemos el id del mensaje actual pulsado y luego obtenemos el mensaje y tratamos la información necesaria
            idMensaje = _mensaje.mensajeId;
            // The cast relies on setView attaching this listener only to payment attachments.
            final AdjuntoPagoModel operacion = (AdjuntoPagoModel) _mensaje.adjunto;

            // Stores this row's holder in the shared static field.
            mensajeHolder = _holder;

            // Payment screens return their result to the Chat activity through
            // startActivityForResult with request code 23, so this element must have been built
            // with a Chat context.
            final Chat chatActivity = (Chat) _contexto;
            // Id of the operation to look up again on the server.
            String operationID = ((AdjuntoPagoModel) _mensaje.adjunto).operacion;

            // The operation is fetched off the UI thread; the lines below run once it is back, on
            // the UI thread, and read the operation this task fetched (its mOperacion parameter).
            new ObtenerDatosPagos(operationID) {
                // Receives the operation fetched by this task; its estado selects what the row
                // shows next.
                @Override
                protected void onPostExecute(OperacionModel mOperacion) {
                    // A fetch that failed gives an empty operation: the button comes back to be
                    // tapped again.
                    if (mOperacion.idOperacion == null) {
                        // Restores the original label and re-enables the button.
                        _holder.pagar.setText(R.string.managePayment);
                        _holder.pagar.setEnabled(true);
                    }
                    else if (mOperacion.estado == 24) {
                        // State 24: the payment is already done. The row is stored with type 24,
                        // so later binds take the accepted branch in setView.
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        Chat.mostrarAvisoPagoPagado(_contexto, mOperacion.estado);
                        // Persists the new state against the tapped message id kept in the static
                        // idMensaje.
                        LocalStorageServices.DatabaseService().actualizarTipoAdjuntoMensaje(idMensaje, 24);

                        // The button is hidden first and shown again below as a history button.
                        _holder.pagar.setVisibility(View.GONE);

                        // Shows the amount and description of the fetched operation, not the
                        // values stored in the attachment.
                        _holder.pagoCompletado.setText(_contexto.getString(R.string.paymentAcceptedMessage, mOperacion.importe, mOperacion.descripcion));
                        if (String.valueOf(mOperacion.importe) == null)
                            _holder.pagoCompletado.setVisibility(View.GONE);
                        else {
                            _holder.pagoCompletado.setVisibility(View.VISIBLE);
                            _holder.pagar.setEnabled(true);
                            _holder.pagar.setText("Ver pagos");
                            _holder.pagar.setOnClickListener(new OnVerPagosClickListener(_holder));
                            _holder.pagar.setVisibility(View.VISIBLE);
                        }
                        _holder.pagoPendiente.setVisibility(View.GONE);

                    } else if (mOperacion.estado == 25) {
                        // State 25: the payment was rejected. The row is stored with type 25 and
                        // only the rejected text stays visible.
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        Chat.mostrarAvisoPagoPagado(_contexto, mOperacion.estado);
                        // Persisted so later binds take the rejected branch in setView.
                        LocalStorageServices.DatabaseService().actualizarTipoAdjuntoMensaje(idMensaje, 25);

                        _holder.pagar.setVisibility(View.GONE);
                        _holder.pagoRechazado.setVisibility(View.VISIBLE);
                        _holder.pagoPendiente.setVisibility(View.GONE);

                    } else {
                        // La pantalla de pago toma de la sesión la operación y el mensaje que se pagan.
                        AppSession.provider = new ProviderInfo();
                        // Any other state still needs paying: the operation and message ids go
                        // into AppSession for the payment screen.
                        AppSession.provider.operationId = operacion.operacion;
                        // The chained assignment gives messageId and currentPayment the same
                        // message id.
                        AppSession.messageId = AppSession.currentPayment = _mensaje.mensajeId;
                        /*Si hay tarjetas guardadas se revisa la primera antes de ir a la pantalla de pago;
                        en caso contrario se indica que no hay tarjetas*/
                        if (LocalStorageServices.DatabaseService().numeroTarjetasGuardadas() > 0) {
                            // Only the first saved card is checked: it is deleted when it has
                            // neither a description nor digits, and the payment screen opens
                            // either way.
                            TarjetaCredito tarjeta = LocalStorageServices.DatabaseService().getTarjetasCredito().get(0);//Borrar la Tarjeta incorrecta
                            // A failed delete is only printed, so the payment screen still opens.
                            if (tarjeta.getDescripcion() == null && tarjeta.getDigitos() == null) {
                                try {
                                    LocalStorageServices.DatabaseService().eliminarTarjeta(tarjeta.getId());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Passes the amount from the fresh operation, plus the message id and
                            // the operation id, as extras.
                            Intent pasarela = new Intent(_contexto, RealizarPago.class);
                            Bundle datos = new Bundle();
                            datos.putString("importe", mOperacion.importe);
                            datos.putInt("mensaje_id", _mensaje.mensajeId);
                            datos.putString("operacion", operacion.operacion);
                            pasarela.putExtras(datos);
                            chatActivity.startActivityForResult(pasarela, 23);
                        } else {
                            // No saved cards: the static flag tells RealizarPago so before it
                            // starts, with the same extras.
                            RealizarPago.hayTarjetas = false;
                            Intent pasarela = new Intent(_contexto, RealizarPago.class);
                            Bundle datos = new Bundle();
                            datos.putString("importe", mOperacion.importe);
                            datos.putInt("mensaje_id", _mensaje.mensajeId);
                            datos.putString("operacion", operacion.operacion);
                            pasarela.putExtras(datos);
                            chatActivity.startActivityForResult(pasarela, 23);
                        }

                    }
                }
            }.execute();
        }
    }

    /**
     * Opens the reject screen for this message; it uses the same Chat request code 23 as the
     * payment screen.
     */
    private class OnCancelarPagoClickListener implements  View.OnClickListener{
        private Holder _holder;

        private OnCancelarPagoClickListener( Holder holder) {
            _holder = holder;
        }

        /**
         * The tapped view is not read; only the message id is passed on.
         */
        @Override
        public void onClick(final View v) {
            // Only logs the action; the rejection itself is left to the PagoRechazado screen.
            Services.logger().debug("pagar", "Se rechaza el pago el pago solicitado en el mensaje");
            // The message id goes along so the reject screen knows which payment request it refers
            // to.
            Intent intent = new Intent(_contexto, PagoRechazado.class);
            Bundle datos = new Bundle();
            datos.putInt("mensaje_id", _mensaje.mensajeId);
            intent.putExtras(datos);
            final Chat chatActivity = (Chat) _contexto;
            // Requires _contexto to be the Chat activity, like OnPagarClickListener.
            chatActivity.startActivityForResult(intent,23);
        }
    }


    /**
     * Fetches the operation on a worker thread. It is handed to onPostExecute and also kept in the
     * static mOperacion and urlCompuesta.
     */
    public static class ObtenerDatosPagos extends AsyncTask<String, String, OperacionModel> {

        /**
         * Id taken from the constructor; doInBackground ignores its varargs.
         */
        String _operacionId;

        /**
         * Called on the UI thread; execute() then takes no arguments.
         */
        public ObtenerDatosPagos(String operacionId) {
            _operacionId = operacionId;
        }

        /**
         * Runs on a worker thread, so the network call does not block the UI; the result is also
         * written to the static mOperacion before being returned to onPostExecute.
         */
        @Override
        protected OperacionModel doInBackground(String... strings) {
            //Hago un refresco de información, recogiendo todos los datos actualizados de la operación
            mOperacion = WebServiceServices.Web().getOperation(_operacionId);
            // Reads urlPago straight from the result, so getOperation is expected to return an
            // object even when the lookup fails.
            urlCompuesta = mOperacion.urlPago;
            // AsyncTask hands this value to onPostExecute on the UI thread.
            return mOperacion;
        }
    }
}
