/*
 * An ad event listener with no behavior; the constructor discards its application argument.
 */
package app.recorder.ui;

import com.welletor.internalaudio.Utils.BaseApplication;

public class AdEventHandler implements BaseApplication.AdEventListener {
     public AdEventHandler(BaseApplication application) { }
}
