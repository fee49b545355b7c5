/*
 * Stand-in for the Garmin Connect Mobile phone app and the watches paired with it. It is not that
 * app: on a phone, the real app answers the ConnectIQ SDK; here, under Robolectric, this binder
 * plays its part so that the app's real SDK (ciq-companion-app-sdk) can reach a watch.
 */
package connectmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.garmin.android.apps.connectmobile.connectiq.IConnectIQService;
import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQApp;
import com.garmin.android.connectiq.IQDevice;
import com.garmin.android.connectiq.IQMessage;
import com.garmin.monkeybrains.serialization.MonkeyType;
import com.garmin.monkeybrains.serialization.Serializer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public final class ConnectMobileStandIn extends IConnectIQService.Stub {

    private static final String PACKAGE = "com.garmin.android.apps.connectmobile";
    /** The lowest version of the phone app that the SDK accepts (ConnectIQ.MIN_GCM_VERSION). */
    private static final int VERSION = 10617;

    /** The watches paired with the phone, each with its status. */
    public final List<IQDevice> watches = new ArrayList<>();
    /** Every message that reached a watch, decoded. */
    public final List<Object> received = new ArrayList<>();

    private final Context context;

    private ConnectMobileStandIn(Context context) {
        this.context = context;
    }

    /** Installs the phone app in Robolectric's package manager and serves its ConnectIQ service. */
    public static ConnectMobileStandIn install(Application application) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = VERSION;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        shadowOf(application.getPackageManager()).installPackage(info);

        ConnectMobileStandIn service = new ConnectMobileStandIn(application);
        shadowOf(application).setComponentNameAndServiceForBindService(
            new ComponentName(PACKAGE, PACKAGE + ".connectiq.ConnectIQService"), service);
        return service;
    }

    @Override
    public List<IQDevice> getKnownDevices() {
        return new ArrayList<>(watches);
    }

    @Override
    public int getStatus(IQDevice device) {
        return statusOf(device).ordinal();
    }

    /** The watch keeps the message, and the phone reports to the sender whether it got there. */
    @Override
    public void sendMessage(IQMessage message, IQDevice device, IQApp app) {
        // Nothing goes over the air here, unlike with the phone app: a watch counts as reached
        // only if its status in watches is CONNECTED, and the payload is decoded straight into
        // received.
        boolean delivered = statusOf(device) == IQDevice.IQDeviceStatus.CONNECTED;
        if (delivered) {
            try {
                for (MonkeyType<?> value : Serializer.deserialize(message.messageData)) {
                    received.add(value.toJava());
                }
            } catch (UnsupportedEncodingException e) {
                delivered = false;
            }
        }
        Intent status = new Intent(message.notificationAction);
        status.setPackage(message.notificationPackage);
        status.putExtra(ConnectIQ.EXTRA_REMOTE_DEVICE, device);
        status.putExtra(ConnectIQ.EXTRA_APPLICATION_ID, app.getApplicationId());
        status.putExtra(ConnectIQ.EXTRA_STATUS, delivered ? 0 : 1);
        context.sendBroadcast(status);
    }

    private IQDevice.IQDeviceStatus statusOf(IQDevice device) {
        for (IQDevice watch : watches) {
            if (watch.getDeviceIdentifier() == device.getDeviceIdentifier()) {
                return watch.getStatus();
            }
        }
        return IQDevice.IQDeviceStatus.NOT_PAIRED;
    }

    /**
     * This and every override below throws UnsupportedOperationException, where the phone app's
     * service answers the call, so an SDK path that reaches one of them fails the test.
     */
    @Override
    public boolean openStore(String storeId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<IQDevice> getConnectedDevices() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getApplicationInfo(String notificationPackage, String notificationAction,
                                   IQDevice device, String applicationId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void openApplication(String notificationPackage, String notificationAction,
                                IQDevice device, IQApp app) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void sendImage(IQMessage image, IQDevice device, IQApp app) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerApp(IQApp app, String notificationAction, String notificationPackage) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void sendTransientMessage(IQMessage message, IQDevice device, IQApp app) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getPartNumber(IQDevice device) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<IQDevice> getLinkedCompanionDevices() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterApp(IQApp app, String notificationPackage) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerAppWithBindingService(String packageName, String action, String appId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterAppWithBindingService(String packageName, String appId) {
        throw new UnsupportedOperationException();
    }
}
