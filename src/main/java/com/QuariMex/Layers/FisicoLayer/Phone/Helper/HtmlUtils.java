package com.QuariMex.Layers.FisicoLayer.Phone.Helper;

/**
 * Escapes plain text for Html.fromHtml. Only the HTML special characters and the newline
 * (as "&#10;") are escaped; every other character, emoji included, stays as it is so emoticon
 * keys can still be found afterwards.
 */
public class HtmlUtils {
  public static String escapeHtml(String texto) {
    StringBuilder sb = new StringBuilder(texto.length());

    for (int i = 0; i < texto.length(); i++) {
      char c = texto.charAt(i);

      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        case '\n': sb.append("&#10;"); break;
        default: sb.append(c);
      }
    }

    return sb.toString();
  }
}
