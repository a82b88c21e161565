/*
 * Recorder view model with no behaviour beyond the shared base class.
 */
package app.ui.viewmodel;

import android.app.Application;

public class DefaultRecorderViewModel extends BaseRecorderViewModel {

    public DefaultRecorderViewModel(Application application) {
        super(application);
    }

}
