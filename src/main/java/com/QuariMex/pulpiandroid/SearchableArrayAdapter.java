/*
 * Array adapter whose rows can be filtered by text while it keeps the full item set. It holds two
 * lists: the adapter's own list, which the view shows, and _lista, a full copy that add, remove
 * and clear keep in step. The filter builds a subset of _lista with the subclass's checkFilter and
 * refills only the shown list, so each new filter starts from every item. Subclasses supply the
 * row layout, a view holder and the code that fills it.
 */
package com.QuariMex.pulpiandroid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;

public abstract class SearchableArrayAdapter<T> extends ArrayAdapter<T> {
	
	private SearchableArrayAdapter<T>.ModelFilter _filter;
	private final ArrayList<T> _lista;
	
	@Override
	public void clear() {
		super.clear();
		_lista.clear();
	}
	
	public ArrayList<T> getLista() {
		return _lista;
	}
	
	@Override
	public void add(T object) {
		super.add(object);
		_lista.add(object);
	}
	
	public void remove(T object) {
		super.remove(object);
		_lista.remove(object);
	}
	
	private void agregarItem(T object) {
		super.add(object);
	}
	
	public SearchableArrayAdapter(Context context, int textViewResourceId,
			ArrayList<T> objects) {
		super(context, textViewResourceId, objects);
		// _lista is a separate copy, so clearing the shown items during filtering leaves the full
		// set intact.
		_lista = new ArrayList<T>(objects);
	}
	
	protected abstract boolean checkFilter(String constraint, T present);
	
    protected abstract Object createHolder(View view);

    protected abstract void setViewFields(Object objHolder, T object);

    protected abstract int getLayout();
    
    @Override
    public View getView(int position, View v, ViewGroup parent) {
        T model = getItem(position);

        LayoutInflater inflater = (LayoutInflater) getContext()
        	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
     
        // Recycled rows keep their inflated view and the holder stored in its tag, so createHolder
        // runs once per new view.
        if (v == null)
        	v = inflater.inflate(this.getLayout(), null);
        
        Object tag = v.getTag();
        if (tag == null) {
        	tag = this.createHolder(v);
        	v.setTag(tag);
        }
        
        this.setViewFields(tag, model);
        return v;
     
    }
    
    @Override
    public android.widget.Filter getFilter() {
        if (_filter == null)
            _filter = new ModelFilter();
        return _filter;
    }
    
    private class ModelFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
        	FilterResults filterResults = new FilterResults();
        	// An empty or null constraint returns _lista itself, which restores every item.
        	if (constraint == null || constraint.equals("")) { // no filter
        		synchronized (_lista) {
        			filterResults.count = _lista.size();
        			filterResults.values = _lista;
        		}
        	}
        	else {
        		// Iterating over a snapshot lets _lista change during worker-thread filtering
        		// without breaking the loop.
        		ArrayList<T> lstClone = new ArrayList<T>(_lista);
	    		ArrayList<T> lstFiltro= new ArrayList<T>();
	    		for (T t : lstClone)
	    			if (checkFilter(constraint.toString(), t))
	    				lstFiltro.add(t);
	    		filterResults.count = lstFiltro.size();
                filterResults.values = lstFiltro;
        	}
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        	ArrayList<T> filterList = (ArrayList<T>) results.values;
        	// Only the shown list is cleared and refilled; _lista is untouched.
        	SearchableArrayAdapter.this.limpiar();
            for (int i = 0; i < results.count; i++)
            	SearchableArrayAdapter.this.agregarItem(filterList.get(i));
            
            
        }
    }

    public void limpiar(){
    	
    	super.clear();
    	
    }
}
