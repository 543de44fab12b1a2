/*
 * Wraps a TextView to show text as HTML with emoticon images. setText passes the text through
 * parseEmoticonos and renders the result with an ImageGetter that asks PhoneServices.emoticonos()
 * for each image source. The last text set this way is remembered, so setting the same content
 * again is skipped. The other setters clear that memory or bypass the parsing.
 */
package com.QuariMex.Layers.FisicoLayer.Model;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.FisicoLayer.Helpers.ListTagHandler;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;

public class EmotiTextView {
  private TextView _campo;
  private String _texto;
  private Html.ImageGetter _emoticonos;

  public EmotiTextView(TextView campo) {
    _campo = campo;
  }

  public void setText(String contenido, IAction<String> accion) {
    // Repeating the last content does nothing, and the callback is not called either.
    if (_texto != null) {
      if (contenido.equals(_texto)) {
        return;
      }
    }

    _texto = contenido;
    // A new image getter is created for each render.
    _emoticonos = new Emoticonos();

    String procesado = PhoneServices.emoticonos().parseEmoticonos(_texto);
    _campo.setText(Html.fromHtml(procesado, _emoticonos, null));

    if (accion != null) {
      // The callback receives the parsed HTML, not the original content.
      accion.Do(procesado);
    }
  }

  public void setText(String text) {
    setText(text, null);
  }

  public void setTextConEmoticonos(String contenido) {
    // Parses nothing and renders the content as given; ListTagHandler handles list tags that
    // Html.fromHtml does not.
    _texto = contenido;
    _emoticonos = new Emoticonos();

    _campo.setText(Html.fromHtml(_texto, _emoticonos, new ListTagHandler()));
  }

  public void setEditable(SpannedString text) {
    // Clearing _texto ensures that the next setText renders again, even with the same content.
    _texto = null;
    _campo.setText(text);
  }

  public void setVisibility(int value) {
    _campo.setVisibility(value);
  }

  public void setTextColor(int color) {
    _campo.setTextColor(color);
  }

  public void setTextProcesado(String text) {
    _texto = null;
    _campo.setText(text);
  }

  public SpannedString getText() {
    CharSequence text = _campo.getText();

    // Any other kind of text in the field gives null.
    if (text instanceof SpannedString) {
      return (SpannedString)text;
    }

    return null;
  }

  public void habilitarLinks() {
    _campo.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * Image getter for Html.fromHtml: each img source is used as an emoticon path.
   */
  private static class Emoticonos implements Html.ImageGetter {
    public Drawable getDrawable(String key) {
      return PhoneServices.emoticonos().getEmoticonoByPath(key);
    }
  }
}
