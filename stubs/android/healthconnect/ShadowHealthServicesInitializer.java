// Stand-in for Health Connect's system service registration, which this machine lacks: a Robolectric
// shadow (declared in src/test/resources/robolectric.properties) that registers "healthconnect" with a
// producer that needs no binder, so getSystemService gives a HealthConnectManager whose calls
// ShadowHealthConnectManager answers.
package healthconnect;

import android.app.SystemServiceRegistry;
import android.content.Context;
import android.health.connect.HealthConnectManager;
import android.health.connect.aidl.IHealthConnectService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = android.health.connect.HealthServicesInitializer.class, isInAndroidSdk = false)
public class ShadowHealthServicesInitializer {
    @Implementation
    protected static void registerServiceWrappers() {
        SystemServiceRegistry.registerContextAwareService("healthconnect", HealthConnectManager.class,
                (SystemServiceRegistry.ContextAwareServiceProducerWithoutBinder<HealthConnectManager>) context -> {
                    try {
                        var constructor = HealthConnectManager.class.getDeclaredConstructor(Context.class, IHealthConnectService.class);
                        constructor.setAccessible(true);
                        // The manager gets a null service. Any manager method that
                        // ShadowHealthConnectManager does not replace and that reaches the service
                        // fails here, unlike on a device.
                        return constructor.newInstance(context, null);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
    }
}
