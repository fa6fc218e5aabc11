/*
 * Callbacks a Croller reports: progress changes, plus the start and end of tracking.
 */
package visualizer.colors;

import com.selrazo.visualizeroverlay.Croller;

public interface CrollerListener {

    void onProgressChanged(Croller croller, int progress);

    void onStartTracking(Croller croller);

    void onStopTracking(Croller croller);
}
