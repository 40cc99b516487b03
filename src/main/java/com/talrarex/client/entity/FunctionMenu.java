/*
 * Records four on/off capability flags (document cast, file cast, remote camera and remote mouse),
 * each false until its setter is called.
 */
package com.talrarex.client.entity;

public class FunctionMenu {
    private boolean isSupportDocumentCast=false;
    private boolean isSupportFileCast=false;
    private boolean isSupportRemoteCamera=false;
    private boolean isSupportRemoteMouse=false;

    public boolean isSupportDocumentCast() {
        return isSupportDocumentCast;
    }

    public boolean isSupportFileCast() {
        return isSupportFileCast;
    }

    public boolean isSupportRemoteCamera() {
        return isSupportRemoteCamera;
    }

    public boolean isSupportRemoteMouse() {
        return isSupportRemoteMouse;
    }

    /**
     * Setters drop the "is" prefix: setSupportDocumentCast(true) makes isSupportDocumentCast()
     * return true, and the other three pairs follow the same pattern.
     */
    public void setSupportDocumentCast(boolean supportDocumentCast) {
        this.isSupportDocumentCast = supportDocumentCast;
    }

    public void setSupportFileCast(boolean supportFileCast) {
        this.isSupportFileCast = supportFileCast;
    }

    public void setSupportRemoteCamera(boolean supportRemoteCamera) {
        this.isSupportRemoteCamera = supportRemoteCamera;
    }

    public void setSupportRemoteMouse(boolean supportRemoteMouse) {
        this.isSupportRemoteMouse = supportRemoteMouse;
    }
}
