package listeners;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Modelo.UbicacionModel;
import com.QuariMex.pulpiandroid.ResultadoUpdater;
import com.QuariMex.pulpiandroid.UbicacionActivity;

import java.util.ArrayList;

/**
 * Receives a company's offers for the place screen and shows the first one on the UI thread.
 */
public final class OffersCallback implements IAction<ArrayList<UbicacionModel>> {
    public final UbicacionActivity activity;

    public OffersCallback(UbicacionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void Do(ArrayList<UbicacionModel> ofertas) {
        activity.runOnUiThread(new ResultadoUpdater(this, ofertas));
    }
}
