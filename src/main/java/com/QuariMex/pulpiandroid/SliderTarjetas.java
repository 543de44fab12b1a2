/*
 * Pager adapter that serves fragments in the order addFragment received them; position n returns
 * the n-th added fragment, and the page count is the list size.
 */
package com.QuariMex.pulpiandroid;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class SliderTarjetas extends FragmentPagerAdapter {
    List<Fragment> tarjetas = new ArrayList<Fragment>();

    public SliderTarjetas(FragmentManager fm){
        super (fm);
    }

    public void addFragment(Fragment fragment)
    {
        tarjetas.add(fragment);
    }

    @Override
    public Fragment getItem(int position)
    {
        // Positions outside 0..size-1 throw IndexOutOfBoundsException.
        return tarjetas.get(position);
    }
    @Override
    public int getCount()
    {
        return tarjetas.size();
    }

}
