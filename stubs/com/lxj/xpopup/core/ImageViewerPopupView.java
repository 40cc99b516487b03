// Stand-in for XPopup's ImageViewerPopupView (com.lxj.xpopup.core.ImageViewerPopupView): only named by the project's
// unused listener interfaces.
package com.lxj.xpopup.core;

public class ImageViewerPopupView {
}
