/*
 * Base AndroidViewModel for the recorder screens. It keeps the Application as its context source,
 * shares one process-wide PrefsHolder across instances, and checks whether RecorderService is
 * running.
 */
package app.ui.viewmodel;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;

import app.prefs.PrefsHolder;

import com.welletor.internalaudio.Services.RecorderService;

public class BaseRecorderViewModel extends AndroidViewModel {

    public Application application;
    public PrefsHolder prefsHolder;

    public BaseRecorderViewModel(Application application) {
        super(application);
        this.application = application;
        // Locking on the class stops two view models built at once from each creating a
        // PrefsHolder; the first caller creates it and later ones reuse it.
        synchronized (PrefsHolder.class) {
            if (PrefsHolder.instance == null) {
                PrefsHolder.instance = new PrefsHolder(application);
            }
        }
        prefsHolder = PrefsHolder.instance;
    }

    public Context getContext() {
        return application.getApplicationContext();
    }

    public boolean isRecorderServiceRunning() {
        // Integer.MAX_VALUE places no cap on the list, and a match is made on the service's full
        // class name.
        for (ActivityManager.RunningServiceInfo runningService :
                ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE))
                        .getRunningServices(Integer.MAX_VALUE)) {
            if (RecorderService.class.getName().equals(runningService.service.getClassName()))
                return true;
        }
        return false;
    }
}
