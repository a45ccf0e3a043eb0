/*
 * Stand-in for the Settings app's home activity (a host program no registry serves), only as much
 * as SettingsHook looks up: a list under the id scroll_headers of package com.android.settings,
 * filled by its adapter, whose rows hold android.R.id.icon/title/summary.
 */
package com.android.settings;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

public class MainSettings extends Activity {

    public static final int LIST_ID = View.generateViewId();

    private Resources res;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        HeaderList list = new HeaderList(this);
        list.setId(LIST_ID);
        list.setAdapter(new HeaderAdapter(list, new String[]{"WLAN", "蓝牙", "我的设备", "显示", "声音"}));
        setContentView(list);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /** The host's resources: the list's id is found under the Settings package's name. */
    @Override public Resources getResources() {
        if (res == null) {
            Resources base = super.getResources();
            res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override public int getIdentifier(String name, String type, String pkg) {
                    if ("com.android.settings".equals(pkg) && "id".equals(type) && "scroll_headers".equals(name))
                        return LIST_ID;
                    return super.getIdentifier(name, type, pkg);
                }
            };
        }
        return res;
    }
}
