// Stand-in for Cling's org.fourthline.cling.android.AndroidUpnpServiceImpl: a bound Android Service that
// runs jUPnP's UpnpServiceImpl (loopback transport of AndroidUpnpServiceConfiguration) and returns an
// AndroidUpnpService binder.
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

public class AndroidUpnpServiceImpl extends Service {
    protected UpnpService upnpService;
    protected Binder binder = new ServiceBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        // Built directly here, so a subclass cannot swap the configuration as Cling's
        // createConfiguration allows, and nothing follows network changes.
        UpnpServiceImpl service = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration(0));
        service.startup();
        upnpService = service;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        super.onDestroy();
    }

    protected class ServiceBinder extends Binder implements AndroidUpnpService {
        public UpnpService get() {
            return upnpService;
        }

        public UpnpServiceConfiguration getConfiguration() {
            return upnpService.getConfiguration();
        }

        public Registry getRegistry() {
            return upnpService.getRegistry();
        }

        public ControlPoint getControlPoint() {
            return upnpService.getControlPoint();
        }
    }
}
