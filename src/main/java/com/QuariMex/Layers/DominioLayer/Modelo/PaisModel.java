package com.QuariMex.Layers.DominioLayer.Modelo;

import java.util.ArrayList;

public class PaisModel implements Comparable {

	public String nombre;
	public String sufijo;
	public String codigo;
	public boolean pedirCodigoArea;

	@Override
	public String toString() {
		return nombre;
	}

	/**
	 * Orders by nombre through toString. The raw Comparable accepts any object and compares its
	 * toString, so a null nombre throws.
	 */
	@Override
	public int compareTo(Object another) {
		return this.toString().compareTo(another.toString());
	}

	/**
	 * Returns the first index with the given sufijo, or -1 if none matches. A null sufijo in
	 * the list throws.
	 */
	public static int indexOfSufijo(ArrayList<PaisModel> listaPaises,
			String sufijo) {
		for (int index = 0; index < listaPaises.size(); index++) {
			if (listaPaises.get(index).sufijo.equals(sufijo))
				return index;
		}
		return -1;
	}

}
