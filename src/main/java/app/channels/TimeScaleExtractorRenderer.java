package app.channels;

import android.util.Log;

/**
 * Extractor Matroska que, si aparecen elementos de tiempo antes de la escala de tiempo, aplica
 * primero la de la especificación (1 ms).
 */
public final class TimeScaleExtractorRenderer extends d1.b_2 {


    public TimeScaleExtractorRenderer(i1.n_2.a_2 factory, int renderersRole) {
        super(factory, renderersRole);
    }

    public boolean timeScaleSet;

    @Override
    public void j(int id) throws h0.o_2 {
        if (id == 0x1549A966) timeScaleSet = true; // elemento Info
        super.j(id);
    }

    @Override
    public void l(long value, int id) throws h0.o_2 {
        if (id == 0x002AD7B1) {        // TimecodeScale
            timeScaleSet = true;
        } else if (!timeScaleSet && (id == 0x000000E7 || id == 0x000000B3 || id == 0x0000009B)) {
            // Elemento de tiempo antes de la escala: se fija antes la escala por defecto.
            timeScaleSet = true;
            Log.w("PlayerActivity", "🎞️ MKV sin escala de tiempo antes de los datos — uso la de la especificación (1 ms)");
            super.l(1_000_000L, 0x002AD7B1);
        }
        super.l(value, id);
    }
}
