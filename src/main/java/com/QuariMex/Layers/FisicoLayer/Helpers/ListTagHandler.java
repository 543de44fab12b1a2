/*
 * Renders HTML list tags into an Editable as a Html.TagHandler. tags and indexes act as parallel
 * stacks holding each open list's type and next item number, so nested lists keep separate counts.
 */
package com.QuariMex.Layers.FisicoLayer.Helpers;

import android.text.Editable;
import android.text.Html;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class ListTagHandler implements Html.TagHandler {
  ArrayList<String> tags = new ArrayList<String>();
  ArrayList<Integer> indexes = new ArrayList<Integer>();
  
  @Override
  public void handleTag(boolean opening, String tag, Editable output,
      XMLReader xmlReader) {
    if (tag.equals("ul") || tag.equals("ol") ){
      if (opening) {
        output.append("\n");
        tags.add(tag);
        indexes.add(Integer.valueOf(1)); // Always start from 1
      } else {
        // Ignores a closing list tag with no open list, since removing from an empty list would
        // throw.
        if (tags.size()>0) {
          tags.remove(tags.size()-1);
          indexes.remove(indexes.size()-1);          
        }
      }
    }

    else if (tags.size()>0 && tag.equals("li"))
    {
      String ultimoTag = tags.get(tags.size()-1);
      if (opening) {
    	  // One tab per open list, so items nested two lists deep get two tabs.
    	  for(int i = 0 ; i < tags.size() ; i++)
    	  {
    		  output.append("\t");
    	  }
    	  
    	  // For <ol><li>a</li><li>b</li></ol> the handler appends "\n", "\t1 ", "\n", "\t2 ", "\n"
    	  // around the text. The counter also advances inside ul, where it is not shown.
    	  output.append( ( ultimoTag.equals("ul") ? "\u2022 " : String.valueOf(indexes.get(indexes.size()-1)) + " "));
          indexes.set(indexes.size()-1,  indexes.get(indexes.size()-1).intValue() + 1);
    	 
      } else {
          output.append("\n");
      }
    }
    
  }
  
}
