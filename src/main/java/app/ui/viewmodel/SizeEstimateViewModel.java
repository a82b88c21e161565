/*
 * Builds the estimated recording size per minute for the current settings, picking a fixed figure
 * from the format and quality selections in RecorderUtils.defaultSelections.
 */
package app.ui.viewmodel;

import android.app.Application;

import app.recorder.ui.RecorderUtils;

public class SizeEstimateViewModel extends BaseRecorderViewModel {

    public String estimateSize() {
        double sizeEst = 0;
        // Format 0 or 2 uses the level in defaultSelections[0], and format 1 uses
        // defaultSelections[1]; an unlisted format or level leaves the estimate at 0.
        if (RecorderUtils.defaultSelections[2] == 0 || RecorderUtils.defaultSelections[2] == 2) {
            switch (RecorderUtils.defaultSelections[0]) {
                case 0:
                    sizeEst = .4;
                    break;
                case 1:
                    sizeEst = .7;
                    break;
                case 2:
                    sizeEst = 1.0;
                    break;
                case 3:
                    sizeEst = 1.4;
                    break;
                case 4:
                    sizeEst = 1.9;
                    break;
            }
        } else if (RecorderUtils.defaultSelections[2] == 1) {
            switch (RecorderUtils.defaultSelections[1]) {
                case 0:
                    sizeEst = 1.0;
                    break;
                case 1:
                    sizeEst = 1.9;
                    break;
                case 2:
                    sizeEst = 2.6;
                    break;
                case 3:
                    sizeEst = 3.8;
                    break;
                case 4:
                    sizeEst = 5.3;
                    break;
                case 5:
                    sizeEst = 5.8;
                    break;
            }
        }
        // Example: format 1 with level 3 gives "3.8 Mb/min est. size"; a whole figure prints with
        // .0, as in 1.0.
        return sizeEst + " Mb/min est. size";
    }

    public SizeEstimateViewModel(Application application) {
        super(application);
    }
}
