package com.app.unito;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

/**
 * The application as Robolectric starts it in every test and in LaunchApp: Android creates the
 * manifest's content providers (FirebaseInitProvider among them) before Application.onCreate,
 * which Robolectric doesn't, so this does it first and then runs the real Unito.onCreate; then
 * it lets the app bind its BLE service.
 */
public class TestUnito extends Unito {
    @Override
    public void onCreate() {
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            if (providers != null) {
                for (ProviderInfo info : providers) {
                    ((ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance()).attachInfo(this, info);
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        Screens.bindServices(this);
    }
}
