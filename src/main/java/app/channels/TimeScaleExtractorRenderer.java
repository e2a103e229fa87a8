package app.channels;

import android.util.Log;

import androidx.media3.common.ParserException;
import androidx.media3.extractor.mkv.MatroskaExtractor;
import androidx.media3.extractor.text.SubtitleParser;

/**
 * Extractor Matroska que, si aparecen elementos de tiempo antes de la escala de tiempo, aplica
 * primero la de la especificación (1 ms).
 */
public final class TimeScaleExtractorRenderer extends MatroskaExtractor {


    public TimeScaleExtractorRenderer(SubtitleParser.Factory factory, int renderersRole) {
        super(factory, renderersRole);
    }

    public boolean timeScaleSet;

    @Override
    public void endMasterElement(int id) throws ParserException {
        if (id == 0x1549A966) timeScaleSet = true; // elemento Info
        super.endMasterElement(id);
    }

    @Override
    public void integerElement(int id, long value) throws ParserException {
        if (id == 0x002AD7B1) {        // TimecodeScale
            timeScaleSet = true;
        } else if (!timeScaleSet && (id == 0x000000E7 || id == 0x000000B3 || id == 0x0000009B)) {
            // Elemento de tiempo antes de la escala: se fija antes la escala por defecto.
            timeScaleSet = true;
            Log.w("PlayerActivity", "🎞️ MKV sin escala de tiempo antes de los datos — uso la de la especificación (1 ms)");
            super.integerElement(0x002AD7B1, 1_000_000L);
        }
        super.integerElement(id, value);
    }
}
