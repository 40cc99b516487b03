// Stand-in for Cling's org.fourthline.cling.android.AndroidUpnpService (the binder of the Android UPnP
// service), handing out the jUPnP UpnpService that AndroidUpnpServiceImpl runs.
package org.fourthline.cling.android;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

public interface AndroidUpnpService {
    UpnpService get();

    UpnpServiceConfiguration getConfiguration();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
